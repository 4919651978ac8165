/*
 * Acknowledges one alarm off the UI thread. doInBackground calls the client's ackAlarm with the
 * stored session and alarm ids, then wraps either the returned Alarm or the thrown exception in an
 * AckAlarmAsyncCompletedEventArgs. onPostExecute hands that result to the optional listener on the
 * UI thread, after the base class has dismissed its progress dialog. Every input is fixed at
 * construction, so an instance carries exactly one request.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;

public class AckAlarmAsyncTask extends BaseAsyncTask<Void, Integer, AckAlarmAsyncCompletedEventArgs>  {	   
       final static private org.apache.logging.log4j.Logger Log 
          = org.apache.logging.log4j.LogManager.getLogger(AckAlarmAsyncTask.class.getName());
       
       private final AlertClient _alertClient;
       private final int _sessionId;
       private final Integer _alarmId;
       private final AckAlarmCompleted _ackAlarmCompleted;
       private final Object _asyncState;
       
       /**
        * The base constructor used here shows the waiting dialog whenever the context is an
        * Activity.
        */
       public AckAlarmAsyncTask(final  Context context, final AlertClient alertClient, final int sessionId, final Integer alarmId, 
    		   final AckAlarmCompleted onCompleted, final Object asyncState){
             super(context);
             _alertClient = alertClient;
             _sessionId = sessionId;
             _alarmId = alarmId;
             _ackAlarmCompleted = onCompleted;
             _asyncState = asyncState;
       }
	     

		@Override
	protected AckAlarmAsyncCompletedEventArgs doInBackground(Void... params) {
		AckAlarmAsyncCompletedEventArgs result = null;
		try{
			Alarm alarm = _alertClient.ackAlarm(_sessionId, _alarmId);		
			result = new AckAlarmAsyncCompletedEventArgs(alarm, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // Any exception thrown while acknowledging becomes a result with a null Alarm and
			  // the exception, so the listener is still called.
			  result = new AckAlarmAsyncCompletedEventArgs(null, ex, false, _asyncState);
		}
		return result;
	}

		
		@Override
	protected void onPostExecute(AckAlarmAsyncCompletedEventArgs result) {
		 // The base call runs first so the dialog is already gone when the listener runs.
		 super.onPostExecute(result);
		  if(_ackAlarmCompleted != null){
			  _ackAlarmCompleted.onAckAlarmCompleted(AckAlarmAsyncTask.this, result); 
		  }	
	 }

	}
