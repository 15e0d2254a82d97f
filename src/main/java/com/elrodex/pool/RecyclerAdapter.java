/*
 * Feeds a RecyclerView from a list of string lists, one row per inner list. The column count is
 * fixed at construction from the first inner list. Each row view gets that many TextViews when it
 * is created, and binding fills them by index. Every cell shares the single long-click listener
 * passed in.
 */
package com.elrodex.pool;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapter
        extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    /**
     * Row data, held by reference; each inner list holds one row's cell values in column order.
     */
    final ArrayList<ArrayList<String>> responses;
    final int nColumns;

    final View.OnLongClickListener onLongClickListenerData;

    public RecyclerAdapter(ArrayList<ArrayList<String>> responses,
                           View.OnLongClickListener onLongClickListenerData) {
        this.responses = responses;
        // Taken from the first row, so a first row of 6 values gives 6 cells per row and an empty
        // list gives 0. Each later row must hold at least this many values for binding to fill
        // every cell.
        this.nColumns =
                responses.size() != 0?  responses.get(0).size(): 0;
        this.onLongClickListenerData = onLongClickListenerData;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // row layout holding one TextView per column
        public final LinearLayout linearLayout;
        public ViewHolder(View v) {
            super(v);
            linearLayout = v.findViewById(R.id.row_display);
        }
    }

    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        try {
            LinearLayout v = (LinearLayout)
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_display, parent, false);
            // One TextView per column, appended in column order so that onBindViewHolder can reach
            // column i with getChildAt(i).
            for (int i = 0; i < nColumns; i++) {
                final TextView colView = Utilities.makeTextItem(
                        "", false, 20);
                v.addView(colView);
                colView.setOnLongClickListener(onLongClickListenerData);
            }

            return new ViewHolder(v);
        } catch (Exception e) {
            Utilities.log(
                    "RecyclerAdapter.onCreateViewHolder: Exception " + e);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            ArrayList<String> a = responses.get(position);
            // Recycled holders keep the TextViews made at creation, so only their text is replaced
            // here and the child count never changes.
            for (int i = 0; i < nColumns; i++) {
                final TextView textColumn =
                        (TextView)holder.linearLayout.getChildAt(i);
                String val = a.get(i);
                if (i == 5)     // column 5 is shown as a duration from column 4
                    val = Utilities.displayDuration(a.get(4), val);
                textColumn.setText(val);
            }
        } catch (Exception e) {
            Utilities.log(
                    "RecyclerAdapter.onBindViewHolder: Exception " + e);
        }
    }

    @Override
    public int getItemCount() {
        return responses.size();
    }
}
