package com.zalveren.alert.mobile.v2.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plays an alert sound and starts a one-shot vibration on a background thread. cancel() stops
 * both, and so does the STOP_SOUND_LOOP_AND_VIBRATION broadcast.
 */
public class PlaySoundAndVibrateAsyncTask extends AsyncTask<Void, Integer, Void>
{
    //#region Attributes
    private final Logger Log = LogManager.getLogger(PlaySoundAndVibrateAsyncTask.class);

    /**
     * Every constructor overwrites this field, so getInstance() returns the most recently
     * constructed task. volatile makes that write visible across threads.
     */
    private static volatile PlaySoundAndVibrateAsyncTask instance;

    private Context _context;
    private String _sound;
    private boolean _soundLoop;
    private boolean _setVolMax;
    private boolean _forceToPlaySound;
    private long[] _vibrationPattern;
    private int _vibrationDuration;

    private MediaPlayer _mediaPlayer;
    private Vibrator _vibrator;
    private boolean _isCancelled;
    //#endregion

    //#region Ctor
    public PlaySoundAndVibrateAsyncTask(){

    }
    public PlaySoundAndVibrateAsyncTask(Context context, Uri sound, boolean soundLoop, long[] vibrationPattern, boolean setVolMax)
    {
        Log.debug("->PlaySoundAndVibrateAsyncTask(" + context + ", " + sound + ", " + soundLoop + ", " + vibrationPattern + ")" );

        _context = context;
        _sound = sound != null ? sound.toString() : null;
        _soundLoop = soundLoop;

        _setVolMax = setVolMax;

        _vibrationPattern = vibrationPattern;
        _vibrationDuration = 0;
        _forceToPlaySound = false;
        _isCancelled = false;
        instance = this;

        Log.debug("<-PlaySoundAndVibrateAsyncTask");
    }
    public PlaySoundAndVibrateAsyncTask(Context context, String sound, boolean soundLoop, int vibrationDuration, boolean setVolMax, boolean forceToPlaySound)
    {
        Log.debug("->PlaySoundAndVibrateAsyncTask(" + context + ", " + sound + ", " + soundLoop + ", " + vibrationDuration + ")" );

        _context = context;
        _sound = sound;

        _soundLoop = soundLoop;

        _setVolMax = setVolMax;

        _vibrationPattern = null;
        // A negative duration is clamped to 0, which makes startVibrate() skip vibration.
        _vibrationDuration = vibrationDuration < 0 ? 0 : vibrationDuration;

        _forceToPlaySound = forceToPlaySound;

        _isCancelled = false;

        instance = this;

        Log.debug("<-PlaySoundAndVibrateAsyncTask");
    }
    /**
     * Creates an empty task only when no task has been constructed yet. That task has no context
     * and no sound.
     */
    public static synchronized PlaySoundAndVibrateAsyncTask getInstance() {
        if (instance == null)
            instance = new PlaySoundAndVibrateAsyncTask();

        return instance;
    }
    public PlaySoundAndVibrateAsyncTask(Context context, String sound, boolean soundLoop, int vibrationDuration, boolean setVolMax)
    {
        this(context, sound, soundLoop, vibrationDuration, setVolMax, false);

        instance = this;
    }
    //#endregion

    //#region Public Methods
    public boolean isPlaying() {
        return _mediaPlayer != null ? _mediaPlayer.isPlaying() : false;
    }

    public boolean isLooping() {
        return _mediaPlayer != null ? _mediaPlayer.isLooping() : false;
    }
    //#endregion

    //#region AsyncTask
    @Override
    protected Void doInBackground(Void... params)
    {
        Log.debug("->doInBackground()");

        // This flag is checked only once, when the task starts. A later cancel() relies on
        // stopVibrate() and stopSound() instead.
        if(!_isCancelled) {
            // Vibration starts first, so it still runs when startSound() returns early during a
            // call.
            startVibrate();
            startSound();
        } else {
            Log.debug("Task cancelled");
        }

        Log.debug("<-doInBackground");
        return null;
    }
    //#endregion

