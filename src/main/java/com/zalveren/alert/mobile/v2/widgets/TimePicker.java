/*
 * Lays out three NumberPickers in a horizontal row for hours, minutes and seconds. Each is built
 * by addPicker with a range starting at 0 and a two-digit label. The getters and setters read and
 * write the pickers' values directly, so the stored hour stays the 0 to 23 value whichever label
 * format is in use.
 */
package com.zalveren.alert.mobile.v2.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Time picker for hours, minutes and seconds: three number pickers side by side. Hours run from 0
 * to 23; the 12-hour view only changes how they are shown.
 */
public class TimePicker extends LinearLayout {

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. For example, 5 is shown as
     * "05".
     */
    private static final NumberPicker.Formatter TWO_DIGITS = value -> String.format(Locale.US, "%02d", value);

    private final NumberPicker _hourPicker;
    private final NumberPicker _minutePicker;
    private final NumberPicker _secondPicker;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The order of the addPicker calls sets the left-to-right order of hours, minutes and
        // seconds. The maximum values are 23, 59 and 59.
        _hourPicker = addPicker(context, 23);
        _minutePicker = addPicker(context, 59);
        _secondPicker = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int maxValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setFormatter(TWO_DIGITS);
        addView(picker);
        return picker;
    }

    /**
     * In the 12-hour view, hour 0 shows as "12 AM" and hour 13 as "1 PM".
     */
    public void setIs24HourView(boolean is24HourView) {
        _hourPicker.setFormatter(is24HourView ? TWO_DIGITS
                : value -> String.format(Locale.US, "%d %s", (value % 12 == 0) ? 12 : value % 12, (value < 12) ? "AM" : "PM"));
    }

    public int getCurrentHour() {
        return _hourPicker.getValue();
    }

    public void setCurrentHour(int hour) {
        _hourPicker.setValue(hour);
    }

    public int getCurrentMinute() {
        return _minutePicker.getValue();
    }

    public void setCurrentMinute(int minute) {
        _minutePicker.setValue(minute);
    }

    public int getCurrentSeconds() {
        return _secondPicker.getValue();
    }

    public void setCurrentSecond(int second) {
        _secondPicker.setValue(second);
    }
}
