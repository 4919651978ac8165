/*
 * Orders Site objects by name, ignoring case; a null name throws NullPointerException.
 */
package com.zalveren.alert.mobile.v2.helpers;

import com.zalveren.alert.mobile.v2.entities.Site;

import java.util.Comparator;

public class SiteComparator implements Comparator<Site>
{
    @Override
    public int compare(Site left, Site right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }
}
