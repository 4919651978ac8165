/*
 * Shows service messages in a RecyclerView, one row per message, with a date, the text, and bold
 * styling for unread messages. reloadData fills the list from MessageManager, either for a single
 * site chosen through setSiteId or for every site SiteManager returns. A row tap reads the
 * holder's position at the moment of the tap and passes that message to the listener set through
 * setOnClickListener.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.viewholders.MessageRecyclerViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewHolder> {
    private static final Logger Log = LogManager.getLogger(MessageRecyclerViewAdapter.class.getName());
    /**
     * Owned by the adapter and only refilled by reloadData; the adapter's positions index straight
     * into it.
     */
    private final List<ServiceMessage> _messages;
    private final Context _context;
    /**
     * A value of 0 means messages from all sites are loaded.
     */
    private long _siteId;
    private OnItemClickListener _onItemClickListener;

    public MessageRecyclerViewAdapter(Context context) {
        _context = context;
        _siteId = 0;
        _messages = new ArrayList<>();
    }

    @NonNull
    @Override
    public MessageRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_recycler_view_holder, parent, false);
        MessageRecyclerViewHolder viewHolder = new MessageRecyclerViewHolder(view);
        // One listener is set per holder when it is created, and it reads the position at click
        // time, so it stays correct when the holder is reused for other rows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (viewHolder != null && _messages != null) {
                        // This is -1 when the holder is no longer bound, in which case get throws
                        // and the catch below logs it.
                        int position = viewHolder.getAdapterPosition();
                        ServiceMessage item = _messages.get(position);
                        if (_onItemClickListener != null && item != null) {
                            _onItemClickListener.onItemClick(item);
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageRecyclerViewHolder holder, int position) {
        ServiceMessage current = _messages.get(position);

        if (current != null) {
            if (current.getDate() != null) {
                // SHORT date style with MEDIUM time style, in the device's locale.
                String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(current.getDate().getTime());
                holder.date.setText(date);
            } else {
                holder.date.setText("");
            }

            String message = current.getMessage();
            holder.message.setText(message);

            // Both branches set a style because holders are reused, and a read row must not keep
            // an earlier unread row's bold text.
            if (current.getState() == MessageState.Unread) {
                holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
                holder.message.setTypeface(holder.message.getTypeface(), Typeface.BOLD);
            } else {
                holder.date.setTypeface(holder.date.getTypeface(), Typeface.NORMAL);
                holder.message.setTypeface(holder.message.getTypeface(), Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        return _messages.size();
    }

    /**
     * The id only takes effect on the next reloadData call.
     */
    public void setSiteId(long id) {
        _siteId = id;
    }

    public void setOnClickListener(OnItemClickListener listener) {
        this._onItemClickListener = listener;
    }

    /**
     * Does not notify observers, so the caller must refresh the RecyclerView after calling this.
     */
    public void reloadData() {
        try {
            _messages.clear();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
            // The limit is read from default shared preferences, with a resource integer as the
            // fallback.
            int messageLimit = prefs.getInt(_context.getString(R.string.message_limit), _context.getResources().getInteger(R.integer.message_limit_default_value));

            // In all-sites mode the limit applies to each site, so 3 sites with a limit of 50 can
            // give up to 150 messages.
            if (_siteId == 0) {
                List<Site> sites = SiteManager.getInstance().getSiteList();

                // Each site's block is newest first, but the blocks are appended one after
                // another, so the combined list is grouped by site, not sorted by date.
                for (Site site : sites) {
                    List<ServiceMessage> messages = MessageManager.getInstance().getMessageListBySite(site.getId(), "DATE DESC", messageLimit);
                    if (messages.size() > 0) {
                        _messages.addAll(messages);
                    }
                }
            } else {
                List<ServiceMessage> messages = MessageManager.getInstance().getMessageListBySite(_siteId, "DATE DESC", messageLimit);
                if (messages.size() > 0) {
                    _messages.addAll(messages);
                }
            }
        } catch (Exception ex) {
            // If a lookup fails partway, the list keeps whatever was added before the failure.
            Log.error(ex);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ServiceMessage item);
    }
}
