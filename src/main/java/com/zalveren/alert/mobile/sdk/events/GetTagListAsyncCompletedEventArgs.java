package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Tag;

import java.util.List;

/**
 * Event arguments used by GetTagListAsync complete event.
 */
public class GetTagListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final List<Tag> _tagList;
    
    /**
     * Creates an GetTagListAsyncCompletedEventArgs object
     * @param tagList  tag list
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetTagListAsyncCompletedEventArgs(List<Tag> tagList, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The list is kept by reference rather than copied. A null list is stored as null and
        // returned unchanged by getTagList.
        _tagList = tagList;
    }
    
    /**
     * Gets tag list.
     * @return tag list
     */
    public List<Tag> getTagList()
    {
        return _tagList;
    }
}
