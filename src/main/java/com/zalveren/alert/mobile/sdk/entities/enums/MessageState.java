/*
 * Maps a message's read state to an integer code, 0 for unread and 1 for read.
 */
package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Message state enum.
 * - Unread : not read.
 * - Read : read.
 */
public enum MessageState
{
    Unread(0),
    Read(1);
    
    private final int mValue;
    
    MessageState(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    public static MessageState getByValue(int value)
    {
        for (MessageState object : MessageState.values())
            if (object.getValue() == value)
                return object;
        // Any other code, such as 2 or -1, falls back to Unread instead of failing.
        return MessageState.Unread;
    }
}
