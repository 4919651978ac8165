/*
 * Feeds a one-section table of tags, each drawn by a TagCell showing its name, value and
 * last-change time. reloadData loads the list from TagManager for the site and parent group given
 * through setSiteId and setTagGroupParentId, so those setters must run first. add, remove and
 * update then adjust the list in place. The header title walks up the parent group chain for the
 * same two ids.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.cells.TagCell;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagTableViewDataSource extends ATableViewDataSource {

    private static final Logger Log = LogManager.getLogger(TagTableViewDataSource.class);
    private final Context _context;
    private final List<Tag> _tagList;
    private long _siteId;
    private int _tagGroupParentId;

    public TagTableViewDataSource(Context context) {
        this._context = context;
        this._siteId = 0;
        this._tagGroupParentId = 0;
        this._tagList = new ArrayList<>();
    }

    public void setSiteId(long siteId) {
        this._siteId = siteId;
    }

    public void setTagGroupParentId(int tagGroupParentId) {
        this._tagGroupParentId = tagGroupParentId;
    }

    public List<Tag> getTagList() {
        return _tagList;
    }

    /**
     * The list is cleared before the lookup, so if TagManager throws, the error is logged and the
     * table shows zero rows.
     */
    public void reloadData() {
        _tagList.clear();
        try {
            _tagList.addAll(TagManager.getInstance().getTagListBySiteAndTagGroup(_siteId, _tagGroupParentId));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    public void clear() {
        if(_tagList != null) {
            _tagList.clear();
        }
    }

    public void add(Tag tag) {
        if(_tagList != null) {
            _tagList.add(tag);
        }
    }

    /**
     * Removes the first entry equal to the argument by equals; if none matches, the list is
     * unchanged.
     */
    public void remove(Tag tag) {
        if(_tagList != null) {
            _tagList.remove(tag);
        }

    }

    /**
     * Finds the first entry with the same id and copies the name, value and last change into it.
     * The existing instance is kept, so a cell tag that points at it sees the new values. A tag
     * not already listed is ignored, not added.
     */
    public void update(Tag tag) {

        if(_tagList != null) {

            Tag tagToUpdate = null;
            for(Tag existingTag : _tagList) {
                if(existingTag.getId() == tag.getId()) {
                    tagToUpdate = existingTag;
                    break;
                }
            }

            if(tagToUpdate != null) {
                tagToUpdate.setName(tag.getName());
                tagToUpdate.setValue(tag.getValue());
                tagToUpdate.setLastChange(tag.getLastChange());
            }

        }

    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {

        String hierarchy = "";

        String title = _context.getString(R.string.tab_supervisors);

        try {

            TagGroup tagGroup = TagManager.getInstance().getTagGroup(_siteId, _tagGroupParentId);

            if (tagGroup != null) {
                hierarchy = tagGroup.getName();

                // The null test ends the walk when a parent is missing; otherwise it stops at a
                // parent id of 0 or less or on a lookup error. Example: group Line2 under Plant,
                // whose parent id is 0, yields Plant/Line2.
                while(tagGroup != null && tagGroup.getParentId() > 0) {
                    try {

                        tagGroup = TagManager.getInstance().getTagGroup(_siteId, tagGroup.getParentId());

                        if(tagGroup != null) {
                            hierarchy = tagGroup.getName() + File.separator + hierarchy;
                        }

                    } catch (Exception ex) {
                        Log.error(ex);
                        break;
                    }
                }

            }

            if (hierarchy != null && !"".equals(hierarchy)) {
                title = title + " (" + hierarchy + ")";
            }

        } catch (Exception ex) {
            Log.error(ex);
        }

        return title;
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        return _tagList.size();
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        ATableViewCell cell;
        String cellIdentifier = "CellIdentifier";

        cell = dequeueReusableCellWithIdentifier(cellIdentifier);
        if (cell == null) {
            final ATableViewCell.ATableViewCellStyle cellStyle = ATableViewCell.ATableViewCellStyle.Default;
            // New cells are TagCell with no selection highlight; the instanceof test below skips
            // filling any dequeued cell that is not a TagCell.
            cell = new TagCell(cellStyle, cellIdentifier, _context);
            cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
        }

        if (_tagList != null && indexPath != null) {

            final Tag tag = _tagList.get(indexPath.getRow());
            if (tag != null) {

                if (cell instanceof TagCell) {

                    final TagCell tagCell = (TagCell) cell;

                    tagCell.getTagIdLabel().setText(tag.getName());

                    // The label is blanked when there is no last change, so a reused cell does not
                    // show the previous tag's time. The date uses the default locale with a short
                    // date and a medium time.
                    if (tag.getLastChange() != null) {
                        String dateString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(tag.getLastChange().getTime());
                        tagCell.getTagLastChangeLabel().setText(dateString);
                    } else {
                        tagCell.getTagLastChangeLabel().setText("");
                    }

                    tagCell.getTagValueLabel().setText(tag.getValue());

                    tagCell.setTag(tag);
                }
            }
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }
}
