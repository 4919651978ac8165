package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

public class ServerTypeListTableViewDelegate extends BaseDelegate {

    /**
     * Neither the context nor the site id is kept.
     */
    public ServerTypeListTableViewDelegate(Context context, long siteId) {
    }

    @Override
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        // Only for single selection table views
        if(tableView.getAllowsSelection()) {

            // Get item
            final int position = indexPath.getRow() + 1;
            // The position is one ahead of the row index; after the toggle pair the checked state
            // is as before.
            final boolean isChecked = tableView.isItemChecked(position);

            // Toggle and restore checked status to refresh the row
            tableView.setItemChecked(position, !isChecked);
            tableView.setItemChecked(position, isChecked);
            tableView.requestLayout();
        }
    }
}
