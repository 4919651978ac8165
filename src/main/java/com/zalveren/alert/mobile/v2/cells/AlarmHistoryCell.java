/*
 * Table cell for an alarm history row: it inflates alarm_history_cell and exposes its time and
 * message labels for callers to fill.
 */
package com.zalveren.alert.mobile.v2.cells;

import android.content.Context;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.uikit.UILabel;
import com.jalvero.atableview.view.ATableViewCell;

public class AlarmHistoryCell extends ATableViewCell {

    private UILabel alarmTime;
    private UILabel alarmMessage;

    public AlarmHistoryCell(ATableViewCellStyle style, String identifier, Context context) {
        super(style, identifier, context);

        // Looked up once per cell after the superclass constructor; a lookup returns null if the
        // layout lacks that id.
        alarmTime = findViewById(R.id.alarm_time);
        alarmMessage = findViewById(R.id.alarm_message);
    }

    public UILabel getAlarmTime() {
        return alarmTime;
    }

    public UILabel getAlarmMessage() {
        return alarmMessage;
    }

    @Override
    protected int getLayout(ATableViewCellStyle style) {
        return R.layout.alarm_history_cell;
    }
}
