/*
 * A control bound to a data source by id, reporting changes and its actions.
 */
package com.zalveren.alert.mobile.v2.controls.interfaces;

import com.zalveren.alert.mobile.v2.controls.actions.AMAction;

import java.util.List;

public interface IDataControl
{
    String getSourceId();

    boolean isDataChanged();

    List<AMAction> getActionList();
}
