/*
 * Lazily created singleton that keeps a local alarm store in step with site alarm events.
 * initialize registers it with SiteManager as both site listener and alert listener and purges old
 * records through AlarmDbRepository. After that, each alarm callback from a Site sender goes
 * through save, which reads the stored alarm and either creates it or copies the incoming fields
 * onto it. Reads attach a location from LocationDbRepository to every alarm found, and deleting a
 * site deletes its alarms one by one. All data operations throw InvalidObjectException until
 * initialize has run, and uninitialize detaches the listeners again.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.v2.datas.AlarmDbRepository;
import com.zalveren.alert.mobile.v2.datas.LocationDbRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;

import java.io.InvalidObjectException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmManager implements SiteManager.SiteManagerListener, AlertListener
{
    private static final Logger Log = LogManager.getLogger(AlarmManager.class);

    /**
     * Built on the first getInstance call; because the getter is synchronized, only one instance
     * is ever created, even when several threads make that first call at once.
     */
    private static volatile AlarmManager instance = null;
    /**
     * Gate for every data operation: set at the end of initialize and cleared by uninitialize.
     */
    private boolean mIsInitialized;
    private Context _context;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private AlarmManager() {
    }

    public static synchronized AlarmManager getInstance() {
        if (instance == null) {
            instance = new AlarmManager();
        }
        return instance;
    }

    // <editor-fold defaultstate="collapsed" desc="Public method">
    public void initialize(Context context) throws InvalidObjectException {
        // A second call without an intervening uninitialize throws before anything is registered,
        // so the listeners are never added twice.
        Log.info("->initialize()");
        if (mIsInitialized) {
            throw new InvalidObjectException("Already initialized");
        }

        _context = context;

        SiteManager.getInstance().addSiteManagerListener(this);
        SiteManager.getInstance().addOnAlertListener(this);

        AlarmDbRepository.getInstance().deleteOldRecords();

        // Set last, so if registration or the purge throws, the manager stays uninitialized and
        // every data call keeps throwing InvalidObjectException.
        mIsInitialized = true;
        Log.info("<-initialize()");
    }

    public void uninitialize() throws InvalidObjectException {
        // Drops only the SiteManager links, in the reverse order of initialize; stored alarms are
        // left untouched. Calling it while not initialized throws.
        Log.info("->uninitialize()");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }

        SiteManager.getInstance().removeOnAlertListener(this);
        SiteManager.getInstance().removeSiteManagerListener(this);

        mIsInitialized = false;
        Log.info("<-uninitialize()");
    }

    /**
     * Upsert keyed by siteId and alarm id: a missing record is created exactly as given, while an
     * existing one receives the incoming fields through updateAlarm. Because the method is
     * synchronized, the lookup and the write happen under one lock, so two concurrent save calls
     * for the same new alarm id cannot both find no record.
     */
    public synchronized boolean save(long siteId, Alarm alarm) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->save(" + siteId + "," + alarm + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        // A null alarm is rejected with IllegalArgumentException before the lookup dereferences
        // it.
        if (alarm == null) {
            throw new IllegalArgumentException();
        }

        boolean result;
        Alarm dbAlarm = getAlarmInternal(siteId, alarm.getId());
        if (dbAlarm == null) {
            result = createAlarm(siteId, alarm);
        } else {
            result = updateAlarm(siteId, dbAlarm, alarm);
        }
        Log.info("<-save return " + result);
        return result;
    }

    /**
     * Writes straight to the repository without checking for an existing record; save is the path
     * that looks one up first. The return value is the repository's own result.
     */
    public boolean createAlarm(long siteId, Alarm alarm) throws InvalidObjectException, IllegalArgumentException {
        Log.info("->createAlarm(" + siteId + "," + alarm + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (alarm == null) {
            throw new IllegalArgumentException();
        }
        boolean result = AlarmDbRepository.getInstance().save(siteId, alarm);
        Log.info("<-createAlarm return " + result);
        return result;
    }

    /**
     * alarm is the stored record, which is modified in place and written back; updateAlarm
     * supplies the new values. A null updateAlarm deletes the stored record instead of updating
     * it.
     */
    public boolean updateAlarm(long siteId, Alarm alarm, Alarm updateAlarm) throws InvalidObjectException, IllegalArgumentException {
        Log.info("->updateAlarm(" + siteId + "," + alarm + "," + updateAlarm + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        // This check is how updateAlarmSynchronized reports an alarmId with no stored record: the
        // lookup returns null and execution ends here with IllegalArgumentException.
        if (alarm == null) {
            throw new IllegalArgumentException();
        }

        if (updateAlarm != null) {
            alarm.setName(updateAlarm.getName());
            alarm.setAlarmState(updateAlarm.getAlarmState());
            alarm.setValue(updateAlarm.getValue());
            alarm.setPriority(updateAlarm.getPriority());
            // The alarm time is only replaced when the incoming one is non-null, so an event
            // without a time keeps the stored time.
            if (updateAlarm.getAlarmTime() != null) {
                alarm.setAlarmTime(updateAlarm.getAlarmTime());
            }
            // The ack time, ack user, reset time, masked flag and location are overwritten
            // unconditionally, so an incoming null ack time clears the stored one.
            alarm.setAckTime(updateAlarm.getAckTime());

            // The message is kept when the incoming one is null or empty: a stored "Door open"
            // survives an update carrying "", but it is replaced by any non-empty text.
            if (updateAlarm.getMessage() != null && updateAlarm.getMessage().length() != 0) {
                alarm.setMessage(updateAlarm.getMessage());
            }

            alarm.setAckUser(updateAlarm.getAckUser());
            alarm.setResetTime(updateAlarm.getResetTime());
            alarm.setMasked(updateAlarm.isMasked());
            // Replaces the location that getAlarmInternal attached during the lookup with whatever
            // the incoming alarm carries.
            alarm.setLocation(updateAlarm.getLocation());
        } else {
            // No update data given: remove the stored record
            boolean result = deleteInternal(siteId, alarm.getId());
            Log.info("<-updateAlarm return " + result);
            return result;
        }

        boolean result = AlarmDbRepository.getInstance().update(siteId, alarm);
        Log.info("<-updateAlarm return " + result);
        return result;
    }

    /**
     * Ensure that update alarm will be synchronized.
     * Means there will be only a update in one execution.
     * @param siteId unique identification of site
     * @param alarmId unique identification of alarm
     * @param updateAlarm alarm to update
     */
    public synchronized boolean updateAlarmSynchronized(long siteId, int alarmId, Alarm updateAlarm) throws InvalidObjectException, IllegalArgumentException {
        // Runs the lookup and updateAlarm as a single step under the instance lock. A null
        // updateAlarm deletes the record, and an unknown alarmId makes updateAlarm throw
        // IllegalArgumentException.
        Log.info("->updateAlarm(" + siteId + "," + alarmId + "," + updateAlarm + ")");
        Alarm alarm = getAlarmInternal(siteId, alarmId);
        boolean result = updateAlarm(siteId, alarm, updateAlarm);
        Log.info("<-updateAlarm return " + result);
        return result;
    }

    /**
     * An alarmId of 0 is rejected with IllegalArgumentException before the repository is touched;
     * otherwise the result is whatever the repository's delete returns.
     */
    public synchronized boolean delete(long siteId, int alarmId) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->delete(" + siteId + "," + alarmId + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (alarmId == 0) {
            throw new IllegalArgumentException();
        }

        boolean result = AlarmDbRepository.getInstance().delete(siteId, alarmId);

        Log.info("<-delete return " + result);
        return result;
    }

    /**
     * Performs the same checks and repository call as delete but without taking the instance lock;
     * updateAlarm uses it for the null-update case.
     */
    public boolean deleteInternal(long siteId, int alarmId) throws InvalidObjectException, NullPointerException, IllegalArgumentException {
        Log.info("->delete(" + siteId + "," + alarmId + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        if (alarmId == 0) {
            throw new IllegalArgumentException();
        }

        boolean result = AlarmDbRepository.getInstance().delete(siteId, alarmId);

        Log.info("<-delete return " + result);
        return result;
    }

    /**
     * When the alarm is found, the location stored under the alarm's id as tag id is attached to
     * it; a missing alarm returns null and no location query is made.
     */
    public synchronized Alarm getAlarm(long siteId, int alarmId) throws InvalidObjectException, NullPointerException {
        Log.trace("->getAlarm(" + siteId + "," + alarmId + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }

        Alarm returnValue = AlarmDbRepository.getInstance().getAlarm(siteId, alarmId);
        if (returnValue != null) {
            returnValue.setLocation(LocationDbRepository.getInstance().getByTagId(siteId, alarmId));
        }
        Log.trace("<-getAlarm return " + returnValue);
        return returnValue;
    }

    /**
     * Same lookup as getAlarm but without the instance lock; save and updateAlarmSynchronized use
     * it to fetch the current stored record.
     */
    public Alarm getAlarmInternal(long siteId, int alarmId) throws InvalidObjectException, NullPointerException {
        Log.trace("->getAlarm(" + siteId + "," + alarmId + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }

        Alarm returnValue = AlarmDbRepository.getInstance().getAlarm(siteId, alarmId);
        if (returnValue != null) {
            returnValue.setLocation(LocationDbRepository.getInstance().getByTagId(siteId, alarmId));
        }
        Log.trace("<-getAlarm return " + returnValue);
        return returnValue;
    }

    public synchronized List<Alarm> getAlarmListBySite(long siteId, String sortOrder) throws InvalidObjectException {
        // sortOrder goes to the repository unchanged. onSiteDeleted passes null here. Each
        // returned alarm costs one extra location query.
        Log.trace("->getAlarmListBySite(" + siteId + "," + sortOrder + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        List<Alarm> returnValue = AlarmDbRepository.getInstance().getAlarmListBySite(siteId, sortOrder);
        // A null list from the repository is passed straight through. Otherwise each alarm in it
        // is given its location in place, so the caller receives the same objects, now enriched.
        if (returnValue != null) {
            for (Alarm alarm : returnValue) {
                alarm.setLocation(LocationDbRepository.getInstance().getByTagId(siteId, alarm.getId()));
            }
        }
        Log.trace("<-getAlarmListBySite return " + returnValue);
        return returnValue;
    }

    /**
     * Same pattern as getAlarmListBySite, but the alarms come from the repository's active-only
     * query and each one costs one location lookup.
     */
    public synchronized List<Alarm> getAlarmListActiveBySite(long siteId, String sortOrder) throws InvalidObjectException {
        Log.trace("->getAlarmListActiveBySite(" + siteId + "," + sortOrder + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        List<Alarm> returnValue = AlarmDbRepository.getInstance().getAlarmListActiveBySite(siteId, sortOrder);
        if (returnValue != null) {
            for (Alarm alarm : returnValue) {
                alarm.setLocation(LocationDbRepository.getInstance().getByTagId(siteId, alarm.getId()));
            }
        }
        Log.trace("<-getAlarmListActiveBySite return" + returnValue);
        return returnValue;
    }

    /**
     * The three filter flags and the sort order go to the repository unchanged; locations are
     * attached per alarm, exactly as in the other list reads.
     */
    public synchronized List<Alarm> getAlarmListBySite(long siteId, boolean isActive, boolean isNotTaken, boolean isMasked, String sortOrder) throws InvalidObjectException {
        Log.trace("->getAlarmListBySite(" + siteId + "," + isActive + "," + isNotTaken + "," + isMasked + "," + sortOrder + ")");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        List<Alarm> returnValue = AlarmDbRepository.getInstance().getAlarmListBySite(siteId, isActive, isNotTaken, isMasked, sortOrder);
        if (returnValue != null) {
            for (Alarm alarm : returnValue) {
                alarm.setLocation(LocationDbRepository.getInstance().getByTagId(siteId, alarm.getId()));
            }
        }
        Log.trace("<-getAlarmListBySite return " + returnValue);
        return returnValue;
    }

    /**
     * Applies one state to the site's alarms in a single repository call, with no location work
     * and no result.
     */
    public synchronized void setAlarmStateListBySite(long siteId, AlarmState state) throws InvalidObjectException {
        Log.trace("->setAlarmStateListBySite(" + siteId + "," + state + ")");

        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        AlarmDbRepository.getInstance().setAlarmStateListBySite(siteId, state);
        Log.trace("<-setAlarmStateListBySite");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events.SiteManagerListener">
    @Override
    public void onSiteDeleted(long siteId) {
        // Cascade for a removed site: loads all of its alarms unsorted and deletes each through
        // the synchronized delete, skipping null entries. Any exception is logged and ends the
        // loop, including InvalidObjectException when the manager is not initialized or
        // IllegalArgumentException from an alarm with id 0. For alarms 5, 0 and 7, alarm 5 is
        // deleted and alarm 7 stays stored.
        Log.trace("->onSiteDeleted(" + siteId + ")");
        try
        {
            List<Alarm> alarms = getAlarmListBySite(siteId, null);
            if (alarms != null && !alarms.isEmpty())
                for (Alarm alarm : alarms)
                    if (alarm != null)
                        delete(siteId, alarm.getId());
        } catch (Exception e) {
            Log.error(e);
        }
        Log.trace("<-onSiteDeleted");
    }

    /**
     * Site state changes, creations and updates leave stored alarms untouched; only deletion
     * triggers any work here.
     */
    @Override public void onSiteStateChanged(long siteId, boolean state) { }
    @Override public void onSiteCreated(long siteId) { }
    @Override public void onSiteUpdated(long siteId) { }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events.AlertListener">
    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs args) {
        // The alarm is stored only when the sender is a Site and the args carry an alarm, via save
        // under that site's id; any other event is ignored. Exceptions from save, such as when the
        // manager is not initialized, are logged and not rethrown.
        Log.trace("->onAlarm(" + sender + "," + args + ")");
        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs args) {
        // Handled exactly like onAlarm: the reset alarm is upserted, so its state and reset time
        // overwrite the stored record.
        Log.trace("->onAlarmReset(" + sender + "," + args + ")");
        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs args) {
        // Handled exactly like onAlarm: the acknowledged alarm is upserted, carrying its ack time
        // and ack user into the stored record.
        Log.trace("->onAlarmAck(" + sender + "," + args + ")");
        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onAlarmAck");
    }

    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs args) {
        // Information alarms take the same upsert path as ordinary alarms and end up in the same
        // store.
        Log.trace("->onInformationAlarm(" + sender + "," + args + ")");
        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs args) {
        // Same upsert as onAlarmReset, applied to an information alarm.
        Log.trace("->onInformationAlarmReset(" + sender + "," + args + ")");
        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs args) {
        // Same upsert as onAlarmAck, applied to an information alarm.
        Log.trace("->onInformationAlarAck(" + sender + "," + args + ")");

        if (sender instanceof Site && args != null && args.getAlarm() != null) {
            try {
                Site site = (Site) sender;
                Alarm alarm = args.getAlarm();
                save(site.getId(), alarm);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        Log.trace("<-onInformationAlarAck");
    }

    /**
     * Alert events and service messages are ignored, so nothing about them is stored.
     */
    @Override public void onAlertEvent(Object sender, OnAlertEventEventArgs args) { }
    @Override public void onAlertEventReset(Object sender, OnAlertEventEventArgs args) { }
    @Override public void onServiceMessage(Object sender, OnServiceMessageEventArgs args) { }
    // </editor-fold>
}
