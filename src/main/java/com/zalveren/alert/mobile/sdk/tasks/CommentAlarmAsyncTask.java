/*
 * Attaches a text comment to an alarm in the background. It reports the boolean outcome together
 * with the alarm id to an optional listener on the UI thread. The id is included in both the
 * success and the failure results, so a single listener can tell which alarm a reply belongs to
 * when several comment tasks are running. A progress dialog is shown when the context is an
 * Activity.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.CommentAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CommentAlarmCompleted;

public class CommentAlarmAsyncTask  extends BaseAsyncTask<Void, Integer, CommentAlarmAsyncCompletedEventArgs>{
	final static private org.apache.logging.log4j.Logger Log 
		= org.apache.logging.log4j.LogManager.getLogger(CommentAlarmAsyncTask.class.getName());
	   
	   private final AlertClient _alertClient;
	   private final int _sessionId;
	   private final int _alarmId;
	   private final String _commment;
	   private final CommentAlarmCompleted _onCompleted;
	   private final Object _asyncState;
	   
	   public CommentAlarmAsyncTask(final  Context context, final AlertClient alertClient, 
			   final int sessionId, final int alarmId, final String commment, 
			   final CommentAlarmCompleted onCompleted, final Object asyncState){
	         super(context);
	         _alertClient = alertClient;
	         _sessionId = sessionId;
	         _alarmId = alarmId;
	         _commment = commment;
	         _onCompleted = onCompleted;
	         _asyncState = asyncState;
	   }
    @Override
    protected CommentAlarmAsyncCompletedEventArgs doInBackground(Void... params) {
    	CommentAlarmAsyncCompletedEventArgs result = null;
    	try{
    		// The outcome is whatever boolean the client returns for this session, alarm and
    		// comment.
    		boolean bResult = _alertClient.commentAlarm(_sessionId, _alarmId, _commment);		
			result = new CommentAlarmAsyncCompletedEventArgs(_alarmId, bResult, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // On failure the result still names the alarm, with false as the outcome and the
			  // exception attached.
			  result = new CommentAlarmAsyncCompletedEventArgs(_alarmId, false, ex, false, _asyncState);
		}
		return result;
    }
    
    @Override
    protected void onPostExecute(CommentAlarmAsyncCompletedEventArgs result) {
    	 // The base call dismisses the dialog before the listener runs.
    	 super.onPostExecute(result);  
		 if(_onCompleted != null){
			  _onCompleted.onCommentAlarmCompleted(CommentAlarmAsyncTask.this, result); 
	      }	
	 }
}
