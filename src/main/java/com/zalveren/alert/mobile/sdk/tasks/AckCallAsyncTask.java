/*
 * Sends a call acknowledgement for a device number in the background. It reports the boolean
 * outcome, or the exception, to an optional listener on the UI thread. It passes false to the base
 * constructor, so this task never shows a progress dialog, even with an Activity context.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.AckCallAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckCallCompleted;

public class AckCallAsyncTask extends BaseAsyncTask<Void, Integer, AckCallAsyncCompletedEventArgs>  {	   
       final static private org.apache.logging.log4j.Logger Log 
          = org.apache.logging.log4j.LogManager.getLogger(AckCallAsyncTask.class.getName());
       
       private final AlertClient _alertClient;
       private final String _deviceNumber;
       private final boolean _bAck;
       private final AckCallCompleted _ackCallCompleted;
       private final Object _asyncState;
       
       public AckCallAsyncTask(final  Context context, final AlertClient alertClient, final String deviceNumber, final boolean bAck, 
    		   final AckCallCompleted onCompleted, final Object asyncState){
             super(context, false);
             _alertClient = alertClient;
             _deviceNumber = deviceNumber;
             _bAck = bAck;
             _ackCallCompleted = onCompleted;
             _asyncState = asyncState;
       }
	     

		@Override
	protected AckCallAsyncCompletedEventArgs doInBackground(Void... params) {
		AckCallAsyncCompletedEventArgs result = null;
		try{
			// The value 50 here and 100 in the finally block are delivered to onProgressUpdate on
			// the UI thread, which the base class leaves empty.
			publishProgress(50);
			boolean bResult = _alertClient.ackCall(_deviceNumber, _bAck);		
			result = new AckCallAsyncCompletedEventArgs(bResult, null, false, _asyncState);
		}catch(Exception ex){
			  Log.error(ex);
			  // A failure reports false together with the exception. A caller must therefore check
			  // the exception to tell a refused acknowledgement from an error.
			  result = new AckCallAsyncCompletedEventArgs(false, ex, false, _asyncState);
		}finally{
			 publishProgress(100);
		}
		return result;
	}

		
		@Override
	protected void onPostExecute(AckCallAsyncCompletedEventArgs result) {
		 super.onPostExecute(result);
		  if(_ackCallCompleted != null){
			  _ackCallCompleted.onAckCallCompleted(AckCallAsyncTask.this, result); 
		  }	
	 }

	}
