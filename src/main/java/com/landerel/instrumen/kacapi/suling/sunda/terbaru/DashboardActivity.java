/*
 * Serves as an abstract base screen whose subclasses decide, through hideActionBar() and
 * shouldShowAds(), whether the action bar title is hidden and whether a banner ad is shown. During
 * onCreate, when the action bar is kept, it finds this screen's position in getActivityClasses()
 * and stores it in currentIndex. It notifies AdManager of every creation. Its options menu is the
 * inflated dashboard menu plus a share item. Item selections go first to the share action, then to
 * NowPlayingText, then to the superclass.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView imageView;

    /**
     * When true, onCreate only hides the action bar title and skips the class-list lookup, so
     * currentIndex keeps its -1.
     */
    protected abstract boolean hideActionBar();

    /**
     * When true, onCreate requires a LinearLayout with id contentAdLayout in the content view to
     * hold the banner.
     */
    protected abstract boolean shouldShowAds();

    /**
     * -1 means not looked up yet. It also stays -1 when this class is not in
     * getActivityClasses().
     */
    int currentIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else {
            // The lookup runs whenever the field is still -1, so a class absent from the list
            // repeats the search on each onCreate.
            if (currentIndex == -1) {
                // Find this activity's position in the list of activity class names
                int i = -1;
                final String[] activityList = getActivityClasses();
                final String thisClassName = getClass().getName();
                final String classPrefix = getPackageName() + ".";
                for (int j = 0, activityListLength = activityList.length; j < activityListLength; j++) {
                    final String cls = activityList[j];
                    // Entries are names relative to the application package, e.g. package "com.x"
                    // and entry "Main" match the class "com.x.Main".
                    if (thisClassName.equals(classPrefix + cls)) {
                        i = j;
                        break;
                    }
                }
                currentIndex = i;
            }
        }

        if (shouldShowAds()) {
            final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
            AdManager.showBanner(this, adContainer);
        }
        // Called whether or not a banner was requested.
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added after inflation with group 0 and order 0, and shown as an action so it never drops
        // into the overflow menu.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Share is handled here before NowPlayingText sees the item.
        if (itemId == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        }
        // Short-circuits, so the superclass only sees the item when NowPlayingText returns false.
        return NowPlayingText.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
