/*
 * A command exposing its command string and an on/off activation flag.
 */
package com.zalveren.alert.mobile.v2.controls.interfaces;

public interface IAMCommand
{
    String getCommand();

    boolean isActivateCommand();
    void setCommandActivate(boolean activate);
}
