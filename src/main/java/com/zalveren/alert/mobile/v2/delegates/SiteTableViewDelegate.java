package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;
import android.content.Intent;

import com.zalveren.alert.mobile.v2.activities.ServerListActivity;
import com.zalveren.alert.mobile.v2.datasources.SiteTableViewDataSource;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.util.List;

/**
 * Tapping a site in a non-selectable table opens ServerListActivity for it; selectable tables only
 * refresh the row.
 */
public class SiteTableViewDelegate extends BaseDelegate {

    private final Context _context;

    public SiteTableViewDelegate(Context context) {
        this._context = context;
    }

    @Override
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        // For table views without selection
        if(!tableView.getAllowsSelection() && !tableView.getAllowsMultipleSelection()) {

            // Get data source
            ATableViewDataSource dataSource = tableView.getDataSource();
            if(dataSource != null && dataSource instanceof SiteTableViewDataSource) {

                // Get site list
                List<Site> siteList = ((SiteTableViewDataSource)dataSource).getSiteList();
                if(siteList != null) {

                    // Get entity by row/index path
                    Site site = siteList.get(indexPath.getRow());
                    if(site != null) {
                        Intent serverListIntent = new Intent(_context, ServerListActivity.class);
                        // Any reader of this extra must use the same key.
                        serverListIntent.putExtra("TAB_SITE_ID", site.getId());
                        _context.startActivity(serverListIntent);
                    }

                }
            }
        }
        // Handle selectable table views
        else {

            // Get item
            // The site table has no header row, so the list position is the row index; the toggle
            // pair leaves the checked state unchanged.
            final int position = indexPath.getRow();
            final boolean isChecked = tableView.isItemChecked(position);

            // Toggle and restore checked status to refresh the row
            tableView.setItemChecked(position, !isChecked);
            tableView.setItemChecked(position, isChecked);
            tableView.requestLayout();
        }
    }
}
