/*
 * On system shutdown, reads the battery level and stops the alert service, if it is running, when
 * the charge is above 2 percent.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.zalveren.alert.mobile.v2.services.AlertMobileService;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownReceiver extends BroadcastReceiver {
	
	//Logger
	private final Logger Log = LogManager.getLogger(ShutdownReceiver.class);
	
	
	private static int getBatteryPercentage(Context context) {
        
		// With a null receiver, registering for the sticky battery broadcast registers nothing and
		// only returns the last battery intent, or null.
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent batteryStatus;
		
        // From API level S, the overload that takes flags is used so the export flag can be given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	
        	batteryStatus = context.registerReceiver(null, iFilter, "uselessCauseThrownBySystemOnlyButToAvoidCustomerReportProblem", null, Context.RECEIVER_EXPORTED);
        	
        } else {
        	
        	batteryStatus = context.registerReceiver(null, iFilter, "uselessCauseThrownBySystemOnlyButToAvoidCustomerReportProblem", null);
        	
        }
        
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;

        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Scales the level to a percentage; for example, level 45 of scale 100 gives 45. If no
        // intent came back, both values are -1, giving 100.
        return (int) (((float) level / (float) scale) * 100.0f);
    }
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (Objects.equals(intent.getAction(), Intent.ACTION_SHUTDOWN)) {

			Log.info("->onShutdown(" + context + "," + intent + ")");
            
	        final int percentage = getBatteryPercentage(context);
	        
	        // At 2 percent or less, the service is left as it is.
	        if (percentage > 2) {
	            
	        	Log.warn("Shutting down");

	            //Stop service
	            if (AlertMobileService.isRunning()) {
	            	AlertMobileService.stop(context.getApplicationContext(), true);
	            }
	            
            }
            Log.info("<-onShutdown");
		}
		
	}
	
}
