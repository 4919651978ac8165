package com.zalveren.alert.mobile.v2.datasources;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.cells.MessageCell;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.SiteComparator;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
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

@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopWithMissingComponent"})
public class MessageListTableViewDataSource extends ATableViewDataSource {
    private static final Logger Log = LogManager.getLogger(MessageListTableViewDataSource.class.getName());

    // A TreeMap ordered by SiteComparator, so sections always follow that comparator's order, not
    // the order the sites were fetched in.
    private final Map<Site, List<ServiceMessage>> _siteToMessages;

    private final Context _context;

    // 0 means no site filter: reloadData loads every site and the header shows each site's name.
    private long _siteId;
    private Calendar _date;

    public MessageListTableViewDataSource(Context context) {
        // set context
        this._context = context;

        // set defaults
        _siteId = 0;
        // Defaults to now in the device time zone until setDate replaces it.
        _date = Calendar.getInstance(TimeZone.getDefault());

        // initialize list
        _siteToMessages = new TreeMap<>(new SiteComparator());
    }

    public void setSiteId(long siteId) {
        this._siteId = siteId;
    }

    // Walks the map to the section'th key. Returns null for a null path or for a section at or
    // past the number of sites with messages.
    public Site getSite(NSIndexPath indexPath) {
        Site site = null;

        if (indexPath != null) {
            int i = 0;

            for (Map.Entry<Site, List<ServiceMessage>> ent : _siteToMessages.entrySet()) {
                if (i == indexPath.getSection()) {
                    site = ent.getKey();
                    break;
                }

                i++;
            }
        }

        return site;
    }

    public void setDate(Calendar date) {
        this._date = date;
    }

    public Calendar getDate() {
        return _date;
    }

    // Walks to the section, then counts rows inside it. Returns null for a null path or for a
    // section or row beyond the loaded data.
    public ServiceMessage getMessage(NSIndexPath indexPath) {
        ServiceMessage message = null;

        if (indexPath != null) {
            int section = 0;
            int row = 0;

            for (Map.Entry<Site, List<ServiceMessage>> ent : _siteToMessages.entrySet()) {
                List<ServiceMessage> messages = ent.getValue();

                // Once the section matches, the outer loop always stops, whether or not the row
                // was found.
                if (section == indexPath.getSection()) {
                    for (ServiceMessage msg : messages) {
                        if (row == indexPath.getRow()) {
                            message = msg;
                            break;
                        }

                        row++;
                    }

                    break;
                }

                section++;
            }
        }

        return message;
    }

