/*
 * Orders beacons by estimated distance, nearest first, using Double.compareTo, which sorts NaN
 * after every number and treats equal distances as ties.
 */
package com.zalveren.alert.mobile.v2.comparators;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

public class BeaconComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon o1, Beacon o2) {
        Double d1 = o1.getDistance();
        Double d2 = o2.getDistance();
        if (d1.compareTo(d2) < 0)
            return -1;
        else if (d1.compareTo(d2) > 0)
            return 1;
        else
            return 0;
    }
}
