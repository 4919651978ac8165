package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-section list of configured servers, each shown with name, type and address.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class ServerTableViewDataSource extends ATableViewDataSource {
    private final List<Server> _serverList;

    private final Context _context;

    public ServerTableViewDataSource(Context context) {
        this._context = context;

        _serverList = new ArrayList<>();
    }

    /**
     * Returns the live list that update clears and refills.
     */
    public List<Server> getServerList() {
        return _serverList;
    }

    /**
     * Copies the given elements. A null or empty argument leaves the list empty.
     */
    public void update(List<Server> serverList) {
        // clear server list
        _serverList.clear();

        // check if server list is not empty
        if (serverList != null && serverList.size() > 0) {
            _serverList.addAll(serverList);
        }
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        return _context.getString(R.string.connections);
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        return _serverList.size();
    }

    /**
     * The accessory is set before the null check on the path. Single selection is tested first, so
     * the multiple-selection branch runs only when single selection is off. With neither allowed,
     * the row shows a disclosure indicator.
     */
    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        // get default cell style
        ATableViewCell.ATableViewCellStyle style =
                ATableViewCell.ATableViewCellStyle.Subtitle;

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
        // if table view allows multiple selection
        else if (tableView.getAllowsMultipleSelection()) {
            // get selected index paths
            ArrayList<NSIndexPath> selectedIndexPaths = tableView.getIndexPathsForSelectedRows();

            // if selected index path set contains tested index path
            if (selectedIndexPaths != null && selectedIndexPaths.contains(indexPath))
                // apply and save tick marked accessory type
                cell.setAccessoryType(ATableViewCellAccessoryView
                        .ATableViewCellAccessoryType.Checkmark);
                // tested index path is not selected index path
            else
                // apply and save default accessory type
                cell.setAccessoryType(ATableViewCellAccessoryView
                        .ATableViewCellAccessoryType.None);
        } else
            cell.setAccessoryType(ATableViewCellAccessoryView
                    .ATableViewCellAccessoryType.DisclosureIndicator);

        // if index path is valid
        if (indexPath != null) {
            // get server
            Server server = _serverList.get(indexPath.getRow());

            // if server is valid
            if (server != null) {
                // set table view cell contents
                String serverName;

                // Web servers are labelled with their alert name instead of their own name.
                if (server instanceof ServerWeb) {
                    serverName = ((ServerWeb)server).getAlertName();
                } else {
                    serverName = server.getName();
                }

                // Name "Main" with type text "Web" gives "Main (Web)".
                String header = serverName + " (" + server.getType().toString() + ")";
                cell.getTextLabel().setText(header);

                // Joined with no separator, so any spacing must come from the address resource
                // text.
                String details = _context.getResources().getString(R.string.address) +
                        server.getAddress();
                cell.getDetailTextLabel().setText(details);

                // set tag
                cell.setTag(server);
            }
        }

        return cell;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        return 1;
    }
}
