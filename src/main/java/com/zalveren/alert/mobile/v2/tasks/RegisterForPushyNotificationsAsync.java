/*
 * Registers or unregisters this device with Pushy on a background thread, then compares the
 * resulting token with the one kept in the default shared preferences. When the token counts as
 * changed, it saves the new value and starts device registration again for each site's internet
 * web server, so the servers learn the new token. doInBackground returns either the token or the
 * exception it caught, and onPostExecute logs only the exception case.
 */
package com.zalveren.alert.mobile.v2.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.List;

import me.pushy.sdk.Pushy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegisterForPushyNotificationsAsync extends AsyncTask<Void, Void, Object>
{
    //#region Attributes
    private final Logger Log = LogManager.getLogger(RegisterForPushyNotificationsAsync.class);

    /**
     * Chooses the branch in doInBackground: true registers and listens for pushes, false
     * unregisters.
     */
    private boolean _register;
    private Activity _activity;
    //#endregion

    //#region Ctor
    public RegisterForPushyNotificationsAsync(Activity activity, boolean register){
        _activity = activity;
        _register = register;
    }
    //#endregion

    //#region AsyncTask
    @Override
    protected Object doInBackground(Void... p) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());

            // Assign a unique token to this device
            String deviceToken = "";
            // An existing Pushy registration is reused through its stored credentials rather than
            // registering again. When unregistering, deviceToken stays the empty string.
            if (_register) {
                if (!Pushy.isRegistered(_activity)) {
                    deviceToken = Pushy.register(_activity.getApplicationContext());
                }
                else {
                    deviceToken = Pushy.getDeviceCredentials(_activity).token;
                }
                Log.info("Pushy device token: " + deviceToken);

                // Subscribe to push notifications
                Pushy.listen(_activity);
            } else {
                Pushy.unregister(_activity);
            }

            String oldDeviceToken = preferences.getString("pushy_registration_id", "");
            // An empty stored value always counts as a change, so unregistering with nothing
            // stored still saves "" and runs the server loop below.
            if(oldDeviceToken == null || oldDeviceToken.isEmpty() || !oldDeviceToken.equals(deviceToken)) {
                // Save the new token
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pushy_registration_id", deviceToken);
                editor.apply();

                //Redo register task (also update token on server)
                List<Site> siteList = SiteManager.getInstance().getSiteList();
                // A null or empty site list skips re-registration, but the new token is still
                // saved.
                if(siteList != null && siteList.size() > 0){
                    for(Site site : siteList){
                        Server internetServer = site.getServerByType(ServerType.Internet);
                        // Only servers of type Internet that are ServerWeb instances are
                        // re-registered; a null task from registerDeviceAsync is skipped.
                        if(internetServer != null && internetServer instanceof ServerWeb){
                            RegisterDeviceAsyncTask registerDeviceAsync = ((ServerWeb) internetServer).registerDeviceAsync(_activity, null, null);
                            if(registerDeviceAsync != null)
                                registerDeviceAsync.execute();
                        }
                    }
                }
            }

            // Return registration token to client
            return deviceToken;
        } catch (Exception exc) {
            // Returning the exception instead of throwing hands it to onPostExecute as the result,
            // which is why the result type is Object.
            return exc;
        }
    }

    @Override
    protected void onPostExecute(Object pushyResponse)
    {
        // A String result, the token, is ignored; only exceptions are logged, by text and by
        // message.
        if(pushyResponse instanceof Exception)
        {
            Log.error(pushyResponse.toString());
            Log.error(((Exception) pushyResponse).getMessage());
        }
    }
    //#endregion
}
