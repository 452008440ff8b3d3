/*
 * getItemOffsets leaves a gap to the right of each item as wide as the divider and a gap below it
 * as tall as the divider. onDraw paints into exactly those gaps for every attached child: a
 * horizontal strip under the child, then a vertical strip down its right edge. When the theme has
 * no divider drawable, both methods leave the layout and the canvas untouched.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below and to the right of every grid item.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerGridItemDecoration(Context context) {
        // Reads the theme's listDivider drawable; the TypedArray is recycled once the drawable is
        // taken.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With no divider, items get no gap, matching onDraw drawing nothing.
        if (divider == null) {
            outRect.setEmpty();
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Reaching one divider width past the child's right fills the corner square where this
            // strip meets the vertical one.
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + divider.getIntrinsicWidth(),
                    child.getBottom() + divider.getIntrinsicHeight());
            divider.draw(c);
            divider.setBounds(child.getRight(), child.getTop(), child.getRight() + divider.getIntrinsicWidth(),
                    child.getBottom());
            divider.draw(c);
        }
    }
}
