/*
 * Binds Item objects to rows of a file-style list, showing a name, a data line, a formatted date
 * and an icon. The constructor keeps the list and layout id; getItem and getView read from that
 * same list.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Item;

import java.text.DateFormat;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Item> {
    private int layoutId;
    private List<Item> items;
    private Context context;

    public FileArrayAdapter(Context context, int resource, List<Item> data) {
        super(context, resource, data);
        this.context = context;
        this.layoutId = resource;
        // This is the same list handed to ArrayAdapter, so changes made through the adapter are
        // seen here too.
        this.items = data;
    }

    @Override
    public Item getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutId, null);
        }

        Item item = this.items.get(position);
        if (item != null) {
            // Each child view is looked up on every call, and a missing one is skipped, so a
            // layout may leave out any of these views.
            TextView nameView = view.findViewById(R.id.TextView01);
            TextView dataView = view.findViewById(R.id.TextView02);
            TextView dateView = view.findViewById(R.id.TextViewDate);
            ImageView imgview = view.findViewById(R.id.fd_Icon1);

            if (nameView != null){
                nameView.setText(item.getName());
            }

            if (dataView != null) {
                dataView.setText(item.getData());
            }

            if (dateView != null) {
                if (item.getDate() != null) {
                    dateView.setText(DateFormat.getDateTimeInstance().format(item.getDate()));
                } else {
                    // The date is cleared rather than left alone, so a reused row does not keep
                    // the previous item's date.
                    dateView.setText("");
                }
            }

            if (imgview != null) {
                // The item's icon value is used as a drawable resource id.
                imgview.setImageDrawable(context.getResources().getDrawable(item.getIcon()));
            }
        }

        return view;
    }
}
