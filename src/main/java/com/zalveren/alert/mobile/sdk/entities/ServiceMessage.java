/*
 * Holds a text message from a named sender, with a timestamp and a read state. Gson maps the
 * sender, date, message and state to their annotated keys. Only the four-argument constructor sets
 * the state, to Unread. The other constructors leave the state null until setState is called.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LogManager.getLogger(ServiceMessage.class.getName());

    /**
     * Each of these key constants has its own name as its value; this class does not read them.
     */
    public static final String ID = "ID";
    public static final String SITE_ID = "SITE_ID";
    public static final String SENDER = "SENDER";
    public static final String DATE = "DATE";
    public static final String MESSAGE = "MESSAGE";
    public static final String STATE = "STATE";

    /**
     * This field has no annotation, so Gson uses the field name and the id travels under the key
     * _id.
     */
    private long _id;

    @SerializedName("Sender")
    private String _senderName;
    /**
     * The date defaults to the current time in the default zone at construction. The four-argument
     * constructor and setDate replace it, and either may set it to null.
     */
    @SerializedName("Date")
    private Calendar _date = Calendar.getInstance();
    @SerializedName("Message")
    private String _message;
    @SerializedName("State")
    private MessageState _state;

    public ServiceMessage() {
    }

    public ServiceMessage(final long id){
        _id = id;
    }

    public ServiceMessage(final long id, final String senderName, final Calendar date, final String message){
        _id = id;
        _senderName = senderName;
        _date = date;
        _message = message;
        _state = MessageState.Unread;
    }

    public long getId() {
        return _id;
    }

    public void setId(final long id) {
        this._id = id;
    }

    public String getSenderName() {
        return _senderName;
    }

    public void setSenderName(final String senderName) {
        this._senderName = senderName;
    }

    public Calendar getDate() {
        return _date;
    }

    public void setDate(final Calendar date) {
        this._date = date;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public MessageState getState() {
        return _state;
    }

    public void setState(final MessageState state) {
        this._state = state;
    }

    @Override
    public String toString() {
        // A null date skips the date part, so the output begins "{, SenderName:". Otherwise the
        // date prints as short date and medium time in the default locale.
        final StringBuilder sb = new StringBuilder("{");
        if (_date != null) {
            sb.append("Date:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_date.getTime()));
        }
        sb.append(", SenderName:" + _senderName);
        sb.append(", Message:" + _message);
        sb.append(", State:" + _state);
        sb.append('}');
        return sb.toString();
    }

}
