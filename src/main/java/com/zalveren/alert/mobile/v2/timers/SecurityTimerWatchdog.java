/*
 * Runs a watchdog countdown for one site: run asks the server to create a watchdog alarm, and the
 * countdown starts only once that request succeeds. In manual mode the final seconds beep, vibrate
 * and open ManualWatchdogActivity, while in auto mode expiry restarts the cycle. State moves
 * between Idle, Sending, Start and InAlarm through setState calls made mostly from the async task
 * callbacks. reset clears an alarm that has fired, abort clears any watchdog that is not Idle, and
 * close or finalize cancel the countdown and every pending task. Each task field doubles as an
 * in-flight guard and is cleared by its own completion callback.
 */
package com.zalveren.alert.mobile.v2.timers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmExAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.ManualWatchdogActivity;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements AutoCloseable, so close can release the countdown, the pending tasks and the
 * listener, for example in try-with-resources.
 */
public class SecurityTimerWatchdog extends SecurityTimer implements AutoCloseable
{
    private static final Logger Log = LogManager.getLogger(SecurityTimerWatchdog .class);
    /**
     * Full watchdog duration in seconds, taken from millisInFuture; it sets the time of day sent
     * with the alarm and caps the warning window.
     */
    private int _watchdogTotalTime = 0;

    /**
     * Each task field is non-null only while its request is in flight; run, reset and abort skip
     * starting a second request while the field is set, and the matching callback nulls it.
     */
    private CreateAlarmAsyncTask _createAlarmAsyncTask = null;
    private CreateAlarmExAsyncTask _createAlarmExAsyncTask = null;
    private ResetAlarmAsyncTask _resetAlarmAsyncTask = null;
    /**
     * Kept apart from _resetAlarmAsyncTask, so an abort request is not blocked by a reset that is
     * already in flight.
     */
    private ResetAlarmAsyncTask _abortAlarmAsyncTask = null;

    /**
     * When true, expiry restarts the watchdog and no warnings are given; when false, the user is
     * warned near the end and expiry puts the timer InAlarm.
     */
    private boolean _watchdogAuto;
    private String _alarmMsg;
    /**
     * Length in seconds of the final warning window in manual mode; it stays 30 until a successful
     * alarm creation reloads it from preferences.
     */
    private int _timerBeforeSound = 30;

    public SecurityTimerWatchdog(Context context, long siteID, IAlertSecurityService service, long millisInFuture, long countDownInterval, boolean auto, String alarmMessage, OnSecurityTimerListener listener)
    {
         super(AlarmType.Watchdog, context, siteID, service, millisInFuture, countDownInterval, listener);
         // For example, 90000 ms becomes 90 s; integer division drops any fraction of a second.
         _watchdogTotalTime = (int) millisInFuture / 1000;
         _watchdogAuto = auto;
         _alarmMsg = alarmMessage;
    }

    public boolean isWatchdogAuto(){
        return _watchdogAuto;
    }

    public int getTotalTime(){ return _watchdogTotalTime; }

    /**
     * Get the message attached to the created alarm.
     */
    public String getAlarmMessage() {
        return _alarmMsg;
    }

    /**
     * Set the message attached to the created alarm.
     */
    public void setAlarmMessage(String alarmMsg) {
        _alarmMsg = alarmMsg;
    }

    /**
     * Last-resort cleanup when the object is collected: same cancellation as close but without
     * removeListener; exceptions are logged, and super.finalize runs in finally whatever happens.
     */
    @Override
    public void finalize()
    {
        try
        {
            Log.warn("->finalize()");
            cancel();

            if (_createAlarmAsyncTask != null)
                _createAlarmAsyncTask.cancel(true);

            if (_createAlarmExAsyncTask != null)
                _createAlarmExAsyncTask.cancel(true);

            if (_resetAlarmAsyncTask != null)
                _resetAlarmAsyncTask.cancel(true);

            if (_abortAlarmAsyncTask != null)
                _abortAlarmAsyncTask.cancel(true);
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }
        finally
        {
            super.finalize();
            Log.warn("<-finalize");
        }
    }

