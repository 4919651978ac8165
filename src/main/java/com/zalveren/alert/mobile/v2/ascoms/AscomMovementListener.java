/*
 * Forwards the movement library's four callbacks into a shared AscomViewModel. Man-down and man-up
 * set its man-down status, while no-movement and movement set its no-movement status. The view
 * model is fetched once, on the first callback, and then cached in mMovementViewModel. postValue
 * lets a callback arrive on any thread, with observers notified later on the main thread.
 */
package com.zalveren.alert.mobile.v2.ascoms;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import com.ralvenex.myco.movement.MovementListener;
import com.zalveren.alert.mobile.v2.AlertMobileApp;

public class AscomMovementListener implements MovementListener {

    private AscomViewModel mMovementViewModel = null;

    /**
     * Scopes the view model to the application object, which must be an AlertMobileApp that serves
     * as the view model store owner, so every lookup here shares one instance.
     */
    private AscomViewModel getViewModel(Context aContext) {
        if (mMovementViewModel == null) {
            AlertMobileApp app = (AlertMobileApp)aContext.getApplicationContext();
            ViewModelProvider.AndroidViewModelFactory androidViewModelFactory =
                    ViewModelProvider.AndroidViewModelFactory.getInstance(app);
            ViewModelProvider provider = new ViewModelProvider(app, androidViewModelFactory);
            mMovementViewModel = provider.get(AscomViewModel.class);
        }
        return mMovementViewModel;
    }

    @Override
    public void onManDown(Context aContext) {
        AscomViewModel model = getViewModel(aContext);
        model.getManDownStatus().postValue(AscomViewModel.MdStatus.MAN_DOWN);
    }

    @Override
    public void onManUp(Context aContext) {
        AscomViewModel model = getViewModel(aContext);
        model.getManDownStatus().postValue(AscomViewModel.MdStatus.MAN_UP);
    }

    @Override
    public void onNoMovement(Context aContext) {
        AscomViewModel model = getViewModel(aContext);
        model.getNoMovementStatus().postValue(AscomViewModel.NmStatus.NO_MOVEMENT);
    }

    @Override
    public void onMovement(Context aContext) {
        AscomViewModel model = getViewModel(aContext);
        model.getNoMovementStatus().postValue(AscomViewModel.NmStatus.MOVEMENT);
    }

}
