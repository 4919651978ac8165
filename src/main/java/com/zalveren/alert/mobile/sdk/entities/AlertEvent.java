package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Alert Event with its date and message
 */
public class AlertEvent implements Serializable {


    private static final long serialVersionUID = 1L;
    private static final Logger Log = LogManager.getLogger(AlertEvent.class.getName());

    /**
     * The default constructor, which Gson also uses, stamps the current time. JSON without a Date
     * keeps that time.
     */
    @SerializedName("Date")
    private Calendar _date = Calendar.getInstance();
    @SerializedName("Message")
    private String _message;

    /***
     * Constructor
     */
    public AlertEvent() {

    }

    /***
     * Constructor
     * @param date date of the alert
     * @param message Message of the alert
     */
    public AlertEvent(Calendar date, String message) {
        // Stores the caller's Calendar as given, null included; toString then leaves the date out.
        _date = date;
        _message = message;
    }

    /**
     * Getter for Date
     *
     * @return Date
     */
    public Calendar getDate() {
        // Returns the stored Calendar, so changes made by the caller alter this event.
        return _date;
    }

    /**
     * Setter for Date
     *
     * @param date Date
     */
    public void setDate(Calendar date) {
        _date = date;
    }

    /**
     * Getter for Message
     *
     * @return Message
     */
    public String getMessage() {
        return _message;
    }

    /**
     * Setter for Message
     *
     * @param message Message
     */
    public void setMessage(String message) {
        _message = message;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');

        if (_date != null) {
            // Formats in the default locale and time zone, with a short date and medium time.
            builder.append("Date:" + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.MEDIUM).format(_date.getTime()));
            builder.append(", ");
        }

        // A null message prints as null.
        builder.append("Message:" + _message);

        builder.append('}');

        return builder.toString();
    }
}
