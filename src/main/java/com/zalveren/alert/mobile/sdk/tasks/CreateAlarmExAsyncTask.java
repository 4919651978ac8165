/*
 * Creates an alarm like CreateAlarmAsyncTask but also sends a message text, through the client's
 * createAlarmEx. It uses the same result type and listener interface, so one listener can serve
 * both tasks. The listener's started callback runs on the background thread before the request.
 * The completed callback runs on the UI thread with the boolean outcome or the exception, after
 * the base class has dismissed its dialog.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;

import java.util.Calendar;

public class CreateAlarmExAsyncTask extends BaseAsyncTask<Void, Integer, CreateAlarmAsyncCompletedEventArgs>  {	   
       final static private org.apache.logging.log4j.Logger Log 
          = org.apache.logging.log4j.LogManager.getLogger(CreateAlarmExAsyncTask.class.getName());
       
       private final AlertClient _alertClient;
       private final String _deviceNumber;
       private final AlarmType _alarmType;
       private final Location _alarmLocation;
       private final Calendar _alarmDate;
       /**
        * Passed unchanged to createAlarmEx as the extra argument.
        */
       private final String _alarmMsg;
       private final CreateAlarmCompleted _onCompleted;
       private final Object _asyncState;
       
       public CreateAlarmExAsyncTask(final  Context context, final AlertClient alertClient, final String deviceNumber, final AlarmType alarmType,
    		   final Location alarmLocation, final Calendar alarmDate, final String alarmMsg, 
    		   final CreateAlarmCompleted onCompleted, final Object asyncState){
             super(context);
             _alertClient = alertClient;
             _deviceNumber = deviceNumber;
             _alarmType = alarmType; 
             _alarmLocation = alarmLocation;
             _alarmDate = alarmDate;
             _alarmMsg = alarmMsg;
             _onCompleted = onCompleted;
             _asyncState = asyncState; 
       }

		@Override
	protected CreateAlarmAsyncCompletedEventArgs doInBackground(Void... params) {
		CreateAlarmAsyncCompletedEventArgs result = null;
		try{
			publishProgress(50);
			// Called on the worker thread, so any UI work in the listener must be posted to the UI
			// thread. A throw here skips createAlarmEx and is reported as a failure.
			if(_onCompleted != null){
		      _onCompleted.onCreateAlarmStarted(CreateAlarmExAsyncTask.this, _alarmType); 
			}
			boolean bResult = _alertClient.createAlarmEx(_deviceNumber, _alarmType, _alarmLocation, _alarmDate, _alarmMsg);		
			 // The alarm type appears in both the success and the failure result, so the listener
			 // can match the reply to its request.
			 result = new CreateAlarmAsyncCompletedEventArgs(_alarmType, bResult, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // The exception is logged, then reported with false as the outcome.
			  result = new CreateAlarmAsyncCompletedEventArgs(_alarmType, false, ex, false, _asyncState);
		}finally{
			 publishProgress(100);
		}
		return result;
	}

		
		@Override
	protected void onPostExecute(CreateAlarmAsyncCompletedEventArgs result) {
		 // The dialog is closed before the listener is notified.
		 super.onPostExecute(result);
		  if(_onCompleted != null){
			  _onCompleted.onCreateAlarmCompleted(CreateAlarmExAsyncTask.this, result); 
		  }	
	 }

	}
