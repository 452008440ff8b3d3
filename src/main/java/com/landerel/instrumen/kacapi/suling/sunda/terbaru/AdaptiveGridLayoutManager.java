/*
 * Sets the grid's span count from the laid-out width on each layout pass and gives every child
 * params whose height comes from itemHeightFor, which reads that span count and width.
 * checkLayoutParams fails for params of any other height, so RecyclerView regenerates stale ones
 * through generateLayoutParams. Sizes given in dp become pixels with the density read once in the
 * constructor.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid with as many columns of the item width (dp) as fit the view, but never fewer than the
 * minimum. With stretch on, each item's height grows with its column in the item's proportions.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final float density;
    private final int itemWidth;
    private final int itemHeight;
    private final int minColumns;
    private final float columnSpacing;
    private final float rowSpacing;
    private final boolean stretch;

    public AdaptiveGridLayoutManager(Context context, int itemWidth, int itemHeight, int minColumns,
                                     float columnSpacing, float rowSpacing, boolean stretch) {
        // GridLayoutManager needs at least one span, so a minColumns of zero or less starts at
        // one.
        super(context, Math.max(1, minColumns));
        this.density = context.getResources().getDisplayMetrics().density;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.minColumns = Math.max(1, minColumns);
        this.columnSpacing = columnSpacing;
        this.rowSpacing = rowSpacing;
        this.stretch = stretch;
    }

    /**
     * How many columns of itemWidth, columnSpacing apart, fit in width pixels.
     */
    int columnsFor(int width) {
        float item = (itemWidth + columnSpacing) * density;
        // One spacing is added to the width because n columns need only n - 1 gaps: itemWidth 100,
        // spacing 8, density 2 give 216 px per column, and 1000 px gives (1000 + 16) / 216 = 4. A
        // step of zero or less falls back to minColumns.
        int columns = item <= 0 ? minColumns : (int) ((width + columnSpacing * density) / item);
        return Math.max(minColumns, columns);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before measuring, the width is 0 and the span count is left as it is.
        if (width > 0) {
            int columns = columnsFor(width);
            if (columns != getSpanCount()) {
                setSpanCount(columns);
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return sized(super.generateDefaultLayoutParams());
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp) && lp.height == itemHeightFor();
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams lp) {
        return sized(super.generateLayoutParams(lp));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, android.util.AttributeSet attrs) {
        return sized(super.generateLayoutParams(c, attrs));
    }

    private RecyclerView.LayoutParams sized(RecyclerView.LayoutParams lp) {
        lp.height = itemHeightFor();
        lp.bottomMargin = Math.round(rowSpacing * density);
        return lp;
    }

    private int itemHeightFor() {
        int height = Math.round(itemHeight * density);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (stretch && itemWidth > 0 && width > 0) {
            // Column width minus one spacing, scaled by the item's height-to-width ratio: 1000 px
            // over 4 spans with spacing 8 at density 2 is 234 px, so a 100 x 150 item becomes 351
            // px tall.
            float columnWidth = (float) width / getSpanCount() - columnSpacing * density;
            height = Math.round(columnWidth * itemHeight / itemWidth);
        }
        return height;
    }
}
