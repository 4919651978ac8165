/*
 * Shows a dialog for picking hours, minutes and seconds, with the initial time and 12- or 24-hour
 * format passed in through newInstance's arguments. The outcome goes to the target fragment, which
 * is cast to OnTimeSetListener: OK reports the picked time, and Cancel reports a cancellation.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.widgets.TimePicker;

public class TimePickerDialogFragment extends DialogFragment {

	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";
	private static final String SECONDS = "seconds";
	private static final String IS_24_HOUR = "is24hour";

	/**
	 * Implemented by the target fragment; onTimeSet receives the picker and its values when OK is
	 * pressed, and onCancel is called for the Cancel button.
	 */
	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hour, int minute, int second);
        void onCancel();
	}
	
	public TimePickerDialogFragment() {}
	
	public static TimePickerDialogFragment newInstance(int hour, int minute, int seconds, boolean is24Hour) {
		TimePickerDialogFragment frag = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(HOUR, hour);
		args.putInt(MINUTE, minute);
		args.putInt(SECONDS, seconds);
		args.putBoolean(IS_24_HOUR, is24Hour);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.watchdog);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.time_picker_dialog, null);
		final TimePicker picker = view.findViewById(R.id.timePicker);

		// A key missing from the arguments reads as 0 or false.
		int hour = getArguments().getInt(HOUR);
		int minute = getArguments().getInt(MINUTE);
		int seconds = getArguments().getInt(SECONDS);
		boolean is24Hour = getArguments().getBoolean(IS_24_HOUR);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);		
		picker.setCurrentSecond(seconds);
		picker.setIs24HourView(is24Hour);
		
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            picker.clearFocus();
            // With no target fragment nothing is reported; a target that does not implement the
            // interface makes this cast throw ClassCastException.
            TimePickerDialogFragment.OnTimeSetListener listener = (TimePickerDialogFragment.OnTimeSetListener) getTargetFragment();
			if(listener != null) {
				listener.onCancel();
			}
		});
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            picker.clearFocus();
            TimePickerDialogFragment.OnTimeSetListener listener = (TimePickerDialogFragment.OnTimeSetListener) getTargetFragment();
			if(listener != null) {
				listener.onTimeSet(picker,picker.getCurrentHour(), picker.getCurrentMinute(), picker.getCurrentSeconds());
			}
		});
		
		Dialog dialog = builder.create();
		// Neither the back key nor an outside touch closes the dialog, so it ends only through one
		// of the two buttons.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
}
