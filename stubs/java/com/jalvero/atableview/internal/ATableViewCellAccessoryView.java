// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.internal;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The mark at the right end of a cell: nothing, a disclosure arrow or a checkmark.
 */
public class ATableViewCellAccessoryView extends TextView {
    public enum ATableViewCellAccessoryType { None, DisclosureIndicator, Checkmark }

    public ATableViewCellAccessoryView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(16, 0, 16, 0);
    }

    public void setAccessoryType(ATableViewCellAccessoryType type) {
        setText(type == ATableViewCellAccessoryType.Checkmark ? "\u2713"
                : type == ATableViewCellAccessoryType.DisclosureIndicator ? "\u203A" : "");
    }
}
