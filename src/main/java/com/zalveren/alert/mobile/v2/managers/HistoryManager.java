/*
 * Keeps a per-site history of alarms and stores it through AlarmHistoryDbRepository. After
 * initialize registers it with the SiteManager singleton, each alarm, reset and acknowledgement
 * event sent by a Site goes through updateHistory, which builds or reloads a record and hands it
 * to save. save looks for a stored record with the same site, alarm time and tag, then either
 * creates it or merges the new fields into the stored one. Successful creates and updates are
 * announced to registered HistoryManagerListener objects. The class is a lazily created singleton,
 * and its data methods throw InvalidObjectException before initialize and after uninitialize.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.v2.datas.AlarmHistoryDbRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts both as a SiteManager subscriber, receiving site and alarm events, and as a publisher of
 * history changes to its own listeners.
 */
public class HistoryManager implements SiteManager.SiteManagerListener, AlertListener {
    private static final Logger Log = LogManager.getLogger(HistoryManager.class);

    /**
     * Subscribers to history changes; addHistoryManagerListener skips an object already present,
     * so each registered object is called once per change, in registration order.
     */
    private final List<HistoryManagerListener> _listeners = new ArrayList<>();
    /**
     * Callbacks get this manager as sender. Created receives the record handed to the repository;
     * updated receives the stored record after merging, not the incoming value.
     */
    public interface HistoryManagerListener {
        void onAlarmHistoryCreated(Object sender, long siteId, AlarmHistory alarmHistory);
        void onAlarmHistoryUpdated(Object sender, long siteId, AlarmHistory alarmHistory);
    }
    public void addHistoryManagerListener(HistoryManagerListener listener) {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }
    public void removeHistoryManagerListener(HistoryManagerListener listener) {
        _listeners.remove(listener);
    }
    /**
     * Runs on the caller's thread, so when reached through save it runs while this manager's lock
     * is held; a null record produces no callbacks.
     */
    private void notifyALarmHistoryCreated(long siteId, AlarmHistory alarmHistory) {
        if (_listeners != null && alarmHistory != null) {
            for (HistoryManagerListener handler : _listeners)
                handler.onAlarmHistoryCreated(this, siteId, alarmHistory);
        }
    }
    private void notifyALarmHistoryUpdated(long siteId, AlarmHistory alarmHistory) {
        if (_listeners != null && alarmHistory != null) {
            for (HistoryManagerListener handler : _listeners)
                handler.onAlarmHistoryUpdated(this, siteId, alarmHistory);
        }
    }

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static volatile HistoryManager instance = null;
    /**
     * Being synchronized makes the null check and the construction one step, so concurrent first
     * calls share a single instance.
     */
    public static synchronized HistoryManager getInstance() {
        if (instance == null)
            instance = new HistoryManager();
        return instance;
    }

    private Context _context;
    /**
     * Lifecycle flag: initialize and uninitialize must alternate, and the data methods refuse to
     * work while it is false.
     */
    private boolean mIsInitialized;

    private HistoryManager() {

    }

    public void initialize(Context context) throws InvalidObjectException {
        Log.info("->initialize()");
        // Rejecting a second call keeps this manager from being registered with SiteManager again
        // without an uninitialize in between.
        if (mIsInitialized)
            throw new InvalidObjectException("Already initialized");

        _context = context;
        // Of the events registered for here, only the alarm callbacks do any work; site and alert
        // callbacks are empty or only trace.
        SiteManager.getInstance().addSiteManagerListener(this);
        SiteManager.getInstance().addOnAlertListener(this);

        mIsInitialized = true;
        Log.info("<-initialize()");
    }

    public void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Listeners are removed in reverse order of registration; afterwards alarm events no
        // longer reach updateHistory.
        SiteManager.getInstance().removeOnAlertListener(this);
        SiteManager.getInstance().removeSiteManagerListener(this);

