/*
 * Single-method callback handing its implementer a sender object and an
 * ExportConfigAsyncCompletedEventArgs.
 */
package com.zalveren.alert.mobile.v2.interfaces;

import com.zalveren.alert.mobile.v2.events.ExportConfigAsyncCompletedEventArgs;

public interface ExportConfigCompleted {

    void onExportConfigCompleted(Object sender, ExportConfigAsyncCompletedEventArgs args);

}
