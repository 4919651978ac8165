/*
 * Lazily created singleton that tracks whether the device is charging. initialize registers a
 * receiver for battery-changed broadcasts, and the receiver derives a charging flag from the
 * status extra, notifying listeners only when that flag flips. Listeners sit in a duplicate-free
 * list and are called in registration order from inside onReceive. uninitialize unregisters the
 * receiver, and both lifecycle methods throw InvalidObjectException when called out of order.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryManager
{
    private static final Logger Log = LogManager.getLogger(BatteryManager.class);
    private static volatile BatteryManager instance = null;
    public boolean mIsInitialized;
    private Context _context;
    /**
     * Starts false, so isCharging reports false until the first battery broadcast arrives, and it
     * keeps its last value after uninitialize.
     */
    private boolean _isCharging;
    private final List<OnBatteryManagerListener> _onBatteryManagerListeners = new ArrayList<>();

    // <editor-fold defaultstate="collapsed" desc="ctor">
    private BatteryManager()
    {
    }

    public static synchronized BatteryManager getInstance()
    {
        if (instance == null)
        {
            instance = new BatteryManager();
        }
        return instance;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Properties">
    public boolean isCharging() { return _isCharging; }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events">
    public BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Status CHARGING or FULL counts as charging; any other status, including the -1 default
        // when the extra is missing, counts as not charging. Moving from FULL to CHARGING leaves
        // the flag true, so no notification is sent.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without an action are ignored, and so is a null intent.
            if (intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED"))
            {
                int status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
                boolean oldValue = _isCharging;
                _isCharging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL;

                // Listeners hear only transitions, never repeated broadcasts of the same state.
                if (_isCharging != oldValue)
                    notifyBatteryStatusChanged(_isCharging);
            }
        }
    };

    public interface OnBatteryManagerListener
    {
        void onBatteryStatusChanged(boolean isCharging);
    }

    /**
     * Duplicates are judged by equals, so registering the same listener twice still yields a
     * single callback.
     */
    public void addBatteryManagerListener(OnBatteryManagerListener listener)
    {
        if (!_onBatteryManagerListeners.contains(listener))
            _onBatteryManagerListeners.add(listener);
    }

    public void removeBatteryManagerListener(OnBatteryManagerListener listener)
    {
        // Removing a listener that was never added does nothing.
        _onBatteryManagerListeners.remove(listener);
    }

    /**
     * Iterates the live ArrayList, so a listener must not add or remove listeners from inside its
     * callback; doing so makes the iterator throw ConcurrentModificationException.
     */
    private void notifyBatteryStatusChanged(boolean isCharging)
    {
        for (OnBatteryManagerListener listener : _onBatteryManagerListeners)
            listener.onBatteryStatusChanged(isCharging);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public methods">
    public void initialize(Context context) throws InvalidObjectException
    {
        // A null context skips registration. Any registration error is logged rather than thrown,
        // and the manager is still marked initialized. On SDK S and newer, the overload that also
        // passes RECEIVER_NOT_EXPORTED is used.
        Log.info("->initialize()");
        if (mIsInitialized)
        {
            throw new InvalidObjectException("Already initialized");
        }

        try {
            _context = context;
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            if (_context != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    _context.registerReceiver(mReceiver, filter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null, Context.RECEIVER_NOT_EXPORTED);
                else
                    _context.registerReceiver(mReceiver, filter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null);
            }
        } catch (Exception e) { Log.error(e); }

        mIsInitialized = true;
        Log.info("<-initialize()");
    }

    public void uninitialize() throws InvalidObjectException
    {
        // Unregister errors are logged and the flag is still cleared, so initialize can run again
        // afterwards.
        Log.info("->uninitialize()");
        if (!mIsInitialized)
        {
            throw new InvalidObjectException("Not initialized");
        }

        try
        {
            if (_context != null)
                _context.unregisterReceiver(mReceiver);
        } catch (Exception e) { Log.error(e); }

        mIsInitialized = false;
        Log.info("<-uninitialize()");
    }
    // </editor-fold>
}
