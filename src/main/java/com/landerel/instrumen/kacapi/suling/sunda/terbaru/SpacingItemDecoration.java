/*
 * Pads each item on all four sides by half the requested spacing, converted from dp to pixels
 * once.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same space, given in dp, around every item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(Context context, float spacingDp) {
        // Halved because neighbours' offsets add up: 8 dp at density 2 gives 8 px per side, 16 px
        // between items.
        spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
