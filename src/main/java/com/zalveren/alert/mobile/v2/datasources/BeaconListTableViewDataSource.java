/*
 * Lists the beacons of one site as a single-section table with one row per beacon name. reloadData
 * must run before the table reads rows, because it fills the in-memory list from the beacon
 * repository; until then, or if loading fails, the table is empty. A row gets a checkmark from the
 * table's current selection, or, when selection is off, by matching the beacon id against a stored
 * current id.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.BeaconDbRepository;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaconListTableViewDataSource extends ATableViewDataSource
{
    private final static Logger Log =  LogManager.getLogger(BeaconListTableViewDataSource.class);

    private final Context _context;
    /**
     * Refilled in place by reloadData and never reassigned, so the list returned by getPatrolList
     * reflects each reload.
     */
    private final List<Beacon> _beaconList;

    private long _siteId;
    private long _patrolId;
    private int _currentPatrolId;

    public BeaconListTableViewDataSource(Context context, long siteId, long patrolId) {
        _context = context;
        _beaconList = new ArrayList<>();
        _siteId = siteId;
        _patrolId = patrolId;
        _currentPatrolId = 0;
    }

    /**
     * Takes effect on the next reloadData; the displayed list is unchanged until then.
     */
    public void setSiteId(long siteId){
        _siteId = siteId;
    }

    public List<Beacon> getPatrolList()
    {
        return _beaconList;
    }

    public void reloadData() {
        // Clearing first means a failed repository call leaves an empty list rather than beacons
        // from the previous site.
        _beaconList.clear();

        try
        {
            _beaconList.addAll(BeaconDbRepository.getInstance().getBeaconList(_siteId));
        }
        catch (Exception e) { Log.error(e); }
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section)
    {
        return _context.getString(R.string.patrols);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section)
    {
        // Returns the same count for any section index, matching the single section reported
        // below.
        return _beaconList.size();
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath)
    {
        //get a new or recycled cell
        ATableViewCell.ATableViewCellStyle style = ATableViewCell.ATableViewCellStyle.Default;

        ATableViewCell cell = dequeueReusableCellWithIdentifier("CellIdentifier");
        if (cell == null)
        {
            cell = new ATableViewCell(style, "CellIdentifier", _context);
        }

        if (indexPath != null)
        {
            // The row index maps directly into the list, so a row beyond the list size throws
            // here, with no catch.
            Beacon beacon = _beaconList.get(indexPath.getRow());
            if (beacon != null)
            {
                cell.getTextLabel().setText(beacon.getName());
                // The tag holds the Beacon object so the row's beacon can be read back from the
                // cell.
                cell.setTag(beacon);

                // Both branches set the accessory explicitly because a recycled cell may still
                // carry a checkmark from its previous row.
                if (tableView.getAllowsSelection())
                {
                    NSIndexPath selectedIndexPath = tableView.getIndexPathForSelectedRow();
                    if (selectedIndexPath != null && selectedIndexPath.equals(indexPath))
                    {
                        cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
                    }
                    else
                    {
                        cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
                    }
                }
                else
                {
                    // Beacon ids are strings, so the numeric current id is converted to decimal
                    // text before comparing. With the initial value 0, only a beacon whose id is
                    // "0" is checked.
                    if (beacon.getId().equals(String.valueOf(_currentPatrolId)))
                    {
                        cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
                    }
                    else
                    {
                        cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
                    }
                }
            }
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView)
    {
        return 1;
    }
}
