/*
 * Keeps a multi-select preference filled with the Bluetooth addresses of the beacons that
 * AppSecurityManager reports, rebuilt each time the dialog view is created, so the saved selection
 * is a set of addresses.
 */
package com.zalveren.alert.mobile.v2.preferences;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaconListPreference extends MultiSelectListPreference {


	private final Logger Log = LogManager.getLogger(BeaconListPreference.class);

	
	public BeaconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected View onCreateDialogView() {
	
		try {
			
			// The list is read again at every opening; if this throws, the catch logs it and the
			// entries from the previous opening stay in place.
			List<Beacon> beacons = AppSecurityManager.getInstance().getBluetoothBeacons();
	
			CharSequence[] entries = new CharSequence[beacons.size()]; 
		    CharSequence[] entryValues = new CharSequence[beacons.size()];
		    
		    for (int i=0; i<beacons.size(); i++) {
		        // The label and the stored value are the same address, so a beacon is shown and
		        // saved under one text.
		        entries[i] = beacons.get(i).getBluetoothAddress();
		        entryValues[i] = beacons.get(i).getBluetoothAddress();        
		    }
	
			setEntries(entries);
			setEntryValues(entryValues);
			
		} catch (Exception exc) {
			Log.error(exc.getMessage());
		}
		
		return super.onCreateDialogView(); 
			
	}

}
