/*
 * Table cell for an alarm list row: it inflates alarm_list_cell and exposes an icon view plus time
 * and message labels for callers to fill.
 */
package com.zalveren.alert.mobile.v2.cells;

import android.content.Context;
import android.widget.ImageView;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.uikit.UILabel;
import com.jalvero.atableview.view.ATableViewCell;

public class AlarmListCell extends ATableViewCell {

    private ImageView alarmImg;
    private UILabel alarmTime;
    private UILabel alarmMessage;

    public AlarmListCell(ATableViewCellStyle style, String identifier, Context context) {
        super(style, identifier, context);

        // Resolved once per cell after the superclass constructor; any id missing from
        // alarm_list_cell leaves its field null.
        alarmImg = findViewById(R.id.alarm_img);
        alarmTime = findViewById(R.id.alarm_time);
        alarmMessage = findViewById(R.id.alarm_message);
    }

    public ImageView getAlarmImg() {
        return alarmImg;
    }

    public UILabel getAlarmTime() {
        return alarmTime;
    }

    public UILabel getAlarmMessage() {
        return alarmMessage;
    }

    @Override
    protected int getLayout(ATableViewCellStyle style) {
        return R.layout.alarm_list_cell;
    }
}
