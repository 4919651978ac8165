/*
 * Renders Site and Server items as plain text in a spinner, both in the closed field and in the
 * open drop-down list. Each method lets ArrayAdapter build or reuse the row from the resource id
 * passed to the constructor, then replaces its text.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;

import java.util.List;

public class CustomSpinnerAdapter<T> extends ArrayAdapter<T> {
    public CustomSpinnerAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // The text is overwritten only when the inflated resource's root view is a TextView; any
        // other layout is returned unchanged.
        View v = super.getView(position, convertView, parent);

        if (v instanceof TextView) {
            TextView tv = ((TextView) v);
            Object obj = getItem(position);

            if (obj instanceof Site) {
                Site site = (Site) obj;
                tv.setText(site.getName());
            } else if (obj instanceof Server) {
                Server server = (Server) obj;
                String text = server.getName();
                // A server whose type is not None gets the type's string form in brackets, for
                // example "Main" becomes "Main (" + type + ")".
                tv.setText(server.getType() != ServerType.None ? text + " (" + server.getType() + ")" : text);
            } else {
                // Any item that is neither a Site nor a Server gets this fixed placeholder text.
                tv.setText("Unknow type");
            }
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // The drop-down rows repeat the same text rules as getView, so a change to one needs the
        // same change here.
        View v = super.getDropDownView(position, convertView, parent);

        if (v instanceof TextView) {
            TextView tv = ((TextView) v);
            Object obj = getItem(position);

            if (obj instanceof Site) {
                Site site = (Site) obj;
                tv.setText(site.getName());
            } else if (obj instanceof Server) {
                Server server = (Server) obj;
                String text = server.getName();
                tv.setText(server.getType() != ServerType.None ? text + " (" + server.getType() + ")" : text);
            } else {
                tv.setText("Unknow type");
            }
        }

        return v;
    }
}
