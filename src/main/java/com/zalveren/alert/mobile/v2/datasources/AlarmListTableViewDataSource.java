/*
 * Supplies an alarm table with its sections, headers and cells from alarms grouped by site.
 * reloadData reads the filter and sort preferences and asks the site and alarm managers for each
 * site's alarms. It drops alarms without an alarm time, optionally keeps only those whose message
 * contains the filter text, and stores each site's result in a map ordered by SiteComparator,
 * notifying the registered fragment after every store. The table callbacks read that map, treating
 * a site's position in iteration order as its section number and an alarm's list position as its
 * row. _siteId and _showAll shape the data only when reloadData runs, while _siteId is also read
 * directly by the header and section-count callbacks.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.cells.AlarmListCell;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.fragments.AlarmListFragment;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.helpers.SiteComparator;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmListTableViewDataSource extends ATableViewDataSource {
    private static final Logger Log = LogManager.getLogger(AlarmListTableViewDataSource.class);

    /**
     * Zero selects every site, each as its own section; any other value selects that single site
     * and one section.
     */
    private long _siteId;
    /**
     * When true, reloadData uses the sort-only alarm query, and the acknowledged, active and
     * masked preference flags play no part.
     */
    private boolean _showAll;
    private final Context _context;
    /**
     * Keys are ordered by SiteComparator, and this iteration order defines section numbers. Only
     * sites whose query returned at least one alarm get an entry, though that entry's list can be
     * empty after filtering.
     */
    private final Map<Site, List<Alarm>> _siteToAlarms;
    /**
     * Optional; while it is null, reloads fill the map without notifying anyone.
     */
    private AlarmListFragment tableViewUpdater;

    public AlarmListTableViewDataSource (Context context)
    {
        _context = context;
        _siteId = 0;
        _showAll = false;
        _siteToAlarms = new TreeMap<>(new SiteComparator());
    }

    /**
     * Affects the data on the next reloadData, but the header and section-count callbacks see the
     * new value at once.
     */
    public void setSiteId (long siteId)
    {
        _siteId = siteId;
    }

    public void setShowAll (boolean showAll)
    {
        _showAll = showAll;
    }

    /**
     * Walks the map in key order to the entry at the given section. Returns null for a null path
     * or for a section at or beyond the number of sites; for a map ordered A, B, C, section 1
     * gives B.
     */
    public Site getSite(NSIndexPath indexPath) {
        Site site = null;
        if (indexPath != null) {
            int section = 0;
            for (Map.Entry<Site, List<Alarm>> siteAlarmLists : _siteToAlarms.entrySet()) {
                if (section == indexPath.getSection()) {
                    site = siteAlarmLists.getKey();
                    break;
                }
                ++section;
            }
        }
        return site;
    }

    /**
     * Finds the section's list the same way as getSite, then walks it to the row; a null path, a
     * missing section or a row past the list end all give null. With A holding 2 alarms and B
     * holding 4, section 1 row 3 returns B's fourth alarm.
     */
    public Alarm getAlarm (NSIndexPath indexPath)
    {
        Alarm alarm = null;
        if (indexPath != null) {
            int section = 0, row;
            for (Map.Entry<Site, List<Alarm>> siteAlarmLists : _siteToAlarms.entrySet()) {
                List<Alarm> alarms = siteAlarmLists.getValue();

                if (section == indexPath.getSection()) {
                    row = 0;
                    for (Alarm item : alarms) {
                        if (row == indexPath.getRow()) {
                            alarm = item;
                            break;
                        }
                        ++row;
                    }
                    break;
                }
                ++section;
            }
        }

        return alarm;
    }

    /**
     * Rebuilds the map from scratch using the current site id and show-all mode. A null or empty
     * filter keeps every alarm that has an alarm time; otherwise matching is a case-sensitive
     * substring test on the message, and alarms with a null message are dropped. Any exception is
     * logged and swallowed, leaving the map with whatever sites were stored before the failure.
     */
    public void reloadData (String filter)
    {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_context);
            // These starting values stand only when no preferences object is available; otherwise
            // each is replaced by the stored value or by the getBoolean default passed below.
            boolean showAck = true, showActive = true, showMasked = false;
            String sort = null;
            if (sharedPref != null) {
                showAck = sharedPref.getBoolean(_context.getResources().getString(R.string.pref_filter_ack), true);
                showActive = sharedPref.getBoolean(_context.getResources().getString(R.string.pref_filter_active), false);
                showMasked = sharedPref.getBoolean(_context.getResources().getString(R.string.pref_filter_masked), false);
                // The sort string is passed unchanged to AlarmManager in both query modes.
                sort = sharedPref.getString(_context.getResources().getString(R.string.alarm_list_sort), "ALARM_TIME DESC");
            }

            // Clearing first makes sites that no longer have alarms disappear instead of keeping
            // stale rows.
            _siteToAlarms.clear();

            // The table is refreshed after each site's alarm list is added
            if (_siteId == 0) {
                // A null or empty site list leaves the map empty, so the table shows one empty
                // section titled with a zero count.
                List<Site> siteList = SiteManager.getInstance().getSiteList();
                if (siteList != null && siteList.size() > 0) {
                    if (!_showAll) {
                        for (Site site : siteList) {
                            // A site whose query returns no alarms gets no map entry and therefore
                            // no section.
                            List<Alarm> alarmList = AlarmManager.getInstance().getAlarmListBySite(site.getId(), showActive, showAck, showMasked, sort);
                            if (alarmList.size() > 0) {
                                List<Alarm> validAlarms = new ArrayList<>();
                                // Alarms with no alarm time are dropped before text filtering and
                                // never reach the table.
                                for (Alarm alarm : alarmList)
                                    if (alarm.getAlarmTime() != null)
                                        validAlarms.add(alarm);
                                if (filter != null && !filter.isEmpty()) {
                                    List<Alarm> filteredAlarms = new ArrayList<>();
                                    for (Alarm item : validAlarms) {
                                        if (item.getMessage() != null && item.getMessage().contains(filter))
                                            filteredAlarms.add(item);
                                    }
                                    // tmpList ends up holding exactly the filtered alarms in query
                                    // order; if none matched, the site is still stored with an
                                    // empty list and shows as an empty section.
                                    List<Alarm> tmpList = new ArrayList<>(validAlarms);
                                    tmpList.clear();
                                    tmpList.addAll(filteredAlarms);
                                    _siteToAlarms.put(site, tmpList);
                                    updateTableView();
                                }
                                else {
                                    _siteToAlarms.put(site, validAlarms);
                                    updateTableView();
                                }
                            }
                        }
                    }
                    else {
                        for (Site site : siteList) {
                            // Only the sort is passed here, so the acknowledged, active and masked
                            // preferences read above have no effect in show-all mode.
                            List<Alarm> alarmList = AlarmManager.getInstance().getAlarmListBySite(site.getId(), sort);
                            if (alarmList.size() > 0) {
                                List<Alarm> validAlarms = new ArrayList<>();
                                for (Alarm alarm : alarmList)
                                    if (alarm.getAlarmTime() != null)
                                        validAlarms.add(alarm);
                                if (filter != null && !filter.isEmpty()) {
                                    List<Alarm> filteredAlarms = new ArrayList<>();
                                    for (Alarm item : validAlarms) {
                                        if (item.getMessage() != null && item.getMessage().contains(filter))
                                            filteredAlarms.add(item);
                                    }
                                    List<Alarm> tmpList = new ArrayList<>(validAlarms);
                                    tmpList.clear();
                                    tmpList.addAll(filteredAlarms);
                                    _siteToAlarms.put(site, tmpList);
                                    updateTableView();
                                } else {
                                    _siteToAlarms.put(site, validAlarms);
                                    updateTableView();
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (!_showAll) {
                    // The site is looked up by id; if the lookup returns null, site.getId()
                    // throws, the catch below logs it, and the map stays empty.
                    Site site = SiteManager.getInstance().getSite(_siteId);
                    List<Alarm> alarmList = AlarmManager.getInstance().getAlarmListBySite(site.getId(), showActive, showAck, showMasked, sort);
                    if (alarmList.size() > 0) {
                        List<Alarm> validAlarms = new ArrayList<>();
                        for (Alarm alarm : alarmList)
                            if (alarm.getAlarmTime() != null)
                                validAlarms.add(alarm);

                        if (filter != null && !filter.isEmpty()) {
                            List<Alarm> filteredAlarms = new ArrayList<>();
                            for (Alarm item : validAlarms) {
                                if (item.getMessage() != null && item.getMessage().contains(filter))
                                    filteredAlarms.add(item);
                            }
                            List<Alarm> tmpList = new ArrayList<>(validAlarms);
                            tmpList.clear();
                            tmpList.addAll(filteredAlarms);
                            _siteToAlarms.put(site, tmpList);
                            updateTableView();
                        }
                        else {
                            _siteToAlarms.put(site, validAlarms);
                            updateTableView();
                        }
                    }
                }
                else {
                    // Same single-site lookup as the filtered branch, paired with the sort-only
                    // query.
                    Site site = SiteManager.getInstance().getSite(_siteId);
                    List<Alarm> alarmList = AlarmManager.getInstance().getAlarmListBySite(site.getId(), sort);
                    if (alarmList.size() > 0) {
                        List<Alarm> validAlarms = new ArrayList<>();
                        for (Alarm alarm : alarmList)
                            if (alarm.getAlarmTime() != null)
                                validAlarms.add(alarm);

                        if (filter != null && !filter.isEmpty()) {
                            List<Alarm> filteredAlarms = new ArrayList<>();
                            for (Alarm item : validAlarms) {
                                if (item.getMessage() != null && item.getMessage().contains(filter))
                                    filteredAlarms.add(item);
                            }
                            List<Alarm> tmpList = new ArrayList<>(validAlarms);
                            tmpList.clear();
                            tmpList.addAll(filteredAlarms);
                            _siteToAlarms.put(site, tmpList);
                            updateTableView();
                        } else {
                            _siteToAlarms.put(site, validAlarms);
                            updateTableView();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are only logged, and callers get no signal that the reload stopped early.
            Log.error (e);
        }
    }

    /**
     * The fragment is notified through its reloadData after each site entry is stored.
     */
    public void setTableViewUpdater (AlarmListFragment fragment)
    {
        tableViewUpdater = fragment;
    }

    /**
     * Runs once per stored site, so a multi-site load notifies the fragment several times while
     * the map is still only partly filled.
     */
    private void updateTableView ()
    {
        if (tableViewUpdater != null)
            tableViewUpdater.reloadData();
    }

    /**
     * In all-sites mode each map entry is one section; single-site mode and an empty map both
     * report a single section.
     */
    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        if (_siteId == 0 && _siteToAlarms != null && _siteToAlarms.size() > 0)
            return _siteToAlarms.size();
        else
            return 1;
    }

    /**
     * Builds the header from the tab_alarms string. In all-sites mode it appends the site name and
     * alarm count, so a site named North holding 3 alarms gives the tab title followed by " /
     * North (3)". In single-site mode only the count is appended, an empty map appends " (0)", and
     * a section past the last entry leaves the bare title.
     */
    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        String title = _context.getString(R.string.tab_alarms);
        if (_siteId == 0 && _siteToAlarms != null && _siteToAlarms.size() > 0) {
            int idx = 0;
            for (Map.Entry<Site, List<Alarm>> items : _siteToAlarms.entrySet()) {
                if (idx == section) {
                    Site site = items.getKey();
                    if (site != null) {
                        title += String.format(" / %s", site.getName());
                        List<Alarm> alarms = items.getValue();
                        if (alarms != null)
                            title += String.format(" (%d)", alarms.size());
                    }
                    break;
                }
                ++idx;
            }
        }
        else if (_siteToAlarms != null && _siteToAlarms.size() > 0) {
            // Matching by id ties the count to the selected site; if no key has that id, the bare
            // title is returned.
            for (Site site : _siteToAlarms.keySet()) {
                if (site.getId() == _siteId) {
                    List<Alarm> alarms = _siteToAlarms.get(site);
                    if (alarms != null)
                        title += String.format(" (%d)", alarms.size());
                    break;
                }
            }
        }
        else
            title += " (0)";

        return title;
    }

    /**
     * Returns the size of the list at the section's iteration position, or 0 when the map is empty
     * or the section is past the last entry. In single-site mode reloadData stores at most one
     * site, so only section 0 can have rows.
     */
    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        int rowCount = 0;
        if (_siteToAlarms != null && _siteToAlarms.size() > 0) {
            int idx = 0;
            for (Map.Entry<Site, List<Alarm>> items : _siteToAlarms.entrySet()) {
                List<Alarm> alarms = items.getValue();
                if (idx == section) {
                    rowCount = alarms.size();
                    break;
                }
                ++idx;
            }
        }

        return rowCount;
    }

    /**
     * Reuses or creates an AlarmListCell, sets its accessory from the table's selection mode, then
     * fills icon, message, background colour and time from the alarm at the path. A dequeued cell
     * of another class, or a path with no alarm, is returned with only the accessory set.
     */
    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        // Every cell uses this one identifier, and the instanceof check below guards the content
        // fill-in for whatever the reuse pool returns.
        ATableViewCell cell = dequeueReusableCellWithIdentifier("CellIdentifier");
        if (cell == null)
            cell = new AlarmListCell(ATableViewCell.ATableViewCellStyle.Default, "CellIdentifier", _context);

        // Single selection puts a checkmark only on the currently selected row, multiple selection
        // on every row in the selected list, and with neither each row shows a disclosure
        // indicator.
        if (tableView.getAllowsSelection()) {
            NSIndexPath indexPathForSelectedRow = tableView
                    .getIndexPathForSelectedRow();

            if (indexPathForSelectedRow != null
                    && indexPathForSelectedRow.equals(indexPath)) {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
            } else {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
            }
        } else if (tableView.getAllowsMultipleSelection()) {
            ArrayList<NSIndexPath> indexPathsForSelectedRows = tableView
                    .getIndexPathsForSelectedRows();

            if (indexPathsForSelectedRows != null
                    && indexPathsForSelectedRows.contains(indexPath)) {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.Checkmark);
            } else {
                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
            }
        } else {
            cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);
        }

        if (_siteToAlarms != null && _siteToAlarms.size() > 0) {
            Alarm alarm = getAlarm(indexPath);
            if (alarm != null && cell instanceof AlarmListCell) {
                AlarmListCell alarmVH = (AlarmListCell)cell;
                alarmVH.setTag (alarm);

                String message = alarm.getMessage();
                Drawable icon = null;
                // Any state other than the three named ones falls to the default icon.
                switch (alarm.getAlarmState())
                {
                    case InactiveNoAck:
                        icon = _context.getResources().getDrawable(R.drawable.inactive_no_ack);
                        break;
                    case ActiveNoAck:
                        icon = _context.getResources().getDrawable(R.drawable.active_no_ack);
                        break;
                    case ActiveAck:
                        icon = _context.getResources().getDrawable(R.drawable.active_ack);
                        // The acknowledging user is appended only for acknowledged active alarms,
                        // only when that display preference is on, and only when the user is
                        // non-null and non-empty; the message then reads as itself, the ack-by
                        // text and the user name, separated by spaces.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (_context);
                        if (sharedPref != null && sharedPref.getBoolean(_context.getResources().getString(R.string.pref_alarm_display_ack_user_on_list), false)) {
                            if (alarm.getAckUser() != null && !alarm.getAckUser().equals(""))
                                message += " " + _context.getString(R.string.txt_ack_by) + " " + alarm.getAckUser();
                        }
                        break;
                    default:
                        icon = _context.getResources().getDrawable(R.drawable.alarm_none);
                        break;
                }
                // A masked alarm shows the mask icon whatever its state, because this replaces the
                // icon chosen by the switch.
                if (alarm.isMasked())
                    icon = _context.getResources().getDrawable(R.drawable.mask);

                if (icon != null)
                    alarmVH.getAlarmImg().setImageDrawable(icon);

                alarmVH.getAlarmMessage().setText(message);

                // The background colour comes from the priority-to-colour mapping provided by
                // PreferenceHelper.
                int priority = alarm.getPriority();
                cell.setBackgroundColor(PreferenceHelper.getInstance().getColorForPriority(priority));

                // Days are compared as local calendar day numbers, so the year is taken into
                // account. Same day shows the time, one day back shows yesterday, two to six days
                // back show the weekday name, and anything else shows a short date. With currentDay 100: 99 gives
                // yesterday, 94 to 98 give the weekday, and 93 or 101 give the short date.
                if (alarm.getAlarmTime() != null) {
                    Calendar now = Calendar.getInstance();
                    int currentDay = DateUtils.dayNumber(now);
                    int alarmDay = DateUtils.dayNumber(alarm.getAlarmTime());
                    String dateText = "";
                    if (alarmDay == currentDay)
                        dateText = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(alarm.getAlarmTime().getTime());
                    else if (alarmDay > (currentDay - 2) && alarmDay <= (currentDay - 1)) {
                        dateText = _context.getResources().getString(R.string.str_yesterday);
                    }
                    else if (alarmDay > (currentDay - 7) && alarmDay <= (currentDay - 2)) {
                        int dayWeek = alarm.getAlarmTime().get(Calendar.DAY_OF_WEEK);
                        // The switch covers all seven Calendar day constants, so dateText is
                        // always set in this branch.
                        switch (dayWeek) {
                            case Calendar.SUNDAY:
                                dateText = _context.getResources().getString(R.string.str_sunday);
                                break;
                            case Calendar.MONDAY:
                                dateText = _context.getResources().getString(R.string.str_monday);
                                break;
                            case Calendar.TUESDAY:
                                dateText = _context.getResources().getString(R.string.str_tuesday);
                                break;
                            case Calendar.WEDNESDAY:
                                dateText = _context.getResources().getString(R.string.str_wednesday);
                                break;
                            case Calendar.THURSDAY:
                                dateText = _context.getResources().getString(R.string.str_thursday);
                                break;
                            case Calendar.FRIDAY:
                                dateText = _context.getResources().getString(R.string.str_friday);
                                break;
                            case Calendar.SATURDAY:
                                dateText = _context.getResources().getString(R.string.str_saturday);
                                break;
                        }
                    }
                    else
                        dateText = DateFormat.getDateInstance(DateFormat.SHORT).format(alarm.getAlarmTime().getTime());

                    alarmVH.getAlarmTime().setText (dateText);
                }
                else
                    alarmVH.getAlarmTime().setText("");
            }
        }

        return cell;
    }
}
