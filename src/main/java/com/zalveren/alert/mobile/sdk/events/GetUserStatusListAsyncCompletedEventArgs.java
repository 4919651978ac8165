package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.UserStatus;

import java.util.List;

/**
 * Event arguments used by GetUserStatusListAsync complete event.
 */
public class GetUserStatusListAsyncCompletedEventArgs
    extends AsyncCompletedEventArgs
{
    private final List<UserStatus> _userStatusList;
    
    /**
     * Creates an GetUserStatusListAsyncCompletedEventArgs object
     * @param userStatusList user status list
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetUserStatusListAsyncCompletedEventArgs(List<UserStatus> userStatusList, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Stores the list reference as given, with no copy or null check, so getUserStatusList
        // returns the very object passed, including null.
        _userStatusList = userStatusList;
    }
    
    /**
     * Gets user status list.
     * @return user status list
     */
    public List<UserStatus> getUserStatusList()
    {
        return _userStatusList;
    }
}
