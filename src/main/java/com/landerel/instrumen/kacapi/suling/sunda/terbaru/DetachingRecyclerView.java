/*
 * Provides a RecyclerView that gives up its adapter as soon as it is detached from its window.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current item views, so no adapter stays
        // attached until one is set again.
        swapAdapter(null, true);
    }
}
