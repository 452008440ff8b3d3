/*
 * Robolectric tests for MainActivity. They check that its RecyclerView lists six screens, that
 * tapping a row starts the activity named by the package plus that screen's suffix, and that the
 * share menu item starts a chooser wrapping an ACTION_SEND intent.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheScreensAndOpensTheTappedOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // measure(0, 0) is an unspecified spec of size 0. Measuring and laying out by hand at 1080
        // by 1920 makes the adapter bind view holders, so findViewHolderForAdapterPosition can
        // return one.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);

        assertEquals(6, recycler.getAdapter().getItemCount());
        // Position 1 is the second row, and its item view is the TextView itself.
        TextView row = (TextView) recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(activity.getString(R.string.Audio230644_activity_title), row.getText().toString());

        row.performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // getNextStartedActivity gives null when no activity was started, hence the null check
        // before reading it.
        Intent started = shadow.getNextStartedActivity();
        assertNotNull(started);
        assertEquals(activity.getPackageName() + ".Audio230644", started.getComponent().getClassName());
    }

    @Test
    public void optionsMenuSharesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.MenuItem share = Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertNotNull(share);
        activity.onOptionsItemSelected(share);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the intent it offers in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }
}
