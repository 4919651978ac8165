package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Patrol;

import java.util.List;

/**
 * Event arguments used by GetPatrolListAsync complete event.
 */
public class GetPatrolListAsyncCompletedEventArgs
    extends AsyncCompletedEventArgs
{
    private final List<Patrol> _patrolList;
    
    /**
     * Creates an GetPatrolListAsyncCompletedEventArgs object
     * @param patrolList patrol list
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetPatrolListAsyncCompletedEventArgs(List<Patrol> patrolList, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The list is kept by reference rather than copied, so later changes by its owner are
        // visible through getPatrolList. Null stays null.
        _patrolList = patrolList;
    }
    
    /**
     * Gets patrol list.
     * @return patrol list
     */
    public List<Patrol> getPatrolList()
    {
        return _patrolList;
    }
}
