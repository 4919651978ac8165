/*
 * Shows one service message in a dialog whose only button acknowledges it. newInstance stores the
 * site id, the server id and the message in the arguments bundle. onAttach requires the host to
 * implement MessageDialogCallbacks. onCreateView reads the arguments back, picks a title (the
 * sender name, or else the site's name) and wires the button. A click marks the message Read,
 * saves it through MessageManager, then passes the site and server ids to the host.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.io.InvalidObjectException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageDialogFragment extends DialogFragment {

    private final Logger Log = LogManager.getLogger(MessageDialogFragment.class);

    /**
     * Keys that newInstance writes and onCreateView reads. Because the values live in the
     * arguments, they are still there when the fragment is recreated.
     */
    private static final String SITE_ID = "BUNDLE_SITE_ID";

    private static final String SERVER_ID = "BUNDLE_SERVER_ID";

    private static final String MESSAGE = "BUNDLE_MESSAGE";

    /**
     * The host activity, set in onAttach and cleared in onDetach, and told when the button is
     * clicked.
     */
    private MessageDialogCallbacks mCallbacks;

    private long _siteId;

    private long _serverId;

    /**
     * Must be implemented by any activity that hosts this dialog. It receives the same site and
     * server ids that were given to newInstance.
     */
    public interface MessageDialogCallbacks {
        void onMessageDialogPositiveClick(long siteId, long serverId);
    }

    /**
     * Create the dialog through this method rather than the constructor, so that onCreateView
     * finds its arguments. The message is stored with putSerializable.
     */
    public static MessageDialogFragment newInstance(long siteId, long serverId, ServiceMessage message) {
        MessageDialogFragment fragmentDialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putLong(SITE_ID, siteId);
        args.putLong(SERVER_ID, serverId);
        args.putSerializable(MESSAGE, message);
        fragmentDialog.setArguments(args);

        return fragmentDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later when the button is clicked.
            mCallbacks = (MessageDialogFragment.MessageDialogCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MessageDialogCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.trace("->onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        View view = inflater.inflate(R.layout.fragment_message, container);
        TextView txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        Button btnClose = (Button) view.findViewById(R.id.btn_ack);

        try {
            // If the fragment was made without newInstance, getArguments() is null. The catch
            // below then logs the error, and the view is returned without a title, text or click
            // handler.
            _siteId = getArguments().getLong(SITE_ID);
            _serverId = getArguments().getLong(SERVER_ID);
            final ServiceMessage serviceMessage = (ServiceMessage) getArguments().getSerializable(MESSAGE);
            String title = null;
            String msg = null;

            if (serviceMessage != null) {
                title = serviceMessage.getSenderName();
                msg = serviceMessage.getMessage();
            }

            // When the sender name is missing or empty, the title falls back to the site's name.
            // If the lookup throws or finds no site, the title stays null.
            if (title == null || "".equals(title)) {
                Site site = null;
                try {
                    site = SiteManager.getInstance().getSite(_siteId);
                } catch (InvalidObjectException iex) {
                    Log.error(iex);
                } catch (Exception ex) {
                    Log.error(ex);
                }
                if (site != null)
                    title = site.getName();
            }
            // A null message body is shown as empty text.
            if (msg == null) {
                msg = "";
            }

            getDialog().setTitle(title);

            txtMsg.setText(msg);
            btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (serviceMessage != null) {
                            // The state is set on the message taken from the arguments before it
                            // is saved, so the stored copy becomes Read.
                            serviceMessage.setState(MessageState.Read);
                            MessageManager.getInstance().updateMessage(_siteId, serviceMessage, serviceMessage);
                        }
                        // The host is called even when there was no message. If the save throws,
                        // this call is skipped.
                        mCallbacks.onMessageDialogPositiveClick(_siteId, _serverId);
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            });

            // Taps outside the dialog do not dismiss it.
            getDialog().setCanceledOnTouchOutside(false);
        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.trace("<-onCreateView return " + view);
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.trace("->onDestroyView()");
        super.onDestroyView();
        Log.trace("<-onDestroyView");
    }

    @Override
    public void onDetach() {
        // Dropped on detach, so the dialog keeps no reference to a host it has left.
        mCallbacks = null;
        super.onDetach();
    }
}
