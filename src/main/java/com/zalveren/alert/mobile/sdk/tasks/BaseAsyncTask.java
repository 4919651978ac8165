/*
 * Shared base for the SDK's background tasks. It can show a cancellable progress dialog before the
 * work starts and dismisses it when the result arrives. Subclasses implement doInBackground and
 * call super.onPostExecute before notifying their own listener, so the dialog is closed by the
 * time the listener runs. The dialog's title and message come from string resources loaded at
 * construction.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zalveren.alert.mobile.sdk.R;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	  final static private org.apache.logging.log4j.Logger Log 
	          = org.apache.logging.log4j.LogManager.getLogger(BaseAsyncTask.class.getName());
	  /**
	   * Holds the dialog only between onPreExecute and onPostExecute, which clears it after
	   * dismissing.
	   */
	  private ProgressDialog _progressDialog;
	  protected String _title;
	  protected String _msg;
	  protected final Context _context;
	  private boolean _showDialog;
	  
	  public 	BaseAsyncTask(final Context context, final boolean bShowDialog) {
		  super();
		  _context = context;
		  _showDialog = bShowDialog;
		  // With a null context the title and message stay null, and onPreExecute shows no dialog.
		  if(_context != null){
			 _title = context.getString(R.string.waiting_response);
			 _msg  = context.getString(R.string.waiting_response_msg);
		  }
	  }
	  
	  public 	BaseAsyncTask(final Context context) {
		 this(context, true);
	  }
	  
	   public 	BaseAsyncTask(final Context context, final Integer titleId, final Integer msgId) {
		   this(context);
		   // A null or 0 resource id keeps the default waiting text. For example, passing 0 for
		   // titleId and a real msgId replaces only the message.
		   if(titleId != null && titleId != 0)
			 _title = _context.getString(titleId);
		   if(msgId != null && msgId != 0)
			 _msg = _context.getString(msgId);
	   }
	     
		@Override
		protected void onPreExecute() {
			 try{
				// A ProgressDialog needs an Activity context, so any other Context, or a false
				// show flag, skips the dialog.
				if(_context != null && _context instanceof Activity && _showDialog){
					_progressDialog = new ProgressDialog(_context);
					_progressDialog.setTitle(_title);
					_progressDialog.setMessage(_msg);
					// Back is allowed to cancel but a touch outside is not, so the user can only
					// abort on purpose.
					_progressDialog.setCancelable(true);
					_progressDialog.setCanceledOnTouchOutside(false);
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							 // Cancelling the dialog cancels the task with interruption. Per
							 // AsyncTask, completion then goes to onCancelled instead of
							 // onPostExecute.
							 BaseAsyncTask.this.cancel(true);
						}
					});
					_progressDialog.show();
				}
			 }catch(Exception ex){
				  Log.error(ex);
			 }
	 
		}
	 
		@Override
		protected void onPostExecute(Result result) {
			try{
				// These are the same conditions as onPreExecute, so dismissal is only attempted
				// when a dialog could have been created.
				if(_context != null && _context instanceof Activity && _showDialog){
				  if(   _progressDialog != null && _progressDialog.isShowing()){
					_progressDialog.dismiss();
					_progressDialog = null;
				  }
				}
			}catch(Exception ex){
				Log.error(ex);
			}
		}
	 
		@Override
		protected void onProgressUpdate(Progress... values) {
	}
 }
