/*
 * Enumerates four HTTP verbs that a request can be sent with.
 */
package com.zalveren.alert.mobile.sdk.helpers;

public enum RequestMethod {
    GET, POST, PUT, DELETE
}
