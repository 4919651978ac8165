/*
 * Binds alarms to RecyclerView rows for one site, or for all sites when the site id is 0.
 * reloadData refills the list from AlarmManager using the filter and sort preferences; the caller
 * then notifies the RecyclerView. onBindViewHolder builds a date label relative to today and a
 * message from the alarm state. It also shows the action buttons that state allows and routes
 * their taps to OnAlarmClickListener with the current site id and the alarm id. setSiteId has to
 * be called before reloadData to pick the site.
 */
package com.zalveren.alert.mobile.v2.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.viewholders.AlarmRecyclerViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmRecyclerViewAdapter extends RecyclerView.Adapter<AlarmRecyclerViewHolder> {
    private final static Logger Log = LogManager.getLogger(AlarmRecyclerViewAdapter.class);
    /**
     * Owned by the adapter and refilled in place by reloadData; after a reload it holds only
     * alarms that have an alarm time.
     */
    private final List<Alarm> _alarms;
    private final Context _context;
    /**
     * Must be set before any action button is tapped, because the click handlers call it without a
     * null check.
     */
    private OnAlarmClickListener _onAlarmClickListener;
    /**
     * 0 means all sites. The field is read when a button is tapped, not when the row is bound, so
     * a later setSiteId changes the site id passed for rows already on screen.
     */
    private long _siteId;

    public AlarmRecyclerViewAdapter(Context context) {
        this._context = context;
        _siteId = 0;
        _alarms = new ArrayList<>();
    }

    public void setOnAlarmClickListener(OnAlarmClickListener onAlarmClickListener) {
        this._onAlarmClickListener = onAlarmClickListener;
    }

    @Override
    public AlarmRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_recycler_view_holder, parent, false);
        return new AlarmRecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AlarmRecyclerViewHolder holder, int position) {
        // A null alarm binds nothing, so a recycled holder keeps its previous content and
        // listeners.
        final Alarm alarm = _alarms.get(position);
        if (alarm != null) {
            int priority = alarm.getPriority();
            int color = PreferenceHelper.getInstance().getColorForPriority(priority);
            holder.priority.setBackgroundColor(color);
            // A white priority colour hides the priority strip completely instead of painting it
            // white.
            if (color == Color.WHITE)
                holder.priority.setVisibility(View.GONE);
            else
                holder.priority.setVisibility(View.VISIBLE);
            String date = "";
            if (alarm.getAlarmTime() != null) {
                // Date label by calendar day. With today = 100: day 100 shows the time, 99 shows
                // "yesterday", 94 to 98 show the weekday name, and anything else shows the short
                // date.
                int alarmDayYear = DateUtils.dayNumber(alarm.getAlarmTime());
                // The comparisons use plain day numbers, so a day after today falls through every
                // branch: with today = 100, day 101 shows the short date.
                int nowDayYear = DateUtils.dayNumber(GregorianCalendar.getInstance());
                if (alarmDayYear == nowDayYear) {
                    date = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(alarm.getAlarmTime().getTime());
                } else if (alarmDayYear > (nowDayYear - 2) && alarmDayYear <= (nowDayYear - 1)) {
                    date = _context.getResources().getString(R.string.str_yesterday);
                } else if (alarmDayYear > (nowDayYear - 7) && alarmDayYear <= (nowDayYear - 2)) {
                    int alarmWeekDay = alarm.getAlarmTime().get(Calendar.DAY_OF_WEEK);
                    // Each Calendar weekday constant maps to its own string resource; the weekday
                    // is taken from the alarm's own Calendar.
                    switch (alarmWeekDay) {
                        case Calendar.SUNDAY:
                            date = _context.getResources().getString(R.string.str_sunday);
                            break;
                        case Calendar.MONDAY:
                            date = _context.getResources().getString(R.string.str_monday);
                            break;
                        case Calendar.TUESDAY:
                            date = _context.getResources().getString(R.string.str_tuesday);
                            break;
                        case Calendar.WEDNESDAY:
                            date = _context.getResources().getString(R.string.str_wednesday);
                            break;
                        case Calendar.THURSDAY:
                            date = _context.getResources().getString(R.string.str_thursday);
                            break;
                        case Calendar.FRIDAY:
                            date = _context.getResources().getString(R.string.str_friday);
                            break;
                        case Calendar.SATURDAY:
                            date = _context.getResources().getString(R.string.str_saturday);
                            break;
                    }
                } else {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    date = df.format(alarm.getAlarmTime().getTime());
                }
                holder.date.setText(date);
            } else {
                holder.date.setText("");
            }
            String msg = "";
            // The state picks both the message and the buttons shown: ack and ignore for states
            // not yet acknowledged, erase for the others; comment is hidden in every state.
            switch (alarm.getAlarmState()) {
                case InactiveNoAck:
                    msg = alarm.getResetMessage();
                    // An empty or missing reset message falls back to the main message.
                    if (msg == null || msg.isEmpty())
                        msg = alarm.getMessage();
                    // Year 1970 counts as "no time set". A real reset time is appended in the
                    // MEDIUM time format, for example the message followed by the lower-cased
                    // txt_reset_at string and "10:15:30".
                    if (alarm.getResetTime() != null && alarm.getResetTime().get(Calendar.YEAR) != 1970) {
                        msg += " ";
                        msg += _context.getString(R.string.txt_reset_at).toLowerCase();
                        msg += " ";
                        msg += DateFormat.getTimeInstance(DateFormat.MEDIUM).format(alarm.getResetTime().getTime());
                    }
                    // The ack button stays only while no ack time has been recorded for the
                    // inactive alarm.
                    if (alarm.getAckTime() == null || alarm.getAckTime().get(Calendar.YEAR) == 1970)
                        holder.btnAck.setVisibility(View.VISIBLE);
                    else
                        holder.btnAck.setVisibility(View.GONE);
                    holder.btnIgnore.setVisibility(View.VISIBLE);
                    holder.btnComment.setVisibility(View.GONE);
                    holder.btnErase.setVisibility(View.GONE);
                    break;
                case ActiveNoAck:
                    msg = alarm.getMessage();
                    holder.btnAck.setVisibility(View.VISIBLE);
                    holder.btnIgnore.setVisibility(View.VISIBLE);
                    holder.btnComment.setVisibility(View.GONE);
                    holder.btnErase.setVisibility(View.GONE);
                    break;
                // The text becomes the ack message, or the main message if that is empty, then the
                // lower-cased txt_ack_by string and the user, then txt_ack_at and the ack time;
                // each part is added only when its value is present.
                case ActiveAck:
                    msg = alarm.getAckMessage();
                    if (msg == null || msg.isEmpty())
                        msg = alarm.getMessage();
                    if (alarm.getAckUser() != null && !alarm.getAckUser().isEmpty()) {
                        msg += " ";
                        msg += _context.getString(R.string.txt_ack_by).toLowerCase();
                        msg += " ";
                        msg += alarm.getAckUser();
                    }
                    if (alarm.getAckTime() != null && alarm.getAckTime().get(Calendar.YEAR) != 1970) {
                        msg += " ";
                        msg += _context.getString(R.string.txt_ack_at).toLowerCase();
                        msg += " ";
                        msg += DateFormat.getTimeInstance(DateFormat.MEDIUM).format(alarm.getAckTime().getTime());
                    }
                    holder.btnAck.setVisibility(View.GONE);
                    holder.btnIgnore.setVisibility(View.GONE);
                    holder.btnComment.setVisibility(View.GONE);
                    holder.btnErase.setVisibility(View.VISIBLE);
                    break;
                default:
                    msg = alarm.getMessage();
                    holder.btnAck.setVisibility(View.GONE);
                    holder.btnIgnore.setVisibility(View.GONE);
                    holder.btnComment.setVisibility(View.GONE);
                    holder.btnErase.setVisibility(View.VISIBLE);
                    break;
            }
            holder.msg.setText(msg);
            // The button is hidden when there is no location; the listener reads the location
            // again at tap time.
            holder.btnLocation.setVisibility(alarm.getLocation() == null ? View.GONE : View.VISIBLE);
            holder.btnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Location loc = alarm.getLocation();
                    if (loc != null) {
                        double latitude = loc.getLatitude();
                        double longitude = loc.getLongitude();
                        // For latitude 48.1 and longitude 11.5 this gives
                        // "geo:48.1,11.5?q=48.1,11.5", the point repeated as the query.
                        Uri mapUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
                        if (mapUri != null) {
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                            try {
                                _context.startActivity(mapIntent);
                            } catch (ActivityNotFoundException ex) {
                                Log.error(ex);
                            }
                        }
                    }
                }
            });
            // Every bind replaces the listeners, so a recycled holder acts on the alarm it now
            // shows rather than the one it showed before.
            holder.btnAck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onAlarmClickListener.onAck(_siteId, alarm.getId());
                }
            });
            holder.btnIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onAlarmClickListener.onIgnore(_siteId, alarm.getId());
                }
            });
            holder.btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onAlarmClickListener.onComment(_siteId, alarm.getId());
                }
            });
            holder.btnErase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onAlarmClickListener.onErase(_siteId, alarm.getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return _alarms.size();
    }

    public void setSiteId(long siteId) {
        _siteId = siteId;
    }

    /**
     * Rebuilds _alarms from AlarmManager using the stored filter and sort preferences. It does not notify the
     * RecyclerView, so callers must do that after it returns.
     */
    public void reloadData() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
            String alarmSortOrder = null;
            // These defaults apply when prefs is null: acknowledged alarms shown, active and
            // masked alarms hidden, and a null sort order passed on.
            boolean showAck = true, showActive = false, showMasked = false;
            if (prefs != null) {
                // The filter preferences, as the alarm list applies them
                final String pref_filter_ack = _context.getResources().getString(R.string.pref_filter_ack);
                if (pref_filter_ack != null) {
                    showAck = prefs.getBoolean(_context.getResources().getString(R.string.pref_filter_ack), true);
                }
                final String pref_filter_active = _context.getResources().getString(R.string.pref_filter_active);
                if (pref_filter_active != null) {
                    showActive = prefs.getBoolean(_context.getResources().getString(R.string.pref_filter_active), false);
                }
                final String pref_filter_masked = _context.getResources().getString(R.string.pref_filter_masked);
                if (pref_filter_masked != null) {
                    showMasked = prefs.getBoolean(_context.getResources().getString(R.string.pref_filter_masked), false);
                }
                final String alarm_list_sort = _context.getResources().getString(R.string.alarm_list_sort);
                if (alarm_list_sort != null) {
                    // The stored sort text, or "ALARM_TIME DESC" when unset, is passed to
                    // AlarmManager unchanged.
                    alarmSortOrder = prefs.getString(_context.getResources().getString(R.string.alarm_list_sort), "ALARM_TIME DESC");
                }
            }
            // The list is cleared first, so an exception further on leaves it partly filled; the
            // error is only logged.
            _alarms.clear();
            // Site 0 joins each site's list in SiteManager order. Each site's list is sorted on
            // its own, and the joined list is not sorted again across sites.
            if (_siteId == 0) {
                for (Site site : SiteManager.getInstance().getSiteList()) {
                    List<Alarm> list = AlarmManager.getInstance().getAlarmListBySite(site.getId(), showActive, showAck, showMasked, alarmSortOrder);
                    if (list.size() > 0) {
                        List<Alarm> tmpList = new ArrayList<>();
                        // Alarms without an alarm time are dropped, so every row that is bound has
                        // a date to show.
                        for (Alarm a : list) {
                            if (a.getAlarmTime() != null)
                                tmpList.add(a);
                        }
                        _alarms.addAll(tmpList);
                    }

                }
            } else {
                List<Alarm> list = AlarmManager.getInstance().getAlarmListBySite(_siteId, showActive, showAck, showMasked, alarmSortOrder);
                if (list.size() > 0) {
                    List<Alarm> tmpList = new ArrayList<>();
                    for (Alarm a : list) {
                        if (a.getAlarmTime() != null)
                            tmpList.add(a);
                    }
                    _alarms.addAll(tmpList);
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Each callback receives the site id as it stood at tap time, which is 0 in the all-sites
     * view, together with the alarm id.
     */
    public interface OnAlarmClickListener {
        void onAck(final long siteId, final int alarmId);

        void onIgnore(final long siteId, final int alarmId);

        void onComment(final long siteId, final int alarmId);

        void onErase(final long siteId, final int alarmId);
    }
}
