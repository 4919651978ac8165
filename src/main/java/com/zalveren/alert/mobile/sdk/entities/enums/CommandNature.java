/*
 * Pairs each command nature with a one-character code; the codes are all distinct, so the linear
 * scan in getByValue finds at most one match.
 */
package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Command nature enum.
 */
public enum CommandNature
{
    Ack('A'),
    Close('C'),
    Event('E'),
    Get('G'),
    /**
     * Mask uses 'H', not 'M'.
     */
    Mask('H'),
    List('L'),
    Open('O'),
    Register('R'),
    Set('S'),
    Value('V'),
    Execute('Z'),
    History('I');
    
    private final char mValue;
    
    CommandNature(char value)
    {
        mValue = value;
    }
    
    public char getValue()
    {
        return mValue;
    }
    
    public static CommandNature getByValue(char value)
    {
        for (CommandNature object : CommandNature.values())
            if (object.getValue() == value)
                return object;
        // Unknown characters return null rather than a default constant.
        return null;
    }
}
