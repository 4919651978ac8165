/*
 * Base for background tasks that show a cancelable progress dialog while they run. The
 * constructors set the dialog title and message, either from default string resources or from
 * resource ids the caller passes in. onPreExecute shows the dialog only when the context is an
 * Activity and showing was requested. onPostExecute dismisses it, so a subclass that overrides
 * onPostExecute must call super. Errors raised while showing or hiding the dialog are logged and
 * not thrown.
 */
package com.zalveren.alert.mobile.v2.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final Logger Log = LogManager.getLogger(BaseAsyncTask.class);

    // region Fields


    protected final Context _context;
    protected String _title;
    protected String _msg;

    private ProgressDialog _progressDialog;
    private boolean _showDialog;

    // endregion

    // region Constructor

    /**
     * Create task
     * @param context
     */
    public BaseAsyncTask(Context context){
        // Passes showDialog as true, so the dialog is shown by default.
        this(context, true);
    }


    /**
     * create a new task
     * @param context
     * @param showDialog
     */
    public BaseAsyncTask(Context context, boolean showDialog) {
        _context = context;
        _showDialog = showDialog;

        // With a null context, the title and message stay null and no dialog is shown later.
        if (context != null) {
            // get default value for progress dialog
            _title = context.getString(R.string.waiting_response);
            _msg = context.getString(R.string.waiting_response_msg);
        }
    }

    /**
     * create a new task
     * @param context
     * @param title
     * @param msg
     */
    public BaseAsyncTask(Context context, Integer title, Integer msg)
    {
        this(context);
        // A null or zero id keeps the default text set by the two-argument constructor.
        if (title!=null && title!=0) {
            _title = _context.getString(title);
        }
        if (msg!=null && msg!=0) {
            _msg = _context.getString(msg);
        }
    }

    // endregion

    @Override
    protected void onPreExecute()
    {
        try
        {
            // A ProgressDialog needs an Activity window, so a service or application context runs
            // the task without a dialog.
            if (_context!=null && _context instanceof Activity && _showDialog) {
                // create progress dialog
                _progressDialog = new ProgressDialog(_context);
                _progressDialog.setTitle(_title);
                _progressDialog.setMessage(_msg);
                _progressDialog.setCancelable(true);

                _progressDialog.show();
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }
    }


    @Override
    protected void onProgressUpdate(Progress... values) { }

    @Override
    protected void onPostExecute(Result result) {
        try
        {
            if (_context!=null && _context instanceof Activity && _showDialog) {
                // hide progress dialog
                if (_progressDialog!=null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                    // Clearing the field drops the dismissed dialog, so the task no longer refers
                    // to it.
                    _progressDialog = null;
                }
            }
        }
        catch(Exception ex)
        {
            Log.error(ex);
        }
    }
}
