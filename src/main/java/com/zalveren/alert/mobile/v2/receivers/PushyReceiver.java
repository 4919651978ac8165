/*
 * Routes an incoming push message to each site whose Internet server is a ServerWeb with matching
 * gateway and alert names, and that server analyzes the payload. The extras "g", "n" and "d" carry
 * the gateway, the alert name and the payload. Only a missing payload stops processing. Every
 * matching site gets the notification, and a warning is logged when none matched.
 */
package com.zalveren.alert.mobile.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PushyReceiver extends BroadcastReceiver {

	// Log
	private static final Logger Log = LogManager.getLogger(PushyReceiver.class);
	
					
	// Const
	private static final int MSG_SEND_VOLUNTARY_ALARM = 3;
	
	
	// ---------------------------------------------------------
	// Receive
	// ---------------------------------------------------------
			
    @Override
    public void onReceive(Context context, Intent intent) {
       
    	// Log
        Log.info("onReceive(" + context + ", " + intent + ")");
        
        
        try {
            
        	// Get notification attributes
        	String gateway = (intent.getStringExtra("g") != null) ? intent.getStringExtra("g") : null;
        	String alert = (intent.getStringExtra("n") != null) ? intent.getStringExtra("n") : null;
        	String notification = (intent.getStringExtra("d") != null) ? intent.getStringExtra("d") : null;
        	
        	// A missing gateway or alert name is only logged and processing goes on, but no site
        	// can then match, because the comparisons below need non-null values.
        	if (gateway == null || (gateway != null && gateway.equals(""))) {
        		Log.warn("Gateway name is null or empty");
        	}

        	if (alert == null || (alert != null && alert.equals(""))) {
        		Log.warn("Alert name is null or empty");
        	}
        	
        	
        	// If "message" isn't empty 
        	if (notification == null || (notification != null && notification.equals(""))) {
        		Log.warn("Message is null or empty");
        		return;
        	}
        		
 
        	// Notification
			Log.info("Notification: " + notification);

			// Notification has been analyzed ?
			boolean wasAnalyzed = false;
			
			// Get all Sites
			List<Site> siteList = SiteManager.getInstance().getSiteList();
			
			// Search the Server
			// Send the Notification to appropriate ServerWeb
			if (siteList != null && siteList.size() > 0) {
				
				// There is no break after a match, so one notification can be analyzed by several
				// sites.
				for (Site site : siteList) {
					
					// Get the particular Server for this site
					Server serverCurr = site.getServerByType(ServerType.Internet);
					
					if (serverCurr instanceof ServerWeb) {
					
						ServerWeb serverWeb = (ServerWeb) serverCurr;					
						
						if (serverWeb.getGatewayName() != null) {
							
							// A site matches when its gateway name equals the message's, or both
							// contain "PMI", and its alert name also equals the message's; for
							// example, gateways "PMI-A" and "PMI-B" with equal alert names match.
							if ((serverWeb.getGatewayName().equals(gateway) || (serverWeb.getGatewayName().contains("PMI") && gateway != null && gateway.contains("PMI"))) && (serverWeb.getAlertName() != null && serverWeb.getAlertName().equals(alert))) {
							
								// Analyze the Notification
								serverWeb.AnalyzeNotification(notification);
								
								// Set flag
								wasAnalyzed = true;
								
							}
							
						}
						
					}
					
				} // End for 
					
			}
			
			
			// Notification was analyzed ?
			if (!wasAnalyzed) {
				Log.warn("Notification has not been analyzed");
			}
        	
           
        } catch (Exception exc) {
            Log.error(exc);
        }
        
    }
      
}
