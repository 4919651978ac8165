package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed two-row list of connection types.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class ServerTypeListTableViewDataSource extends ATableViewDataSource {
    private final List<String> _serverTypeList;

    private final Context _context;

    public ServerTypeListTableViewDataSource(Context context) {
        this._context = context;

        // initialize types
        _serverTypeList = new ArrayList<>();
        // Row order is fixed: row 0 is the wifi entry and row 1 the web entry.
        _serverTypeList.add(context.getString(R.string.wifi));
        _serverTypeList.add(context.getString(R.string.web));
    }

    public List<String> getServerTypeList() {
        return _serverTypeList;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return _context.getString(R.string.connection_type_list);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        return _serverTypeList.size();
    }

    /**
     * The accessory is changed only when the table allows selection. A row past index 1 makes get
     * throw.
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
        if (indexPath != null) {
            // get server type
            String type = _serverTypeList.get(indexPath.getRow());

            // set table view cell contents
            if (cell != null) {
                // Always true here, because a null cell is replaced above.
                cell.getTextLabel().setText(type);
            }
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }
}
