/*
 * Subclasses DashboardActivity, answering its configuration hooks with fixed values and supplying
 * the grid's adapter. The adapter pairs two resource arrays by position: activity_000_classes
 * gives the class to launch and activity_000_titles the label shown. A tap builds an explicit
 * Intent from the app's package name plus that class name.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a two-column grid of the app's screens; a tap opens the screen.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_dashboard);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public String[] getActivityClasses() {
        // The same array that createAdapter uses for the item count and the launch targets.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean hideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected int getLayoutType() {
        return 1;
    }

    @Override
    protected int getColumnCount() {
        return 2;
    }

    @Override
    protected int getItemWidth() {
        return 0;
    }

    @Override
    protected int getItemHeight() {
        return 0;
    }

    @Override
    protected int getMinColumns() {
        return 1;
    }

    @Override
    protected float getColumnSpacing() {
        return 0;
    }

    @Override
    protected float getRowSpacing() {
        return 0;
    }

    @Override
    protected boolean isStretchEnabled() {
        return false;
    }

    @Override
    protected int getDecorationType() {
        return 2;
    }

    @Override
    protected float getDecorationSpacing() {
        return 0;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        final String[] classes = getActivityClasses();
        // Titles share positions with classes, and getItemCount uses classes.length, so this array
        // needs at least as many entries or binding throws ArrayIndexOutOfBoundsException.
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // row; it holds nothing but the row view.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                // The listener is set again on every bind, so a recycled row launches the item it
                // now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The position is read at click time, not captured at bind, and the class
                        // name is resolved under the app's package: an entry "Foo" launches
                        // packageName + ".Foo".
                        intent.setClassName(MainActivity.this, getPackageName() + "." + classes[holder.getAdapterPosition()]);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        };
    }
}
