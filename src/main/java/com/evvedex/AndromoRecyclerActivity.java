/*
 * Builds a dashboard as a grid whose cells come from three resource arrays (entries, titles and
 * icons) that are matched by index. onCreate sets the layout and attaches a grid layout manager
 * and an EntryAdapter. The adapter reads the arrays once, when it is built. A tap on a cell passes
 * that cell's entry string to openEntry; subclasses may override openEntry and getActivityList.
 */
package com.evvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base of the dashboards: shows the entries of getActivityList() as a grid of icons with titles,
 * above the content-ad area. An entry is a class name under the app's package; a tap opens it when
 * it is an activity, or else runs it as an action through its runIntent(Context).
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.andromo_recycler_activity);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The column count comes from an integer resource, so resource qualifiers can give
        // different screens different column counts.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
        recyclerView.setAdapter(new EntryAdapter());
    }

    /**
     * The dashboard's entries, e.g. "Audioplayer" for <package>.Audioplayer.
     */
    protected String[] getActivityList() {
        return getResources().getStringArray(R.array.dashboard_activities);
    }

    protected void openEntry(String entry) {
        try {
            Class<?> cls = Class.forName(getPackageName() + "." + entry);

            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                // A class that is not an activity needs a public runIntent(Context) and an
                // accessible no-argument constructor; if either is missing, a
                // ReflectiveOperationException is raised.
                cls.getMethod("runIntent", Context.class).invoke(cls.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A bad entry fails the tap loudly. An exception thrown inside runIntent arrives as
            // InvocationTargetException, which is also a ReflectiveOperationException, and is
            // wrapped the same way.
            throw new IllegalStateException("Cannot open dashboard entry " + entry, e);
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] entries = getActivityList();
        private final String[] titles = getResources().getStringArray(R.array.dashboard_titles);
        /**
         * Icons are read for as many indexes as there are entries, so the icon array is matched to
         * the entries by position.
         */
        private final int[] icons = new int[entries.length];

        EntryAdapter() {
            TypedArray array = getResources().obtainTypedArray(R.array.dashboard_icons);

            for (int i = 0; i < icons.length; i++) {
                icons[i] = array.getResourceId(i, 0);
            }

            // The TypedArray has to be recycled after use; its resource ids have already been
            // copied into icons.
            array.recycle();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            // An anonymous ViewHolder is enough because the child views are looked up again on
            // every bind.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The entry is final so the click listener captures this cell's entry; a recycled view
            // gets a new listener when it is bound again.
            final String entry = entries[position];
            ((TextView) holder.itemView.findViewById(R.id.dashboard_item_title)).setText(titles[position]);
            ((ImageView) holder.itemView.findViewById(R.id.dashboard_item_icon)).setImageResource(icons[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEntry(entry);
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }
    }
}
