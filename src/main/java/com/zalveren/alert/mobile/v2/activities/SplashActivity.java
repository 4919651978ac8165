/*
 * Shows the splash screen with the app version on a first start, or, if the app is already
 * started, forwards the launching intent's extras to MainActivity and closes at once. On every
 * resume it checks which storage and notification permissions are still missing and requests them
 * in one dialog. When nothing is missing, Launch runs LaunchAsyncTask. That task starts
 * AlertMobileService off the main thread and then opens MainActivity. The launched flag keeps this
 * launch to one run per activity instance.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalveren.alert.mobile.v2.AlertMobileApp;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.services.AlertMobileService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplashActivity extends Activity {
    private final static Logger Log = LogManager.getLogger(SplashActivity.class.getName());
    private final static int REQUEST_PERMISSIONS = 0;
    /**
     * Both onResume and onRequestPermissionsResult can reach Launch, so this flag stops a second
     * task from starting; it is set once and never reset.
     */
    private boolean launched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("->onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        AlertMobileApp app = AlertMobileApp.getInstance();
        // When the app is already started, the splash layout is never inflated; the activity only
        // hands over to MainActivity.
        if (!app.IsStarted()) {
            setContentView(R.layout.activity_splash);
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                Log.info("AlertMobile Version: " + versionName);
                TextView txtVersion = (TextView) findViewById(R.id.txt_version);
                txtVersion.setText(versionName);
            } catch (Exception e) {
                Log.error(e);
            }
        } else {
            Intent intent = getIntent();
            Bundle extras = intent != null ? intent.getExtras() : null;
            Intent startIntent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one, and the copied extras reach it with the new intent.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (extras != null) {
                startIntent.putExtras(extras);
            }
            startActivity(startIntent);
            // Finishing here keeps the splash off the back stack.
            finish();
        }
        Log.debug("<-onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each resume, so a permission changed in system settings while the activity
        // was paused is seen again.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                List<Boolean> hasPermissions = new ArrayList<>();
                // Each grant result becomes a boolean, and a single false sends the flow back to
                // checkPermissions, which asks only for what is still missing; an empty result
                // array holds no false and so leads to Launch.
                for (int i = 0; i < grantResults.length; i++) {
                    hasPermissions.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                if (hasPermissions.contains(false)) {
                    checkPermissions();
                } else {
                    Launch();
                }
                break;
            }
            default: {
                Log.warn("Request unknown");
                break;
            }
        }
    }

    private void checkPermissions() {
        // Collects only the permissions not yet granted, so a repeated request never asks again
        // for one already given.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The overlay permission is not asked here: the system refuses it in this dialog, and
        // MainActivity opens its settings screen.
        // POST_NOTIFICATIONS is only requested as a runtime permission from API 33 onwards.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // With nothing missing, Launch starts at once; otherwise a single request goes out with
        // REQUEST_PERMISSIONS, and its answer arrives in onRequestPermissionsResult.
        if (permissions.size() == 0) {
            Launch();
        } else {
            String[] perms = new String[permissions.size()];
            permissions.toArray(perms);
            ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSIONS);
        }
    }

    private void Launch() {
        if (launched) {
            return;
        }
        launched = true;
        LaunchAsyncTask task = new LaunchAsyncTask();
        task.execute();
    }

    /**
     * doInBackground starts the service off the main thread; onPostExecute then runs on the main
     * thread to open MainActivity without animation and finish the splash. The Integer result is
     * always 0.
     */
    private class LaunchAsyncTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // The service is started only when it is not already running, so a relaunch does not
            // start it twice.
            if (!AlertMobileService.isRunning()) {
                AlertMobileService.start(getApplicationContext(), true);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }
}
