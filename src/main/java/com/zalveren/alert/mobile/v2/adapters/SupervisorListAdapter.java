package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import java.util.List;

/**
 * Adapter of supervisor names. The layout passed in must contain txt_supervisor_name and
 * img_chevron.
 */
public class SupervisorListAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    private final int mResourceId;

    public SupervisorListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.mInflater = LayoutInflater.from(context);
        this.mResourceId = resource;
    }

    /**
     * This two-argument method does not override ArrayAdapter's three-argument getView; the
     * override below delegates to it.
     */
    public View getView(int position, View convertView) {
        SupervisorItemAdapter holder;
        String obj = getItem(position);

        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only inflate a new View
        // when the convertView is null.
        if (convertView == null) {
            holder = new SupervisorItemAdapter();
            convertView = mInflater.inflate(mResourceId, null, false);

            holder.supervisorName = (TextView)convertView.findViewById(R.id.txt_supervisor_name);
            holder.chevronImg = (ImageView)convertView.findViewById(R.id.img_chevron);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView and the ImageView.
            holder = (SupervisorItemAdapter)convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        if (obj != null) {
            holder.supervisorName.setText(obj);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView);
    }
}
