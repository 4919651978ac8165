/*
 * On boot completion, opens the splash activity when the start-on-boot setting is on; any other
 * action is ignored.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.SplashActivity;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	//Logger
	private final Logger Log = LogManager.getLogger(BootBroadcastReceiver.class);
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		

		// Objects.equals also covers an intent with a null action, which just fails the check.
		if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {	
			
			Log.info("->onBootCompleted(" + context + "," + intent + ")");
					
			//Get shared preferences
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			// The key comes from a string resource; a setting that was never saved counts as off.
			boolean startOnBoot = sharedPreferences.getBoolean(context.getResources().getString(R.string.start_on_boot), false);
			
			if (startOnBoot) {
				
				// Start Application
				Intent app_intent = new Intent(context, SplashActivity.class);
				// A new task is required because the activity is started from a receiver context,
				// which has no activity task of its own.
				app_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(app_intent);
				
			}
			
			Log.info("<-onBootCompleted");
			
		}
		
	}
	
}
