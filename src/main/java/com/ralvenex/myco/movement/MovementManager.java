package com.ralvenex.myco.movement;

/**
 * Man-down and no-movement settings of the device's movement service, obtained through
 * {@link MovementManagerProvider}. Queries throw {@link ConnectionLostException} when the service is not bound;
 * enable/disable return <code>false</code> then.
 */
public interface MovementManager {

    boolean isManDownTriggered() throws ConnectionLostException;

    boolean isManDownEnabled() throws ConnectionLostException;

    boolean enableManDown();

    boolean disableManDown();

    int getManDownDetectionTimeout() throws ConnectionLostException;

    boolean isNoMovementTriggered() throws ConnectionLostException;

    boolean isNoMovementEnabled() throws ConnectionLostException;

    boolean enableNoMovement();

    boolean disableNoMovement();

    int getNoMovementDetectionTimeout() throws ConnectionLostException;
}
