/*
 * Callback contract to show a master and detail Fragment pair and to set a site id.
 */
package com.zalveren.alert.mobile.v2.interfaces;

import androidx.fragment.app.Fragment;

public interface MasterDetailCallbacks {

    void showFragment(final Fragment master, final Fragment detail);

    void setSelectedSite(long siteId);

}
