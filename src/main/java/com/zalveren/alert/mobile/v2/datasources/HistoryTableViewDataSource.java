/*
 * Supplies the detail table for one alarm history entry, chosen by a site id and an entry id fixed
 * at construction. Every callback fetches the entry again through
 * HistoryManager.getAlarmHistorySynchronized. When either id is zero, or when that fetch or a
 * later step throws, the exception is logged and the callback gives zero sections, zero rows, an
 * empty title or a null cell. The layout is fixed across the callbacks: section 0 holds the alarm
 * date and priority, section 1 the message, section 2 the acknowledgement date and user, and
 * section 3 the reset date. Every cell built is tinted with the colour for the entry's priority.
 */
package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;
import android.graphics.Typeface;
import android.text.util.Linkify;

import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;
import com.jalvero.atableview.view.ATableViewCell;
import com.jalvero.atableview.view.ATableViewCell.ATableViewCellSelectionStyle;
import com.jalvero.atableview.view.ATableViewCell.ATableViewCellStyle;

import java.text.DateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for providing data and views for the alarm history detail table view.
 */
public class HistoryTableViewDataSource extends ATableViewDataSource
{

    private static final Logger Log = LogManager.getLogger(HistoryTableViewDataSource.class);

    // MARK: - Member Variables

    private final Context _context;
    /**
     * Both ids must be non-zero for any content to show. A zero in either leaves the table with no
     * sections.
     */
    private long _siteId;
    private long _alarmHistoId;

    // MARK: - Constructor

    public HistoryTableViewDataSource(Context context, long siteId, long alarmHistoId)
    {
        super();

        _context = context;
        _siteId = siteId;
        _alarmHistoId = alarmHistoId;
    }

    // MARK: - ATableViewDataSource Methods

    @Override
    public int numberOfSectionsInTableView(ATableView tableView)
    {
        // Starts at zero and becomes four only if the fetch below returns without throwing. The
        // fetched entry itself is discarded, because the call serves only to decide whether the
        // sections appear.
        int sections = 0;

        if (_siteId != 0 && _alarmHistoId != 0)
        {
            try
            {
                HistoryManager.getInstance().getAlarmHistorySynchronized(_siteId, _alarmHistoId);

                // Currently there are four sections regardless of the alarm.
                sections = 4;
            }
            catch (Exception exception)
            {
                Log.error(exception);
            }
        }

        return sections;
    }

    @Override
    public String titleForHeaderInSection(ATableView tableView, int section)
    {
        // Stays empty for a section outside 0 to 3 or when the fetch throws.
        String title = "";

        if (_siteId != 0 && _alarmHistoId != 0)
        {
            try
            {
                HistoryManager.getInstance().getAlarmHistorySynchronized(_siteId, _alarmHistoId);
                // This section order must match the row counts in numberOfRowsInSection and the
                // cells built in cellForRowAtIndexPath, or headers will describe the wrong rows.
                switch (section)
                {
                    case 0:
                        title = _context.getString(R.string.alarm);
                        break;
                    case 1:
                        title = _context.getString(R.string.message);
                        break;
                    case 2:
                        title = _context.getString(R.string.ack);
                        break;
                    case 3:
                        title = _context.getString(R.string.reset);
                        break;
                }
            }
            catch (Exception exception)
            {
                Log.error(exception);
            }
        }

        return title;
    }

