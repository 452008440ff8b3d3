/*
 * Checks that the dashboard grid picks its column count from the recycler's width. A MainActivity
 * subclass fixes the layout type, item size and minimum columns, and the test lays the recycler
 * out at two widths, reading the span count after each.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the 100 dp items are 100 px wide and the pixel widths below
 * divide by them directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class AdaptiveGridLayoutManagerTest {
    /** The dashboard with layout type 2: items 100dp wide, at least 2 columns. */
    public static class AdaptiveDashboard extends MainActivity {
        @Override
        protected int getLayoutType() {
            return 2;
        }

        @Override
        protected int getItemWidth() {
            return 100;
        }

        @Override
        protected int getItemHeight() {
            return 100;
        }

        @Override
        protected int getMinColumns() {
            return 2;
        }
    }

    @Test
    public void fitsAsManyItemWidthsAsTheWidthHoldsButNoFewerThanTheMinimum() {
        AdaptiveDashboard activity = Robolectric.buildActivity(AdaptiveDashboard.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();

        // 1050 px holds 10.5 item widths, and only whole columns count, so the span count is 10.
        layOut(recycler, 1050);
        assertEquals(10, grid.getSpanCount());

        // 150 px holds one item width, which is under the minimum of 2, so the minimum wins.
        layOut(recycler, 150);
        assertEquals(2, grid.getSpanCount());
    }

    /**
     * Measures at exactly this width and 800 px tall, then lays out in the same box, so the span
     * count read next reflects the new width.
     */
    private static void layOut(RecyclerView recycler, int width) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 800);
    }
}
