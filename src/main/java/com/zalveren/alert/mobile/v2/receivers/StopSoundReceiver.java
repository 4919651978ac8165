/*
 * On the stop action, halts the shared sound-and-vibration task, then answers with a confirmation
 * broadcast inside the app.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalveren.alert.mobile.v2.tasks.PlaySoundAndVibrateAsyncTask;

public class StopSoundReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Sound is stopped before vibration; any other action skips both steps.
		if ("STOP_SOUND_LOOP_AND_VIBRATION".equals(intent.getAction())) {
			
			PlaySoundAndVibrateAsyncTask soundTask = PlaySoundAndVibrateAsyncTask.getInstance();
			
			// Stop Sound
			soundTask.stopSound();
				
			// Stop Vibrate
			soundTask.stopVibrate();
										
		}
		
		// Create Intent
		Intent confirmationIntent = new Intent("CONFIRMATION_STOP_SOUND_LOOP_AND_VIBRATION");
				
		// Broadcast Intent
		LocalBroadcastManager.getInstance(context).sendBroadcast(confirmationIntent);
		
	}
	
}
