/*
 * Lists Bluetooth beacons by their three identifiers, address, signal strength and estimated
 * distance. The row for the beacon that AppSecurityManager reports as closest is painted green.
 * Rows are recycled through a ViewHolder. Any exception while filling a row is logged, and the row
 * is returned with whatever fields were set before the failure.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BluetoothListAdapter extends ArrayAdapter<Beacon> {
    private final static Logger Log = LogManager.getLogger(BluetoothListAdapter.class);

    public BluetoothListAdapter(Context context, ArrayList<Beacon> data) {
        super(context, R.layout.item_bluetooth, data);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The item is fetched before the view is prepared, so a null beacon fails inside the try
        // block below and is only logged.
        Beacon beacon = getItem(position);
        final ViewHolder viewHolder;
        final View result;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.item_bluetooth, parent, false);
            viewHolder.llRow = (LinearLayout) result.findViewById(R.id.row);
            viewHolder.txtId = (TextView) result.findViewById(R.id.txtId);
            viewHolder.txtMajor = (TextView) result.findViewById(R.id.txtMajor);
            viewHolder.txtMinor = (TextView) result.findViewById(R.id.txtMinor);
            viewHolder.txtMacAddress = (TextView) result.findViewById(R.id.txtMacAddress);
            viewHolder.txtRSSI = (TextView) result.findViewById(R.id.txtRSSI);
            viewHolder.txtAccuracy = (TextView) result.findViewById(R.id.txtAccuracy);

            result.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        try {
            beacon.getBluetoothName();
            final String macAddress = beacon.getBluetoothAddress();
            viewHolder.txtMacAddress.setText(macAddress);
            viewHolder.txtId.setText(beacon.getId1().toString());
            viewHolder.txtMajor.setText(beacon.getId2().toString());
            viewHolder.txtMinor.setText(beacon.getId3().toString());

            final int rssi = beacon.getRssi();
            // With the default locale, an RSSI of -67 shows "-67 dBm" and a distance of 1.234
            // shows "1.23 m"; the decimal separator follows that locale.
            viewHolder.txtRSSI.setText(String.format("%d dBm", rssi));

            final double distance = beacon.getDistance();
            viewHolder.txtAccuracy.setText(String.format("%.2f m", distance));

            // Every other row is set back to white, so a recycled row does not keep an old green
            // highlight.
            Beacon descriptor = AppSecurityManager.getInstance().getClosestBluetoothBeacon();
            if (descriptor != null && descriptor.equals(beacon))
                viewHolder.llRow.setBackgroundColor(Color.GREEN);
            else
                viewHolder.llRow.setBackgroundColor(Color.WHITE);
        } catch (Exception ex) {
            Log.error(ex);
        }
        return result;
    }

    /**
     * Holds the child views of one row so recycled rows avoid repeated lookups; it is stored as
     * the row's tag.
     */
    private static class ViewHolder {
        LinearLayout llRow;
        TextView txtId;
        TextView txtMajor;
        TextView txtMinor;
        TextView txtMacAddress;
        TextView txtRSSI;
        TextView txtAccuracy;
    }
}
