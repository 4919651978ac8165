package com.ralvenex.myco.movement;

/**
 * Binder given to the movement service. Each callback only queues the event on the detection
 * handler and returns that result to the remote caller.
 */
final class ManDownBinder extends IManDownClient.Stub {

    private static final Logger LOG = new Logger("ManDown");

    private final MovementDetectionHandler mDetectionHandler;

    ManDownBinder(MovementDetectionHandler detectionHandler) {
        mDetectionHandler = detectionHandler;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onManDown() {
        LOG.d("Man-Down detected!");
        return mDetectionHandler.queueManDownDetected();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onManUp() {
        LOG.d("Man-Up detected!");
        return mDetectionHandler.queueManUpDetected();
    }
}
