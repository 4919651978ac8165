/*
 * Holds a flat list of tag groups for a one-section table and builds its header from where the
 * current parent group sits in the group tree. The list is filled through clear, add or addAll.
 * The header reads _siteId and _tagGroupParentId, so those must be set before the table asks for
 * the title, and it looks each group up through TagManager. Each cell shows a group name and keeps
 * the group as its tag.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagGroupTableViewDataSource extends ATableViewDataSource {

    private static final Logger Log = LogManager.getLogger(TagGroupTableViewDataSource.class);
    private final Context _context;
    private final List<TagGroup> _tagGroupList;
    /**
     * Both ids start at 0 and are used only for the header title, never for the rows.
     */
    private long _siteId;
    private int _tagGroupParentId;

    public TagGroupTableViewDataSource(Context context) {
        this._context = context;
        this._siteId = 0;
        this._tagGroupParentId = 0;
        this._tagGroupList = new ArrayList<>();
    }

    public void setSiteId(long siteId) {
        this._siteId = siteId;
    }

    public void setTagGroupParentId(int tagGroupParentId) {
        this._tagGroupParentId = tagGroupParentId;
    }

    public List<TagGroup> getTagGroupList() {
        return _tagGroupList;
    }

    public void clear() {
        if(_tagGroupList != null) {
            _tagGroupList.clear();
        }
    }

    public void add(TagGroup tagGroup) {
        if(_tagGroupList != null) {
            _tagGroupList.add(tagGroup);
        }
    }

    /**
     * Replaces rather than appends: any existing entries are dropped before the new ones are
     * added.
     */
    public void addAll(List<TagGroup> tagGroupList) {
        if(_tagGroupList != null) {
            if(_tagGroupList.size() > 0) {
                _tagGroupList.clear();
            }

            _tagGroupList.addAll(tagGroupList);
        }
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {

        String hierarchy = "";

        // The string resource is the base title; the group path is appended to it in parentheses
        // when one is found.
        String title = _context.getString(R.string.tab_supervisors);

        try {

            TagGroup tagGroup = TagManager.getInstance().getTagGroup(_siteId, _tagGroupParentId);

            if (tagGroup != null) {
                hierarchy = tagGroup.getName();

                // Walks up through the parents, prepending each name with File.separator. It stops
                // at a parent id of 0 or less, at a missing parent, or on a lookup error. Example:
                // group Pumps under North, whose parent id is 0, gives North/Pumps, so the title
                // becomes the base title followed by (North/Pumps).
                while(tagGroup.getParentId() > 0) {
                    try {

                        tagGroup = TagManager.getInstance().getTagGroup(_siteId, tagGroup.getParentId());

                        if(tagGroup != null) {
                            hierarchy = tagGroup.getName() + File.separator + hierarchy;
                        } else {
                            break;
                        }

                    } catch (Exception ex) {
                        Log.error(ex);
                        break;
                    }
                }

            }

            // If the starting group is not found, hierarchy stays empty and the bare base title is
            // returned; an error in the first lookup is logged and also leaves the bare title.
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
        return _tagGroupList.size();
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        ATableViewCell cell;
        String cellIdentifier = "CellIdentifier";
        final ATableViewCell.ATableViewCellStyle cellStyle = ATableViewCell.ATableViewCellStyle.Default;

        cell = dequeueReusableCellWithIdentifier(cellIdentifier);
        // The disclosure indicator is set only when a cell is created; reused cells keep it
        // because every cell here is made the same way.
        if (cell == null) {
            cell = new ATableViewCell(cellStyle, cellIdentifier, _context);
            cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);
        }

        if (_tagGroupList != null && indexPath != null) {
            final TagGroup tagGroup = _tagGroupList.get(indexPath.getRow());
            if (tagGroup != null) {
                cell.getTextLabel().setText(tagGroup.getName());
                cell.setTag(tagGroup);
            }
        }

        return cell;
    }


    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }
}
