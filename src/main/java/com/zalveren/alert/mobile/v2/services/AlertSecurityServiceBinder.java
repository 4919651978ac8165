/*
 * Wraps an IAlertSecurityService in an Android Binder, so a component that binds to the service
 * can get the instance through getService.
 */
package com.zalveren.alert.mobile.v2.services;

import android.os.Binder;

public class AlertSecurityServiceBinder extends Binder {
    private IAlertSecurityService service;

    /**
     * Create
     * @param service
     */
    public AlertSecurityServiceBinder(IAlertSecurityService service) {
        this.service = service;
    }

    /**
     * get service
     * @return
     */
    public IAlertSecurityService getService() {
        return service;
    }
}
