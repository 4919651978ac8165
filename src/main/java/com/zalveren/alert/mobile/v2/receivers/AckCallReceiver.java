/*
 * Handles notification actions that acknowledge or unacknowledge an alarm call. It first cancels
 * the site's alarm notification, then looks up the site and runs that site's asynchronous ack
 * task, passing the device number saved in shared preferences. Exceptions in either step are
 * logged and swallowed.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.NotificationHelper;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AckCallReceiver extends BroadcastReceiver {
	
	// Log
	private static final Logger Log = LogManager.getLogger(AckCallReceiver.class);
		
	// ---------------------------------------------------------
	// Receive
	// ---------------------------------------------------------
			
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent != null) {
			try { 
	
				// Bundle data
				long siteId = intent.getLongExtra("ACK_CALL_SITE_ID", 0);
				long serverId = intent.getLongExtra("ACK_CALL_SERVER_ID", 0);
				
				// Cancel alarm notification
				NotificationHelper.getInstance().cancelAlarmNotification(siteId);
				
				if ("ACTION_ACK_CALL".equals(intent.getAction())) {
					ackCall(context, siteId, serverId, true);
				} else if ("ACTION_UNACK_CALL".equals(intent.getAction())) {
					ackCall(context, siteId, serverId, false);
				}
								
			}
			catch (Exception exc) {
				Log.error(exc);
			}
		}
		
	}
	
	
	// ---------------------------------------------------------
	// Private
	// ---------------------------------------------------------
	
	private void ackCall(Context context, long siteId, long serverId, boolean wasAck) {
		
		Log.debug("->ackCall(" + siteId + "," + serverId + "," + wasAck + ")");
		
		try {
			
			// Get Site
			Site site = SiteManager.getInstance().getSite(siteId);
			
			// An unknown site id leaves site null, so nothing is sent.
			if (site != null) {
							
				// Ack Call
				AckCallAsyncTask ackCallTask = site.ackCallAsync(context, serverId, PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.device_number), null), wasAck, null, null);
					
				// Execute
				if (ackCallTask != null) {
					ackCallTask.execute();
				}
				
			}
			 
		} catch (Exception exc) {
			Log.error(exc);
		}
		
		Log.debug("<-ackCall");
		
	}
	
}
