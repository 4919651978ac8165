/*
 * Builds a sectioned list of alarm history entries for one day, with either one section per site
 * or a single section for one chosen site. Callers set the site id and the date, then call
 * reloadData. It reads the priority filters and the sort order from shared preferences and fetches
 * each site's entries from HistoryManager for the window from midnight to 23:59:59. It then drops
 * entries without an alarm time, applies an optional text filter and stores the result in a map
 * ordered by site. The table view callbacks treat section n as the n-th map entry in iteration
 * order, so every lookup walks the map from its start.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.cells.AlarmHistoryCell;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.fragments.HistoryListFragment;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.helpers.SiteComparator;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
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
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HistoryListTableViewDataSource extends ATableViewDataSource
{

    private static final Logger Log = LogManager.getLogger(HistoryListTableViewDataSource.class);

    // MARK: - Member Variables

    private final Context _context;
    /**
     * Maps each site to its visible entries, ordered by SiteComparator. A site whose fetch returns
     * nothing gets no key. A site whose entries are all removed by the alarm-time or text filter
     * still gets a key, holding an empty list, and so still shows as a section.
     */
    private final Map<Site, List<AlarmHistory>> _siteToAlarmHistos;
    /**
     * Zero selects all-sites mode, with one section per map entry. Any other value makes
     * reloadData fetch only that site and shows a single section.
     */
    private long _siteId;
    /**
     * The day whose entries are loaded. reloadData copies its date into new calendars to build the
     * day's start and end, so this calendar itself is never modified there.
     */
    private Calendar _date;

    /**
     * The fragment told to reload after each site's list is stored. It stays null until
     * setTableViewUpdater is called, and until then reloads refresh the map but nothing on screen.
     */
    private HistoryListFragment tableViewUpdater = null;

    /**
     * The five priority flags passed to HistoryManager. reloadData overwrites them from shared
     * preferences on each call, and an unset preference counts as true.
     */
    private boolean priorityLevel1 = true;
    private boolean priorityLevel2 = true;
    private boolean priorityLevel3 = true;
    private boolean priorityLevel4 = true;
    private boolean priorityLevel5 = true;

    // MARK: - Constructor

    public HistoryListTableViewDataSource(Context context)
    {
        super();

        _context = context;
        _siteId = 0;
        _date = Calendar.getInstance(TimeZone.getDefault());
        // The TreeMap sorts keys with SiteComparator, so section order follows that comparator
        // rather than the order SiteManager returns sites in. Sites the comparator treats as equal
        // share one key, and the later put replaces the earlier list.
        _siteToAlarmHistos = new TreeMap<>(new SiteComparator());
    }

    // MARK: - Behaviour Methods

    public void setSiteId(long siteId)
    {
        _siteId = siteId;
    }

    /**
     * Counts map entries in iteration order until it reaches the path's section, and ignores the
     * row. It returns null for a null path or for a section past the last entry.
     */
    public Site getSite(NSIndexPath indexPath)
    {
        Site site = null;

        if (indexPath != null)
        {
            int sectionCounter = 0;
            for (Map.Entry<Site, List<AlarmHistory>> entry : _siteToAlarmHistos.entrySet())
            {
                if (sectionCounter == indexPath.getSection())
                {
                    site = entry.getKey();
                    break;
                }

                ++sectionCounter;
            }
        }

        return site;
    }

    public void setDate(Calendar date)
    {
        _date = date;
    }

    public Calendar getDate()
    {
        return _date;
    }

    /**
     * Walks to the path's section, then counts rows only inside that section's list, because the
     * row counter never advances for earlier sections. Example: with site A holding 3 entries and
     * site B holding 2, section 1 row 1 returns B's second entry. It returns null for a null path
     * or for a section or row out of range.
     */
    public AlarmHistory getAlarmHistory(NSIndexPath indexPath)
    {
        AlarmHistory alarmHisto = null;

        if (indexPath != null)
        {
            int rowCounter = 0;
            int sectionCounter = 0;
            for (Map.Entry<Site, List<AlarmHistory>> entry : _siteToAlarmHistos.entrySet())
            {
                List<AlarmHistory> alarmHistos = entry.getValue();
                if (sectionCounter == indexPath.getSection())
                {
                    for (AlarmHistory alarmHistory : alarmHistos)
                    {
                        if (rowCounter == indexPath.getRow())
                        {
                            alarmHisto = alarmHistory;
                            break;
                        }
                        ++rowCounter;
                    }
                    break;
                }
                ++sectionCounter;
            }
        }

        return alarmHisto;
    }

    public void setTableViewUpdater(HistoryListFragment tableViewUpdater) {
        this.tableViewUpdater = tableViewUpdater;
    }

    /**
     * reloadData calls this after every put, so in all-sites mode the fragment reloads once for
     * each site with data during a single reload.
     */
    private void updateTableView()
    {
        if (tableViewUpdater != null) {
            tableViewUpdater.reloadData();
        }
    }

    /**
     * Rebuilds the map for the current date and site id. A null or empty filter keeps every entry
     * that has an alarm time. Any exception from the managers or preferences is logged, and the
     * map keeps whatever sites were stored before the failure.
     */
    public void reloadData(String filter)
    {
        try
        {
            // This ascending order applies only when the default shared preferences are null.
            // Otherwise the preference's own default, "ALARM_TIME DESC", gives newest-first order.
            String historySortOrder = "ALARM_TIME ASC";

            // Clearing first means sites with nothing for the new date or filter disappear instead
            // of keeping their old lists.
            _siteToAlarmHistos.clear();

            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();

            // Only hour, minute and second are reset, so milliseconds carry over from the date.
            // Example: a date of 14:32:10.250 gives a window from 00:00:00.250 to 23:59:59.250 of
            // the same day.
            fromDate.setTime(_date.getTime());
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);

            toDate.setTime(_date.getTime());
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
            if (sharedPrefs != null)
            {
                priorityLevel1 = sharedPrefs.getBoolean(_context.getResources().getString(R.string.pref_filter_priority1), true);
                priorityLevel2 = sharedPrefs.getBoolean(_context.getResources().getString(R.string.pref_filter_priority2), true);
                priorityLevel3 = sharedPrefs.getBoolean(_context.getResources().getString(R.string.pref_filter_priority3), true);
                priorityLevel4 = sharedPrefs.getBoolean(_context.getResources().getString(R.string.pref_filter_priority4), true);
                priorityLevel5 = sharedPrefs.getBoolean(_context.getResources().getString(R.string.pref_filter_priority5), true);
                historySortOrder = sharedPrefs.getString(_context.getResources().getString(R.string.history_list_sort), "ALARM_TIME DESC");
            }

            // All-sites mode: each site from SiteManager is fetched and filtered on its own.
            if (_siteId == 0)
            {
                List<Site> sites = SiteManager.getInstance().getSiteList();
                if (sites != null && sites.size() > 0)
                {
                    for (Site site : sites)
                    {
                        List<AlarmHistory> alarmHistos = HistoryManager.getInstance().getAlarmHistoryListBySite(site.getId(), fromDate, toDate, priorityLevel1, priorityLevel2, priorityLevel3, priorityLevel4, priorityLevel5, historySortOrder);
                        if (alarmHistos.size() > 0) {
                            List<AlarmHistory> alarmWithTimeList = new ArrayList<>();
                            for (AlarmHistory item : alarmHistos) {
                                // Entries without an alarm time are dropped before the text filter
                                // runs, so they are never listed.
                                if (item.getAlarmTime() != null) {
                                    alarmWithTimeList.add(item);
                                }
                            }

                            if (filter != null && !filter.isEmpty()) {
                                List<AlarmHistory> alarmFilteredList = new ArrayList<>();
                                for (AlarmHistory item : alarmWithTimeList) {
                                    // Because && binds tighter than ||, an entry matches when its
                                    // non-null message contains the filter, or when the decimal
                                    // text of its tag id does. Matching is case-sensitive.
                                    // Example: filter "12" matches tag id 4127 even if the message
                                    // lacks "12".
                                    if (item.getMessage() != null && item.getMessage().contains(filter) || String.valueOf(item.getTagId()).contains(filter)) {
                                        alarmFilteredList.add(item);
                                    }
                                }

                                // The copy is cleared at once, so newList ends up holding exactly
                                // the filtered entries in fetched order.
                                List<AlarmHistory> newList = new ArrayList<>(alarmWithTimeList);
                                newList.clear();
                                newList.addAll(alarmFilteredList);

                                _siteToAlarmHistos.put(site, newList);
                                updateTableView();
                            }
                            else {
                                _siteToAlarmHistos.put(site, alarmWithTimeList);
                                updateTableView();
                            }
                        }
                    }
                }
            }
            else
            {
                // Single-site mode: the same fetch-and-filter steps run only for the site with the
                // stored id.
                Site site = SiteManager.getInstance().getSite(_siteId);
                List<AlarmHistory> alarmHistos = HistoryManager.getInstance().getAlarmHistoryListBySite(site.getId(), fromDate, toDate, priorityLevel1, priorityLevel2, priorityLevel3, priorityLevel4, priorityLevel5, historySortOrder);
                if (alarmHistos.size() > 0) {
                    List<AlarmHistory> alarmWithTimeList = new ArrayList<>();
                    for (AlarmHistory item : alarmHistos) {
                        if (item.getAlarmTime() != null) {
                            alarmWithTimeList.add(item);
                        }
                    }

                    if (filter != null && !filter.isEmpty()) {
                        List<AlarmHistory> alarmFilteredList = new ArrayList<>();
                        for (AlarmHistory item : alarmWithTimeList) {
                            if (item.getMessage() != null && item.getMessage().contains(filter) || String.valueOf(item.getTagId()).contains(filter)) {
                                alarmFilteredList.add(item);
                            }
                        }

                        List<AlarmHistory> newList = new ArrayList<>(alarmWithTimeList);
                        newList.clear();
                        newList.addAll(alarmFilteredList);

                        _siteToAlarmHistos.put(site, newList);
                        updateTableView();
                    }
                    else {
                        _siteToAlarmHistos.put(site, alarmWithTimeList);
                        updateTableView();
                    }
                }
            }
        }
        catch (Exception exception)
        {
            Log.error(exception);
        }
    }
    // MARK: - ATableViewDataSource Methods

    @Override
    public int numberOfSectionsInTableView(ATableView tableView)
    {
        // In all-sites mode there is one section per map entry. In single-site mode, or with an
        // empty map, there is one section, whose rows come from the first map entry.
        if (_siteId == 0 && _siteToAlarmHistos != null && _siteToAlarmHistos.size() > 0)
        {
            return _siteToAlarmHistos.size();
        }

        return 1;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section)
    {
        // The header starts with the tab_history string. In all-sites mode it adds " / name
        // (count)", for example " / North (4)" for site North with 4 entries. In single-site mode
        // it adds " (count)" for the key whose id matches, and an empty map adds " (0)".
        String title = _context.getString(R.string.tab_history);

        if (_siteId == 0 && _siteToAlarmHistos != null && _siteToAlarmHistos.size() > 0)
        {
            int sectionCounter = 0;
            for (Map.Entry<Site, List<AlarmHistory>> entry : _siteToAlarmHistos.entrySet())
            {
                if (sectionCounter == section)
                {
                    Site site = entry.getKey();
                    if (site != null)
                    {
                        title += String.format(" / %s", site.getName());

                        List<AlarmHistory> alarmHistos = entry.getValue();
                        if (alarmHistos != null)
                        {
                            title += String.format(" (%d)", alarmHistos.size());
                        }
                    }
                    break;
                }

                ++sectionCounter;
            }
        }
        else if (_siteToAlarmHistos != null && _siteToAlarmHistos.size() > 0)
        {
            for (Site site : _siteToAlarmHistos.keySet())
            {
                // If no key matches the stored id, the title keeps no count at all.
                if (site.getId() == _siteId)
                {
                    List<AlarmHistory> alarmHistos = _siteToAlarmHistos.get(site);
                    if (alarmHistos != null)
                    {
                        title += String.format(" (%d)", alarmHistos.size());
                    }

                    break;
                }
            }
        }
        else
        {
            title += " (0)";
        }

        return title;
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section)
    {
        // Stays zero for an empty map or for a section past the last entry.
        int rows = 0;

        if (_siteToAlarmHistos != null && _siteToAlarmHistos.size() > 0)
        {
            int sectionCounter = 0;
            for (Map.Entry<Site, List<AlarmHistory>> entry : _siteToAlarmHistos.entrySet())
            {
                List<AlarmHistory> alarmHistos = entry.getValue();

                if (sectionCounter == section)
                {
                    rows = alarmHistos.size();
                    break;
                }

                ++sectionCounter;
            }
        }

        return rows;
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath)
    {
        // Cells are reused under "CellIdentifier", so the accessory and every field below are set
        // again on each call rather than only when a cell is created.
        ATableViewCell tableViewCell = dequeueReusableCellWithIdentifier("CellIdentifier");
        if (tableViewCell == null)
        {
            tableViewCell = new AlarmHistoryCell(ATableViewCell.ATableViewCellStyle.Default, "CellIdentifier", _context);
        }

        tableViewCell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);

        if (_siteToAlarmHistos != null && _siteToAlarmHistos.size() > 0)
        {
            AlarmHistory alarmHistory = this.getAlarmHistory(indexPath);
            if (alarmHistory != null && tableViewCell instanceof AlarmHistoryCell)
            {
                AlarmHistoryCell alarmHistoryCell = (AlarmHistoryCell)tableViewCell;
                // Attaches the entry object to the cell with setTag, so whoever holds the cell can
                // read back the entry it shows.
                alarmHistoryCell.setTag(alarmHistory);

                int priority = alarmHistory.getPriority();
                tableViewCell.setBackgroundColor(PreferenceHelper.getInstance().getColorForPriority(priority));

                if (alarmHistory.getAlarmTime() != null)
                {
                    // Only the time of day is shown, in the MEDIUM style of the default locale,
                    // since every entry in the list falls on the same day.
                    String dateText = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(alarmHistory.getAlarmTime().getTime());
                    alarmHistoryCell.getAlarmTime().setText(dateText);
                }
                else
                {
                    alarmHistoryCell.getAlarmTime().setText("");
                }

                String message = alarmHistory.getMessage();
                alarmHistoryCell.getAlarmMessage().setText(message);
            }
        }

        return tableViewCell;
    }
}
