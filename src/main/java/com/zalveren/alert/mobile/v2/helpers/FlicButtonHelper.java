package com.zalveren.alert.mobile.v2.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalveren.alert.mobile.v2.receivers.SOSReceiver;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2ButtonListener;
import io.flic.flic2libandroid.Flic2Manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the presses of the paired Flic buttons into the VOLUNTARY_KEY_DOWN / VOLUNTARY_KEY_UP
 * broadcasts that SOSReceiver handles: holding the button sends a voluntary alarm, an early
 * release cancels it.
 */
public class FlicButtonHelper {

    private static final Logger Log = LogManager.getLogger(FlicButtonHelper.class);

    private static FlicButtonHelper instance = null;

    private Context _context = null;
    private Flic2Manager _manager = null;

    private final Flic2ButtonListener _listener = new Flic2ButtonListener() {
        @Override
        public void onButtonUpOrDown(Flic2Button button, boolean isDown) {
            Log.debug("Flic button " + button + (isDown ? " down" : " up"));
            Context context = _context;
            if (context != null) {
                Intent intent = new Intent(isDown ? SOSReceiver.INTENT_ACTION_VOLUNTARY_KEY_DOWN : SOSReceiver.INTENT_ACTION_VOLUNTARY_KEY_UP);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    };

    public static synchronized FlicButtonHelper getInstance() {
        if (instance == null)
            instance = new FlicButtonHelper();
        return instance;
    }

    /**
     * Listens to every button already paired. Buttons paired later are added by
     * startListenButton.
     */
    public void initialize(Context context) {
        _context = context;
        _manager = Flic2Manager.initAndGetInstance(context, new Handler(Looper.getMainLooper()));
        for (Flic2Button button : _manager.getButtons())
            startListenButton(button);
    }

    /**
     * Stops listening to the paired buttons and disconnects them; the pairings are kept.
     */
    public void uninitialize() {
        if (_manager != null) {
            for (Flic2Button button : _manager.getButtons()) {
                stopListenButton(button);
                button.disconnectOrAbortPendingConnection();
            }
        }
        _context = null;
    }

    public void startListenButton(Flic2Button button) {
        button.addListener(_listener);
        button.connect();
    }

    public void stopListenButton(Flic2Button button) {
        button.removeListener(_listener);
    }
}
