/*
 * Finds the launcher activity through the package manager rather than by class name and runs it
 * through setup. It then lays its recycler out in a 1080 x 1920 box and prints each laid-out
 * child's text and each options menu item. Nothing is asserted, so it fails only when a step
 * throws.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app in Robolectric: builds the activity that the manifest names MAIN/LAUNCHER and
 * prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match, so an empty result, with no MAIN/LAUNCHER activity in this
        // package, throws here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("Screen: " + activity.getTitle() + " (" + cls.getSimpleName() + ")");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Both specs of 0 mean UNSPECIFIED with no size, so the fixed layout box that follows
        // decides which rows get created.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Each child is cast to TextView, so a row of any other view type throws.
            System.out.println("  row " + (i + 1) + ": " + ((TextView) row).getText());
        }
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // The null check lets a screen without an options menu simply print no menu lines.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
    }
}
