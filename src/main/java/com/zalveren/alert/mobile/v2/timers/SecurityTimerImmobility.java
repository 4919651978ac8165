/*
 * Runs an immobility countdown that raises an alarm when the device stays still too long. run
 * registers the timer as an accelerometer listener and starts the countdown from Idle. After that,
 * onMove restarts the countdown and onNotMove starts it again from Idle. Each tick in the last
 * _timerBeforeSound seconds beeps and vibrates. onFinish stops listening, sends an alarm through
 * an async task and moves the state to InAlarm. reset sends the matching reset request only from
 * InAlarm, and close or finalize cancel the countdown and any pending task.
 */
package com.zalveren.alert.mobile.v2.timers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.services.IAccelerometerListener;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityTimerImmobility extends SecurityTimer implements IAccelerometerListener, AutoCloseable {
	private static final Logger Log = LogManager.getLogger(SecurityTimerImmobility.class);
	
	/**
	 * Each task field stays non-null while its request is pending, which blocks a second request
	 * of the same kind; its completion callback sets it back to null.
	 */
	private CreateAlarmAsyncTask _createAlarmAsyncTask = null;
	private ResetAlarmAsyncTask  _resetAlarmAsyncTask = null;

	/**
	 * Number of final seconds during which each tick warns the user; it is reread from preferences
	 * on every start from Idle and defaults to 30.
	 */
	private int _timerBeforeSound = 30;

	public SecurityTimerImmobility(Context context, long siteId, IAlertSecurityService service, long millisInFuture,
			long countDownInterval, OnSecurityTimerListener listener) {
		super(AlarmType.Immobility, context, siteId, service, millisInFuture, countDownInterval, listener);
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
	
	/**
	 * Raw readings are ignored; only the onMove and onNotMove callbacks change the timer.
	 */
	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		
	}
	
	@SuppressLint("MissingPermission")
	@Override
	public void run() {
		Log.info("->run()");

		// While charging nothing starts; the flag only records that a start was asked for.
		if (_isCharging) {
			_wasStartedBeforeCharge = true;
		} else {
			// The listener is added even when the state is not Idle, so motion callbacks keep
			// arriving while a countdown runs.
			if (_service != null)
				_service.addAccelerometerListener(this);			

			if (this.getState() == SecurityTimerState.Idle) {
				_timerBeforeSound = PreferenceManager.getDefaultSharedPreferences(_context).getInt(
						_context.getResources().getString(R.string.pref_secu_immo_time_before_sound),
						30);
				
				this.start();
				this.notifyTimerStart(_type, _timeBeforeSendAlarm);
				this.setState(SecurityTimerState.Start);
			}
		}

		Log.info("<-run");
	}

	@Override
	public void restart() {
		Log.info("->restart()");

		// Cancel comes before start, so each detected move begins the countdown afresh.
		this.cancel();
		this.start();

		Log.info("<-restart");
	}

	@SuppressLint("MissingPermission")
	@Override
	public void reset() {
		Log.info("->reset()");

		// Listening stops first, so no motion event can restart the countdown while the reset is
		// being sent.
		if (_service != null) {
			_service.removeAccelerometerListener(this);
		}

		// Only an active alarm is reset, and the null check prevents a second reset request while
		// one is pending.
		if (this.getState() == SecurityTimerState.InAlarm) {
			if (_resetAlarmAsyncTask == null) {
				ResetAlarmCompleted callback = new ResetAlarmCompleted() {
					@Override
					public void onResetAlarmStarted(Object sender, AlarmType type) {
						setState(SecurityTimerState.Sending);
					}

					@Override
					public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
						// On error the state goes back to InAlarm, so a later reset can try again.
						if (e.getError() != null) {
							setState(SecurityTimerState.InAlarm);
							notifyAlarmResetError(e.getAlarmType(), e.getError());
						} else {
							setState(SecurityTimerState.Idle);
							
							Boolean restart = PreferenceManager
									.getDefaultSharedPreferences(_context)
									.getBoolean(	_context.getResources().getString(R.string.pref_secu_restart_timer_after_reset_alarm), 
													false);
							// If the restart preference is set and the device is not charging,
							// run() starts a new countdown from Idle and no reset notice is sent;
							// otherwise listeners are told the alarm was reset.
							if (restart && !_isCharging) {
								run();
							} else {
								notifyAlarmResetted(e.getAlarmType(), e.getResult());
							}
						}
						
						_resetAlarmAsyncTask = null;
					}
				};
				_resetAlarmAsyncTask = this.resetAlarm(_type, callback);
				
				// resetAlarm may return null; then nothing is sent and the field stays null, so
				// the next reset tries again.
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

		if (_service != null) {
			_service.removeAccelerometerListener(this);
		}

		// An active alarm is left untouched and only a running countdown can be aborted, though
		// listening stops in both cases.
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
			// Integer division truncates: 29,500 ms left gives 29 seconds, below the default 30,
			// so it beeps; 30,999 ms gives 30 and stays silent.
			if (secondsLeft >= 0 && secondsLeft < _timerBeforeSound) {
				try {
					_toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 800);
					_vibrator.vibrate(800);
				} catch (Exception e) {
					Log.error(e);
				}
			}

			this.notifyTimerTick(_type, (int) secondsLeft);
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onFinish() {
		Log.debug("->onFinish()");
		try {
			if (_service != null)
				_service.removeAccelerometerListener(this);

			// The countdown is cancelled before the alarm is sent, so no further ticks follow.
			this.cancel();

			if (_createAlarmAsyncTask == null) {
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				CreateAlarmCompleted callback = new CreateAlarmCompleted() {
					@Override
					public void onCreateAlarmStarted(Object sender, AlarmType type) {
						setState(SecurityTimerState.Sending);
					}

					@Override
					public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
						setState(SecurityTimerState.InAlarm);
						_createAlarmAsyncTask = null;
					}
				};
				_createAlarmAsyncTask = this.createAlarm(_type, gregorianCalendar, callback);
				
				if (_createAlarmAsyncTask != null) {
					_createAlarmAsyncTask.execute();
				}
			}

			this.notifyTimerFinish(_type);
			// InAlarm is set here without waiting for the request; the task's callbacks may later
			// switch it to Sending and back to InAlarm.
			this.setState(SecurityTimerState.InAlarm);
		} catch (Exception e) {
			// Any failure here falls back to abort, which leaves the state alone if it already
			// reached InAlarm.
			Log.error(e);
			this.abort();
		}

		Log.debug("<-onFinish");
	}

	@Override
	public void onMove() {
		Log.trace("->onMove()");
		// Movement in any state except Idle restarts the countdown.
		if (this.getState() != SecurityTimerState.Idle) {
			this.restart();
		}
		Log.trace("<-onMove");
	}

	@Override
	public void onNotMove() {
		Log.trace("->onNotMove()");
		// Stillness only starts a countdown from Idle.
		if (this.getState() == SecurityTimerState.Idle) {
			this.run();
		}
		Log.trace("<-onNotMove");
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
		
		// Besides cancelling, close also calls the base class's removeListener.
		super.removeListener();
		
		Log.warn("<-close");
	}
}
