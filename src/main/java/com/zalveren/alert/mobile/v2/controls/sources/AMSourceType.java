/*
 * Base for a data source type: it holds the listeners that subclasses notify of data changes and
 * alarms. It also declares the initialize and uninitialize steps that AMSource runs around its own
 * subscription.
 */
package com.zalveren.alert.mobile.v2.controls.sources;

import java.util.ArrayList;
import java.util.List;

public abstract class AMSourceType
{
    protected final List<OnDataSourceTypeChangedListener> mOnDataSourceTypeChangedListeners = new ArrayList<>();

    public void addOnDataSourceTypeChangedListener(final OnDataSourceTypeChangedListener callback) { this.mOnDataSourceTypeChangedListeners.add(callback); }

    public void removeOnDataSourceTypeChangedListener(final OnDataSourceTypeChangedListener callback) { this.mOnDataSourceTypeChangedListeners.remove(callback); }

    public abstract void initialize();
    public abstract void uninitialize();

    public interface OnDataSourceTypeChangedListener
    {
        void onDataSourceTypeChanged(final Object sender);
        void onAlarm(final Object sender);
    }
}
