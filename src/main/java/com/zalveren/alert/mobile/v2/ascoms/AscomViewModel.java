/*
 * Holds man-down and no-movement state for the UI as LiveData and drives a MovementManager. The
 * manager arrives asynchronously after the constructor asks MovementManagerProvider for it. Until
 * onReceiveMovementManager runs, the enable setters return false and change nothing. Each new
 * manager first has its timeouts read into LiveData, then has the remembered enable flags applied,
 * so a replacement manager returns to the last successful settings. Status values come in from
 * outside through getManDownStatus and getNoMovementStatus, or from onNotSupported.
 */
package com.zalveren.alert.mobile.v2.ascoms;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralvenex.myco.movement.ConnectionLostException;
import com.ralvenex.myco.movement.MovementManager;
import com.ralvenex.myco.movement.MovementManagerProvider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AscomViewModel extends AndroidViewModel implements MovementManagerProvider.MovementManagerReceiver {
    private static final Logger Log = LogManager.getLogger(AscomViewModel.class);

    private final MutableLiveData<Integer> mMdDetectionTimeout = new MutableLiveData<>();
    private final MutableLiveData<Integer> mNmDetectionTimeout = new MutableLiveData<>();
    /**
     * Both status values start as UNDEFINED so observers see a value before any callback;
     * onNotSupported posts NOT_SUPPORTED into both.
     */
    private final MutableLiveData<Integer> mManDownStatus = new MutableLiveData<>(MdStatus.UNDEFINED);
    private final MutableLiveData<Integer> mNoMovementStatus = new MutableLiveData<>(NmStatus.UNDEFINED);
    private MovementManager mMovementManager;

    /**
     * These flags hold only settings whose enable call succeeded; updateDetectionStatus replays
     * them on each new manager.
     */
    private boolean mManDownEnabled;
    private boolean mNoMovementEnabled;

    public AscomViewModel(@NonNull Application application) {
        super(application);

        MovementManagerProvider.getMovementManager(application.getApplicationContext(), this);
    }

    @Override
    public void onReceiveMovementManager(MovementManager aMovementManager) {
        mMovementManager = aMovementManager;
        // Timeouts are read first because losing the connection there clears mMovementManager, so
        // updateDetectionStatus below does nothing and the flags wait for the next manager.
        updateTimeoutSettings();
        updateDetectionStatus();
    }

    private void updateTimeoutSettings() {
        if (null != mMovementManager) {
            try {
                mMdDetectionTimeout.postValue(mMovementManager.getManDownDetectionTimeout());
                mNmDetectionTimeout.postValue(mMovementManager.getNoMovementDetectionTimeout());
            } catch (ConnectionLostException clx) {
                // Request a new movement manager after the connection was lost
                mMovementManager = null;
                MovementManagerProvider.getMovementManager(getApplication().getApplicationContext(), this);
            }
        }
    }

    /**
     * Pushes both remembered flags to the manager, explicitly disabling whatever is not enabled;
     * the boolean results are ignored here.
     */
    private void updateDetectionStatus() {
        if (null != mMovementManager) {
            if (mManDownEnabled) {
                mMovementManager.enableManDown();
            } else {
                mMovementManager.disableManDown();
            }

            if (mNoMovementEnabled) {
                mMovementManager.enableNoMovement();
            } else {
                mMovementManager.disableNoMovement();
            }
        }
    }

    @Override
    public void onNotSupported() {
        Context appContext = getApplication().getApplicationContext();
        Toast.makeText(appContext, "Feature not supported", Toast.LENGTH_LONG).show();

        mNoMovementStatus.postValue(NmStatus.NOT_SUPPORTED);
        mManDownStatus.postValue(MdStatus.NOT_SUPPORTED);
    }

    public MutableLiveData<Integer> getManDownStatus() {
        return mManDownStatus;
    }

    public MutableLiveData<Integer> getNoMovementStatus() {
        return mNoMovementStatus;
    }

    public LiveData<Integer> getMdDetectionTimeout() {
        return mMdDetectionTimeout;
    }

    public LiveData<Integer> getNmDetectionTimeout() {
        return mNmDetectionTimeout;
    }

    /**
     * Returns false without touching state when no manager has arrived yet. For example, with
     * aEnable=true and enableManDown() returning false, mManDownEnabled becomes false and false is
     * returned. Disabling resets the status to UNDEFINED whatever disableManDown() returns.
     */
    public boolean setManDownEnabled(boolean aEnable) {
        Log.info("->setManDownEnabled aEnable=" + aEnable);
        if (null == mMovementManager) {
            return false;
        }

        boolean success;
        if (aEnable) {
            success = mMovementManager.enableManDown();
        } else {
            success = mMovementManager.disableManDown();
            // setValue, unlike postValue, must be called on the main thread, so this setter has to
            // be called from it.
            mManDownStatus.setValue(MdStatus.UNDEFINED);
        }
        mManDownEnabled = success && aEnable;
        Log.info("<-setManDownEnabled success=" + success);
        return success;
    }

    /**
     * Same pattern as setManDownEnabled, applied to no-movement detection and its status.
     */
    public boolean setNoMovementEnabled(boolean aEnable) {
        Log.info("->setNoMovementEnabled aEnable=" + aEnable);
        if (null == mMovementManager) {
            return false;
        }

        boolean success;
        if (aEnable) {
            success = mMovementManager.enableNoMovement();
        } else {
            success = mMovementManager.disableNoMovement();
            mNoMovementStatus.setValue(NmStatus.UNDEFINED);
        }
        mNoMovementEnabled = success && aEnable;
        Log.info("<-setNoMovementEnabled success=" + success);
        return success;
    }

    /**
     * Re-reads both timeouts, which re-requests a manager if the connection turns out to be lost.
     */
    public void reloadTimeouts() {
        updateTimeoutSettings();
    }

    /**
     * Source-retained int constants checked only by lint. Both status sets use 0 for NOT_SUPPORTED
     * and 1 for UNDEFINED, so only the LiveData carrying a value tells the two sets apart.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            MdStatus.NOT_SUPPORTED,
            MdStatus.UNDEFINED,
            MdStatus.MAN_DOWN,
            MdStatus.MAN_UP,
    })
    public @interface MdStatus {
        int NOT_SUPPORTED = 0;
        int UNDEFINED = 1;
        int MAN_DOWN = 2;
        int MAN_UP = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            NmStatus.NOT_SUPPORTED,
            NmStatus.UNDEFINED,
            NmStatus.NO_MOVEMENT,
            NmStatus.MOVEMENT,
    })
    public @interface NmStatus {
        int NOT_SUPPORTED = 0;
        int UNDEFINED = 1;
        int NO_MOVEMENT = 2;
        int MOVEMENT = 3;
    }
}
