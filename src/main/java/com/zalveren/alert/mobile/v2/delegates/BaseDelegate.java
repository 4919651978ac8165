/*
 * Gives every delegate that extends it a default row height of 54; subclasses call super for that
 * fallback.
 */
package com.zalveren.alert.mobile.v2.delegates;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDelegate;
import com.jalvero.atableview.view.ATableView;

public class BaseDelegate extends ATableViewDelegate {
    @Override
    public int heightForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        return 54;
    }
}
