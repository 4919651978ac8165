/*
 * Callback contract with separate click and long-click handlers, each receiving a sender and a
 * Site.
 */
package com.zalveren.alert.mobile.v2.interfaces;

import com.zalveren.alert.mobile.v2.entities.Site;

public interface OnMenuSiteClickListener {
    void onMenuSiteClick(Object sender, Site site);
    void onMenuSiteLongClick(Object sender, Site site);
}
