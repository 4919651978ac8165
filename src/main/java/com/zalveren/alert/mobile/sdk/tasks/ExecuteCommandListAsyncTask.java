/*
 * Runs a list of named commands one after another in one session, in the background. It collects
 * each boolean outcome under its command name, then reports the whole map, or the first failure,
 * to an optional listener on the UI thread. A progress dialog covers the whole run when the
 * context is an Activity.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandListCompleted;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteCommandListAsyncTask extends BaseAsyncTask<Void, Integer, ExecuteCommandListAsyncCompletedEventArgs>  {	   
       final static private org.apache.logging.log4j.Logger Log 
          = org.apache.logging.log4j.LogManager.getLogger(ExecuteCommandListAsyncTask.class.getName());
       
       private final AlertClient _alertClient;
       private final int _sessionId;
       private final List<String> _cmdNameList;
       private final ExecuteCommandListCompleted _executeCommandListCompleted;
       private final Object _asyncState;
       
       public ExecuteCommandListAsyncTask(final  Context context, final AlertClient alertClient, 
    		   final int sessionId, final List<String> cmdNameList, 
    		   final ExecuteCommandListCompleted onCompleted, final Object asyncState){
             super(context);
             _alertClient = alertClient;
             _sessionId = sessionId;
             _cmdNameList = cmdNameList;
             _executeCommandListCompleted = onCompleted;
             _asyncState = asyncState;
       }
	     

		@Override
	protected ExecuteCommandListAsyncCompletedEventArgs doInBackground(Void... params) {
		ExecuteCommandListAsyncCompletedEventArgs result = null;
		try{
			  // The map is keyed by command name, so a name listed twice is executed twice but
			  // keeps only the later outcome. An empty list makes no calls and yields an empty
			  // map.
			  Map<String, Boolean> executeCmdMap = new HashMap<String, Boolean>();
			  // A null list throws inside the try and is reported like any other failure.
			  for(String cmdName : _cmdNameList){
					boolean bResult = _alertClient.executeCommand(_sessionId, cmdName);		
					executeCmdMap.put(cmdName, bResult);
			  }
			 result = new ExecuteCommandListAsyncCompletedEventArgs(executeCmdMap, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // The first exception stops the loop and discards the partial map. Commands already
			  // run are not reported even though they took effect.
			  result = new ExecuteCommandListAsyncCompletedEventArgs(null, ex, false, _asyncState);
		}
		return result;
	}

		
		@Override
	protected void onPostExecute(ExecuteCommandListAsyncCompletedEventArgs result) {
		 // The dialog is dismissed before the listener sees the result.
		 super.onPostExecute(result);
		  if(_executeCommandListCompleted != null){
			  _executeCommandListCompleted.onExecuteCommandListCompleted(ExecuteCommandListAsyncTask.this, result); 
		  }	
	 }

	}
