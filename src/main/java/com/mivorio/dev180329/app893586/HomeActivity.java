/*
 * Shows the start page as a grid with one tile for every activity declared in this app's package
 * except this one, each tile opening its page when tapped. onCreate collects the activities from
 * the package manager before the adapter is attached. That lets the adapter's count and binding
 * read a filled list. Each tile shows the activity's label.
 */
package com.mivorio.dev180329.app893586;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, "activity 000": a grid with a tile for each page, which opens that page.
 */
public class HomeActivity extends MivorioActivity {

    /**
     * Filled once in onCreate before the adapter is set, then only read by position.
     */
    private final List<ActivityInfo> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (ActivityInfo info : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Leaving this activity's own class out keeps the grid from offering a tile that
                // reopens the start page.
                if (!info.name.equals(getClass().getName())) {
                    pages.add(info);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package asked for is this app's own, so its absence is treated as an impossible
            // state rather than shown as an empty grid.
            throw new IllegalStateException(e);
        }
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.home_columns)));
        grid.setAdapter(new TileAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the tile's
            // title view is found by id at bind time instead of being held.
            return new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.home_tile, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ActivityInfo page = pages.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tile_title)).setText(page.loadLabel(getPackageManager()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An explicit component built from the stored class name opens the page
                    // directly, without needing an intent filter on it.
                    startActivity(new Intent().setComponent(new ComponentName(HomeActivity.this, page.name)));
                }
            });
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
