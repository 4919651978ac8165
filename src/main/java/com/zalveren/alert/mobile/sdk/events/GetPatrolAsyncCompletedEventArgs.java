package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Patrol;

/**
 * Event arguments used by GetPatrolAsync complete event.
 */
public class GetPatrolAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Patrol _patrol;
    
    /**
     * Creates an GetPatrolAsyncCompletedEventArgs object
     * @param patrol patrol
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetPatrolAsyncCompletedEventArgs(Patrol patrol, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The patrol is stored as passed, with no null check, so getPatrol returns null whenever
        // null was given.
        _patrol = patrol;
    }
    
    /**
     * Gets patrol.
     * @return patrol
     */
    public Patrol getPatrol()
    {
        return _patrol;
    }
}
