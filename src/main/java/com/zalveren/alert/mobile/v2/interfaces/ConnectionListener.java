/*
 * Single-method callback that passes only a sender object and no event arguments.
 */
package com.zalveren.alert.mobile.v2.interfaces;

public interface ConnectionListener {
    void onStateChanged(Object sender);
}
