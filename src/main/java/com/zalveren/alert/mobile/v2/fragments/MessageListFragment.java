/*
 * Lists the messages of the selected site in an ATableView that a MessageListTableViewDataSource
 * fills. onCreateView builds the table and data source, adds the table to the layout's content
 * frame and registers with MessageManager; onDestroyView unregisters. onResume passes the selected
 * site id to the data source and reloads. Each created, updated or deleted event for that site, or
 * for any site when the id is 0, reloads again on the UI thread. Row taps do nothing.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.MessageListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.view.ATableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple {@link Fragment} subclass.
 */
public class MessageListFragment extends BaseFragment implements MessageManager.MessageManagerListener {

    private static final Logger Log = LogManager.getLogger(MessageListFragment.class.getName());

    private static final int REQUEST_GET_ALARM_HISTO_STATE = 1;

    /*********** MEMBERS ***********/
    private MessageListTableViewDataSource _dataSource;
    private ATableView _tableView;
    /**
     * Holds -1 until onResume reads the selected site. In the event filters below, 0 means every
     * event refreshes the list.
     */
    private long _siteId = -1;

    public MessageListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("->onCreateView(" + inflater + "," + container + "," + savedInstanceState + ")");
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);

        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        _dataSource = new MessageListTableViewDataSource(getActivity());
        _tableView.setDataSource(_dataSource);
        _tableView.setDelegate(new BaseDelegate() {
            @Override
            public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
            }
        });

        // The table goes into the frame that has id android.R.id.content inside this fragment's
        // own layout.
        FrameLayout container2 = (FrameLayout) rootView.findViewById(android.R.id.content);
        container2.addView(_tableView);

        // Registered once per view creation and removed in onDestroyView, so each registration has
        // a matching removal. Events that arrive before the first onResume are checked against -1.
        MessageManager.getInstance().addListener(this);

        Log.debug("<-onCreateView return" + rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        Log.debug("->onResume()");
        super.onResume();

        try {
            _siteId = getSelectedSiteId();
            _dataSource.setSiteId(_siteId);
            updateDisplay();
        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.debug("<-onResume");
    }

    @Override
    public void onDestroyView() {
        Log.debug("->onDestroyView()");

        MessageManager.getInstance().removeListener(this);

        super.onDestroyView();

        Log.debug("<-onDestroyView");
    }

    /**
     * The data source reloads for its site id first, then the table redraws from it. In the
     * reverse order the table would draw the old rows.
     */
    private void updateDisplay() {
        _dataSource.reloadData();
        _tableView.reloadData();
    }

    /*********** MESSAGE MANAGER EVENT HANDLER ***********/

    @Override
    public void onMessageCreated(Object sender, final long siteId, final ServiceMessage message) {
        Log.debug("->onMessageCreated(" + sender + "," + message + ")");
        // Table changes must happen on the UI thread. runOnUiThread runs the refresh at once when
        // already on that thread and queues it otherwise. Events that arrive while no activity is
        // attached are dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Showing site 5, an event for site 5 reloads and one for site 7 is ignored;
                    // with _siteId 0 both reload. _siteId is read when the runnable runs, not when
                    // the event arrived.
                    if (_siteId == 0 || siteId == _siteId) {
                        updateDisplay();
                    }
                }
            });
        }

        Log.debug("<-onMessageCreated");
    }

    @Override
    public void onMessageUpdated(Object sender, final long siteId, final ServiceMessage message) {
        Log.debug("->onMessageUpdated(" + sender + "," + message + ")");
        // Same thread move and site filter as onMessageCreated.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_siteId == 0 || siteId == _siteId) {
                        updateDisplay();
                    }
                }
            });
        }

        Log.debug("<-onMessageUpdated");
    }

    @Override
    public void onMessageDeleted(Object sender, final long siteId, long messageId) {
        Log.debug("->onMessageDeleted(" + sender + "," + messageId + ")");
        // Same thread move and site filter as onMessageCreated. The deleted message's id is only
        // logged.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_siteId == 0 || siteId == _siteId) {
                        updateDisplay();
                    }
                }
            });
        }

        Log.debug("<-onMessageDeleted");
    }

}
