package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;

import java.util.List;

/**
 * Array adapter whose rows show only a name. Items may be Site, Server or TagGroup; the row layout
 * must contain a TextView with id title.
 */
public class CustomListAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater mInflater;

    public CustomListAdapter(Context context, List<T> items) {
        super(context, R.layout.list_item, items);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView);
    }

    /**
     * This two-argument method does not override ArrayAdapter's three-argument getView; the
     * override above delegates to it.
     */
    public View getView(int position, View convertView) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
        CustomListItemAdapter holder;
        Object obj = getItem(position);

        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only inflate a new View
        // when the convertView is null.
        if (convertView == null) {
            holder = new CustomListItemAdapter();
            convertView = mInflater.inflate(R.layout.list_item, null, false);

            holder.title = (TextView)convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (CustomListItemAdapter)convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        if (obj instanceof Site) {
            Site site = (Site) obj;
            holder.title.setText(site.getName());
        } else if (obj instanceof Server) {
            Server server = (Server) obj;
            holder.title.setText(server.getName());
        } else if (obj instanceof TagGroup) {
            TagGroup supervisor = (TagGroup) obj;
            holder.title.setText(supervisor.getName());
        }

        return convertView;
    }
}
