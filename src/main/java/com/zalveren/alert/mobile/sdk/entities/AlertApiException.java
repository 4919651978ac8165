package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * General Exception thrown by the API containing the error code
 */
public class AlertApiException extends Exception {


    /**
     * Changing this breaks Java deserialization of instances written with the old value.
     */
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LogManager.getLogger(AlertApiException.class.getName());

    /**
     * Gson reads and writes this field under the key ErrorCode, so renaming the field leaves the
     * JSON unchanged.
     */
    @SerializedName("ErrorCode")
    private final int _errorCode;

    /**
     * Constructor
     *
     * @param errorCode error code
     */
    public AlertApiException(int errorCode) {
        // With no message, getMessage returns null.
        _errorCode = errorCode;
    }

    /**
     * Constructor
     *
     * @param errorCode error code
     * @param message   error message
     */
    public AlertApiException(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    /**
     * Gets the error code corresponding to an api exception
     *
     * @return error code
     */
    public int getErrorCode() {
        return _errorCode;
    }
}
