/*
 * Acknowledges a list of alarms one after another in the background and collects each returned
 * Alarm under its id. It then reports either the whole map or the first failure to an optional
 * listener on the UI thread. While the requests run, the base class shows a cancellable progress
 * dialog if it was given an Activity context. The id list is only stored by reference and read
 * when the task runs.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.events.AckAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmListCompleted;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AckAlarmListAsyncTask extends BaseAsyncTask<Void, Integer, AckAlarmListAsyncCompletedEventArgs>  {	   
       final static private org.apache.logging.log4j.Logger Log 
          = org.apache.logging.log4j.LogManager.getLogger(AckAlarmListAsyncTask.class.getName());
       
       private final AlertClient _alertClient;
       private final int _sessionId;
       private final List<Integer> _alarmIdList;
       private final AckAlarmListCompleted _ackAlarmListCompleted;
       private final Object _asyncState;
       
       public AckAlarmListAsyncTask(final  Context context, final AlertClient alertClient, 
    		   final int sessionId, final List<Integer> alarmIdList, 
    		   final AckAlarmListCompleted onCompleted, final Object asyncState){
             super(context);
             _alertClient = alertClient;
             _sessionId = sessionId;
             _alarmIdList = alarmIdList;
             _ackAlarmListCompleted = onCompleted;
             _asyncState = asyncState;
       }
	     

		@Override
	protected AckAlarmListAsyncCompletedEventArgs doInBackground(Void... params) {
		AckAlarmListAsyncCompletedEventArgs result = null;
		try{
			  // The map is keyed by alarm id, so a duplicate id is acknowledged twice but leaves
			  // one entry holding the later Alarm. An empty list makes no calls and yields an
			  // empty map.
			  Map<Integer, Alarm> ackAlarmMap = new HashMap<Integer, Alarm>();
			  for(int i=0; i<_alarmIdList.size(); i++){
				  	final Integer alarmId =_alarmIdList.get(i);
					Alarm alarm = _alertClient.ackAlarm(_sessionId, alarmId);		
					ackAlarmMap.put(alarmId, alarm);
			  }
			 
			 result = new AckAlarmListAsyncCompletedEventArgs(ackAlarmMap, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // The first failure stops the loop and drops the partial map. The listener then sees
			  // a null map even though the ids before the failing one were already acknowledged.
			  result = new AckAlarmListAsyncCompletedEventArgs(null, ex, false, _asyncState);
		}
		return result;
	}

		
		@Override
	protected void onPostExecute(AckAlarmListAsyncCompletedEventArgs result) {
		 // The dialog is dismissed before the listener is notified.
		 super.onPostExecute(result);
		  if(_ackAlarmListCompleted != null){
			  _ackAlarmListCompleted.onAckAlarmListCompleted(AckAlarmListAsyncTask.this, result); 
		  }	
	 }

	}
