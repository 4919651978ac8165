/*
 * One historical alarm occurrence for a tag: tag id and name, message, priority, when it was
 * raised, acknowledged and reset, who acknowledged it and a comment. Gson maps the annotated
 * fields through @SerializedName. mLastChange has no annotation, so Gson uses its field name, and
 * the constructors set it to the creation time. Most fields are protected, so subclasses can reach
 * them directly. toString gives a brace-enclosed summary skipping null text and times.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmHistory implements Serializable {
    public static final String ID = "ID";
    public static final String SITE_ID = "SITE_ID";
    public static final String TAG_ID = "TAG_ID";
    public static final String TAG_NAME = "TAG_NAME";
    public static final String MESSAGE = "MESSAGE";
    public static final String PRIORITY = "PRIORITY";
    public static final String ALARM_TIME = "ALARM_TIME";
    public static final String ACK_TIME = "ACK_TIME";
    public static final String RESET_TIME = "RESET_TIME";
    public static final String ACK_USER = "ACK_USER";
    public static final String COMMENT = "COMMENT";
    /**
     * Same value as Alarm.ACK_USER_MAX_LENGTH but a separate constant, so changing one leaves the
     * other at 250.
     */
    public static final int ACK_USER_MAX_LENGTH = 250;
    private static final Logger Log = LogManager.getLogger(AlarmHistory.class.getName());
    @SerializedName("Id")
    protected long _id;
    @SerializedName("TagId")
    protected int _tagId;
    @SerializedName("TagName")
    protected String _tagName;
    @SerializedName("Message")
    protected String _message;
    @SerializedName("Priority")
    protected int _priority;
    @SerializedName("AlarmTime")
    private Calendar _alarmTime = null;
    @SerializedName("AckTime")
    private Calendar _ackTime = null;
    @SerializedName("ResetTime")
    private Calendar _resetTime = null;
    @SerializedName("AckUser")
    protected String _ackUser;
    @SerializedName("Comment")
    protected String _comment;
    

     /**
      * Creation time of this instance, with no getter or setter and left out of toString. When
      * Gson builds an instance through the no-arg constructor, it holds the parse time unless the
      * JSON carries an "mLastChange" key.
      */
     protected Date mLastChange;

     public AlarmHistory() {
     	// Calendar.getInstance().getTime() gives the current instant as a Date.
     	mLastChange = Calendar.getInstance().getTime();
     }
     
     public AlarmHistory( long id ) {
     	// Calling this() first ensures mLastChange is set before the id is stored.
     	this();
     	this._id = id;
     }
     
     
    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public int getTagId() {
        return _tagId;
    }

    public void setTagId(final int tagId) {
        this._tagId = tagId;
    }

    public String getTagName() {
        return _tagName;
    }

    public void setTagName(final String name) {
        this._tagName = name;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(final String message) {
        this._message = message;
    }

    public int getPriority() {
        return _priority;
    }
    
    public void setPriority(int priority) {
        this._priority = priority;
    }
    
    public Calendar getAlarmTime() {
    	return _alarmTime;
    }

    public void setAlarmTime(Calendar alarmTime) {
        this._alarmTime = alarmTime;
    }
    
    public Calendar getAckTime() {
    	return _ackTime;
    }
    
    public void setAckTime (Calendar ackTime) {
    	this._ackTime = ackTime;
    }
    
    public Calendar getResetTime() {
    	return _resetTime;
    }
    
    public void setResetTime (Calendar resetTime) {
    	this._resetTime = resetTime;
    }
    
    public String getAckUser() {
        return _ackUser;
    }
    
    public void setAckUser(final String ackUser) {
        this._ackUser = ackUser;
    }

    
    public String getComment() {
    	return _comment;
    }
    
    public void setComment(final String comment) {
    	this._comment = comment;
    }

 

    /**
     * Id, TagId and Priority are always written, since primitives have no null. Tag name, message,
     * times, ack user and comment appear only when non-null. Times use the JVM default locale and
     * time zone, with a SHORT date and MEDIUM time.
     */
    @Override
    public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("{");

        strBuilder.append("Id:"+_id);
        strBuilder.append(", TagId:"+_tagId);
        
		if( _tagName != null)
			strBuilder.append(", TagName:"+_tagName);

		if( _message != null)
			strBuilder.append(", Message:"+_message);
		
        strBuilder.append(", Priority:" + _priority); 
        
        if (_alarmTime != null)
        	strBuilder.append(", AlarmTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_alarmTime.getTime()));
        	
        if (_ackTime != null)
        	strBuilder.append (", AckTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_ackTime.getTime()));
        
        if (_resetTime != null )
        	strBuilder.append (", ResetTime:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(_resetTime.getTime()));
        
        
        
        if( _ackUser != null)
        	strBuilder.append(", AckUser:"+_ackUser);
		
        if (_comment != null)
        	strBuilder.append(", Comment:"+_comment);
		strBuilder.append('}');
		return strBuilder.toString();
	}
}