    /**
     * Opens the warning activity with the site and the seconds left; FLAG_ACTIVITY_NEW_TASK is
     * needed because the context may not be an Activity. It is called on every qualifying tick,
     * and failures are only logged.
     */
    private void notifyManualWatchdogNotificationRequired(long siteId, int timeLeftInSeconds)
    {
        try
        {
            if (_context != null) {
                Intent intent = new Intent(_context, ManualWatchdogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("MANUAL_WATCHDOG_DIALOG_SITE_ID", siteId);
                intent.putExtra("MANUAL_WATCHDOG_DIALOG_TIME_LEFT", timeLeftInSeconds);
                _context.startActivity(intent);
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }
    }

    /**
     * While charging, only records _wasStartedBeforeCharge; otherwise, and only from Idle, it
     * sends an alarm-creation request and leaves the countdown to start in the completion
     * callback.
     */
    @Override
    public void run() {
        Log.info("->run()");

        if (_isCharging) {
            _wasStartedBeforeCharge = true;
        }
        else {
            SecurityTimerState state = this.getState();

            if (state == SecurityTimerState.Idle) {
                // A non-empty message selects the extended request that carries it; a null or
                // empty message uses plain createAlarm below.
                if(_alarmMsg != null && !_alarmMsg.equals("")) {
                    if (_createAlarmExAsyncTask == null) {
                        super.notifyAlarmSending(_type);

                        // Encodes the duration as a time of day on the current date, e.g. 3725 s
                        // gives 01:02:05.
                        Calendar calendar = GregorianCalendar.getInstance();
                        int hours = _watchdogTotalTime / 3600;
                        int minutes = (_watchdogTotalTime % 3600) / 60;
                        int seconds = _watchdogTotalTime % 60;
                        calendar.set(GregorianCalendar.HOUR_OF_DAY, hours);
                        calendar.set(GregorianCalendar.MINUTE, minutes);
                        calendar.set(GregorianCalendar.SECOND, seconds);

                        _createAlarmExAsyncTask = this.createAlarmEx(_type, calendar, _alarmMsg, new CreateAlarmCompleted() {
                            @Override
                            public void onCreateAlarmStarted(Object sender, AlarmType type) {
                                // Sending marks the request as in flight until the completion
                                // callback picks the next state.
                                SecurityTimerWatchdog.this.setState(SecurityTimerState.Sending);
                            }

                            @Override
                            public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
                                if (e.getError() == null) {
                                    // On success the warning window is reloaded from preferences,
                                    // defaulting to 30, before the countdown starts.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                                    _timerBeforeSound = prefs.getInt(_context.getResources().getString(R.string.pref_secu_watch_time_before_sound), 30);
                                    // A window as long as the whole watchdog would warn from the
                                    // first tick, so it is halved with integer division: 20 s
                                    // total gives 10, and 21 s also gives 10.
                                    if (_timerBeforeSound >= _watchdogTotalTime) {
                                        _timerBeforeSound = Math.round(_watchdogTotalTime / 2);
                                    }
                                    SecurityTimerWatchdog.this.start();
                                    SecurityTimerWatchdog.this.setState(SecurityTimerState.Start);
                                    SecurityTimerWatchdog.this.notifyTimerStart(_type, _timeBeforeSendAlarm);
                                } else {
                                    // A failed creation leaves the timer InAlarm without starting
                                    // the countdown, which reset can later clear.
                                    SecurityTimerWatchdog.this.setState(SecurityTimerState.InAlarm);
                                }

                                // Charging may have begun while the request was in flight; abort
                                // then cancels any countdown just started and sends a reset.
                                if (_isCharging) {
                                    SecurityTimerWatchdog.this.abort();
                                }

                                // Cleared last, so a later run can issue a new request.
                                _createAlarmExAsyncTask = null;
                            }
                        });

                        if (_createAlarmExAsyncTask != null)
                            _createAlarmExAsyncTask.execute();
                    }
                }
                else {
                    if (_createAlarmAsyncTask == null) {
                        super.notifyAlarmSending(_type);

                        Calendar calendar = GregorianCalendar.getInstance();
                        int hours = _watchdogTotalTime / 3600;
                        int minutes = (_watchdogTotalTime % 3600) / 60;
                        int seconds = _watchdogTotalTime % 60;
                        calendar.set(GregorianCalendar.HOUR_OF_DAY, hours);
                        calendar.set(GregorianCalendar.MINUTE, minutes);
                        calendar.set(GregorianCalendar.SECOND, seconds);

                        // Same flow as the branch above, without a message.
                        _createAlarmAsyncTask = this.createAlarm(_type, calendar, new CreateAlarmCompleted() {
                            @Override
                            public void onCreateAlarmStarted(Object sender, AlarmType type) {
                                SecurityTimerWatchdog.this.setState(SecurityTimerState.Sending);
                            }

                            @Override
                            public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
                                if (e.getError() == null) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                                    _timerBeforeSound = prefs.getInt(_context.getResources().getString(R.string.pref_secu_watch_time_before_sound), 30);
                                    if (_timerBeforeSound >= _watchdogTotalTime) {
                                        _timerBeforeSound = Math.round(_watchdogTotalTime / 2);
                                    }
                                    SecurityTimerWatchdog.this.start();
                                    SecurityTimerWatchdog.this.setState(SecurityTimerState.Start);
                                    SecurityTimerWatchdog.this.notifyTimerStart(_type, _timeBeforeSendAlarm);
                                } else {
                                    SecurityTimerWatchdog.this.setState(SecurityTimerState.InAlarm);
                                }

                                if (_isCharging) {
                                    SecurityTimerWatchdog.this.abort();
                                }

                                _createAlarmAsyncTask = null;
                            }
                        });

                        if (_createAlarmAsyncTask != null)
                            _createAlarmAsyncTask.execute();
                    }
                }
            }
        }

