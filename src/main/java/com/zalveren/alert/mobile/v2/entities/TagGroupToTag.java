/*
 * Links one tag to one tag group within a site by holding their three ids, each readable and
 * replaceable through a getter and setter. The public string constants hold the upper-case names
 * of the three ids.
 */
package com.zalveren.alert.mobile.v2.entities;

public class TagGroupToTag
{
    public static final String SITE_ID = "SITE_ID";
    private long mSiteId;
    public long getSiteId() { return mSiteId; }
    public void setSiteId(long siteId) { mSiteId = siteId; }

    public static final String TAG_GROUP_ID = "TAG_GROUP_ID";
    private int mTagGroupId;
    public int getTagGroupId() { return mTagGroupId;}
    public void setTagGroupId (int tagGroupId) { mTagGroupId = tagGroupId; }

    public static final String TAG_ID = "TAG_ID";
    private int mTagId;
    public int getTagId() { return mTagId;}
    public void setTagId (int tagId) { mTagId = tagId; }

    public TagGroupToTag(long siteId, int tagGroupId, int tagId)
    {
        mSiteId = siteId;
        mTagGroupId = tagGroupId;
        mTagId = tagId;
    }
}
