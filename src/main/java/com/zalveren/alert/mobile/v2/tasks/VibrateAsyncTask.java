/*
 * Vibrates the device once on a background thread for a number of seconds given at construction.
 * The Vibrator is fetched only when vibration starts, and cancel uses it to stop an ongoing
 * vibration.
 */
package com.zalveren.alert.mobile.v2.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VibrateAsyncTask extends AsyncTask<Void, Integer, Void> {
    private final Logger Log = LogManager.getLogger(VibrateAsyncTask.class);

    private Vibrator _vibrator;
    private final Context _context;
    private final int _duration;

    public VibrateAsyncTask(Context context, int duration) {
        _context = context;
        // Negative durations are clamped to 0, which makes doInBackground skip vibrating.
        _duration = duration < 0 ? 0 : duration;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (_duration > 0) {
                _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
                // The duration is in seconds and is converted to milliseconds, e.g. 3 becomes
                // 3000.
                _vibrator.vibrate(_duration * 1000);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        return null;
    }

    public void cancel()
    {
        try {
            // _vibrator is only set once doInBackground has run with a positive duration, so
            // calling cancel earlier does nothing.
            if (_vibrator != null) {
                _vibrator.cancel();
            }
        } catch (Exception ex) {
           Log.error(ex);
        }
    }
}
