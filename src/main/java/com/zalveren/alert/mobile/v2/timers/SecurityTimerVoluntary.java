/*
 * Runs a voluntary alarm countdown with no sensor input: run starts it from Idle and each tick
 * reports the seconds left. onFinish vibrates and sends the alarm through an async task. If the
 * send succeeds and auto reset is enabled, a one-shot java.util.Timer later calls the synchronized
 * reset(). reset sends the reset request only from InAlarm and returns the timer to Idle when it
 * succeeds. abort, close and finalize stop the countdown, with abort leaving an active alarm
 * untouched.
 */
package com.zalveren.alert.mobile.v2.timers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityTimerVoluntary extends SecurityTimer implements AutoCloseable {
	private static final Logger Log = LogManager.getLogger(SecurityTimerVoluntary.class);
	
	/**
	 * Each task field is non-null only while its request is pending; that blocks duplicates until
	 * the completion callback clears it.
	 */
	private CreateAlarmAsyncTask _createAlarmAsyncTask = null;
	private ResetAlarmAsyncTask  _resetAlarmAsyncTask = null;

	public SecurityTimerVoluntary(Context context, long siteId, IAlertSecurityService service, long millisInFuture,
			long countDownInterval, OnSecurityTimerListener listener) {
		super(AlarmType.Voluntary, context, siteId, service, millisInFuture, countDownInterval, listener);
	}
	
	@Override
	public void finalize() {
		try {
			Log.warn("->finalize()");
			this.cancel();
			
			if (_createAlarmAsyncTask != null) {
				this._createAlarmAsyncTask.cancel(true);
			}
			
			if (_resetAlarmAsyncTask != null) {
				this._resetAlarmAsyncTask.cancel(true);
			}
		} catch (Exception e) {
			Log.error(e);
		} finally {
			super.finalize();
			Log.warn("<-finalize");
		}
	}

	@Override
	public void run() {
		Log.info("->run()");

		// Unlike the sensor timers, there is no charging check; any call from Idle starts the
		// countdown.
		if (this.getState() == SecurityTimerState.Idle) {
			this.start();
			this.notifyTimerStart(_type, _timeBeforeSendAlarm);
			this.setState(SecurityTimerState.Start);
		}

		Log.info("<-run");
	}

	@Override
	public void restart() {
		Log.info("->restart()");

		this.cancel();
		this.start();

		Log.info("<-restart");
	}

	@SuppressLint("MissingPermission")
	@Override
	public synchronized void reset() {
		Log.info("->reset()");

		// Reset only from InAlarm, and only when no reset task is already pending.
		if (this.getState() == SecurityTimerState.InAlarm) {
			if (_resetAlarmAsyncTask == null) {
				ResetAlarmCompleted callback = new ResetAlarmCompleted() {
					@Override
					public void onResetAlarmStarted(Object sender, AlarmType type) {
						setState(SecurityTimerState.Sending);
					}

					@Override
					public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
						// On error the state returns to InAlarm, so reset can be retried; on
						// success the state goes to Idle with no automatic restart.
						if (e.getError() != null) {
							setState(SecurityTimerState.InAlarm);
							notifyAlarmResetError(e.getAlarmType(), e.getError());
						} else {
							setState(SecurityTimerState.Idle);
							notifyAlarmResetted(e.getAlarmType(), e.getResult());
						}
						
						_resetAlarmAsyncTask = null;
					}
				};
				_resetAlarmAsyncTask = this.resetAlarm(_type, callback);
				
				if (_resetAlarmAsyncTask != null) {
					_resetAlarmAsyncTask.execute();
				}
			}
		}

		Log.info("<-reset");
	}

	@SuppressLint("MissingPermission")
	@Override
	public void abort() {
		Log.info("->abort()");

		// An alarm in InAlarm cannot be aborted; only a countdown or a pending send is cancelled
		// and reported.
		if (this.getState() != SecurityTimerState.InAlarm) {
			this.cancel();
			this.notifyTimerAbort(_type);
			this.setState(SecurityTimerState.Idle);
		}

		Log.info("<-abort");
	}

	@Override
	public void onTick(long tickUntilFinished) {
		if (this.getState() == SecurityTimerState.Start) {
			long secondsLeft = tickUntilFinished / 1000;
			// The seconds value truncates: 4,700 ms left reports 4.
			this.notifyTimerTick(_type, (int) secondsLeft);
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onFinish() {
		Log.debug("->onFinish()");
		try {
			this.cancel();

			// With repeat -1 the pattern plays once: no delay, vibrate 200 ms, pause 500 ms,
			// vibrate 200 ms.
			long pattern[] = new long[] { 0, 200, 500, 200 };
			_vibrator.vibrate(pattern, -1);
			
			if (_createAlarmAsyncTask == null) {
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				CreateAlarmCompleted callback = new CreateAlarmCompleted() {
					@Override
					public void onCreateAlarmStarted(Object sender, AlarmType type) {
						setState(SecurityTimerState.Sending);
					}

					@Override
					public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
						// Auto reset is scheduled only after a successful send; a failed send
						// returns the timer to Idle.
						if (e.getError() == null) {
							setState(SecurityTimerState.InAlarm);
							
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
							Boolean reset = settings.getBoolean(_context.getResources().getString(R.string.pref_secu_vol_auto_reset), 
																false);
							if (reset) {
								final Timer timer = new Timer();
								// The delay preference is in seconds: the default 60 becomes
								// 60,000 ms.
								long delay = settings.getInt(_context.getResources().getString(R.string.pref_secu_vol_auto_reset_delay), 60) * 1000;
								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										try {
											reset();
										} catch (Exception e) {
											Log.error(e);
										} finally {
											// Cancelling the Timer in finally ends its thread
											// after this single run, even if reset throws.
											timer.cancel();
										}
									}
								};
								timer.schedule(task, delay);
							}
						} else {
							setState(SecurityTimerState.Idle);
						}
						
						_createAlarmAsyncTask = null;
					}
				};
				_createAlarmAsyncTask = this.createAlarm(_type, gregorianCalendar, callback);
				
				if (_createAlarmAsyncTask != null) {
					_createAlarmAsyncTask.execute();
				}
			}
			
			this.notifyTimerFinish(_type);
		} catch (Exception e) {
			// A failure here falls back to abort, which returns the timer to Idle unless it
			// already reached InAlarm.
			Log.error(e);
			this.abort();
		}
		Log.debug("<-onFinish");
	}
	
	@Override
	public void close() throws Exception {
		Log.warn("->close()");
		
		this.cancel();
		
		if (_createAlarmAsyncTask != null) {
			_createAlarmAsyncTask.cancel(true);
		}
		
		if (_resetAlarmAsyncTask != null) {
			_resetAlarmAsyncTask.cancel(true);
		}

		Log.warn("<-close");
	}
}
