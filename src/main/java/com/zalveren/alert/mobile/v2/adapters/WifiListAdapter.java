/*
 * Lists Wi-Fi scan results as rows showing SSID, BSSID and signal level. The row for the access
 * point the device is connected to is highlighted green. Rows are reused through a ViewHolder
 * stored in each view's tag.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WifiListAdapter extends ArrayAdapter<ScanResult> {
	private static final Logger Log = LogManager.getLogger(WifiListAdapter.class);

	/**
	 * Caches the child views of a row so findViewById runs only when the row is first inflated.
	 */
	private static class ViewHolder {
		LinearLayout llRow;
		TextView txtLevel;
		TextView txtBSSID;
		TextView txtSSID;
	}

	public WifiListAdapter(Context context, ArrayList<ScanResult> scanResults) {
		super(context, R.layout.item_wifi, scanResults);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		ScanResult wifiScanResult = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag
		// Holds the same view as convertView in both branches.
		View result;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// The row is inflated against the parent for its layout parameters but is not
			// attached, because the list attaches it.
			convertView = inflater.inflate(R.layout.item_wifi, parent, false);
			viewHolder.llRow = (LinearLayout)convertView.findViewById(R.id.row);
			viewHolder.txtSSID = (TextView) convertView.findViewById(R.id.txtSSID);
			viewHolder.txtBSSID = (TextView) convertView.findViewById(R.id.txtBSSID);
			viewHolder.txtLevel = (TextView) convertView.findViewById(R.id.txtLevel);
			result = convertView;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			result = convertView;
		}

		// A scan result with a null SSID or BSSID throws here; the error is logged and the row
		// keeps any values already set.
		try {
			viewHolder.txtSSID.setText(wifiScanResult.SSID);
			viewHolder.txtBSSID.setText(String.format("(%s)", wifiScanResult.BSSID.toUpperCase()));
			// The level is shown as an integer, for example -65 gives "-65 dBm".
			viewHolder.txtLevel.setText(String.format("%d dBm", wifiScanResult.level));

			// Highlight the beacon the device is currently connected to
			ScanResult connectedBeacon = AppSecurityManager.getInstance().getConnectedWifiBeacon();
			// BSSIDs are compared ignoring case, so "aa:bb" matches "AA:BB".
			if (connectedBeacon != null && wifiScanResult.BSSID.equalsIgnoreCase(connectedBeacon.BSSID)) {
				viewHolder.llRow.setBackgroundColor(Color.GREEN);
			} else {
				// The background is reset to white because reused rows could otherwise keep an
				// earlier green highlight.
				viewHolder.llRow.setBackgroundColor(Color.WHITE);
			}
		} catch (Exception ex) {
			Log.error(ex);
		}

		// Return the completed view to render on screen
		return result;
	}
}
