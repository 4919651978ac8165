// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.protocol;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

/**
 * Sections, header titles (null: no header row), rows and cells of a table view.
 */
public abstract class ATableViewDataSource {
    /** The cell the list offers for reuse while it asks for a row; null outside that. */
    private ATableViewCell _reusableCell;

    public abstract ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath);

    public abstract int numberOfRowsInSection(ATableView tableView, int section);

    public abstract int numberOfSectionsInTableView(ATableView tableView);

    public abstract String titleForHeaderInSection(ATableView tableView, int section);

    /**
     * The recycled cell of that reuse identifier, once, or null (then the caller makes a new one).
     */
    public ATableViewCell dequeueReusableCellWithIdentifier(String identifier) {
        ATableViewCell cell = _reusableCell;
        _reusableCell = null;
        return cell != null && cell.getReuseIdentifier().equals(identifier) ? cell : null;
    }

    /** Called by ATableView around cellForRowAtIndexPath. */
    public void setReusableCell(ATableViewCell cell) {
        _reusableCell = cell;
    }
}