    /** reload table view data source */
    public void reloadData() {
        // The map is cleared before anything is fetched. If an exception is thrown, it is logged
        // and the map keeps only the sites added before the failure.
        try {
            // clear table view data source
            _siteToMessages.clear();

            // get date for fetching
            Calendar startDate = Calendar.getInstance();
            Calendar stopDate = Calendar.getInstance();
            startDate.setTime(_date.getTime());
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            stopDate.setTime(_date.getTime());
            stopDate.set(Calendar.HOUR_OF_DAY, 23);
            stopDate.set(Calendar.MINUTE, 59);
            stopDate.set(Calendar.SECOND, 59);

            // get message limit
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            // The stored limit is read under the key named by the message_limit resource; the
            // integer resource supplies the value when nothing is stored.
            int messageLimit = preferences.getInt(
                    _context.getString(R.string.message_limit),
                    _context.getResources().getInteger(R.integer.message_limit_default_value));

            // define list of sites
            List<Site> siteList = new ArrayList<>();

            // if site has not set
            if (_siteId == 0) {
                // get all sites
                siteList = SiteManager.getInstance().getSiteList();
            } else {
                // get site
                Site site = SiteManager.getInstance().getSite(_siteId);
                // With a site filter, only that one site is queried.
                siteList.add(site);
            }

            // process sites
            if (siteList != null && siteList.size() > 0) {
                for (int i = 0; i < siteList.size(); i++) {
                    Site site = siteList.get(i);

                    // Newest messages come first, with at most messageLimit of them per site.
                    List<ServiceMessage> messageList =
                            MessageManager.getInstance().getMessageListBySite(
                                    site.getId(), "DATE DESC", messageLimit);

                    // Sites with no messages get no entry, so section numbers skip them. With
                    // three sites where the second is empty, section 1 is the third site.
                    if (messageList.size() > 0) {
                        // add message list
                        _siteToMessages.put(site, messageList);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error(ex);
        }
    }

    // region ATableViewDataSource

    @Override
    public int numberOfSectionsInTableView(ATableView tableView) {
        // Never returns 0. An empty map still yields one section, so the header can show "(0)".
        // With a site filter, the count is always 1.
        int sections = 1;

        // if site has not set
        if (_siteId == 0) {
            // get table view data source
            if (_siteToMessages != null && _siteToMessages.size() > 0) {
                sections = _siteToMessages.size();
            }
        }

        return sections;
    }

    // Starts from the tab_messages text. Without a filter it appends site name and count, e.g. a
    // site named "North" with 3 messages adds " / North (3)". With a filter it appends only the
    // count, e.g. " (3)".
    @Override
    public String titleForHeaderInSection(ATableView tableView, int section) {
        // initialize variable
        String title = _context.getString(R.string.tab_messages);

        // if site has not set
        if (_siteId == 0) {
            // get messages
            if (_siteToMessages != null && _siteToMessages.size() > 0) {
                int i = 0;

                // get messages
                for (Map.Entry<Site, List<ServiceMessage>> ent : _siteToMessages.entrySet()) {
                    if (i == section) {
                        // get site
                        Site site = ent.getKey();

                        // find section
                        if (site != null) {
                            // append site name to title
                            title += String.format(" / %s", site.getName());

                            // get messages
                            List<ServiceMessage> messageList = ent.getValue();

                            if (messageList != null) {
                                //noinspection UnnecessaryLocalVariable
                                int messagesCount = messageList.size();

                                // append message size to title
                                title += String.format(" (%d)", messagesCount);
                            }
                        }

                        break;
                    }

                    i++;
                }
            } else {
                // append message size to title
                title += " (0)";
            }
        } else {
            // get messages
            if (_siteToMessages != null && _siteToMessages.size() > 0) {
                // process sites
                for (Site site : _siteToMessages.keySet()) {
                    // Looked up by id rather than by section, because a filtered view has only one
                    // section.
                    if (site.getId() == _siteId) {
                        // get messages
                        List<ServiceMessage> messageList = _siteToMessages.get(site);

                        if (messageList != null) {
                            //noinspection UnnecessaryLocalVariable
                            int messagesCount = messageList.size();

                            // append message size to title
                            title += String.format(" (%d)", messagesCount);
                        }

                        break;
                    }
                }
            } else {
                // append message size to title
                title += " (0)";
            }
        }

        return title;
    }

    // Returns 0 for a section with no matching site, including every section when the map is
    // empty.
    @Override
    public int numberOfRowsInSection(ATableView tableView, int section) {
        int rows = 0;

        if (_siteToMessages != null && _siteToMessages.size() > 0) {
            // init current section
            int i = 0;

            // process sites
            for (Map.Entry<Site, List<ServiceMessage>> ent : _siteToMessages.entrySet()) {
                // get messages
                List<ServiceMessage> messages = ent.getValue();

                // if current section reached
                if (i == section) {
                    // set rows
                    rows = messages.size();
                    break;
                }

                // next section
                i++;
            }
        }

        return rows;
    }

    // Cells are reused, so every field this method sets must be set on both paths to avoid showing
    // the previous message's values.
    @Override
    public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
        // get default cell style
        ATableViewCell.ATableViewCellStyle style =
                ATableViewCell.ATableViewCellStyle.Default;

        // get cell identifier
        String identifier = "CellIdentifier";

        // get table view cell
        ATableViewCell cell = dequeueReusableCellWithIdentifier(identifier);

        // if cell is not available
        if (cell == null)
            // create new table view cell
            cell = new MessageCell(style, identifier, _context);

        // if there are messages to be displayed
        if (_siteToMessages != null && _siteToMessages.size() > 0) {
            // get message
            //noinspection UnnecessaryLocalVariable
            ServiceMessage message = getMessage(indexPath);

            // if message is valid
            if (message != null) {
                // if an instance of MessageCell
                if (cell instanceof MessageCell) {
                    // cast to MessageCell
                    MessageCell messageCell = (MessageCell) cell;

                    // set tag
                    messageCell.setTag(message);

                    // display message date
                    if (message.getDate() != null) {
                        // Shows only the time of day, in the default locale's medium style.
                        String dateValue = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(
                                message.getDate().getTime());
                        messageCell.getDate().setText(dateValue);
                    } else {
                        // Cleared explicitly so a reused cell does not keep an earlier message's
                        // time.
                        messageCell.getDate().setText("");
                    }

                    // display message
                    String msgValue = message.getMessage();
                    messageCell.getMessage().setText(msgValue);

                    // display indicator
                    if (message.getState() == MessageState.Unread) {
                        messageCell.setBackgroundColor(Color.BLUE);
                    }

                    // if state is not read
                    if (message.getState() == MessageState.Unread) {
                        // set date font to bold
                        messageCell.getDate().setTypeface(
                                messageCell.getDate().getTypeface(), Typeface.BOLD);
                        // set message font to bold
                        messageCell.getMessage().setTypeface(
                                messageCell.getMessage().getTypeface(), Typeface.BOLD);
                    } else {
                        // set date font to regular
                        messageCell.getDate().setTypeface(messageCell.getDate().getTypeface(),
                                Typeface.NORMAL);
                        // set message font to regular
                        messageCell.getMessage().setTypeface(
                                messageCell.getMessage().getTypeface(), Typeface.NORMAL);
                    }
                }
            }
        }

        return cell;
    }

    // endregion ATableViewDataSource
}
