/*
 * Receives movement and no-movement calls over Binder as an INoMovementClient stub and hands each
 * one to the detection handler's queue, returning that handler's boolean result to the remote
 * caller.
 */
package com.ralvenex.myco.movement;

final class NoMovementBinder extends INoMovementClient.Stub {

    private static final Logger LOG = new Logger("NoMovement");

    private final MovementDetectionHandler mDetectionHandler;

    NoMovementBinder(MovementDetectionHandler detectionHandler) {
        mDetectionHandler = detectionHandler;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onNoMovement() {
        LOG.d("No-Movement detected!");
        return mDetectionHandler.queueNoMovementDetected();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onMovement() {
        LOG.d("Movement detected!");
        return mDetectionHandler.queueMovementDetected();
    }
}
