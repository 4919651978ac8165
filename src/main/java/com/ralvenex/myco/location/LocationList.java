/*
 * Moves locations through broadcasts: toBundle stores each element's own bundle in one list, and
 * the Bundle constructor rebuilds each concrete subclass from the type code its bundle carries.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

import java.util.ArrayList;

public class LocationList extends ArrayList<Location> {

	private static final String EXTRA_LOCATION_LIST = "com.ralvenex.myco.location.extra.LOCATION_LIST";
	
	public LocationList() {}
	
	public LocationList(Bundle b) {
		final ArrayList<Bundle> list =  b.getParcelableArrayList(EXTRA_LOCATION_LIST);
		if (list!=null) {
			for (Bundle locationBundle : list) {
				// An unknown type, including the 0 read when the type key is missing, matches no
				// case, so that entry is dropped.
				switch (Location.getType(locationBundle)) {
				case Location.LocationType.IR_LOCATION:
					add(new IrLocation(locationBundle));
					break;
				case Location.LocationType.DECT_LOCATION: 
					add(new DectLocation(locationBundle));
					break;
				case Location.LocationType.WIFI_ACCESS_POINT:
					add(new WifiAccessPoint(locationBundle));
					break;
				case Location.LocationType.DECT_BASE_STATION:
					add(new DectBaseStation(locationBundle));
					break;
				}
			}
		}
	}
	
	Bundle toBundle() {
		Bundle b = new Bundle();
		ArrayList<Bundle> array = new ArrayList<Bundle>();
		for (Location l : this) {
			array.add(l.toBundle());
		}
		b.putParcelableArrayList(EXTRA_LOCATION_LIST, array);
		return b;
	}
}
