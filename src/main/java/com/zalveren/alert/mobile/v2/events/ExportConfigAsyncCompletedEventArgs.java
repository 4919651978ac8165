/*
 * Carries the outcome of an asynchronous configuration export: the exported file, together with
 * the error, cancellation flag and caller state that the base class keeps.
 */
package com.zalveren.alert.mobile.v2.events;

import com.zalveren.alert.mobile.sdk.events.AsyncCompletedEventArgs;

import java.io.File;

public class ExportConfigAsyncCompletedEventArgs extends AsyncCompletedEventArgs
{
    private final File _exportFile;

    public ExportConfigAsyncCompletedEventArgs(File exportFile, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        _exportFile = exportFile;
    }

    public File getExportFile()
    {
        return _exportFile;
    }
}
