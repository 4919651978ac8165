/*
 * Single callback that receives a new token string, with no sender argument.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

public interface GcmRegistrationListener {
    public void onTokenChanged(String token);
}
