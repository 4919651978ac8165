/*
 * Looks up the date and message TextViews once, when the row view is created. An adapter binding
 * the row can then set their text without searching the view tree again.
 */
package com.zalveren.alert.mobile.v2.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveren.alert.mobile.v2.R;

/**
 * Caches a message row's date and text views (layout message_recycler_view_holder).
 */
public class MessageRecyclerViewHolder extends RecyclerView.ViewHolder {

    public TextView date;
    public TextView message;

    public MessageRecyclerViewHolder(View view) {
        super(view);
        date = view.findViewById(R.id.date);
        message = view.findViewById(R.id.message);
    }
}
