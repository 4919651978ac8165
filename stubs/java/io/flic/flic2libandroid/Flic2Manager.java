// Stands in for the Flic 2 button library (io.flic.flic2libandroid), which no registry serves.
// Written from the app's calls only. A stand-in for a device: no real Bluetooth, and a scan
// finds no button unless the host has handed one in with bringInRange. Pairings are kept in
// memory only, for the life of the process.
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Flic2Manager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NO_BUTTON_FOUND = 1;

    private static Flic2Manager instance = null;

    private final Handler _handler;
    private final List<Flic2Button> _buttons = new ArrayList<>();
    private final List<Flic2Button> _inRange = new ArrayList<>();
    private Flic2ScanCallback _scanCallback = null;

    private Flic2Manager(Handler handler) {
        _handler = handler;
    }

    /**
     * The first call creates the manager, whose callbacks run on that call's handler.
     */
    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (instance == null)
            instance = new Flic2Manager(handler);
        return instance;
    }

    public static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case RESULT_SUCCESS:
                return "Success";
            case RESULT_NO_BUTTON_FOUND:
                return "No button found";
            default:
                return "Error " + errorCode;
        }
    }

    /**
     * The host's hook: a button comes in range, and the next scan finds it.
     */
    public synchronized void bringInRange(Flic2Button button) {
        if (!_inRange.contains(button))
            _inRange.add(button);
    }

    /**
     * The paired buttons, as a copy.
     */
    public synchronized List<Flic2Button> getButtons() {
        return new ArrayList<>(_buttons);
    }

    public synchronized void forgetButton(Flic2Button button) {
        _buttons.remove(button);
    }

    /**
     * Pairs the first button in range that is not paired yet, reporting the paired ones it
     * passes. With none, the scan completes with RESULT_NO_BUTTON_FOUND.
     */
    public synchronized void startScan(final Flic2ScanCallback callback) {
        _scanCallback = callback;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Flic2Button paired = null;
                List<Flic2Button> alreadyPaired = new ArrayList<>();
                synchronized (Flic2Manager.this) {
                    // stopScan or a newer scan came first.
                    if (_scanCallback != callback)
                        return;
                    _scanCallback = null;
                    for (Flic2Button button : _inRange) {
                        if (!_buttons.contains(button)) {
                            paired = button;
                            _buttons.add(button);
                            break;
                        }
                        alreadyPaired.add(button);
                    }
                }
                for (Flic2Button button : alreadyPaired)
                    callback.onDiscoveredAlreadyPairedButton(button);
                if (paired != null) {
                    callback.onDiscovered(paired.toString());
                    callback.onConnected();
                    callback.onComplete(RESULT_SUCCESS, 0, paired);
                } else {
                    callback.onComplete(RESULT_NO_BUTTON_FOUND, 0, null);
                }
            }
        });
    }

    public synchronized void stopScan() {
        _scanCallback = null;
    }
}
