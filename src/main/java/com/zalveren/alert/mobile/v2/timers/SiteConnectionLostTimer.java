/*
 * Wraps an Android CountDownTimer with a flag recording whether a countdown is running: run starts
 * it and sets the flag, abort cancels and clears it, reset cancels any running countdown and
 * starts a fresh full-length one, and onFinish clears the flag when time runs out.
 */
package com.zalveren.alert.mobile.v2.timers;

import android.content.Context;
import android.os.CountDownTimer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteConnectionLostTimer extends CountDownTimer
{
    private static final Logger Log = LogManager.getLogger(SiteConnectionLostTimer.class);
    private final Context _context;
    private boolean _isStarted;

    public SiteConnectionLostTimer(Context context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        _context = context;
        _isStarted = false;
    }

    public boolean isStarted(){
        return _isStarted;
    }

    public void run() {
        Log.debug("->run()");
        try {
            this.start();
        }
        catch (Exception ex) {
            Log.error(ex);
        }
        finally{
            // Set in finally, so the flag reads true even when start throws and the exception is
            // only logged.
            _isStarted = true;
        }
        Log.debug("<-run");
    }

    public void abort()
    {
        Log.debug("->abort()");
        this.cancel();
        _isStarted = false;
        Log.debug("<-abort");
    }

    public void reset()
    {
        Log.debug("->reset()");

        if (_isStarted)
            this.abort();

        // Always starts over from the full duration, whether or not a countdown was running.
        this.run();
        Log.debug("<-reset");
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish()
    {
        Log.debug("->onFinish()");
        _isStarted = false;
        Log.debug("<-onFinish");
    }
}
