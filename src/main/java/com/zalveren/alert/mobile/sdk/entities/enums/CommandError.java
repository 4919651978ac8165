package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Command error enum.
 * - NoError: no error
 * - NoApp: no application
 * - InvalidCommand
 * - SyntaxError
 * - LowMemory
 * - InvalidGroup
 * - InvalidAlarm
 * - Acknowledged
 * - InvalidUser
 * - NoConsole
 * - ApiLowMemory
 * - Limited
 * - DeniedCommand
 * - NoUserLogged
 * - InvalidPassword
 * - Timeout: timeout
 * - Unknown
 */
public enum CommandError
{
    NoError(0),
    NoApp(1),
    InvalidCommand(2),
    SyntaxError(3),
    LowMemory(4),
    InvalidGroup(5),
    InvalidAlarm(6),
    Acknowledged(7),
    InvalidUser(8),
    NoConsole(9),
    ApiLowMemory(10),
    Limited(13),
    DeniedCommand(24),
    NoUserLogged(31),
    InvalidPassword(32775),
    /**
     * Codes are not in declaration order, so lookups must match on getValue, never on ordinal().
     */
    Timeout(26),
    Unknown(255);
    
    private final int mValue;
    
    CommandError(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    public static CommandError getByValue(int value)
    {
        for (CommandError object : CommandError.values())
            if (object.getValue() == value)
                return object;
        // Unlisted codes, such as 11 or 25, map to Unknown, which also stands for the literal code
        // 255.
        return CommandError.Unknown;
    }
}
