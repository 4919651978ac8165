package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments, all other event arguments derives from this.
 */
public class EventArgs
{
}
