/*
 * Holds the child views of one alarm row for a RecyclerView: the constructor looks each one up
 * once, so code that binds alarms to rows can set the priority marker, date, message and the five
 * action buttons through these public fields without searching the view tree again.
 */
package com.zalveren.alert.mobile.v2.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveren.alert.mobile.v2.R;

public class AlarmRecyclerViewHolder extends RecyclerView.ViewHolder {

    public View priority;
    public TextView date;
    public TextView msg;
    public Button btnLocation;
    public Button btnAck;
    public Button btnIgnore;
    public Button btnComment;
    public Button btnErase;

    /**
     * The view passed in should be the inflated alarm row layout; findViewById returns null for
     * any id it lacks, leaving that field null.
     */
    public AlarmRecyclerViewHolder(View view) {
        super(view);
        priority = view.findViewById(R.id.alarm_priority);
        date = view.findViewById(R.id.alarm_date);
        msg = view.findViewById(R.id.alarm_msg);
        btnLocation = view.findViewById(R.id.btn_location);
        btnAck = view.findViewById(R.id.btn_ack);
        btnIgnore = view.findViewById(R.id.btn_ignore);
        btnComment = view.findViewById(R.id.btn_comment);
        btnErase = view.findViewById(R.id.btn_erase);
    }


}
