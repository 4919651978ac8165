package com.zalveren.alert.mobile.sdk.events;

import java.util.Map;

/**
 * Event arguments used by GetTagValueListAsync complete event.
 */
public class GetOrSetTagValueListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    /**
     * Values are kept as strings keyed by tag identifier. The same shape serves both get and set
     * completions.
     */
    private final Map<Integer, String> _tagIdToValue;
    
    /**
     * Creates an GetOrSetTagValueListAsyncCompletedEventArgs object
     * @param tagIdToValue tag id to value map
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetOrSetTagValueListAsyncCompletedEventArgs(Map<Integer, String> tagIdToValue, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The map is kept by reference, not copied.
        _tagIdToValue = tagIdToValue;
    }
    
    /**
     * Gets tag identifier to value map.
     * @return tag identifier to value map
     */
    public Map<Integer, String> getTagIdToValue()
    {
        return _tagIdToValue;
    }
}
