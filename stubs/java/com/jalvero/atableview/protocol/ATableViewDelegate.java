// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.protocol;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

/**
 * Row heights (in dp) and row taps of a table view.
 */
public abstract class ATableViewDelegate {
    public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        return 44;
    }

    public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
    }
}
