/*
 * Closes a server session in the background and reports the outcome to an optional listener on the
 * UI thread. The result carries either no error or the thrown exception. Debug log lines are
 * written around the callback. A progress dialog is shown while the close runs when the context is
 * an Activity.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.CloseSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CloseSessionCompleted;

public class CloseSessionAsyncTask  extends BaseAsyncTask<Void, Integer, CloseSessionAsyncCompletedEventArgs>{
	final static private org.apache.logging.log4j.Logger Log 
		= org.apache.logging.log4j.LogManager.getLogger(CloseSessionAsyncTask.class.getName());
	   
	   private final AlertClient _alertClient;
	   private final int _sessionId;
	   private final CloseSessionCompleted _onCompleted;
	   private final Object _asyncState;
	   
	   public CloseSessionAsyncTask(final  Context context, final AlertClient alertClient, 
			   final int sessionId, final CloseSessionCompleted onCompleted, final Object asyncState){
	         super(context);
	         _alertClient = alertClient;
	         _sessionId = sessionId;
	         _onCompleted = onCompleted;
	         _asyncState = asyncState;
	   }
    @Override
    protected CloseSessionAsyncCompletedEventArgs doInBackground(Void... params) {
    	CloseSessionAsyncCompletedEventArgs result = null;
    	try{
			// Progress of 50 and then 100 goes to the base class's empty onProgressUpdate.
			publishProgress(50);
			// Session ids of 0 or below skip the call but still produce a result with no error.
			// For example, sessionId 0 reports success without contacting the client.
			if(_sessionId > 0)
		   	  _alertClient.closeSession(_sessionId);		
			result = new CloseSessionAsyncCompletedEventArgs(null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // An exception from the client is logged and carried in the result instead of
			  // escaping the worker thread.
			  result = new CloseSessionAsyncCompletedEventArgs(ex, false, _asyncState);
		}finally{
   		  publishProgress(100);
		}
		return result;
    }
    
    @Override
    protected void onPostExecute(CloseSessionAsyncCompletedEventArgs result) {
    	 Log.debug("->onPostExecute("+result+")");
    	 // The dialog is dismissed before the listener is called.
    	 super.onPostExecute(result);  
		 if(_onCompleted != null){
			  _onCompleted.onCloseSessionCompleted(CloseSessionAsyncTask.this, result); 
	      }	
		 Log.debug("<-onPostExecute");
	 }
}
