/*
 * Builds a read-only detail table for one alarm, looking the alarm up by site id and alarm id
 * through the alarm manager singleton on every callback. The table view asks for the section
 * count, header titles, row counts and cells separately. Each answer is derived from the alarm's
 * current state, so all four must agree: section 0 holds the alarm facts, section 1 the message,
 * and section 2 either acknowledgement or reset details. Any exception during lookup or rendering
 * is logged, and the method falls back to its empty result (zero, empty string or null cell).
 * Every non-null cell is then tinted with the color the preference helper maps to the alarm's
 * priority.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;
import android.graphics.Typeface;
import android.text.util.Linkify;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.internal.ATableViewCellAccessoryView;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;

import java.text.DateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmTableViewDataSource extends ATableViewDataSource {

    private static final Logger Log = LogManager.getLogger(AlarmTableViewDataSource.class);

    /**
     * A zero site id or alarm id disables the table: every callback then returns its empty value
     * without looking anything up.
     */
    private long _siteId;
    private int _alarmId;

    private final Context _context;

    public AlarmTableViewDataSource(Context context, long siteId, int alarmId) {
        _context = context;

        _siteId = siteId;
        _alarmId = alarmId;
    }

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        int sections = 0;

        if(_siteId != 0 && _alarmId != 0) {
            try {
                Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);
                // Section counts per state are 2 for ActiveNoAck (alarm and message), 3 for
                // ActiveAck and InactiveNoAck (adding ack or reset details), and 0 for
                // InactiveAck. These counts must match the branches in the header, row and cell
                // methods below.
                switch (alarm.getAlarmState()) {
                    case ActiveNoAck:
                        sections = 2;
                        break;

                    case ActiveAck:
                    case InactiveNoAck:
                        sections = 3;
                        break;

                    case InactiveAck:
                        sections = 0;
                        break;

                    default:
                        Log.warn("Alarm state unknown");
                        sections = 0;
                }
            }
            catch(Exception e) { Log.error(e); }
        }

        return sections;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        String header = "";

        if(_siteId != 0 && _alarmId != 0) {
            try {
                Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);

                // Sections 0 and 1 have fixed titles. A higher section takes its title from the
                // state, and only the two three-section states give one; any other state leaves
                // the header empty and logs a warning.
                switch (section) {
                    case 0:
                        header = _context.getString(R.string.alarm);
                        break;

                    case 1:
                        header = _context.getString(R.string.message);
                        break;

                    default:
                        switch (alarm.getAlarmState()) {
                            case ActiveAck:
                                header = _context.getString(R.string.ack);
                                break;

                            case InactiveNoAck:
                                header = _context.getString(R.string.reset);
                                break;

                            default:
                                Log.warn("Alarm state unknown");
                                break;
                        }

                        break;
                }
            }
            catch(Exception e) { Log.error(e); }
        }

        return header;
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        int rows = 0;

        if(_siteId != 0 && _alarmId != 0) {
            try {
                Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);

                switch (section)
                {
                    // Section 0 rows are date, state, priority and value. The location row is
                    // added only when the location is non-null and non-empty, so an empty location
                    // string gives 4 rows and any non-empty one gives 5.
                    case 0:
                        rows = 4;

                        if(alarm.getLocation() != null && !alarm.getLocation().isEmpty())
                            rows = 5;

                        break;

                    case 1:
                        rows = 1;
                        break;

                    default:
                        // Section 2 has the acknowledge date plus the acknowledging user for
                        // ActiveAck (2 rows), and only the reset date for InactiveNoAck (1 row).
                        // Any other state gives 0 rows.
                        switch (alarm.getAlarmState()) {
                            case ActiveAck:
                                rows = 2;
                                break;

                            case InactiveNoAck:
                                rows = 1;
                                break;

                            default:
                                break;
                        }

                        break;
                }
            }
            catch(Exception e) { Log.error(e); }
        }

        return rows;
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        // Stays null when either id is zero, when indexPath is null, or when an exception is
        // thrown before a cell is assigned; the caller receives null in those cases.
        ATableViewCell cell = null;

        if(_siteId != 0 && _alarmId != 0 && indexPath != null) {
            try {
                Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);

                // Each known row builds a new cell with its own identifier instead of dequeuing,
                // so its content is always set fresh. Unknown rows fall back to a reused or newly
                // created blank "CellIdentifier" cell.
                switch (indexPath.getSection()) {
                    case 0:
                        switch (indexPath.getRow()) {
                            case 0:
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellDate", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.date));

                                if (alarm.getAlarmTime() != null) {
                                    // Uses a short date and a medium time in the default locale. A
                                    // null alarm time leaves the detail text unset.
                                    String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getAlarmTime().getTime());
                                    cell.getDetailTextLabel().setText(date);
                                }

                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            case 1:
                                String alarmState = "";

                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellState", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.state));

                                // A masked alarm shows the masked label whatever its state. For
                                // InactiveAck the state text stays empty.
                                if (alarm.isMasked())
                                    alarmState = _context.getResources().getString(R.string.str_masked);
                                else {
                                    switch (alarm.getAlarmState()) {
                                        case ActiveNoAck:
                                            alarmState = _context.getResources().getString(R.string.str_active_no_ack);
                                            break;

                                        case ActiveAck:
                                            alarmState = _context.getResources().getString(R.string.str_active_ack);
                                            break;

                                        case InactiveNoAck:
                                            alarmState = _context.getResources().getString(R.string.str_inactive_no_ack);
                                            break;

                                        case InactiveAck:
                                            break;

                                        default:
                                            Log.warn("Alarm state unknown");
                                            break;
                                    }
                                }

                                cell.getDetailTextLabel().setText(alarmState);
                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            case 2:
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellPriority", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.priority));
                                // String.format with %d renders the priority as a decimal integer
                                // using the default locale.
                                cell.getDetailTextLabel().setText(String.format("%d", alarm.getPriority()));
                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            case 3:
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellValue", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.value));
                                cell.getDetailTextLabel().setText(alarm.getValue());
                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            case 4:
                                // Uses the Default style with a disclosure indicator and no detail
                                // text. The location string is stored as the cell's tag rather
                                // than shown in the cell.
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Default, "CellLocation", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.location));
                                cell.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.DisclosureIndicator);
                                cell.setTag(alarm.getLocation());
                                break;

                            default:
                                cell = dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (cell == null) {
                                    cell = new ATableViewCell(
                                            ATableViewCell.ATableViewCellStyle.Default,
                                            "CellIdentifier", _context);

                                    cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                }

                                break;
                        }

                        break;

                    case 1:
                        switch (indexPath.getRow()) {
                            case 0:
                                cell = dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (cell == null) {
                                    cell = new ATableViewCell(
                                            ATableViewCell.ATableViewCellStyle.Default,
                                            "CellMsg", _context);

                                    cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                }

                                String message = alarm.getMessage();

                                // Estimates how many text lines the message needs, starting from
                                // 1. Each source line longer than 25 characters adds length/25,
                                // and any other line adds 1. For example, a short first line
                                // followed by a 60-character line gives 1 + 1 + 2 = 4. A
                                // 30-character line adds 1, the same as a short line.
                                int line = 1;

                                if(message != null && !message.isEmpty())
                                {
                                    // Splits on the platform line separator, which String.split
                                    // treats as a regular expression.
                                    String[] lines = message.split(System.getProperty("line.separator"));
                                    for(int i = 0; i < lines.length; i++)
                                    {
                                        if(lines[i].length() > 25)
                                        {
                                            line += lines[i].length() / 25; //max 25 chars per line
                                        }
                                        else
                                        {
                                            line++;
                                        }
                                    }
                                }

                                //min lines
                                if(line < 3) line = 3;

                                // The estimate has already been raised to at least 3, so short or
                                // empty messages still get three lines. setMaxLines caps the
                                // visible lines at that estimate.
                                cell.getTextLabel().setMaxLines(line);
                                cell.getTextLabel().setTypeface(Typeface.DEFAULT);
                                // Linkify.ALL makes web addresses, email addresses, phone numbers
                                // and map addresses in the message tappable.
                                cell.getTextLabel().setAutoLinkMask(Linkify.ALL);
                                cell.getTextLabel().setText(message);

                                break;

                            default:
                                cell = dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (cell == null) {
                                    cell = new ATableViewCell(
                                            ATableViewCell.ATableViewCellStyle.Default,
                                            "CellIdentifier", _context);

                                    cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                }

                                break;
                        }

                        break;

                    case 2:
                        switch (indexPath.getRow())
                        {
                            case 0:
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellAckAt", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.date));

                                // Shows the acknowledge time for ActiveAck and the reset time for
                                // every other state; given the row counts above, that other state
                                // is InactiveNoAck. A null time leaves the detail empty.
                                switch (alarm.getAlarmState()) {
                                    case ActiveAck:
                                        if(alarm.getAckTime() != null) {
                                            String ackAt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getAckTime().getTime());
                                            cell.getDetailTextLabel().setText(ackAt);
                                        }
                                        break;

                                    default:
                                        if(alarm.getResetTime() != null) {
                                            String resetAt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getResetTime().getTime());
                                            cell.getDetailTextLabel().setText(resetAt);
                                        }
                                        break;
                                }
                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            case 1:
                                cell = new ATableViewCell(ATableViewCell.ATableViewCellStyle.Value1, "CellAckBy", _context);
                                cell.getTextLabel().setText(_context.getResources().getString(R.string.by));
                                cell.getDetailTextLabel().setText(alarm.getAckUser());
                                cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                break;

                            default:
                                cell = dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (cell == null) {
                                    cell = new ATableViewCell(
                                            ATableViewCell.ATableViewCellStyle.Default,
                                            "CellIdentifier", _context);

                                    cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                                }

                                break;
                        }

                        break;

                    default:
                        cell = dequeueReusableCellWithIdentifier("CellIdentifier");
                        if (cell == null) {
                            cell = new ATableViewCell(
                                    ATableViewCell.ATableViewCellStyle.Default,
                                    "CellIdentifier", _context);

                            cell.setSelectionStyle(ATableViewCell.ATableViewCellSelectionStyle.None);
                        }

                        break;
                }

                // The priority color is applied to every returned cell, including the blank
                // fallback cells.
                if (cell != null) {
                    int priority = alarm.getPriority();
                    int priorityColor = PreferenceHelper.getInstance().getColorForPriority(priority);
                    cell.setBackgroundColor(priorityColor);
                }
            }
            catch (Exception e) {
                Log.error(e);
            }
        }

        return cell;
    }
}
