// Stands in for the Flic 2 button library (io.flic.flic2libandroid), which no registry serves.
// Written from the app's calls only. A stand-in for a device: no real Bluetooth; the host makes
// a button (new Flic2Button(address)), hands it to Flic2Manager.bringInRange and presses it
// with press(isDown).
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.List;

public class Flic2Button {

    private final String _bluetoothAddress;
    private final List<Flic2ButtonListener> _listeners = new ArrayList<>();
    private boolean _connected = false;

    public Flic2Button(String bluetoothAddress) {
        _bluetoothAddress = bluetoothAddress;
    }

    public synchronized void connect() {
        _connected = true;
    }

    public synchronized void disconnectOrAbortPendingConnection() {
        _connected = false;
    }

    public synchronized void addListener(Flic2ButtonListener listener) {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public synchronized void removeListener(Flic2ButtonListener listener) {
        _listeners.remove(listener);
    }

    /**
     * The host's hook: the button is pressed (isDown true) or released. Only a connected button
     * reaches its listeners.
     */
    public void press(boolean isDown) {
        List<Flic2ButtonListener> listeners;
        synchronized (this) {
            if (!_connected)
                return;
            listeners = new ArrayList<>(_listeners);
        }
        for (Flic2ButtonListener listener : listeners)
            listener.onButtonUpOrDown(this, isDown);
    }

    @Override
    public String toString() {
        return _bluetoothAddress;
    }
}
