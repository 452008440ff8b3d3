package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

/**
 * Base activity that shows its content in a RecyclerView.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    // ---------------------------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------------------------
    protected abstract int getLayoutType();
    /**
     * Only used when getLayoutType() is 1; the item size, minimum columns, spacings and stretch
     * flag below are only used when it is 2.
     */
    protected abstract int getColumnCount();
    protected abstract int getItemWidth();
    protected abstract int getItemHeight();
    protected abstract int getMinColumns();
    protected abstract float getColumnSpacing();
    protected abstract float getRowSpacing();
    protected abstract boolean isStretchEnabled();
    /**
     * 1 adds spacing and 2 adds grid dividers; any other value adds no decoration. A linear layout
     * only honours 2.
     */
    protected abstract int getDecorationType();
    protected abstract float getDecorationSpacing();
    protected abstract RecyclerView.Adapter createAdapter();

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    protected RecyclerView recyclerView;

    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------
    private static void applyItemDecoration(RecyclerView recyclerView, int decorationType, float decorationSpacing) {
        // Decoration types other than 1 and 2 leave the RecyclerView undecorated.
        if (decorationType == 1) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), decorationSpacing));
        } else if (decorationType == 2) {
            recyclerView.addItemDecoration(new DividerGridItemDecoration(recyclerView.getContext()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // recyclerView is assigned in onCreate, so this relies on onCreate having run first. The
        // listener removes itself after its first pre-draw, so the postponed transition starts
        // exactly once per re-entry.
        if (sharedTransitionsEnabled) {
            // Postpone the transition until RecyclerView has finished laying out the shared view.
            supportPostponeEnterTransition();

            // Start the postponed transition when RecyclerView is laid out and ready to be drawn.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Remove the listener to ensure onPreDraw will only be called once
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                            // ViewHolder will be visible once layout is complete. Start transition!
                            supportStartPostponedEnterTransition();

                            // Return true so the drawing pass continues.
                            return true;
                        }
                    }
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Interrupt the recycler view scroll, if its currently animating.
        if (recyclerView != null) {
            // Stopped before the event is passed on, so a running fling does not keep scrolling
            // while the activity handles back.
            recyclerView.stopScroll();
        }

        // Pass the event on
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pass the event on
        super.onCreate(savedInstanceState);

        // Find the RecyclerView
        recyclerView = findViewById(R.id.recycler);

        // The RecyclerView's size does not change with its content.
        recyclerView.setHasFixedSize(true);

        // A layout type other than 0, 1 or 2 sets no layout manager and leaves layoutManager null.
        if (getLayoutType() == 1) {
            // Use a grid layout manager.
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 2) {
            // Use an adaptive grid layout manager.
            layoutManager = new AdaptiveGridLayoutManager(this, getItemWidth(), getItemHeight(), getMinColumns(), getColumnSpacing(), getRowSpacing(), isStretchEnabled());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 0) {
            // Use a linear layout manager.
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Add a divider decoration to the recycler view when requested.
            if (getDecorationType() == 2) {
                // The divider follows the manager's orientation, which is vertical for a
                // LinearLayoutManager built from a context alone.
                // This cast cannot fail, because layoutManager was just assigned a
                // LinearLayoutManager.
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), ((LinearLayoutManager) layoutManager).getOrientation()));
            }
        }

        // Specify an adapter.
        adapter = createAdapter();
        // The adapter is attached only after the layout manager and decorations are in place.
        recyclerView.setAdapter(adapter);

        // Startup runs now unless it is deferred and not already pending.
        if (!isStartupDeferred(this) || startupPending) {
            runStartup();
        }
    }

    @Override
    public void onDestroy() {
        // Pass the event on
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Pass the event on
        super.onResume();
    }
}
