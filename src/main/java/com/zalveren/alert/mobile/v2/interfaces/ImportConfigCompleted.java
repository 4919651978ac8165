/*
 * Single-method callback handing its implementer a sender object and an
 * ImportConfigAsyncCompletedEventArgs.
 */
package com.zalveren.alert.mobile.v2.interfaces;

import com.zalveren.alert.mobile.v2.events.ImportConfigAsyncCompletedEventArgs;

public interface ImportConfigCompleted {

    void onImportConfigCompleted(Object sender, ImportConfigAsyncCompletedEventArgs args);

}