    //#region Methods
    private void startSound()
    {
        Log.debug("->startSound()");

        try
        {
            AudioManager audioManager =  (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null && _setVolMax)
            {
                int currentStateVolume =  audioManager.getStreamVolume(AudioManager.STREAM_RING);

                // The ring stream is raised by one step only when it is muted. The notification
                // stream is then set to its maximum. Flag 0 shows no volume UI.
                if (currentStateVolume == 0)
                {
                    audioManager.adjustStreamVolume(
                            AudioManager.STREAM_RING,
                            AudioManager.ADJUST_RAISE,
                            0
                    );
                }

                int priority_alarm = AudioManager.STREAM_NOTIFICATION;
                if(audioManager.getStreamVolume(priority_alarm) != audioManager.getStreamMaxVolume(priority_alarm)) {
                    audioManager.setStreamVolume(priority_alarm, audioManager.getStreamMaxVolume(priority_alarm), 0);
                }
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                // During an active call the sound is skipped unless it is forced, while the
                // vibration already started keeps going. Any other call state, idle included, logs
                // the warning and continues.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    if (!_forceToPlaySound) {
                        Log.warn("Device is in communication.");
                        Log.debug("<-startSound");
                        return;
                    }
                }
                else
                    Log.warn("Call state unknown");
            }
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }

        Uri soundUri = null;
        try
        {
            if(_sound != null && !_sound.isEmpty())
            {
                // If a sound is set, parse it
                soundUri = Uri.parse(_sound);
            }

            // With a null or empty sound nothing is played, and the task only vibrates.
            if(soundUri != null) {
                // Use MediaPlayer
                _mediaPlayer = MediaPlayer.create(_context, soundUri);

                if (_mediaPlayer != null) {
                    //          Max Volume
                    _mediaPlayer.setVolume(1.0f, 1.0f);

                    _mediaPlayer.setLooping(_soundLoop);

                    // A non-looping player frees itself when it finishes. A looping player never
                    // completes, so it is kept until stopSound() runs.
                    _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer medPlayer) {
                            try {
                                if (medPlayer != null && !medPlayer.isPlaying() && !medPlayer.isLooping()) {
                                    medPlayer.reset();
                                    medPlayer.release();
                                    // Clearing the field makes isPlaying() and stopSound() see
                                    // that there is no player.
                                    _mediaPlayer = null;
                                }
                            } catch (Exception ex) {
                                Log.error(ex);
                            }
                        }
                    });

                    if(_mediaPlayer != null && !_mediaPlayer.isPlaying()){
                        _mediaPlayer.start();
                    }

                    // Register broadcast to stop sound loop on user action
                    if(_context != null) {
                        // The receiver is registered only once a player exists. Senders must hold
                        // the given permission. From API 31 the receiver is also marked not
                        // exported.
                        final IntentFilter intentFilter = new IntentFilter("STOP_SOUND_LOOP_AND_VIBRATION");
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            _context.registerReceiver(StopSoundReceiver, intentFilter, "com.zalveren.alert.mobile.STOP_SOUND_LOOP_AND_VIBRATION", null, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            _context.registerReceiver(StopSoundReceiver, intentFilter, "com.zalveren.alert.mobile.STOP_SOUND_LOOP_AND_VIBRATION", null);
                        }
                    }
                }
                else {
                    Log.warn(String.format("Impossible to create media player for %s.", _sound));
                }
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }

        Log.debug("<-startSound");
    }

    /**
     * Stops and releases the player, then unregisters the receiver. When no player exists this
     * does nothing, so a second call has no effect.
     */
    public void stopSound()
    {
        Log.debug("->stopSound()");

        try{
            if(_mediaPlayer != null){
                if(_mediaPlayer.isPlaying()){
                    _mediaPlayer.stop();
                }

                _mediaPlayer.reset();
                _mediaPlayer.release();

                _mediaPlayer = null;

                // The receiver is unregistered only when a player existed, which matches where
                // startSound() registers it.
                if(_context != null)
                    _context.unregisterReceiver(StopSoundReceiver);
            }
        } catch (Exception ex){
            Log.error(ex);
        }

        Log.debug("<-stopSound");
    }

    private void startVibrate()
    {
        Log.debug("->startVibrate()");

        try
        {
            _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
            if(_vibrator != null)
            {
                if(_vibrationDuration > 0)
                {
                   // The duration is in seconds, so 5 gives a 5000 ms one-shot at default
                   // amplitude.
                   VibrationEffect anEffect = VibrationEffect.createOneShot(_vibrationDuration * 1000, VibrationEffect.DEFAULT_AMPLITUDE);
                    _vibrator.vibrate(anEffect);
                }
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }

        Log.debug("<-startVibrate");
    }
    public void stopVibrate()
    {
        Log.debug("->stopVibrate()");

        try{
            if(_vibrator != null){
                _vibrator.cancel();
            }
        } catch (Exception ex){
            Log.error(ex);
        }

        Log.debug("<-stopVibrate");
    }

    /**
     * This overloads AsyncTask.cancel(boolean) and does not override it, so
     * AsyncTask.isCancelled() is unaffected. Sound and vibration are stopped before the flag is
     * set.
     */
    public void cancel()
    {
        Log.debug("->cancel()");

        stopVibrate();
        stopSound();

        _isCancelled = true;

        Log.debug("<-cancel");
    }
    //#endregion

    //#region BroadcastReceiver
    public BroadcastReceiver StopSoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already matches only this action, so this check acts as a second guard.
            if(intent.getAction().equals("STOP_SOUND_LOOP_AND_VIBRATION")) {
                stopSound();
                stopVibrate();
            }
        }
    };
    //#endregion
}
