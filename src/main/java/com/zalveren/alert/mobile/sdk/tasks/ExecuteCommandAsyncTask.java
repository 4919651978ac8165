/*
 * Runs one named command in a session in the background. It reports the boolean outcome, or the
 * exception, to an optional listener on the UI thread. A progress dialog is shown while the
 * command runs when the context is an Activity, and it is dismissed before the listener is called.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandCompleted;

public class ExecuteCommandAsyncTask  extends BaseAsyncTask<Void, Integer, ExecuteCommandAsyncCompletedEventArgs>{
	final static private org.apache.logging.log4j.Logger Log 
		= org.apache.logging.log4j.LogManager.getLogger(ExecuteCommandAsyncTask.class.getName());
	   
	   private final AlertClient _alertClient;
	   private final int _sessionId;
	   private final String _cmdName;
	   private final ExecuteCommandCompleted _onCompleted;
	   private final Object _asyncState;
	   
	   public ExecuteCommandAsyncTask(final  Context context, final AlertClient alertClient, 
			   final int sessionId, final String cmdName,  
			   final ExecuteCommandCompleted onCompleted, final Object asyncState){
	         super(context);
	         _alertClient = alertClient;
	         _sessionId = sessionId;
	         _cmdName = cmdName;
	         _onCompleted = onCompleted;
	         _asyncState = asyncState;
	   }
    @Override
    protected ExecuteCommandAsyncCompletedEventArgs doInBackground(Void... params) {
    	ExecuteCommandAsyncCompletedEventArgs result = null;
    	try{
    		// The command name is passed through unchanged with the session id.
    		boolean bResult = _alertClient.executeCommand(_sessionId, _cmdName);		
			result = new ExecuteCommandAsyncCompletedEventArgs(bResult, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // On failure the outcome is null rather than false, so the listener must check the
			  // exception, or null, before using the outcome.
			  result = new ExecuteCommandAsyncCompletedEventArgs(null, ex, false, _asyncState);
		}
		return result;
    }
    
    @Override
    protected void onPostExecute(ExecuteCommandAsyncCompletedEventArgs result) {
    	 // The dialog is dismissed before the listener runs.
    	 super.onPostExecute(result);  
		 if(_onCompleted != null){
			  _onCompleted.onExecuteCommandCompleted(ExecuteCommandAsyncTask.this, result); 
	      }	
	 }
}
