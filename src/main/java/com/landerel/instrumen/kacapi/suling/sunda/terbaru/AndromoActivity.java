package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. onCreate sets the screen's layout through setContentLayout(), then shows
 * the ad when shouldShowAds() allows it; the colours are applied once the subclass has built its
 * views.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's ads are on. The mode "none" turns them off.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        public boolean check(Context context, String adMode) {
            return context != null && !"none".equals(adMode);
        }
    }

    protected boolean sharedTransitionsEnabled = false;
    protected boolean startupPending = false;

    protected abstract void setContentLayout();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    public abstract String[] getActivityClasses();

    protected boolean shouldShowAds() {
        return false;
    }

    public void setupAds() {
    }

    /**
     * -1 leaves a colour unset, so the subclass takes it from its theme.
     */
    protected void applyColors(int controlsColor, int themeColor) {
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * No screen defers its startup work.
     */
    protected boolean isStartupDeferred(Activity activity) {
        return false;
    }

    protected void runStartup() {
        startupPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (shouldShowAds()) {
            setupAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }
}
