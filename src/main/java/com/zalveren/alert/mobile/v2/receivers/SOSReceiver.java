/*
 * Turns hardware button broadcasts into a delayed voluntary alarm, surrounded by a short burst of
 * GPS, Wi-Fi and Bluetooth listening. A trigger posts start-listening at once, the alarm after 2 s
 * and, for most triggers, stop-listening after 7 s, all to one static Handler. Key-up broadcasts
 * cancel an alarm that is still pending and stop listening at once. Static fields carry state
 * between broadcasts: the last media button release time, and which listeners were already on
 * before the press, so the stop turns off only those started here.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SOSReceiver extends BroadcastReceiver {

	//Log
	private static final Logger Log = LogManager.getLogger(SOSReceiver.class);
		
			
	//Actions
	public static final String INTENT_ACTION_SOS_BUTTON = "android.intent.action.SOS_BUTTON";
	public static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
	public static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";
	public static final String INTENT_ACTION_TOP_BUTTON_EVENT = "com.ralvenex.myco.action.TOP_BUTTON_EVENT";
	public static final String INTENT_ACTION_VOLUNTARY_KEY_DOWN = "com.zalveren.alert.mobile.VOLUNTARY_KEY_DOWN";
	public static final String INTENT_ACTION_VOLUNTARY_KEY_UP = "com.zalveren.alert.mobile.VOLUNTARY_KEY_UP";
	
	
	//Constants
	private static final int MSG_START_LOC_IF_NEEDED = 1;
	private static final int MSG_STOP_LOC_IF_NEEDED = 2;
	private static final int MSG_SEND_VOLUNTARY_ALARM = 3;
	private static final long DOUBLE_CLICK_DELAY = 500;
		
	
	//Vars
	private static long lastButtonClick = 0;
	
	/**
	 * These are recorded by startListeningLocation and read by stopListeningLocation, so any
	 * listener that was already running is left on.
	 */
	private static boolean wasListeningLocation = false;
	private static boolean wasListeningWifi = false;
	private static boolean wasListeningBeacon = false;
	/**
	 * True between a start and its stop; while it is set, further starts do nothing.
	 */
	private static boolean listeningStartedByPress = false;
	
	/**
	 * The latest receiver context, kept for triggerVoluntaryAlarm, which runs later from the
	 * handler.
	 */
	private static Context _context = null;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		_context = context;
		
		final String action = intent.getAction();
		
		Log.debug("Key action received  :" + action);
		
		if (action != null) {
		
			// Media button
			if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
	
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				
				if (event != null) {
				
					// Key down
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						Log.debug("Key press: ACTION_DOWN");
					} 
					
					// Key up
					else if (event.getAction() == KeyEvent.ACTION_UP) {
						
						Log.debug("Key press: ACTION_UP");
						
						// Check double click
						if ((System.currentTimeMillis() - lastButtonClick) < DOUBLE_CLICK_DELAY) {
							
							// Send Message start Location (if needed)
							Message messageStartLoc = handler.obtainMessage(MSG_START_LOC_IF_NEEDED);
							handler.sendMessage(messageStartLoc);
							
							// Send Message Voluntary alarm
							Message messageVoluntaryAlarm = handler.obtainMessage(MSG_SEND_VOLUNTARY_ALARM);
							handler.sendMessageDelayed(messageVoluntaryAlarm, 2000);
							
							// Send Message stop Location (if needed)
							Message messageStopLoc = handler.obtainMessage(MSG_STOP_LOC_IF_NEEDED);
							handler.sendMessageDelayed(messageStopLoc, 7000);
							
						}
						
						lastButtonClick = System.currentTimeMillis();
		
					}
					
				}
	            
			}
			
			
			// Voluntary key down or SOS button
			else if (action.equals(INTENT_ACTION_VOLUNTARY_KEY_DOWN) || action.equals(INTENT_ACTION_SOS_BUTTON)) {
								
				// Send Message start Location (if needed)
				Message messageStartLoc = handler.obtainMessage(MSG_START_LOC_IF_NEEDED);
				handler.sendMessage(messageStartLoc);
				
				// Send Message Voluntary alarm
				Message messageVoluntaryAlarm = handler.obtainMessage(MSG_SEND_VOLUNTARY_ALARM);
				handler.sendMessageDelayed(messageVoluntaryAlarm, 2000);
				
				// SOS button has no key up: send Message stop Location (if needed)
				if (action.equals(INTENT_ACTION_SOS_BUTTON)) {
					handler.sendMessageDelayed(handler.obtainMessage(MSG_STOP_LOC_IF_NEEDED), 7000);
				}
				
			} 
	
			// SONIM SOS key down
			else if (action.equals(INTENT_ACTION_SOS_KEY_DOWN)) {
				
				// Send Message start Location (if needed)
				Message messageStartLoc = handler.obtainMessage(MSG_START_LOC_IF_NEEDED);
				handler.sendMessage(messageStartLoc);
				
				// Send Message Voluntary alarm
				Message messageVoluntaryAlarm = handler.obtainMessage(MSG_SEND_VOLUNTARY_ALARM);
				handler.sendMessageDelayed(messageVoluntaryAlarm, 2000);
				
			}
			
			
			// Top button event
			else if (action.equals(INTENT_ACTION_TOP_BUTTON_EVENT)) {
				
				// Send Message start Location (if needed)
				Message messageStartLoc = handler.obtainMessage(MSG_START_LOC_IF_NEEDED);
				handler.sendMessage(messageStartLoc);
				
				// Send Message Voluntary alarm
				Message messageVoluntaryAlarm = handler.obtainMessage(MSG_SEND_VOLUNTARY_ALARM);
				handler.sendMessageDelayed(messageVoluntaryAlarm, 2000);
				
				// Send Message stop Location (if needed)
				Message messageStopLoc = handler.obtainMessage(MSG_STOP_LOC_IF_NEEDED);
				handler.sendMessageDelayed(messageStopLoc, 7000);
       
			} 
			

			// Voluntary key up or SOS key up
			else if (action.equals(INTENT_ACTION_VOLUNTARY_KEY_UP) || action.equals(INTENT_ACTION_SOS_KEY_UP)) {
				
				// Cancel pending voluntary alarm
				handler.removeMessages(MSG_SEND_VOLUNTARY_ALARM);
				
				// Send Message stop Location (if needed)
				Message messageStopLoc = handler.obtainMessage(MSG_STOP_LOC_IF_NEEDED);
				handler.sendMessage(messageStopLoc);
				
			} 
			
		}
		
	}
	
	
	// --------------------------------------------
	// Handler
	// --------------------------------------------
		
	private static Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
  			try {
				
				switch (msg.what)
				{
				
					case MSG_START_LOC_IF_NEEDED:
						startListeningLocation();
						break;
						
					case MSG_SEND_VOLUNTARY_ALARM:						
						triggerVoluntaryAlarm();
						break;
						
					case MSG_STOP_LOC_IF_NEEDED:						
						stopListeningLocation();
						break;
					
					default:
						Log.warn("Message unknown");  
						break;
						
					}
								
			} catch (Exception exc) {
				Log.error(exc);
			}
  			
		}
		
	};		
	
	
	// --------------------------------------------
	// Private
	// --------------------------------------------
	
	private static void startListeningLocation() {
		
		Log.debug("->startListeningLocation()");
		
		// Keep the state recorded by the earlier press until its stop runs
		if (listeningStartedByPress) {
			return;
		}
		listeningStartedByPress = true;
		
		try {
			
			//Check if listening
			wasListeningLocation = AppSecurityManager.getInstance().isListeningGps();
			
			if (!wasListeningLocation) {
				
				//Start listening
				AppSecurityManager.getInstance().startListeningGps();		
			
			}
			
			//Check if listening
			wasListeningWifi = AppSecurityManager.getInstance().isListeningWifi();			
			
			if (!wasListeningWifi) {
				
				// Start listening
				AppSecurityManager.getInstance().startListeningWifi();
				
			}										
			
			//Check if listening
			wasListeningBeacon = AppSecurityManager.getInstance().isListeningBluetooth();			
			
			if (!wasListeningBeacon) {
				
				// Start listening
				AppSecurityManager.getInstance().startListeningBluetooth();
				
			}
									
		}catch (Exception exc) {
			Log.error(exc);
		}
		
		Log.debug("<-startListeningLocation");
		
	}
	

	private static void stopListeningLocation() {
		
		Log.debug("->stopListeningLocation()");
		
		try {
						
			// Stop listening
			if (!wasListeningBeacon) {
				AppSecurityManager.getInstance().stopListeningBluetooth();
			}
			
			// Stop listening
			if (!wasListeningWifi) {
				AppSecurityManager.getInstance().stopListeningWifi();
			}
			
			// Stop listening
			if (!wasListeningLocation) {
				AppSecurityManager.getInstance().stopListeningGps();
			}
					
		}catch (Exception exc) {
			Log.error(exc);
		}
		
		// The flag is cleared even if a stop call threw, so the next press records fresh state.
		listeningStartedByPress = false;
		
		Log.debug("<-stopListeningLocation");
		
	}
	
	
	//Trigger VA
	private static void triggerVoluntaryAlarm() {
		
		Log.debug("->triggerVoluntaryAlarm()");
		
		try {
			
			// Uses the launch intent of this app's own package. The flags bring an existing task
			// to the front and reuse the top activity, which then receives the intent in
			// onNewIntent instead of a new instance being stacked.
			Intent intent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());						
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("BUNDLE_TYPE", 4);
			_context.startActivity(intent);		
					
		}catch (Exception exc) {
			Log.error(exc);
		}
		
		Log.debug("<-triggerVoluntaryAlarm");
		
	}
	
	
}
