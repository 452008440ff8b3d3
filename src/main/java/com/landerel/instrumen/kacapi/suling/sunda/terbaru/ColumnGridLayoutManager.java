/*
 * Picks a grid column count that adapts to a RecyclerView's width on large screens. The count
 * given to setSpanCount is kept as a baseline; on attach, and again after the first layout when
 * the view had no width yet, computeSpanCount looks for the count whose column width is closest to
 * the screen width divided by the baseline. The result is applied through the superclass setter so
 * the baseline is kept, and on other screens the baseline is used unchanged.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value given to setSpanCount; it is the baseline for each recomputation,
     * which sets its widened count through super.setSpanCount and so keeps the baseline.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it holds null until attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A one-shot listener: it removes itself before recomputing, using the older removal method
     * below Jelly Bean.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));

        }
    }

    /**
     * Tries the baseline and up to eight more columns, keeping the closest fit and stopping once
     * the gap starts to grow; the baseline must be positive because it divides the screen width.
     * Example: screen 1200 and baseline 3 give a target of 400; on a 1600-wide view, 3 columns
     * give 533 (gap 133), 4 give 400 (gap 0), 5 give 320 (gap 80, larger than before), so the loop
     * stops and returns 4.
     */
    protected final int computeSpanCount(int measuredSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return measuredSpanCount;
        }

        // not laid out yet: recompute once the view has a width
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return measuredSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ThemeUtils.getScreenWidth(context);
            final int recommendedColumnWidth = screenWidth / measuredSpanCount;
            int newSpanCount = measuredSpanCount;
            int prevDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            for (int spanCountOffset = 0; spanCountOffset < 9; spanCountOffset++) {
                int newSpanCountCandidate = measuredSpanCount + spanCountOffset;
                int columnWidth = recyclerViewWidth / newSpanCountCandidate;
                int diff = Math.abs(columnWidth - recommendedColumnWidth);

                if (diff < bestDiff) {
                    newSpanCount = newSpanCountCandidate;
                    bestDiff = diff;

                } else if (diff > prevDiff) {
                    break;
                }

                prevDiff = diff;
            }

            return newSpanCount;

        } else {
            return measuredSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the stored baseline each time the view is attached.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so computeSpanCount returns the baseline unchanged while detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Records the baseline that later recomputations start from.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
