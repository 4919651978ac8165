/*
 * Shows one dialog asking the user to send a watchdog notification for the site named in the
 * intent. onCreate and onNewIntent both read the site id and the time left and pass them to
 * CreateOrUpdateDialog. The first call builds and shows the dialog. Later calls only check whether
 * the time left is 1, and if so they dismiss the dialog and finish. Pressing send restarts the
 * site's watchdog through AppSecurityManager and finishes, while cancelling only finishes.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManualWatchdogActivity extends Activity {
    private final Logger Log = LogManager.getLogger(ManualWatchdogActivity.class);

    private Dialog _dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("->onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        // Both values stay 0 when the intent or its extras are missing.
        long siteId = 0;
        int time = 0;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                siteId = bundle.getLong("MANUAL_WATCHDOG_DIALOG_SITE_ID");
                time = bundle.getInt("MANUAL_WATCHDOG_DIALOG_TIME_LEFT");
            }
        }
        CreateOrUpdateDialog(siteId, time);
        Log.debug("<-onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        long siteId = 0;
        int time = 0;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                siteId = bundle.getLong("MANUAL_WATCHDOG_DIALOG_SITE_ID");
                time = bundle.getInt("MANUAL_WATCHDOG_DIALOG_TIME_LEFT");
            }
        }
        CreateOrUpdateDialog(siteId, time);
    }

    @Override
    protected void onDestroy() {
        Log.debug("->onDestroy()");
        // The dialog is dismissed before destruction so its window is not left attached to a
        // destroyed activity.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
        super.onDestroy();
        Log.debug("<-onDestroy");
    }

    private void CreateOrUpdateDialog(final long siteId, int time) {
        if (_dialog == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            builder.setTitle(R.string.watchdog);
            builder.setMessage(R.string.watchdog_send_notification);
            // siteId is captured from the first call that builds the dialog; site ids from later
            // intents do not reach this listener.
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSecurityManager.getInstance().restartWatchdog(siteId);
                    ManualWatchdogActivity.this.finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ManualWatchdogActivity.this.finish();
                }
            });
            _dialog = builder.create();
            // Only outside touches are blocked; the back key still cancels, which runs the cancel
            // listener and finishes.
            _dialog.setCanceledOnTouchOutside(false);
            _dialog.show();
        } else {
            // For example, an update with time 1 closes the dialog and the activity, while time 5
            // or 0 leaves the dialog showing unchanged.
            if (time == 1) {
                _dialog.dismiss();
                this.finish();
            }
        }
    }
}
