/*
 * Keeps a site's tags, tag groups and group-to-tag links in three database repositories, and
 * exposes them through one shared instance. Every operation except the site callbacks first checks
 * the initialized flag, so initialize must run before anything else and uninitialize shuts those
 * operations off again. The save methods act as upserts: each first looks up the record by site
 * and id, then creates it or copies fields onto the stored one. The class also listens for site
 * events, and when a site is deleted it removes that site's tags and then its tag groups through
 * the same public delete methods.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.v2.datas.TagDbRepository;
import com.zalveren.alert.mobile.v2.datas.TagGroupDbRepository;
import com.zalveren.alert.mobile.v2.datas.TagGroupToTagDbRepository;
import com.zalveren.alert.mobile.v2.entities.TagGroupToTag;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagManager implements SiteManager.SiteManagerListener {

    private static final Logger Log = LogManager.getLogger(TagManager.class);

    /**
     * Created lazily by the synchronized getInstance, so only one instance is ever built and every
     * caller shares its initialized state.
     */
    private static volatile TagManager instance = null;

    private Context _context;
    /**
     * Gate checked by every data method; while false they throw InvalidObjectException("Not
     * initialized") before touching any repository.
     */
    private boolean mIsInitialized = false;

    private TagManager() {

    }

    public static synchronized TagManager getInstance() {
        if (instance == null) {
            instance = new TagManager();
        }

        return instance;
    }

    /**
     * Must be paired with uninitialize; a second call without an uninitialize in between throws
     * instead of re-running the purge.
     */
    public void initialize(Context context) throws InvalidObjectException {
        Log.info("->initialize(" + context + ")");

        if (mIsInitialized == true) {
            throw new InvalidObjectException("Already initialized");
        }

        _context = context;

        TagDbRepository tagDbRepository = TagDbRepository.getInstance();

        // The purge runs before the flag is set, so no read through this manager can be served
        // until old tag records have been removed; each new initialize runs it again.
        tagDbRepository.deleteOldRecords();

        mIsInitialized = true;

        Log.info("<-initialize()");
    }

    /**
     * Only clears the flag, so initialize can be called again; the stored context and the
     * repository contents stay as they are.
     */
    public void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        mIsInitialized = false;

        Log.info("<-uninitialize()");
    }

    /**
     * Upsert keyed by (siteId, group id): the lookup goes through getTagGroup, and a null result
     * means the group is not stored yet.
     */
    public void saveTagGroup(long siteId, TagGroup inTagGroup) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->saveTagGroup(" + siteId + "," + inTagGroup + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        if (inTagGroup == null) {
            throw new IllegalArgumentException();
        }

        TagGroup existingTagGroup = getTagGroup(siteId, inTagGroup.getId());

        if (existingTagGroup == null) {
            // create new tagGroup
            TagGroupDbRepository.getInstance().save(siteId, inTagGroup);
        }
        else {
            // update existing one
            existingTagGroup.setId(inTagGroup.getId());
            // Only id, parent id and name are copied onto the stored group; any other field keeps
            // its stored value before the update.
            existingTagGroup.setParentId(inTagGroup.getParentId());
            existingTagGroup.setName(inTagGroup.getName());

            TagGroupDbRepository.getInstance().update(siteId, existingTagGroup);
        }

        Log.info("<-saveTagGroup");
    }

    /**
     * Returns whatever the repository's delete reports; a null group is rejected before the
     * repository is reached.
     */
    public boolean deleteTagGroup(long siteId, TagGroup tagGroup) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        boolean rv = false;

        Log.info("->deleteTagGroup(" + siteId + "," + tagGroup + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        if (tagGroup == null) {
            throw new IllegalArgumentException();
        }

        rv = TagGroupDbRepository.getInstance().delete(siteId, tagGroup);

        Log.info("<-deleteTagGroup return " + rv);

        return rv;
    }

    /**
     * rv is never assigned from the repository call, so this method returns false whether or not
     * anything was cleared; clearTagGroupListFromSite behaves the same way.
     */
    public boolean clearTagGroupListFromSiteAndParent(long siteId, int parentId) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        boolean rv = false;

        Log.info("->clearTagGroupListFromSiteAndParent(" + siteId + "," + parentId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        TagGroupDbRepository.getInstance().clearTagGroupListFromSiteAndParent(siteId, parentId);

        Log.info("<-clearTagGroupListFromSiteAndParent return " + rv);

        return rv;
    }

    public boolean clearTagGroupListFromSite(long siteId) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        boolean rv = false;

        Log.info("->clearTagGroupListFromSite(" + siteId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        TagGroupDbRepository.getInstance().clearTagGroupListBySite(siteId);

        Log.info("<-clearTagGroupListFromSite return " + rv);

        return rv;
    }

    /**
     * Reads every stored group regardless of site; use getTagGroupListBySite for one site.
     */
    public List<TagGroup> getTagGroupList() throws InvalidObjectException {
        List<TagGroup> rv = null;

        Log.trace("->getTagGroupList()");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagGroupDbRepository.getInstance().getAll();

        Log.trace("<-getTagGroupList return " + rv);

        return rv;
    }

    /**
     * May return null when no group matches; saveTagGroup relies on that null to choose between
     * save and update.
     */
    public TagGroup getTagGroup(long siteId, int tagGroupId) throws InvalidObjectException, NullPointerException {
        TagGroup rv = null;

        Log.trace("->getTagGroup(" + siteId + "," + tagGroupId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagGroupDbRepository.getInstance().getTagGroup(siteId, tagGroupId);

        Log.trace("<-getTagGroup return " + rv);

        return rv;
    }

    public List<TagGroup> getTagGroupListBySite(long siteId) throws InvalidObjectException {
        List<TagGroup> rv = null;

        Log.trace("->getTagGroupListBySite(" + siteId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagGroupDbRepository.getInstance().getTagGroupListBySite(siteId);

        Log.trace("<-getTagGroupListBySite return " + rv);

        return rv;
    }

    public List<TagGroup> getTagGroupListBySiteAndParent(long siteId, int parentId) throws InvalidObjectException {
        List<TagGroup> rv = null;

        Log.trace("->getTagGroupListBySiteAndParent(" + siteId + "," + parentId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagGroupDbRepository.getInstance().getTagGroupListBySiteAndParent(siteId, parentId);

        Log.trace("<-getTagGroupListBySiteAndParent return " + rv);

        return rv;
    }

    /**
     * Stores a link record of (siteId, tagGroupId, tagId); this method does not check that the tag
     * or the group exists.
     */
    public void addTagToTagGroup(long siteId, int tagGroupId, int tagId) throws InvalidObjectException, NullPointerException {
        Log.info("->addTagToTagGroup(" + siteId + "," + tagGroupId + "," + tagId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        TagGroupToTagDbRepository.getInstance().save(new TagGroupToTag(siteId, tagGroupId, tagId));

        Log.info("<-addTagToTagGroup");
    }

    public void removeTagFromTagGroup(long siteId, int tagGroupId, int tagId) throws InvalidObjectException, NullPointerException {
        Log.info("->removeTagFromTagGroup(" + siteId + "," + tagGroupId + "," + tagId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        // The link to remove is described by a new TagGroupToTag built from the same three values
        // passed in.
        TagGroupToTagDbRepository.getInstance().delete(new TagGroupToTag(siteId, tagGroupId, tagId));

        Log.info("<-removeTagFromTagGroup");
    }

    public void clearTagListFromTagGroup(long siteId, int tagGroupId) throws InvalidObjectException {
        Log.info("->clearTagListFromTagGroup(" + siteId + "," + tagGroupId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        TagGroupToTagDbRepository.getInstance().clearTagListFromTagGroup(siteId, tagGroupId);

        Log.info("<-clearTagListFromTagGroup");
    }

    /**
     * Upsert keyed by (siteId, tag id), found through getTag. On create the incoming tag is saved
     * as given; on update its name, value and location are copied and the change time is set here.
     */
    public void saveTag(long siteId, Tag inTag) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->saveTag(" + siteId + "," + inTag + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        if (inTag == null) {
            throw new IllegalArgumentException();
        }

        Tag existingTag = getTag(siteId, inTag.getId());

        if (existingTag == null) {
            // create new tag
            TagDbRepository.getInstance().save(siteId, inTag);
        }
        else {
            // update existing object
            if (inTag != null) {
                existingTag.setName(inTag.getName());
            }

            existingTag.setValue(inTag.getValue());
            // Calendar.getInstance().getTime() gives the current instant, so every update stamps
            // the time of the save call rather than any time carried by inTag.
            existingTag.setLastChange(Calendar.getInstance().getTime());
            existingTag.setLocation(inTag.getLocation());

            TagDbRepository.getInstance().update(siteId, existingTag);
        }

        Log.info("<-saveTag");
    }

    public boolean deleteTag(long siteId, Tag tag) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        boolean rv = false;

        Log.info("->deleteTag(" + siteId + "," + tag + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        if (tag == null) {
            throw new IllegalArgumentException();
        }

        rv = TagDbRepository.getInstance().delete(siteId, tag);

        Log.info("<-deleteTag return " + rv);

        return rv;
    }

    /**
     * Reads tags of all sites; getTagListBySite narrows to one site.
     */
    public List<Tag> getTagList() throws InvalidObjectException {
        List<Tag> rv = null;

        Log.trace("->getTagList()");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagDbRepository.getInstance().getAll();

        Log.trace("<-getTagList return " + rv);

        return rv;
    }

    public Tag getTag(long siteId, int tagId) throws InvalidObjectException, NullPointerException {
        Tag rv = null;

        Log.trace("getTag(" + siteId + "," + tagId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagDbRepository.getInstance().getTag(siteId, tagId);

        Log.trace("<-getTag return " + rv);

        return rv;
    }

    public List<Tag> getTagListBySite(long siteId) throws InvalidObjectException {
        List<Tag> rv = null;

        Log.trace("->getTagListBySite(" + siteId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        rv = TagDbRepository.getInstance().getAllBySite(siteId);

        Log.trace("<-getTagListBySite return " + rv);

        return rv;
    }

    /**
     * Resolves a group's links into tags with one getTag call per link, in the order the link
     * repository returns them. For links (5,2,10) and (5,2,11) the result is [getTag(5,10),
     * getTag(5,11)]. The site id for each lookup comes from the link record.
     */
    public List<Tag> getTagListBySiteAndTagGroup(long siteId, int tagGroupId) throws InvalidObjectException {
        List<Tag> rv = new ArrayList<>();
        Tag tag = null;
        TagGroupToTag tagGroupToTag = null;

        Log.trace("->getTagListBySiteAndTagGroup(" + siteId + "," + tagGroupId + ")");

        if (mIsInitialized == false) {
            throw new InvalidObjectException("Not initialized");
        }

        List<TagGroupToTag> tagGroupToTagList = TagGroupToTagDbRepository.getInstance().getTagGroupToTagList(siteId, tagGroupId);

        for (int i=0; i < tagGroupToTagList.size();i++) {
            tagGroupToTag = tagGroupToTagList.get(i);
            tag = TagDbRepository.getInstance().getTag(tagGroupToTag.getSiteId(), tagGroupToTag.getTagId());

            rv.add(tag);
        }

        Log.trace("<-getTagListBySiteAndTagGroup return " + rv);

        return rv;
    }

    /**
     * Only traces the event; nothing is stored for a new site.
     */
    @Override
    public void onSiteCreated(long siteId) {
        Log.trace("onSiteCreated");
    }

    @Override
    public void onSiteUpdated(long siteId) {
        Log.trace("onSiteUpdated");
    }

    /**
     * Deletes the site's tags first and then its tag groups, one repository delete per item. If
     * the manager is not initialized, the first lookup throws InvalidObjectException, which is
     * logged, so nothing is deleted; other exceptions are not caught here.
     */
    @Override
    public void onSiteDeleted(long siteId) {
        Log.trace("->onSiteDeleted(" + siteId + ")");

        try {
            List<Tag> tagList = getTagListBySite(siteId);

            if (null != tagList && !tagList.isEmpty()) {
                for (Tag t : tagList) {
                    deleteTag(siteId, t);
                }
            }

            List<TagGroup> tagGroupList = getTagGroupListBySite(siteId);

            if (null != tagGroupList && !tagGroupList.isEmpty()) {
                for (TagGroup tg : tagGroupList) {
                    deleteTagGroup(siteId, tg);
                }
            }
        } catch (InvalidObjectException e) {
            Log.error(e);
        }

        Log.trace("<-onSiteDeleted");
    }

    /**
     * Intentionally empty; a site's active state does not change any tag data.
     */
    @Override
    public void onSiteStateChanged(long siteId, boolean isActive) {

    }
}
