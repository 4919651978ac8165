package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import java.util.List;

/**
 * Adapter of plain strings. The layout passed in must contain a TextView with id lbl_name.
 */
public class StringListAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    private final int mResourceId;

    public StringListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.mInflater = LayoutInflater.from(context);
        this.mResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView);
    }

    /**
     * This two-argument method does not override ArrayAdapter's three-argument getView; the override
     * above delegates to it.
     */
    public View getView(int position, View convertView) {
        StringItemAdapter holder;
        String obj = getItem(position);

        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only inflate a new View
        // when the convertView is null.
        if (convertView == null) {
            holder = new StringItemAdapter();
            convertView = mInflater.inflate(mResourceId, null, false);

            holder.name = (TextView)convertView.findViewById(R.id.lbl_name);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (StringItemAdapter)convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.name.setText(obj);
        return convertView;
    }
}
