package com.ralvenex.myco.movement;

import android.content.Context;

/**
 * Receives the man-down and no-movement events of the {@link MovementDetectionService}. The implementing class is
 * named in the manifest meta-data {@value MovementDetectionService#MOVEMENT_LISTENER_KEY} and needs a public
 * no-argument constructor. The callbacks run on the service's handler thread.
 */
public interface MovementListener {

    void onManDown(Context aContext);

    void onManUp(Context aContext);

    void onNoMovement(Context aContext);

    void onMovement(Context aContext);
}