    @Override
    public int numberOfRowsInSection(ATableView tableView, int section)
    {
        // Stays zero when either id is zero or the fetch throws, which hides every row.
        int rows = 0;

        if (_siteId != 0 && _alarmHistoId != 0)
        {
            try
            {
                HistoryManager.getInstance().getAlarmHistorySynchronized(_siteId, _alarmHistoId);

                // These counts must match the rows built in cellForRowAtIndexPath: two for alarm
                // date and priority, one for the message, and two for acknowledgement date and
                // user. The default gives section 3 its single reset-date row, and also any
                // section past 3.
                switch (section)
                {
                    case 0:
                        rows = 2;
                        break;
                    case 1:
                        rows = 1;
                        break;
                    case 2:
                        rows = 2;
                        break;
                    default:
                        rows = 1;
                        break;
                }
            }
            catch (Exception exception)
            {
                Log.error(exception);
            }
        }

        return rows;
    }

    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath)
    {
        // Stays null when an id is zero, the path is null or any step below throws. The table then
        // receives null for that row.
        ATableViewCell tableViewCell = null;

        if (_siteId != 0 && _alarmHistoId != 0 && indexPath != null)
        {
            try
            {
                // Fetched again for every cell, so each row reflects the entry as the manager
                // holds it at that moment.
                AlarmHistory alarmHisto = HistoryManager.getInstance().getAlarmHistorySynchronized(_siteId, _alarmHistoId);

                int section = indexPath.getSection();
                int row = indexPath.getRow();

                switch (section)
                {
                    case 0:
                    {
                        switch (row)
                        {
                            case 0:
                            {
                                // Value1 cells are created new on every call, each with its own
                                // identifier, rather than dequeued. The detail text stays blank
                                // when the entry has no alarm time.
                                tableViewCell = new ATableViewCell(ATableViewCellStyle.Value1, "CellDate", _context);
                                tableViewCell.getTextLabel().setText(_context.getResources().getString(R.string.date));

                                if (alarmHisto.getAlarmTime() != null)
                                {
                                    // Shows date and time together, SHORT date and MEDIUM time in
                                    // the default locale. The list view shows only the time.
                                    String dateText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarmHisto.getAlarmTime().getTime());
                                    tableViewCell.getDetailTextLabel().setText(dateText);
                                }

                                tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                break;
                            }
                            case 1:
                            {
                                tableViewCell = new ATableViewCell(ATableViewCellStyle.Value1, "CellPriority", _context);
                                tableViewCell.getTextLabel().setText(_context.getResources().getString(R.string.priority));
                                // The priority is shown as a plain decimal number.
                                tableViewCell.getDetailTextLabel().setText(String.format("%d", alarmHisto.getPriority()));
                                tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                break;
                            }
                            default:
                            {
                                // Filler for any row beyond the counts in numberOfRowsInSection: a
                                // blank Default cell, reused under "CellIdentifier" when one is
                                // available. Its selection style is set only when the cell is
                                // first created.
                                tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (tableViewCell == null)
                                {
                                    tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellIdentifier", _context);
                                    tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        switch (row)
                        {
                            case 0:
                            {
                                // Reuses a "CellIdentifier" cell if one exists and otherwise
                                // creates one with identifier "CellMsg". Either way, the typeface,
                                // links, line limit and text below are applied on every call.
                                tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (tableViewCell == null)
                                {
                                    tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellMsg", _context);
                                    tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                }

                                String message = alarmHisto.getMessage();
                                int numberOfLines = 1;
                                if (message != null && !message.isEmpty())
                                {
                                    // Splitting on the platform line separator gives the line
                                    // count used as the label's maximum lines, with a floor of
                                    // three. Example: a five-line message allows 5 lines, while a
                                    // one-line, empty or null message allows 3. The split drops
                                    // trailing empty strings, so trailing blank lines are not
                                    // counted.
                                    String[] msgLines = message.split(System.getProperty("line.separator"));
                                    numberOfLines = msgLines.length;
                                }
                                if (numberOfLines < 3)
                                    numberOfLines = 3;

                                tableViewCell.getTextLabel().setTypeface(Typeface.DEFAULT);
                                // Linkify.ALL turns recognised patterns in the message, such as
                                // web addresses, email addresses and phone numbers, into tappable
                                // links.
                                tableViewCell.getTextLabel().setAutoLinkMask(Linkify.ALL);
                                tableViewCell.getTextLabel().setMaxLines(numberOfLines);
                                tableViewCell.getTextLabel().setText(message);
                                break;
                            }
                            default:
                            {
                                tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (tableViewCell == null)
                                {
                                    tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellIdentifier", _context);
                                    tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        switch (row)
                        {
                            case 0:
                            {
                                // The detail text stays blank when the entry has no
                                // acknowledgement time.
                                tableViewCell = new ATableViewCell(ATableViewCellStyle.Value1, "CellAckAt", _context);
                                tableViewCell.getTextLabel().setText(_context.getResources().getString(R.string.date));

                                if (alarmHisto.getAckTime() != null)
                                {
                                    String dateText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarmHisto.getAckTime().getTime());
                                    tableViewCell.getDetailTextLabel().setText(dateText);
                                }

                                tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                break;
                            }
                            case 1:
                            {
                                // Shows the acknowledging user from the entry as it is, with no
                                // formatting.
                                tableViewCell = new ATableViewCell(ATableViewCellStyle.Value1, "CellAckBy", _context);
                                tableViewCell.getTextLabel().setText(_context.getResources().getString(R.string.by));
                                tableViewCell.getDetailTextLabel().setText(alarmHisto.getAckUser());
                                tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                break;
                            }
                            default:
                            {
                                tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (tableViewCell == null)
                                {
                                    tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellIdentifier", _context);
                                    tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        switch (row)
                        {
                            case 0:
                            {
                                // The reset date uses the same formatting as the other dates and
                                // stays blank when the entry has no reset time.
                                tableViewCell = new ATableViewCell(ATableViewCellStyle.Value1, "CellAckAt", _context);
                                tableViewCell.getTextLabel().setText(_context.getResources().getString(R.string.date));

                                if (alarmHisto.getResetTime() != null)
                                {
                                    String dateText = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarmHisto.getResetTime().getTime());
                                    tableViewCell.getDetailTextLabel().setText(dateText);
                                }

                                tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                break;
                            }
                            default:
                            {
                                tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                                if (tableViewCell == null)
                                {
                                    tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellIdentifier", _context);
                                    tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        tableViewCell = this.dequeueReusableCellWithIdentifier("CellIdentifier");
                        if (tableViewCell == null)
                        {
                            tableViewCell = new ATableViewCell(ATableViewCellStyle.Default, "CellIdentifier", _context);
                            tableViewCell.setSelectionStyle(ATableViewCellSelectionStyle.None);
                        }
                        break;
                    }
                }

                if (tableViewCell != null)
                {
                    // Applies to every cell built here, filler cells included, so the whole detail
                    // table takes the colour that PreferenceHelper gives for the entry's priority.
                    tableViewCell.setBackgroundColor(PreferenceHelper.getInstance().getColorForPriority(alarmHisto.getPriority()));
                }
            }
            catch (Exception exception)
            {
                Log.error(exception);
            }
        }

        return tableViewCell;
    }
}
