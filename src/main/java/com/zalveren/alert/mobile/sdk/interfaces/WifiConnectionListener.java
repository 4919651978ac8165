/*
 * Callback that receives the raising object and a WifiConnectionDirection value describing the
 * change.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;

public interface WifiConnectionListener {
    public void onWifiConnectionChanged(Object sender, WifiConnectionDirection direction);
}
