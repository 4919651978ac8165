package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.PatrolDbRepository;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single-section list of the patrols for one site.
 */
public class PatrolListTableViewDataSource extends ATableViewDataSource {
    private static final Logger Log = LogManager.getLogger(PatrolListTableViewDataSource.class);

    private final List<Patrol> _patrolsList;
    private final Context _context;

    private long _siteId;
    /**
     * Id compared against each patrol to place the check mark when selection is not allowed. It
     * starts at 0.
     */
    private int _currentPatrolId;

    public PatrolListTableViewDataSource(Context context) {
        this._context = context;
        _patrolsList = new ArrayList<>();
        _siteId = 0;
        _currentPatrolId = 0;
    }

    public void setSiteId(long siteId) {
        this._siteId = siteId;
    }

    /**
     * Returns the live list. reloadData clears and refills this same instance.
     */
    public List<Patrol> getPatrolList() {
        return _patrolsList;
    }

    /**
     * Cleared before fetching, so a failed fetch leaves an empty list.
     */
    public void reloadData() {
        _patrolsList.clear();

        try {
            _patrolsList.addAll(PatrolDbRepository.getInstance().getPatrolListBySite(_siteId));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Any section number below the list size matches, and the row then indexes the whole list. For
     * a null path, a section at or past the size, or a row past the end, it returns null.
     */
    public Patrol getPatrol(NSIndexPath indexPath) {
        Patrol patrol = null;

        if (indexPath != null) {
            int section = 0;
            int row = 0;

            for (Patrol pt : _patrolsList) {
                if (section == indexPath.getSection()) {
                    for (Patrol patrl : _patrolsList) {
                        if (row == indexPath.getRow()) {
                            patrol = patrl;
                            break;
                        }

                        row++;
                    }

                    break;
                }

                section++;
            }
        }

        return patrol;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return _context.getString(R.string.patrols);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        // Every section reports the full list size; numberOfSectionsInTableView keeps this to one
        // section.
        return _patrolsList.size();
    }

    /**
     * With selection allowed, the check mark follows the selected row. Otherwise it marks the
     * patrol whose id equals _currentPatrolId. A row outside the list makes get throw.
     */
    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        // get default cell style
        ATableViewCell.ATableViewCellStyle style =
                ATableViewCell.ATableViewCellStyle.Default;

        // get cell identifier
        String identifier = "CellIdentifier";

        // get table view cell
        ATableViewCell cell = dequeueReusableCellWithIdentifier(identifier);

        // if cell is not available
        if (cell == null)
            // create new table view cell
            cell = new ATableViewCell(style, identifier, _context);

        // if index path is valid
        if (indexPath != null) {
            // get patrol
            Patrol patrol = _patrolsList.get(indexPath.getRow());

            // if patrol is valid
            if (patrol != null) {
                // set table view cell contents
                cell.getTextLabel().setText(patrol.getName());

                // set tag
                cell.setTag(patrol);

                // if table view allows selection
                if (tableView.getAllowsSelection()) {
                    // get selected index path
                    NSIndexPath selectedIndexPath = tableView.getIndexPathForSelectedRow();

                    // if tested index path is selected index path
                    if (selectedIndexPath != null && selectedIndexPath.equals(indexPath)) {
                        // apply and save tick marked check mark type
                        cell.setAccessoryType(ATableViewCellAccessoryView
                                .ATableViewCellAccessoryType.Checkmark);
                    }
                    // tested index path is not selected index path
                    else {
                        // apply and save default accessory type
                        cell.setAccessoryType(ATableViewCellAccessoryView
                                .ATableViewCellAccessoryType.None);
                    }
                }
                // is current patrol
                else if (patrol.getId() == _currentPatrolId) {
                    // apply and save tick marked check mark type
                    cell.setAccessoryType(ATableViewCellAccessoryView
                            .ATableViewCellAccessoryType.Checkmark);
                }
                // is not current patrol
                else {
                    // apply and save default accessory type
                    cell.setAccessoryType(ATableViewCellAccessoryView
                            .ATableViewCellAccessoryType.None);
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