        Log.info("<-run");
    }

    /**
     * Cancels any running countdown and forces Idle, so run passes its state check and requests a
     * fresh alarm; onFinish uses this in auto mode.
     */
    @Override
    public void restart()
    {
        Log.info("->restart()");
        this.cancel();
        this.setState(SecurityTimerState.Idle);
        this.run();
        Log.info("<-restart");
    }

    /**
     * Acts only InAlarm: it cancels the countdown and sends a reset request. A failed reset
     * returns to InAlarm and reports the error, and success returns to Idle; other states are
     * ignored.
     */
    @Override
    public void reset()
    {
        Log.info("->reset()");
        SecurityTimerState state = this.getState();

        if (state == SecurityTimerState.InAlarm) {
            this.cancel();

            if (_resetAlarmAsyncTask == null) {
                _resetAlarmAsyncTask = this.resetAlarm(this._type, new ResetAlarmCompleted() {
                    @Override
                    public void onResetAlarmStarted(Object sender, AlarmType type) {
                        SecurityTimerWatchdog.this.setState(SecurityTimerState.Sending);
                    }

                    @Override
                    public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
                        if (e.getError() != null) {
                            SecurityTimerWatchdog.this.setState(SecurityTimerState.InAlarm);
                            SecurityTimerWatchdog.this.notifyAlarmResetError(e.getAlarmType(), e.getError());
                        } else {
                            SecurityTimerWatchdog.this.setState(SecurityTimerState.Idle);
                            SecurityTimerWatchdog.this.notifyAlarmResetted(e.getAlarmType(), e.getResult());
                        }

                        _resetAlarmAsyncTask = null;
                    }
                });

                if (_resetAlarmAsyncTask != null)
                    _resetAlarmAsyncTask.execute();
            }
        }

        Log.info("<-reset");
    }

    /**
     * Cancels the countdown first, then sends a reset unless already Idle; unlike reset, the
     * callback returns to Idle even when the request fails, and only reports the error.
     */
    @Override
    public void abort()
    {
        Log.info("->abort()");
        this.cancel();
        SecurityTimerState state = this.getState();

        if (state != SecurityTimerState.Idle) {

            if (_abortAlarmAsyncTask == null) {
                _abortAlarmAsyncTask = this.resetAlarm(this._type, new ResetAlarmCompleted() {
                    @Override
                    public void onResetAlarmStarted(Object sender, AlarmType type) {
                        SecurityTimerWatchdog.this.setState(SecurityTimerState.Sending);
                    }

                    @Override
                    public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
                        SecurityTimerWatchdog.this.setState(SecurityTimerState.Idle);
                        if (e.getError() != null)
                            SecurityTimerWatchdog.this.notifyAlarmResetError(e.getAlarmType(), e.getError());
                        else
                            SecurityTimerWatchdog.this.notifyAlarmResetted(e.getAlarmType(), e.getResult());

                        _abortAlarmAsyncTask = null;
                    }
                });

                if (_abortAlarmAsyncTask != null)
                    _abortAlarmAsyncTask.execute();
            }

            // Listeners hear of the abort at once, before the reset request completes.
            notifyTimerAbort(this._type);
        }

        Log.info("<-abort");
    }

    /**
     * Acts only in Start, so ticks arriving after a state change are ignored. In manual mode each
     * tick inside the final window, e.g. under 30 s left of 120, sounds a tone, vibrates and
     * reopens the warning activity before the tick is reported.
     */
    @Override
    public void onTick(long millisUntilFinished)
    {
        SecurityTimerState state = this.getState();

        if (state == SecurityTimerState.Start) {
            // Truncates to whole seconds, e.g. 29999 ms reports 29.
            int remainingSeconds = (int)(millisUntilFinished / 1000);

            if (remainingSeconds >= 0 && remainingSeconds < _timerBeforeSound && !_watchdogAuto){
                try
                {
                     _toneGenerator.startTone(24, 800);
                    _vibrator.vibrate(800);
                    notifyManualWatchdogNotificationRequired(_siteId, remainingSeconds);
                }
                catch(Exception ex)
                {
                    Log.error(ex);
                }
            }

            notifyTimerTick(this._type, remainingSeconds);
        }
    }

    /**
     * Auto mode starts a new cycle through restart; manual mode stops the countdown and enters
     * InAlarm, which reset later clears. Any exception falls back to abort, which cancels and
     * sends a reset.
     */
    @Override
    public void onFinish()
    {
        Log.debug("->onFinish()");

        try
        {
            if (_watchdogAuto)
                this.restart();
            else {
                this.cancel();
                this.setState(SecurityTimerState.InAlarm);
                this.notifyTimerFinish(_type);
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
            this.abort();
        }

        Log.debug("<-onFinish");
    }

    /**
     * Stops the countdown, cancels every in-flight task with interruption, and then, unlike
     * finalize, calls removeListener on the base timer.
     */
    @Override
    public void close() throws Exception
    {
        Log.warn("->close()");
        this.cancel();

        if (_createAlarmAsyncTask != null)
            _createAlarmAsyncTask.cancel(true);

        if (_createAlarmExAsyncTask != null)
            _createAlarmExAsyncTask.cancel(true);

        if (_resetAlarmAsyncTask != null)
            _resetAlarmAsyncTask.cancel(true);

        if (_abortAlarmAsyncTask != null)
            _abortAlarmAsyncTask.cancel(true);

        super.removeListener();
        Log.warn("<-close");
    }
}
