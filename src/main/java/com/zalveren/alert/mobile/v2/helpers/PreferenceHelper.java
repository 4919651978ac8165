/*
 * Caches per-priority alarm settings (color, sound, sound looping and vibration time) read from
 * the app's default SharedPreferences, and answers lookups by placing an alarm priority in one of
 * five bands. Callers take the single shared instance from getInstance and call Reload with a
 * Context to copy the current preference values into fields. After that, the getters read only
 * those cached fields. The class also builds an HTTP Proxy from the stored proxy settings. It
 * exports or imports the whole default preference store as an XML map through XmlUtils, with
 * putObject writing typed values during import.
 */
package com.zalveren.alert.mobile.v2.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.v2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceHelper {

	private static final Logger Log = LogManager.getLogger (PreferenceHelper.class);
	
	/**
	 * Created lazily on the first getInstance call; because getInstance is synchronized,
	 * concurrent first calls still yield one instance.
	 */
	private static volatile PreferenceHelper instance = null;

	/**
	 * Each band keeps an upper inclusive threshold, a color, a sound URI string, a loop flag and a
	 * vibration time. The very high band has no threshold because its upper bound is fixed at
	 * 65535. Until Reload runs, all thresholds are 0, so priority 0 falls in the very low band and
	 * any priority from 1 to 65535 falls in the very high band, which then has color 0, a null
	 * sound and vibration time 0.
	 */
	private int _veryLowPrioThreshold = 0;
	private int _veryLowPrioColor;
	private String _veryLowPrioSound = null;
	private boolean _veryLowPrioSoundLoop = false;
	private int _veryLowPrioVibrationTime = 0;
	private int _lowPrioThreshold;
	private int _lowPrioColor;
	private String _lowPrioSound = null;
	private boolean _lowPrioSoundLoop = false;
	private int _lowPrioVibrationTime = 0;
	private int _medPrioThreshold;
	private int _medPrioColor;
	private String _medPrioSound = null;
	private boolean _medPrioSoundLoop = false;
	private int _medPrioVibrationTime = 0;
	private int _highPrioThreshold;
	private int _highPrioColor;
	private String _highPrioSound = null;
	private boolean _highPrioSoundLoop = false;
	private int _highPrioVibrationTime = 0;
	private int _veryHighPrioColor;
	private String _veryHighPrioSound = null;
	private boolean _veryHighPrioSoundLoop = false;
	private int _veryHighPrioVibrationTime = 0;

	/**
	 * Private so that the only instance is the one handed out by getInstance.
	 */
	private PreferenceHelper() {
	}

	public static synchronized PreferenceHelper getInstance() {
		if (instance == null) {
			instance = new PreferenceHelper();
		}
		return instance;
	}

	/**
	 * Re-reads every band setting from the default SharedPreferences, so it must be called again
	 * after preferences change for the getters to see the new values. Keys, default thresholds and
	 * default colors come from app resources. When a key is absent, the sound defaults to the
	 * bundled alarm resource URI, looping to false, and vibration time to 1 through 5 from very
	 * low to very high.
	 */
	public void Reload(Context context) {
		String default_sound = null;
		Uri defaultSoundUri = AndroidUtils.getResourceUri(context, R.raw.alarm);
		// If the resource URI cannot be built, a band whose sound key is absent gets a null sound.
		if (defaultSoundUri != null)
			default_sound = defaultSoundUri.toString();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);	
		_veryLowPrioThreshold = preferences.getInt(context.getResources().getString(R.string.alarm_very_low_priority_threshold), context.getResources().getInteger(R.integer.alarm_very_low_priority_default_value));
		_veryLowPrioSound = preferences.getString(context.getResources().getString(R.string.alarm_very_low_priority_sound_notification), default_sound);
		_veryLowPrioSoundLoop = preferences.getBoolean(context.getResources().getString(R.string.alarm_very_low_priority_sound_loop),false);
		_veryLowPrioVibrationTime = preferences.getInt(context.getResources().getString(R.string.alarm_very_low_priority_vibration_time), 1);
		_veryLowPrioColor = preferences.getInt(context.getResources().getString(R.string.alarm_very_low_priority_color), context.getResources().getColor(R.color.alarm_very_low_priority_color));
		_lowPrioThreshold = preferences.getInt(context.getResources().getString(R.string.alarm_low_priority_threshold), context.getResources().getInteger(R.integer.alarm_low_priority_default_value));
		_lowPrioSound = preferences.getString(context.getResources().getString(R.string.alarm_low_priority_sound_notification), default_sound);
		_lowPrioSoundLoop = preferences.getBoolean(context.getResources().getString(R.string.alarm_low_priority_sound_loop),false);
		_lowPrioVibrationTime = preferences.getInt(context.getResources().getString(R.string.alarm_low_priority_vibration_time), 2);
		_lowPrioColor = preferences.getInt(context.getResources().getString(R.string.alarm_low_priority_color), context.getResources().getColor(R.color.alarm_low_priority_color));
		_medPrioThreshold = preferences.getInt(context.getResources().getString(R.string.alarm_medium_priority_threshold), context.getResources().getInteger(R.integer.alarm_medium_priority_default_value));
		_medPrioSound = preferences.getString(context.getResources().getString(R.string.alarm_medium_priority_sound_notification), default_sound);
		_medPrioSoundLoop = preferences.getBoolean(context.getResources().getString(R.string.alarm_medium_priority_sound_loop),false);
		_medPrioVibrationTime = preferences.getInt(context.getResources().getString(R.string.alarm_medium_priority_vibration_time), 3);
		_medPrioColor = preferences.getInt(context.getResources().getString(R.string.alarm_medium_priority_color), context.getResources().getColor(R.color.alarm_medium_priority_color));
		_highPrioThreshold = preferences.getInt(context.getResources().getString(R.string.alarm_high_priority_threshold), context.getResources().getInteger(R.integer.alarm_high_priority_default_value));
		_highPrioSound = preferences.getString(context.getResources().getString(R.string.alarm_high_priority_sound_notification), default_sound);
		_highPrioSoundLoop = preferences.getBoolean(context.getResources().getString(R.string.alarm_high_priority_sound_loop),false);
		_highPrioVibrationTime = preferences.getInt(context.getResources().getString(R.string.alarm_high_priority_vibration_time), 4);
		_highPrioColor = preferences.getInt(context.getResources().getString(R.string.alarm_high_priority_color), context.getResources().getColor(R.color.alarm_high_priority_color));
		_veryHighPrioSound = preferences.getString(context.getResources().getString(R.string.alarm_very_high_priority_sound_notification), default_sound);
		_veryHighPrioSoundLoop = preferences.getBoolean(context.getResources().getString(R.string.alarm_very_high_priority_sound_loop),false);
		_veryHighPrioVibrationTime = preferences.getInt(context.getResources().getString(R.string.alarm_very_high_priority_vibration_time), 5);
		_veryHighPrioColor = preferences.getInt(context.getResources().getString(R.string.alarm_very_high_priority_color), context.getResources().getColor(R.color.alarm_very_high_priority_color));
	}

	/**
	 * Bands are tested from lowest to highest: [0, veryLow], (veryLow, low], (low, med], (med,
	 * high] and (high, 65535], where Short.MAX_VALUE*2+1 is 65535. With thresholds 10, 20, 30 and
	 * 40, priority 25 fails the first two tests and returns the medium color, and priority 45
	 * returns the very high color. Negative priorities and priorities above 65535 return -1. If
	 * the thresholds are not ascending, a band can never match; for example, a low threshold below
	 * the very low one leaves the low band empty.
	 */
	public int getColorForPriority(int alarmPriority) {
		return (alarmPriority >= 0 && alarmPriority <= _veryLowPrioThreshold) ? _veryLowPrioColor 
				: (alarmPriority > _veryLowPrioThreshold && alarmPriority <= _lowPrioThreshold) ? _lowPrioColor 
						: (alarmPriority > _lowPrioThreshold && alarmPriority <= _medPrioThreshold) ? _medPrioColor
								: (alarmPriority > _medPrioThreshold && alarmPriority <= _highPrioThreshold) ? _highPrioColor
										: (alarmPriority > _highPrioThreshold && alarmPriority <= Short.MAX_VALUE*2+1) ? _veryHighPrioColor
												: -1;				
	}

	/**
	 * Uses the same bands as getColorForPriority. A priority outside 0 to 65535 returns null, as
	 * does a band whose sound was null after Reload.
	 */
	public String getSoundForPriority(int alarmPriority) {
		String result = null;
		try {			
			if (alarmPriority >= 0 && alarmPriority <= _veryLowPrioThreshold)
				result = _veryLowPrioSound;
			else if (alarmPriority > _veryLowPrioThreshold	&& alarmPriority <= _lowPrioThreshold)
				result = _lowPrioSound;
			else if (alarmPriority > _lowPrioThreshold && alarmPriority <= _medPrioThreshold)
				result = _medPrioSound;
			else if (alarmPriority > _medPrioThreshold && alarmPriority <= _highPrioThreshold)
				result = _highPrioSound;
			else if (alarmPriority > _highPrioThreshold	&& alarmPriority <= Short.MAX_VALUE*2+1)
				result = _veryHighPrioSound;
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		return result;
	}
	
	/**
	 * Same bands as getColorForPriority; out-of-range priorities give false.
	 */
	public boolean getSoundLoopForPriority (int alarmPriority) {
		return (alarmPriority >= 0 && alarmPriority <= _veryLowPrioThreshold) ? _veryLowPrioSoundLoop 
				: (alarmPriority > _veryLowPrioThreshold && alarmPriority <= _lowPrioThreshold) ? _lowPrioSoundLoop 
						: (alarmPriority > _lowPrioThreshold && alarmPriority <= _medPrioThreshold) ? _medPrioSoundLoop
								: (alarmPriority > _medPrioThreshold && alarmPriority <= _highPrioThreshold) ? _highPrioSoundLoop
										: (alarmPriority > _highPrioThreshold && alarmPriority <= Short.MAX_VALUE*2+1) ? _veryHighPrioSoundLoop
												: false;						
	}

	/**
	 * Same bands as getColorForPriority; out-of-range priorities give 1.
	 */
	public int getVibrationTimeForPriority(int alarmPriority) {
		return (alarmPriority >= 0 && alarmPriority <= _veryLowPrioThreshold) ? _veryLowPrioVibrationTime 
				: (alarmPriority > _veryLowPrioThreshold && alarmPriority <= _lowPrioThreshold) ? _lowPrioVibrationTime 
						: (alarmPriority > _lowPrioThreshold && alarmPriority <= _medPrioThreshold) ? _medPrioVibrationTime
								: (alarmPriority > _medPrioThreshold && alarmPriority <= _highPrioThreshold) ? _highPrioVibrationTime
										: (alarmPriority > _highPrioThreshold && alarmPriority <= Short.MAX_VALUE*2+1) ? _veryHighPrioVibrationTime
												: 1;						
	}
	
	/**
	 * Returns an HTTP proxy only when the enable flag is set and both the address and port strings
	 * are non-empty; otherwise it returns null. A non-numeric port makes Integer.parseInt throw,
	 * and a port outside 0 to 65535 makes InetSocketAddress throw. Both cases are logged and also
	 * yield null.
	 */
	public Proxy getProxy (Context context) {
		Proxy result = null;
		try {			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences != null) {
				if (preferences.getBoolean(context.getResources().getString(R.string.pref_gen_proxy_enable), false)) {
					String proxyAddress = preferences.getString(context.getResources().getString(R.string.pref_gen_proxy_address), null);
					String proxyPort = preferences.getString(context.getResources().getString(R.string.pref_gen_proxy_port), null);					
					if (proxyAddress != null && !proxyAddress.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
						InetSocketAddress socketAddress = new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort));
						result = new Proxy (Proxy.Type.HTTP, socketAddress);	
					}
				}
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		return result;
	}
	
	/**
	 * Writes the value with the editor setter that matches its runtime type. Null and any type
	 * other than Boolean, Float, Integer, Long or String are skipped without a write, so such
	 * entries from an imported file are dropped.
	 */
	private static void putObject (SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
    }
	
	/**
	 * Serialises every entry of the default preferences into outFile as an XML map, overwriting
	 * the file. Any failure is logged and rethrown, so the method either returns true or throws.
	 * Try-with-resources closes the stream in both cases.
	 */
	public static boolean exportSharedPreferences(Context context, File outFile) throws IOException, XmlPullParserException {
    	Log.info("->exportSharedPreferences(" + context + "," + outFile + ")");
        try (FileOutputStream os = new FileOutputStream(outFile)) {
			XmlUtils.writeMapXml(PreferenceManager.getDefaultSharedPreferences(context).getAll(), os);
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
        Log.info("<-exportSharedPreferences return " + true);
        return true;
    }

    /**
     * Replaces the whole default preference store with the map read from inFile. Calling clear()
     * on the editor removes every key absent from the file once committed, since SharedPreferences
     * applies clear before the puts. Returns the result of commit. Read or parse errors are logged
     * and rethrown before anything is committed, so the stored values stay as they were.
     */
    @SuppressWarnings("unchecked")
	public static boolean importSharedPreferences(Context context, File inFile) throws IOException, XmlPullParserException {
		Log.info("->importSharedPreferences(" + context + "," + inFile + ")");		
		boolean result = false;
		try (FileInputStream is = new FileInputStream(inFile)) 
		{
			Map<String, Object> map = XmlUtils.readMapXml(is);			
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferences.clear();	        
			Iterator<Entry<String,Object>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Object> entry = iterator.next();
				// The device identity is kept from the current settings, not taken from the imported file
				if (!entry.getKey().equals(context.getString(R.string.device_number)) && !entry.getKey().equals(context.getString(R.string.device_registration_id)))
					PreferenceHelper.putObject(preferences, entry.getKey(), entry.getValue());				
			}
			// These reads happen before commit, so they still return the values stored before the
			// import, or an empty string if absent.
			SharedPreferences originalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			PreferenceHelper.putObject(preferences, context.getString(R.string.device_number), originalPreferences.getString(context.getString(R.string.device_number),""));
			PreferenceHelper.putObject(preferences, context.getString(R.string.device_registration_id), originalPreferences.getString(context.getString(R.string.device_registration_id),""));
			// Written after the loop in the same editor, so it is true even if the imported file
			// held another value for this key.
			PreferenceHelper.putObject(preferences, context.getString(R.string.restore_config), true);			
			result = preferences.commit();
		} catch (Exception ex) {
			Log.error(ex);
			throw ex;
		}
		Log.info("<-importSharedPreferences return " + result);
		return result;
	}
    
}
