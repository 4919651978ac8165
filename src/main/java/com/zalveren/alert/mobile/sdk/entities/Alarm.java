/*
 * Extends Tag with one alarm's live state: priority, AlarmState, when it was raised, acknowledged
 * and reset with the related messages, the acknowledging user and a masked flag. Gson maps JSON
 * keys onto the underscored fields through @SerializedName. Each constructor leaves the times null
 * unless given one, and those not taking priority and state set -1 and InactiveAck. toString gives
 * a brace-enclosed summary that skips null fields.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Alarm extends Tag implements Serializable {
    public static final String ALARM_TIME = "ALARM_TIME";
    public static final String MESSAGE = "MESSAGE";
    public static final String STATE = "STATE";
    public static final String ACK_TIME = "ACK_TIME";
    public static final String ACK_USER = "ACK_USER";
    public static final String RESET_TIME = "RESET_TIME";
    public static final String PRIORITY = "PRIORITY";
    public static final String MASKED = "MASKED";

    public static final int ACK_USER_MAX_LENGTH = 250;
    /**
     * A fixed value lets Java serialization read streams from builds with the same number.
     * Incompatible field changes need it changed.
     */
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LogManager.getLogger(Alarm.class.getName());
    @SerializedName("Priority")
    private int _priority;
    @SerializedName("State")
    private AlarmState _alarmState;
    @SerializedName("AlarmTime")
    private Calendar _alarmTime;
    @SerializedName("Message")
    private String _message;
    @SerializedName("ResetTime")
    private Calendar _resetTime;
    @SerializedName("ResetMessage")
    private String _resetMessage;
    @SerializedName("AckTime")
    private Calendar _ackTime;
    @SerializedName("AckUser")
    private String _ackUser;
    @SerializedName("AckMessage")
    private String _ackMessage;
    @SerializedName("Masked")
    private boolean _masked;

    /**
     * Gson calls a no-arg constructor when one exists, so these defaults remain for any key
     * missing from the JSON.
     */
    public Alarm() {
        super();
        _priority = -1;
        _alarmState = AlarmState.InactiveAck;
        _alarmTime = null;
        _resetTime = null;
        _ackTime = null;
    }
	
	public Alarm(int id)
	{
		super(id);

		_priority = -1;
		_alarmState = AlarmState.InactiveAck;
		_alarmTime = null;
		_resetTime = null;
		_ackTime = null;
	}
	
	/**
	 * Base data comes from the given Tag via super(tag). The alarm fields then get the same
	 * defaults as the other constructors, and message, ack user and masked keep Java defaults.
	 */
	public Alarm( Tag tag ) {
		super(tag);
	
		_priority = -1;
		_alarmState = AlarmState.InactiveAck;
		_alarmTime = null;
		_resetTime = null;
		_ackTime = null;
	}
	
	/**
	 * Reset and ack times start null, meaning the alarm is not yet acknowledged or reset in this
	 * object.
	 */
	public Alarm(int id, int priority, AlarmState alarmState, Calendar alarmTime, String message ) {
		super(id);
		
		_priority = priority;
		_alarmState = alarmState;
		_alarmTime = alarmTime;
		_message = message;
		_resetTime = null;
		_ackTime = null;
		
	}
	
	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}

    public String getResetMessage() {
		return _resetMessage;
	}

	public void setResetMessage(String resetMessage) {
		this._resetMessage = resetMessage;
    }

    public String getAckMessage() {
        return _ackMessage;
    }

    public void setAckMessage(String ackMessage) {
        this._ackMessage = ackMessage;
    }

	public int getPriority() {
		return _priority;
	}
	
	public void setPriority (int priority ) {
		this._priority = priority;
	}
	
	public AlarmState getAlarmState() {
		return _alarmState;
	}
	
	public void setAlarmState (AlarmState alarmState ) {
		this._alarmState = alarmState;
	}
	
	public Calendar getAlarmTime() {
		return _alarmTime;
	}
	
	public void setAlarmTime (Calendar alarmTime ) {
		this._alarmTime = alarmTime;
	}
	
	public Calendar getAckTime() {
		return _ackTime;
	}
	
	public void setAckTime (Calendar ackTime ) {
		this._ackTime = ackTime;
	}
	
	public Calendar getResetTime() {
		return _resetTime;
	}
	
	public void setResetTime (Calendar resetTime ) {
		this._resetTime = resetTime;
	}
	
	public String getAckUser() {
		return _ackUser;
	}
	
	public void setAckUser (String ackUser ) {
		this._ackUser = ackUser;
	}

    public boolean isMasked() {
        return _masked;
    }

    public void setMasked(boolean masked) {
        _masked = masked;
    }

    /**
     * Id, Priority, State and Masked are always written, the rest only when non-null. ResetMessage
     * and AckMessage are never included. State requires _alarmState to be non-null, since getValue
     * is called on it directly.
     */
    @Override
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("{");

        strBuilder.append("Id:"+super.getId());
		
		if( super.getName() != null)
			strBuilder.append(", Name:"+super.getName());

		if( super.getValue() != null)
			strBuilder.append(", Value:"+super.getValue());
		
		if( super.getLocation() != null)
			strBuilder.append(", Location:"+super.getLocation());

        strBuilder.append(", Priority:" + _priority);
        strBuilder.append(", State:" + _alarmState.getValue());
        strBuilder.append(", Masked:" + _masked);

        // format(getTime()) turns the Calendar into a Date, so the text uses the JVM default
        // locale and time zone, not the Calendar's own zone. Dates are SHORT and times MEDIUM.
        if (_alarmTime != null)
            strBuilder.append(", AlarmTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_alarmTime.getTime()));

        if (_message != null)
            strBuilder.append(", Message:" + _message);

        if (_resetTime != null)
            strBuilder.append(", ResetTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_resetTime.getTime()));

        if (_ackTime != null)
            strBuilder.append(", AckTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_ackTime.getTime()));

        if (_ackUser != null)
            strBuilder.append(", AckUser:" + _ackUser);
		
		strBuilder.append('}');
		return strBuilder.toString();
	}
}
