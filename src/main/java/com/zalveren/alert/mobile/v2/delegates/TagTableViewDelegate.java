/*
 * Handles row taps in an ATableView of tags. When the table's data source is a
 * TagTableViewDataSource, the tapped row's index picks the matching Tag from that source's list;
 * any other data source, or none, is ignored.
 */
package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.v2.datasources.TagTableViewDataSource;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

public class TagTableViewDelegate extends BaseDelegate {

    @Override
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        ATableViewDataSource dataSource = tableView.getDataSource();
        if (dataSource != null) {
            if(dataSource instanceof TagTableViewDataSource) {
                TagTableViewDataSource tagTableViewDataSource = ((TagTableViewDataSource) dataSource);
                // The row index goes straight into the list, so a row at or past the list size
                // throws IndexOutOfBoundsException.
                Tag tag = tagTableViewDataSource.getTagList().get(indexPath.getRow());
            }
        }
    }

    public TagTableViewDelegate(Context context) {
    }

    public interface Callback{
        void onGetTagGroupList(long siteId, int tagGroupId);
    }

}
