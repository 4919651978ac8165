package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.TagGroup;

import java.util.List;

/**
 * Event arguments used by GetTagGroupListAsync complete event.
 */
public class GetTagGroupListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final int _tagGroupParentId;
    private final List<TagGroup> _tagGroupList;
    
    /**
     * Creates an GetTagGroupListAsyncCompletedEventArgs object
     * @param tagGroupParentId  tag group parent identifier
     * @param tagGroupList tag group list
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetTagGroupListAsyncCompletedEventArgs(int tagGroupParentId, List<TagGroup> tagGroupList, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The parent id is echoed back so a handler can tell which parent group this list belongs
        // to.
        _tagGroupParentId = tagGroupParentId;
        // The list is kept by reference, not copied, and may be null.
        _tagGroupList = tagGroupList;
    }
    
    /**
     * Gets tag group parent identifier.
     * @return tag group parent identifier
     */
    public int getTagGroupParentId()
    {
        return _tagGroupParentId;
    }
    
    /**
     * Gets tag group list.
     * @return tag group list
     */
    public List<TagGroup> getTagGroupList()
    {
        return _tagGroupList;
    }
}
