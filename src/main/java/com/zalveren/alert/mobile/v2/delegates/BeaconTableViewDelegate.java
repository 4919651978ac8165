/*
 * Keeps BaseDelegate's row height and reacts to taps only when the table allows selection; the
 * context is ignored.
 */
package com.zalveren.alert.mobile.v2.delegates;

import android.content.Context;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

public class BeaconTableViewDelegate extends BaseDelegate {

    public BeaconTableViewDelegate(Context context) {
    }

    @Override
    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        if(tableView.getAllowsSelection() || tableView.getAllowsMultipleSelection()) {
            // The list position is one past the row index. Setting the checked state to its
            // opposite and back leaves it as it was before requestLayout runs.
            final int position = indexPath.getRow() + 1;
            final boolean isChecked = tableView.isItemChecked(position);
            tableView.setItemChecked(position, !isChecked);

            tableView.setItemChecked(position, isChecked);
            tableView.requestLayout();
        }
    }
}
