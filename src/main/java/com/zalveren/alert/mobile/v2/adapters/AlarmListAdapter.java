/*
 * Fills a list of alarms: each row gets a background colour from the alarm's priority, an icon and
 * a message chosen by the alarm state, and optionally a checkbox. A shared preference, read once
 * in the constructor, decides whether the checkboxes are shown. Ticked alarms are collected in a
 * list that callers read through getAlarmListToAck. Rows are recycled through a ViewHolder, and
 * each checkbox's tag holds the position of the row it currently shows.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.jalvero.atableview.uikit.UILabel;

import java.util.ArrayList;
import java.util.List;

public class AlarmListAdapter extends ArrayAdapter<Alarm> {
    /**
     * Holds the ticked alarms in the order they were ticked, and loses them again when they are
     * unticked. getAlarmListToAck returns this same list object.
     */
    private final List<Alarm> _alarmListToAck;
    /**
     * Read only in the constructor, so a later change to the preference does not affect an
     * existing adapter; it stays false when the key is absent or prefs is null.
     */
    private boolean _ackAlarmList;

    public AlarmListAdapter(Context context, ArrayList<Alarm> data) {
        super(context, R.layout.item_alarm, data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            _ackAlarmList = prefs.getBoolean(context.getResources().getString(R.string.accept_call_ack_alarm), false);
        }
        _alarmListToAck = new ArrayList<>();
    }

    public List<Alarm> getAlarmListToAck() {
        return _alarmListToAck;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        final View result;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.item_alarm, parent, false);
            viewHolder.cell = (LinearLayout) result.findViewById(R.id.cell);
            viewHolder.chkAckAlarm = (CheckBox) result.findViewById(R.id.chkAck);
            viewHolder.chkAckAlarm.setTag(position);
            // Attached once per inflated row; it maps the checkbox tag back to an alarm through
            // getItem, so the tag must always match the bound position.
            viewHolder.chkAckAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CheckBox selectedCheckBox = (CheckBox) buttonView;
                    // A null tag marks a change made by getView while binding, which must not add
                    // or remove alarms.
                    if (selectedCheckBox.getTag() != null) {
                        int selectedCheckBoxPosition = (int) selectedCheckBox.getTag();
                        Alarm a = getItem(selectedCheckBoxPosition);
                        if (a != null) {
                            if (isChecked) {
                                _alarmListToAck.add(a);
                            } else {
                                // List.remove(Object) drops the first alarm that equals this one.
                                _alarmListToAck.remove(a);
                            }
                        }
                    }
                }
            });
            viewHolder.imgFlag = (ImageView) result.findViewById(R.id.imgFlag);
            viewHolder.lblMsg = (UILabel) result.findViewById(R.id.lblMsg);
            result.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        Alarm alarm = getItem(position);
        // Clearing the tag before setChecked makes the listener ignore this change. Without it, a
        // recycled row that was ticked for position 3 and is now bound to position 7 would remove
        // alarm 3 from the list when the box is reset.
        viewHolder.chkAckAlarm.setTag(null);
        // The tick is rebuilt from the list, so a recycled row does not keep the previous row's
        // state.
        viewHolder.chkAckAlarm.setChecked(alarm != null && _alarmListToAck.contains(alarm));
        viewHolder.chkAckAlarm.setTag(position);
        String msg = null;
        Drawable flag = null;
        // When getItem returns null, only the checkbox is reset, and the other views keep what
        // they last showed.
        if (alarm != null) {
            int col = PreferenceHelper.getInstance().getColorForPriority(alarm.getPriority());
            viewHolder.cell.setBackgroundColor(col);
            if (_ackAlarmList) {
                viewHolder.chkAckAlarm.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chkAckAlarm.setVisibility(View.GONE);
            }
            // InactiveNoAck shows the reset message, ActiveNoAck shows the main message, and
            // ActiveAck shows the ack message; any other state gets the alarm_none icon and an
            // empty text.
            switch (alarm.getAlarmState()) {
                case InactiveNoAck: {
                    flag = getContext().getResources().getDrawable(R.drawable.inactive_no_ack);
                    msg = alarm.getResetMessage();
                    break;
                }
                case ActiveNoAck: {
                    flag = getContext().getResources().getDrawable(R.drawable.active_no_ack);
                    msg = alarm.getMessage();
                    break;
                }
                case ActiveAck: {
                    flag = getContext().getResources().getDrawable(R.drawable.active_ack);
                    msg = alarm.getAckMessage();
                    // With ack message "Done" and ack user "op1", the label reads "Done", then the
                    // txt_ack_by string, then "op1", joined by single spaces; a null or empty user
                    // adds nothing.
                    if (alarm.getAckUser() != null && !alarm.getAckUser().equals("")) {
                        msg += " ";
                        msg += getContext().getString(R.string.txt_ack_by);
                        msg += " ";
                        msg += alarm.getAckUser();
                    }
                    break;
                }
                default: {
                    flag = getContext().getResources().getDrawable(R.drawable.alarm_none);
                    msg = "";
                    break;
                }
            }
            if (flag != null) {
                viewHolder.imgFlag.setImageDrawable(flag);
            }
            // A null or empty message clears the label.
            if (msg != null && !msg.isEmpty()) {
                viewHolder.lblMsg.setText(msg);
            } else {
                viewHolder.lblMsg.setText("");
            }
        }
        return result;
    }

    /**
     * Caches the looked-up child views of one row; it is stored as the row view's tag, so recycled
     * rows skip findViewById.
     */
    private static class ViewHolder {
        LinearLayout cell;
        CheckBox chkAckAlarm;
        ImageView imgFlag;
        UILabel lblMsg;
    }
}
