/*
 * Receives Firebase Cloud Messaging callbacks and passes each new registration token, and each
 * incoming message's data map, to listeners held in a static list. Code that never sees the
 * service instance can subscribe through the static add and remove methods. Because the list is
 * copy-on-write, listeners may be added or removed while a callback is iterating it. A listener
 * that throws ends delivery of that event to the listeners after it, and the exception is logged.
 */
package com.zalveren.alert.mobile.sdk.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FirebaseListenerService extends FirebaseMessagingService {

    private static final Logger Log = LogManager.getLogger(FirebaseListenerService.class.getName());

    /**
     * There is no duplicate check: a listener added twice is called twice per event, and one
     * remove call takes out only one copy.
     */
    public static void addFirebaseListener(OnFirebaseListener listener) {
        Log.info("->addFirebaseListener(" + listener + ")");
        _listeners.add(listener);
        Log.info("<-addFirebaseListener");
    }

    public static void removeFirebaseListener(OnFirebaseListener listener) {
        Log.info("->removeFirebaseListener(" + listener + ")");
        _listeners.remove(listener);
        Log.info("<-removeFirebaseListener");
    }

    public interface OnFirebaseListener {
        void onTokenChanged(String token);
        void onMessageReceived(Map<String, String> data);
    }

    /**
     * Static, so registrations made before the service instance exists still receive its
     * callbacks.
     */
    private static final List<OnFirebaseListener> _listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onNewToken(String token) {
        // Forward the new registration token to every listener
        Log.info("->onNewToken(" + token + ")");
        try {
            if (_listeners != null) {
                for (OnFirebaseListener listener: _listeners) listener.onTokenChanged(token);
            }

        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.info("<-onNewToken");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.info("->onMessageReceived(" + remoteMessage.getData() + ")");
        try {
            if (_listeners != null) {
                for (OnFirebaseListener listener: _listeners) listener.onMessageReceived(remoteMessage.getData());
            }

        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.info("<-onMessageReceived");
    }

}
