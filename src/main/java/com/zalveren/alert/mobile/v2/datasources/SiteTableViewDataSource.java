/*
 * Backs a single-section table of sites. update replaces the held list, numberOfRowsInSection
 * reports its size, and cellForRowAtIndexPath labels each new or reused cell with a site name and
 * picks its accessory from the table's selection mode. The list is one instance for the object's
 * whole life, so getSiteList hands out the live contents, which SiteTableViewDelegate reads by row
 * index.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.v2.entities.Site;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;
import java.util.List;

public class SiteTableViewDataSource extends ATableViewDataSource {

    private final Context _context;
    /**
     * Created once in the constructor and never reassigned, so it is never null; only its contents
     * change.
     */
    private final List<Site> _siteList;

    public List<Site> getSiteList() {
        return _siteList;
    }

    public SiteTableViewDataSource(Context context) {
        this._context = context;
        this._siteList = new ArrayList<>();
    }

    /**
     * Clears first, so a null or empty argument leaves the table with zero rows instead of keeping
     * the previous sites.
     */
    public void update(List<Site> siteList) {

        _siteList.clear();

        if (siteList != null && siteList.size() > 0) {
            _siteList.addAll(siteList);
        }

    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int sectionIndex) {
        return (_siteList != null) ? _siteList.size() : 0;
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {

        ATableViewCell cell;
        String cellIdentifier = "CellIdentifier";

        // All cells share one identifier, so a dequeued cell may still show another row's text and
        // accessory; the accessory is set again below on every call.
        cell = dequeueReusableCellWithIdentifier(cellIdentifier);
        if (cell == null) {
            final ATableViewCell.ATableViewCellStyle cellStyle = ATableViewCell.ATableViewCellStyle.Default;
            cell = new ATableViewCell(cellStyle, cellIdentifier, _context);
        }

        if (_siteList != null && indexPath != null) {

            final Site site = _siteList.get(indexPath.getRow());
            if (site != null) {
                cell.getTextLabel().setText(site.getName());
            }

            cell.setTag(site);

        }

        // Single selection is tested first, so if both modes are on, only the single selected row
        // gets the checkmark. With neither mode on, every row shows a disclosure indicator.
        if (tableView.getAllowsSelection()) {
            NSIndexPath currentIndexPath = tableView.getIndexPathForSelectedRow();
            if (currentIndexPath != null && currentIndexPath.equals(indexPath)) {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
            } else {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
            }

        } else if (tableView.getAllowsMultipleSelection()) {
            ArrayList<NSIndexPath> currentIndexPaths = tableView.getIndexPathsForSelectedRows();
            if (currentIndexPaths != null && currentIndexPaths.contains(indexPath)) {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
            } else {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
            }

        } else {
            cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return null;
    }
}
