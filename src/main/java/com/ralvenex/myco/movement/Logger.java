/*
 * Wraps android.util.Log with a fixed tag per instance. Each level method formats its message the
 * same way before passing it on, and the Throwable variant of e also hands the exception to Log.
 */
package com.ralvenex.myco.movement;

import android.util.Log;

import java.util.Locale;

/**
 * Tagged logcat writer of the movement classes. Messages are {@link String#format} patterns, formatted only when
 * arguments are given.
 */
final class Logger {

    private final String mTag;

    Logger(String aTag) {
        mTag = aTag;
    }

    private static String format(String aFormat, Object... aArgs) {
        // With no arguments the text is logged verbatim, so a literal % is not parsed as a
        // pattern. With arguments, Locale.US keeps number formatting the same on every device.
        return (aArgs.length == 0) ? aFormat : String.format(Locale.US, aFormat, aArgs);
    }

    void d(String aFormat, Object... aArgs) {
        Log.d(mTag, format(aFormat, aArgs));
    }

    void i(String aFormat, Object... aArgs) {
        Log.i(mTag, format(aFormat, aArgs));
    }

    void w(String aFormat, Object... aArgs) {
        Log.w(mTag, format(aFormat, aArgs));
    }

    void e(String aFormat, Object... aArgs) {
        Log.e(mTag, format(aFormat, aArgs));
    }

    void e(Throwable aThrowable, String aFormat, Object... aArgs) {
        Log.e(mTag, format(aFormat, aArgs), aThrowable);
    }
}
