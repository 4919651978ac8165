/*
 * Table cell with a date label and a message label, taken from message_cell and handed out through
 * getters for callers to set.
 */
package com.zalveren.alert.mobile.v2.cells;

import android.content.Context;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.uikit.UILabel;
import com.jalvero.atableview.view.ATableViewCell;

public class MessageCell extends ATableViewCell {

    private UILabel date;
    private UILabel message;

    public MessageCell(ATableViewCellStyle style, String identifier, Context context) {
        super(style, identifier, context);

        // A null result here means message_cell lacks that id.
        date = findViewById(R.id.date);
        message = findViewById(R.id.message);
    }

    public UILabel getDate() {
        return date;
    }

    public UILabel getMessage() {
        return message;
    }

    @Override
    protected int getLayout(ATableViewCellStyle style) {
        return R.layout.message_cell;
    }
}
