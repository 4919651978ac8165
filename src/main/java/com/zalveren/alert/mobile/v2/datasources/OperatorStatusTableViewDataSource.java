package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.UserStatusRepository;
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
 * Single-section list of the user statuses available for one site.
 */
public class OperatorStatusTableViewDataSource extends ATableViewDataSource {
    private static final Logger Log = LogManager.getLogger(OperatorStatusTableViewDataSource.class);

    private final List<UserStatus> _userStatusList;

    private final Context _context;

    /**
     * Site whose statuses reloadData fetches; stays 0 until setSiteId is called.
     */
    private long _siteId;
    /**
     * Id of the status that gets a check mark when the table does not allow selection.
     */
    private int _currentUserStatusId;

    public OperatorStatusTableViewDataSource(Context context) {
        this._context = context;
        _userStatusList = new ArrayList<>();
        _siteId = 0;
        _currentUserStatusId = 0;
    }

    public void setSiteId(long siteId) {
        this._siteId = siteId;
    }

    /**
     * Returns the live list. reloadData clears and refills this same instance.
     */
    public List<UserStatus> getUserStatusList() {
        return _userStatusList;
    }

    /**
     * If fetching the list throws, the list stays empty. If only the current-id fetch throws, the
     * list is filled and the previous id is kept.
     */
    public void reloadData() {
        _userStatusList.clear();

        try {
            _userStatusList.addAll(UserStatusRepository.getInstance().getUserStatusListBySite(_siteId));
            _currentUserStatusId = UserStatusRepository.getInstance().getCurrentUserStatusId(_siteId);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return _context.getString(R.string.tab_status);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        return _userStatusList.size();
    }

    /**
     * With selection allowed, the check mark follows the selected row. Otherwise it marks the row
     * whose id equals _currentUserStatusId. A row outside the list makes get throw.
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
            // get user status
            UserStatus status = _userStatusList.get(indexPath.getRow());

            // if user status is valid
            if (status != null) {
                // set table view cell contents
                cell.getTextLabel().setText(status.getName());

                // set tag
                cell.setTag(status);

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
                // is current user status
                else if (status.getId() == _currentUserStatusId) {
                    // apply and save tick marked check mark type
                    cell.setAccessoryType(ATableViewCellAccessoryView
                            .ATableViewCellAccessoryType.Checkmark);
                }
                // is not current user status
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
