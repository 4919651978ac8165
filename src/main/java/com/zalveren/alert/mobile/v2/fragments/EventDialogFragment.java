/*
 * Shows one alert event in a dialog. The title is the site name plus the event time, and the body
 * is the event message. newInstance stores the site id, server id and event in the arguments, and
 * onCreateDialog reads them back. On OK, the two ids go to the host through EventDialogCallbacks,
 * which the host context must implement.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.io.InvalidObjectException;
import java.text.DateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventDialogFragment extends DialogFragment {

	private final Logger Log = LogManager.getLogger(EventDialogFragment.class);

	private static final String SITE_ID = "BUNDLE_SITE_ID";
	private static final String SERVER_ID = "BUNDLE_SERVER_ID";
	private static final String EVENT = "BUNDLE_EVENT";

	/**
	 * Null before attach and after detach.
	 */
	private EventDialogCallbacks mCallbacks;
	/**
	 * Copied from the arguments in onCreateDialog so the OK handler can pass them back.
	 */
	private long _siteId;
	private long _serverId;
	
	
	public interface EventDialogCallbacks {
	    public void onEventDialogPositiveClick(long siteId, long serverId);
	}
	
	
	/**
	 * Values go into the arguments Bundle, so the fragment can rebuild the dialog from them when
	 * it is recreated.
	 */
	public static EventDialogFragment newInstance(long siteId, long serverId, AlertEvent event) {
		final EventDialogFragment dialog = new EventDialogFragment();
		final Bundle args = new Bundle();
		args.putLong(SITE_ID, siteId);
		args.putLong(SERVER_ID, serverId);
		args.putSerializable(EVENT, event);
		dialog.setArguments(args);
		return dialog;
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
		    mCallbacks = (EventDialogCallbacks) context;
		} catch (ClassCastException e) {
		    throw new ClassCastException("Activity must implement MessageDialogCallbacks.");
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = null;

		try {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

			_siteId = this.getArguments().getLong(SITE_ID);
			_serverId = this.getArguments().getLong(SERVER_ID);
			AlertEvent event = (AlertEvent) getArguments().getSerializable(EVENT);

			String title = null;
			String message = null;

			// A failed site lookup is only logged, and the title then has no site name.
			Site site = null;
			try {
				site = SiteManager.getInstance().getSite(_siteId);

			} catch (InvalidObjectException e) {
				Log.error(e);

			} catch (Exception e) {
				Log.error(e);
			}

			if (site != null) {
				title = site.getName();
			}

			if (event != null) {

				// For example, a site named Plant with an event date gives "Plant (short date,
				// medium time)". With no site the title is just the date in parentheses, and with
				// no date it is the site name or null.
				if(event.getDate() != null) {
					title = (title != null ? title + " (" : "(");
					title += DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(event.getDate().getTime());
					title += ")";
				}

				message = event.getMessage();
			}

			// A missing event or message gives an empty body.
			if(message == null) {
				message = "";
			}


			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.fragment_event, null);

			TextView txtMsg = dialogView.findViewById(R.id.txt_msg);
			txtMsg.setText(message);


			builder.setTitle(title);
			builder.setView(dialogView);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCallbacks.onEventDialogPositiveClick(_siteId, _serverId);
				}
			});


			dialog = builder.create();
			// Only tapping outside the dialog is prevented from closing it.
			dialog.setCanceledOnTouchOutside(false);

		} catch(Exception e) {
			Log.error(e);
		}

		return dialog;
	}

	
	@Override
	public void onDestroyView() {
		Log.trace("->onDestroyView()");
		super.onDestroyView();
		Log.trace("<-onDestroyView");
	}	
	
	
	@Override
	public void onDetach() {
	   mCallbacks = null;
	   super.onDetach();
	}

}
