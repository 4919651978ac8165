// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.foundation;

/**
 * A row's place in a table view: its section and its row in that section. Equal by value.
 */
public final class NSIndexPath {
    private final int _section;
    private final int _row;

    public NSIndexPath(int section, int row) {
        _section = section;
        _row = row;
    }

    public int getSection() {
        return _section;
    }

    public int getRow() {
        return _row;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NSIndexPath && ((NSIndexPath) o)._section == _section && ((NSIndexPath) o)._row == _row;
    }

    @Override
    public int hashCode() {
        return _section * 31 + _row;
    }

    @Override
    public String toString() {
        return "NSIndexPath(" + _section + "," + _row + ")";
    }
}
