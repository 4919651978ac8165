// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A plain text label, usable from layout XML.
 */
public class UILabel extends TextView {
    public UILabel(Context context) {
        super(context);
    }

    public UILabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
