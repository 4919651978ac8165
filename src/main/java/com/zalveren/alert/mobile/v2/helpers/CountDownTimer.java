package com.zalveren.alert.mobile.v2.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Counts down from millisInFuture, calling onTick every countDownInterval and onFinish at the
 * end, on the main thread. Unlike android.os.CountDownTimer, cancel() called from onTick stops
 * the count, and start() may be called again from onTick or onFinish. start() on a running
 * timer starts it again from the full duration.
 */
public abstract class CountDownTimer {

    private static final int MSG = 1;

    private final long _millisInFuture;
    private final long _countDownInterval;
    private long _stopTimeInFuture;
    private boolean _cancelled = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        _millisInFuture = millisInFuture;
        _countDownInterval = countDownInterval;
    }

    public synchronized void cancel() {
        _cancelled = true;
        _handler.removeMessages(MSG);
    }

    public synchronized CountDownTimer start() {
        _cancelled = false;
        _handler.removeMessages(MSG);
        if (_millisInFuture <= 0) {
            onFinish();
            return this;
        }
        _stopTimeInFuture = SystemClock.elapsedRealtime() + _millisInFuture;
        _handler.sendMessage(_handler.obtainMessage(MSG));
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private final Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                if (_cancelled)
                    return;
                long millisLeft = _stopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                    return;
                }
                long tickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // onTick may have cancelled the count or started it again.
                if (_cancelled || hasMessages(MSG))
                    return;
                long delay = Math.min(_countDownInterval, millisLeft) - (SystemClock.elapsedRealtime() - tickStart);
                sendMessageDelayed(obtainMessage(MSG), Math.max(delay, 0));
            }
        }
    };
}
