/*
 * Carries the outcome of an asynchronous configuration import: a boolean result, together with the
 * error, cancellation flag and caller state that the base class keeps.
 */
package com.zalveren.alert.mobile.v2.events;

import com.zalveren.alert.mobile.sdk.events.AsyncCompletedEventArgs;

public class ImportConfigAsyncCompletedEventArgs extends AsyncCompletedEventArgs
{
    private final boolean _result;

    public ImportConfigAsyncCompletedEventArgs(boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        _result = result;
    }

    public boolean getResult()
    {
        return _result;
    }
}