        mIsInitialized = false;
        Log.info("<-uninitialize()");
    }

    /**
     * Insert or update, keyed by site, alarm time and tag. If a record already exists for that
     * tag's exact alarm time, it is merged through UpdateAlarmHistory instead of being duplicated.
     */
    public synchronized boolean save(long siteId, AlarmHistory alarmHistory) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->save(" + siteId + "," + alarmHistory + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        if (alarmHistory == null) {
            throw new IllegalArgumentException();
        }

        boolean ret;
        // The lookup key is the incoming record's alarm time plus tag. For example, a reset for
        // tag 7 whose alarm time T matches a stored row merges into that row, while another alarm
        // time for tag 7 creates a separate row.
        AlarmHistory existed = getAlarmHistory(siteId, alarmHistory.getAlarmTime(), alarmHistory.getTagId());
        if (existed == null)
            ret = CreateAlarmHistory(siteId, alarmHistory);
        else
            ret = UpdateAlarmHistory(siteId, existed, alarmHistory);

        Log.info("<-save return " + ret);
        return ret;
    }

    /**
     * Writes the record as given and notifies listeners only when the repository reports success.
     * Calling it directly skips the lookup that save does, so it can add a second row for the same
     * key.
     */
    public boolean CreateAlarmHistory(long siteId, AlarmHistory alarmHistory) throws InvalidObjectException, IllegalArgumentException {
        Log.info("->CreateAlarmHistory(" + siteId + "," + alarmHistory + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        if (alarmHistory == null) {
            throw new IllegalArgumentException();
        }

        boolean ret = AlarmHistoryDbRepository.getInstance().save(siteId, alarmHistory);
        if (ret)
            notifyALarmHistoryCreated(siteId, alarmHistory);

        Log.info("<-CreateAlarmHistory return " + ret);
        return ret;
    }

    public boolean UpdateAlarmHistory(long siteId, AlarmHistory oldValue, AlarmHistory newValue) throws InvalidObjectException, IllegalArgumentException {
        Log.info("->UpdateAlarmHistory(" + siteId + "," + oldValue + "," + newValue + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        if (oldValue == null) {
            throw new IllegalArgumentException();
        }

        // Merge rules: message is replaced only when non-empty, priority is always replaced, and
        // the remaining four fields only when non-null, so a reset carrying just a reset time
        // keeps the stored ack time and user.
        if (newValue != null) {
            if (newValue.getMessage() != null && newValue.getMessage().length() != 0)
                oldValue.setMessage(newValue.getMessage());
            oldValue.setPriority(newValue.getPriority());
            if (newValue.getAlarmTime() != null)
                oldValue.setAlarmTime(newValue.getAlarmTime());
            if (newValue.getAckTime() != null)
                oldValue.setAckTime(newValue.getAckTime());
            if (newValue.getResetTime() != null)
                oldValue.setResetTime(newValue.getResetTime());
            if (newValue.getAckUser() != null)
                oldValue.setAckUser(newValue.getAckUser());
            if (newValue.getComment() != null)
                oldValue.setComment(newValue.getComment());
        }
        else {
            // A null new value means remove the stored record; this path returns the repository
            // result and sends no listener notification.
            return deleteInternal(siteId, oldValue);
        }

        // The merged stored object is what gets persisted and what listeners receive.
        boolean ret = AlarmHistoryDbRepository.getInstance().update(siteId, oldValue);
        if (ret)
            notifyALarmHistoryUpdated(siteId, oldValue);

        Log.info("<-UpdateAlarmHistory return " + ret);
        return ret;
    }

    /**
     * Overload that loads the stored record first and then applies the same merge or delete rules
     * as the three-argument form.
     */
    public synchronized boolean UpdateAlarmHistory(long siteId, int tagId, AlarmHistory alarmHistory) throws InvalidObjectException, IllegalArgumentException {
        Log.info("->UpdateAlarmHistory(" + siteId + "," + tagId + "," + alarmHistory + ")");
        // tagId is passed as the id argument of getAlarmHistoryInternal; when nothing is found
        // oldValue is null and the delegate throws IllegalArgumentException.
        AlarmHistory oldValue = getAlarmHistoryInternal(siteId, tagId) ;

        boolean ret = UpdateAlarmHistory(siteId, oldValue, alarmHistory);
        Log.info("<-UpdateAlarmHistory return " + ret);
        return ret;
    }

    /**
     * Removes a record without notifying listeners. deleteInternal performs the same repository
     * call without taking this manager's lock and is the one used by UpdateAlarmHistory.
     */
    public synchronized boolean delete(long siteId, AlarmHistory alarmHistory) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->delete(" + siteId + "," + alarmHistory + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        if (alarmHistory == null) {
            throw new IllegalArgumentException();
        }

        boolean ret = AlarmHistoryDbRepository.getInstance().delete(siteId, alarmHistory);
        Log.info("<-delete return " + ret);
        return ret;
    }

    public boolean deleteInternal(long siteId, AlarmHistory alarmHistory) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->delete(" + siteId + "," + alarmHistory + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        if (alarmHistory == null) {
            throw new IllegalArgumentException();
        }

        boolean ret = AlarmHistoryDbRepository.getInstance().delete(siteId, alarmHistory);
        Log.info("<-delete return " + ret);
        return ret;
    }

    /**
     * Pass-through: the date range, the five priority switches and sortBy are all handled by the
     * repository query.
     */
    public synchronized List<AlarmHistory> getAlarmHistoryListBySite(long siteId, Calendar startDate, Calendar endDate, boolean incVeryLowPrio, boolean incLowPrio, boolean incMediumPrio, boolean incHighPrio, boolean incOtherPrio, String sortBy) throws InvalidObjectException {
        Log.trace("->getAlarmHistoryListBySite(" + siteId + "," + startDate + "," + endDate + "," + sortBy + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        List<AlarmHistory> alarmHistoryList = AlarmHistoryDbRepository.getInstance().getAlarmHistoryListBySite(siteId, startDate, endDate, incVeryLowPrio, incLowPrio, incMediumPrio, incHighPrio, incOtherPrio, sortBy);
        Log.trace("<-getAlarmHistoryListBySite return " + alarmHistoryList);
        return alarmHistoryList;
    }

    /**
     * Fetches a single record by site and record id; returns whatever the repository gives,
     * including null when absent.
     */
    public synchronized AlarmHistory getAlarmHistorySynchronized(long siteId, long id) throws InvalidObjectException, NullPointerException {
        Log.trace("->getAlarmHistory(" + siteId + "," + id + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");


        AlarmHistory alarmHistory = AlarmHistoryDbRepository.getInstance().getAlarmHistory(siteId, id);
        Log.trace("<-getAlarmHistory return " + alarmHistory);
        return alarmHistory;
    }

    /**
     * Same lookup by site and record id as getAlarmHistorySynchronized; used by the tag-based
     * UpdateAlarmHistory overload.
     */
    public synchronized AlarmHistory getAlarmHistoryInternal(long siteId, long id) throws InvalidObjectException, NullPointerException {
        Log.trace("->getAlarmHistory(" + siteId + "," + id + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");


        AlarmHistory alarmHistory = AlarmHistoryDbRepository.getInstance().getAlarmHistory(siteId, id);
        Log.trace("<-getAlarmHistory return " + alarmHistory);
        return alarmHistory;
    }

    /**
     * Not synchronized itself; save calls it while already holding the lock, so the lookup and the
     * following write happen together.
     */
    public AlarmHistory getAlarmHistory(long siteId, Calendar alarmTime, int tagId) throws InvalidObjectException, NullPointerException {
        Log.trace("->getAlarmHistory(" + siteId + "," + alarmTime + "," + tagId + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");


        AlarmHistory alarmHistory = AlarmHistoryDbRepository.getInstance().getAlarmHistory(siteId, alarmTime, tagId);
        Log.trace("<-getAlarmHistory return " + alarmHistory);
        return alarmHistory;
    }

    /**
     * Most recent record for a tag at a site, as chosen by the repository; updateHistory uses it
     * for every alarm state except ActiveNoAck.
     */
    public synchronized AlarmHistory getLatestAlarmHistory(long siteId, int tagId) throws InvalidObjectException, NullPointerException {
        Log.trace("->getLatestAlarmHistory(" + siteId + "," + tagId + ")");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");


        AlarmHistory alarmHistory = AlarmHistoryDbRepository.getInstance().getLatestAlarmHistory(siteId, tagId);
        Log.trace("<-getLatestAlarmHistory return " + alarmHistory);
        return alarmHistory;
    }

    // SiteManagerListener
    @Override
    public void onSiteCreated(long id) {

    }

    @Override
    public void onSiteUpdated(long id) {

    }

    /**
     * Only traces; history rows belonging to the deleted site are not removed here.
     */
    @Override
    public void onSiteDeleted(long id) {
        Log.trace("->onSiteDeleted(" + id + ")");
        Log.trace("<-onSiteDeleted");
    }

    @Override
    public void onSiteStateChanged(long siteId, boolean isOnline) {

    }

    // Alarm listener
    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onAlarm(" + sender + "," + e + ")");
        // Events from senders that are not a Site, or without an alarm, are ignored because
        // updateHistory needs the site id.
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onAlarmReset(" + sender + "," + e + ")");
        // Resets follow the same path; the reset time on the alarm is what changes the stored row.
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onAlarmAck(" + sender + "," + e + ")");
        // Acknowledgements follow the same path; ack time and user are copied when present.
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onAlarmAck");
    }

    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onInformationAlarm(" + sender + "," + e + ")");
        // Information alarms are stored exactly like ordinary alarms, with no flag telling them
        // apart.
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onInformationAlarmReset(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs e) {
        Log.trace("->onInformationAlarmAck(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            if (e != null && e.getAlarm() != null) {
                updateHistory((Site) sender, e.getAlarm());
            }
        }
        Log.trace("<-onInformationAlarmAck");
    }

    private void updateHistory(Site site, Alarm alarm) {
        try {
            AlarmHistory latest;
            // A newly raised, unacknowledged alarm always starts a fresh record; any other state
            // updates the latest record for that tag.
            if (alarm.getAlarmState() == AlarmState.ActiveNoAck)
                latest = new AlarmHistory();
            else
                latest = getLatestAlarmHistory(site.getId(), alarm.getId());
            // latest is null only when there is no earlier record for the tag, and such an event
            // is then dropped without saving.
            if (latest != null) {
                latest.setTagId(alarm.getId());
                if (alarm.getMessage() != null && !alarm.getMessage().isEmpty())
                    latest.setMessage(alarm.getMessage());
                // Negative priorities are not copied, so the record keeps its earlier value (or
                // the default on a new record).
                if (alarm.getPriority() >= 0)
                    latest.setPriority(alarm.getPriority());
                if (alarm.getAlarmTime() != null)
                    latest.setAlarmTime(alarm.getAlarmTime());
                if (alarm.getResetTime() != null)
                    latest.setResetTime(alarm.getResetTime());
                if (alarm.getAckTime() != null)
                    latest.setAckTime(alarm.getAckTime());
                if (alarm.getAckUser() != null)
                    latest.setAckUser(alarm.getAckUser());
                // Example: ActiveNoAck for tag 7 at time T creates row (site, T, 7) and notifies
                // created; a later ack reloads that row, sets the ack time, and save finds (site,
                // T, 7) again, merges, and notifies updated.
                save(site.getId(), latest);
            }
        } catch (Exception ex) {
            // Any failure, including the not-initialized exception, is logged and swallowed, so
            // the alarm callbacks never throw back to their caller.
            Log.error(ex);
        }
    }

    /**
     * Alert events and service messages are not recorded in the history.
     */
    @Override
    public void onAlertEvent(Object sender, OnAlertEventEventArgs e) {

    }

    @Override
    public void onAlertEventReset(Object sender, OnAlertEventEventArgs e) {

    }

    @Override
    public void onServiceMessage(Object sender, OnServiceMessageEventArgs e) {

    }
}
