package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;

/**
 * Single-section list of alert server names.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class ServerWebAlertListTableViewDataSource extends ATableViewDataSource {
    private final ArrayList<String> _alertServerList;

    private final Context _context;

    public ServerWebAlertListTableViewDataSource(Context context) {
        this._context = context;

        _alertServerList = new ArrayList<>();
    }

    /**
     * Returns the live list that update clears and refills.
     */
    public ArrayList<String> getAlertServerList() {
        return _alertServerList;
    }

    /**
     * Copies the given elements. A null argument leaves the list empty.
     */
    public void update(ArrayList<String> alertServerList) {
        // clear server list
        _alertServerList.clear();

        // check if server list is available
        if (alertServerList != null) {
            _alertServerList.addAll(alertServerList);
        }
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return _context.getString(R.string.alert_server_list);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        return _alertServerList.size();
    }

    /**
     * The check mark follows the selected row only when selection is allowed. A null path leaves
     * the text unchanged, and a row past the end makes get throw.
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
        if (cell == null) {
            // create new table view cell
            cell = new ATableViewCell(style, identifier, _context);
        }

        // if table view allows selection
        if (tableView.getAllowsSelection()) {
            // get selected index path
            NSIndexPath selectedIndexPath = tableView.getIndexPathForSelectedRow();

            // if tested index path is selected index path
            if (selectedIndexPath != null && selectedIndexPath.equals(indexPath))
                // apply and save tick marked accessory type
                cell.setAccessoryType(ATableViewCellAccessoryView
                        .ATableViewCellAccessoryType.Checkmark);
            // tested index path is not selected index path
            else
                // apply and save default accessory type
                cell.setAccessoryType(ATableViewCellAccessoryView
                        .ATableViewCellAccessoryType.None);
        }

        // if index path is valid
        if (_alertServerList != null && indexPath != null) {
            // get server
            String server = _alertServerList.get(indexPath.getRow());

            // if server is valid
            if (server != null) {
                // set table view cell contents
                cell.getTextLabel().setText(server);
            }
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }
}
