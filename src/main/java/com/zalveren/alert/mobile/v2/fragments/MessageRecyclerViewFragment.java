/*
 * Lists the messages of the selected site in an EmptyRecyclerView and opens a
 * MessageDialogFragment when a row is tapped. onCreateView sets up the view, the adapter and the
 * click handler, and registers with MessageManager; onDestroyView unregisters. onResume passes the
 * selected site id to the adapter and reloads. A created, updated or deleted event whose site id
 * equals the shown one calls refreshView, which reloads on the UI thread.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.MessageRecyclerViewAdapter;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.zalveren.alert.mobile.v2.widgets.EmptyRecyclerView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple {@link Fragment} subclass.
 */
public class MessageRecyclerViewFragment extends BaseFragment implements MessageManager.MessageManagerListener {

    private static final Logger Log = LogManager.getLogger(MessageRecyclerViewFragment.class.getName());

    /**
     * Tag pattern for the message dialog, one tag per site. Site 42 gives "fragment_message_42",
     * and the click handler looks up this tag before opening another dialog.
     */
    private static String FragmentMessageId = "fragment_message_%d";

    /*********** MEMBERS ***********/
    private EmptyRecyclerView _recyclerView;
    private MessageRecyclerViewAdapter _adapter;
    /**
     * Holds -1 until onResume reads the selected site. Events are compared with it exactly.
     */
    private long _siteId = -1;

    public MessageRecyclerViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("->onCreateView(" + inflater + "," + container + "," + savedInstanceState + ")");
        View view = inflater.inflate(R.layout.fragment_message_recycler_view, container, false);

        _recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        _recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        // Tells the RecyclerView that changes in the adapter's contents do not change its own
        // size.
        _recyclerView.setHasFixedSize(true);

        _adapter = new MessageRecyclerViewAdapter(getActivity());

        _adapter.setOnClickListener(new MessageRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ServiceMessage msg) {
                if (msg != null) {
                    // _siteId is read at click time, so the tag follows the site shown now.
                    String tag = String.format(FragmentMessageId, _siteId);

                    // Fragment already existing?
                    MessageDialogFragment fragment = (MessageDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
                    // When a dialog with this tag is already attached, the tap does nothing.
                    if (fragment == null) {
                        // The server id is always 0 from this screen, so the host's callback
                        // receives this site id and 0.
                        fragment = MessageDialogFragment.newInstance(_siteId, 0, msg);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(fragment, tag);
                        // Lets the dialog be added even after the activity has saved its state.
                        // The cost is that the dialog can be missing when that state is restored.
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        });

        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        _recyclerView.setAdapter(_adapter);

        // Paired with the removeListener call in onDestroyView, so each created view registers
        // once.
        MessageManager.getInstance().addListener(this);

        Log.debug("<-onCreateView return" + view);
        return view;
    }

    @Override
    public void onResume() {
        Log.debug("->onResume()");
        super.onResume();
        try {
            _siteId = getSelectedSiteId();
            _adapter.setSiteId(_siteId);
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
     * Manager events call this, and the adapter must be changed on the UI thread. When no activity
     * is attached, the refresh is skipped.
     */
    private void refreshView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDisplay();
                }
            });
        }
    }

    private void updateDisplay() {
        // The adapter reloads its messages for its site id, then notifyDataSetChanged rebinds
        // every row. A change to the data alone would not redraw the list.
        _adapter.reloadData();
        _adapter.notifyDataSetChanged();
    }

    /*********** MESSAGE MANAGER EVENT HANDLER ***********/

    @Override
    public void onMessageCreated(Object sender, final long siteId, final ServiceMessage message) {
        Log.debug("->onMessageCreated(" + sender + "," + message + ")");
        // Only an exact site match refreshes; 0 gets no special meaning here, unlike in
        // MessageListFragment. The comparison runs on the calling thread when the event arrives.
        if (siteId == _siteId) {
            refreshView();
        }
        Log.debug("<-onMessageCreated");
    }

    @Override
    public void onMessageUpdated(Object sender, final long siteId, final ServiceMessage message) {
        Log.debug("->onMessageUpdated(" + sender + "," + message + ")");
        // Same exact-match filter as onMessageCreated.
        if (siteId == _siteId) {
            refreshView();
        }
        Log.debug("<-onMessageUpdated");
    }

    @Override
    public void onMessageDeleted(Object sender, final long siteId, long messageId) {
        Log.debug("->onMessageDeleted(" + sender + "," + messageId + ")");
        // Same exact-match filter as onMessageCreated. The message id is only logged.
        if (siteId == _siteId) {
            refreshView();
        }
        Log.debug("<-onMessageDeleted");
    }

}
