/*
 * Robolectric tests on an xlarge landscape configuration. They check that the dashboard grid in
 * MainActivity gets more than the 2 columns it asks for, and that detaching and reattaching the
 * RecyclerView leaves the column count unchanged rather than widening it again.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    @Config(qualifiers = "xlarge-land")
    public void dashboardGetsMoreColumnsOnALargeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the looper so the posted layout work runs and sets the span count.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        // The dashboard asks for 2 columns; the landscape width holds more of that width.
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        // Only "more than 2" is checked, since the exact count depends on the width the
        // configuration gives.
        assertTrue(grid.getSpanCount() > 2);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void reattachedDashboardKeepsItsColumnCount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        int columns = grid.getSpanCount();

        // Attached again, the grid widens from the 2 columns asked for, not from the widened count.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        int index = parent.indexOfChild(recycler);
        // Removing the view and adding it back at the same index detaches and reattaches it
        // without changing the layout around it.
        parent.removeView(recycler);
        parent.addView(recycler, index);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // If reattaching widened from the current count instead of from 2, the count would grow
        // here.
        assertEquals(columns, grid.getSpanCount());
    }
}
