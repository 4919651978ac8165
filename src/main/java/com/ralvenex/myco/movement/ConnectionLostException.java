package com.ralvenex.myco.movement;

/**
 * Thrown by {@link MovementManager} queries when there is no connection to the movement service. Request a new
 * {@link MovementManager} from {@link MovementManagerProvider} then.
 */
public class ConnectionLostException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionLostException(String aMessage) {
        super(aMessage);
    }
}
