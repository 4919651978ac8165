/*
 * Pairs each command category with a one-character code; getByValue turns a character back into
 * its category by scanning every constant in declaration order.
 */
package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Command category enum.
 */
public enum CommandCategory
{
    Alarm('A'),
    Call('C'),
    Device('D'),
    Event('E'),
    TagGroup('G'),
    Command('K'),
    Message('M'),
    Session('S'),
    Tag('T'),
    Status('Z');
    
    private final char mValue;
    
    CommandCategory(char value)
    {
        mValue = value;
    }
    
    public char getValue()
    {
        return mValue;
    }
    
    public static CommandCategory getByValue(char value)
    {
        for (CommandCategory object : CommandCategory.values())
            if (object.getValue() == value)
                return object;
        // An unmatched character, such as 'X', yields null, so callers must check the result.
        return null;
    }
}
