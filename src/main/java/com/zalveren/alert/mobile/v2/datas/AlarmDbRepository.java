/*
 * Stores and reads alarm rows in an SQLite table named ALARM through one shared repository object.
 * A Context must be passed to initialize before any other call, and uninitialize drops the
 * DatabaseHelper. save and update first hand the alarm to TagDbRepository. Every read joins ALARM
 * to TAG on OID and SITE_ID, so an alarm comes back only when a tag row exists for the same pair.
 * Each operation is synchronized on the instance and opens the database through the helper. A
 * missing helper throws IllegalStateException, while database errors are logged and returned as
 * false, null or an empty list.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * mIsInitialized and mDbHelper change together in initialize and uninitialize, but the data
 * methods test only mDbHelper. Timestamps are written and parsed as "yyyy-MM-dd HH:mm:ss" text.
 */
public class AlarmDbRepository {

    private static final Logger Log = LogManager.getLogger(AlarmDbRepository.class.getName());

    /**
     * Created lazily by getInstance. It is volatile, and the getter is synchronized, so every
     * thread sees the fully built object.
     */
    private static volatile AlarmDbRepository instance = null;

    /**
     * True from a successful initialize until the next uninitialize. It makes a second initialize,
     * or an uninitialize without one, throw InvalidObjectException.
     */
    private boolean mIsInitialized;
    private DatabaseHelper mDbHelper;

    /**
     * Private, so getInstance is the only way to get the repository.
     */
    private AlarmDbRepository() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance. The
     * instance is never reset, not even by uninitialize, so later calls get the same object and
     * only its helper changes.
     */
    public static synchronized AlarmDbRepository getInstance() {
        if (instance == null)
            instance = new AlarmDbRepository();

        return instance;
    }

    // Initialize
    public synchronized void initialize(Context c) throws InvalidObjectException {
        Log.info("->initialize(" + c + ")");

        // A second call without uninitialize throws before the helper is replaced, so the existing
        // helper stays in use.
        if (mIsInitialized)
            throw new InvalidObjectException("Already initialized");

        mDbHelper = new DatabaseHelper(c);
        mIsInitialized = true;

        Log.info("<-initialize()");
    }

    /**
     * Clears the helper reference, so every data method throws IllegalStateException until
     * initialize runs again. A second call in a row throws InvalidObjectException.
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        mDbHelper = null;
        mIsInitialized = false;

        Log.info("<-uninitialize()");
    }

    /**
     * Inserts one new ALARM row for the site and reports whether the insert produced a row id. It
     * never updates an existing row; use update for that.
     */
    public synchronized boolean save(long siteId, Alarm item) {
        Log.info("->save(" + siteId + "," + item + ")");

        // This check sits outside the try, so a missing helper reaches the caller as an exception
        // instead of being logged and turned into false.
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean saved = false;
        SQLiteDatabase db = null;
        try {
            // The tag row is written before the alarm row. If this call throws, the insert below
            // is skipped and false is returned. The read methods need both rows, because they use
            // an inner join on OID and SITE_ID.
            TagDbRepository.getInstance().save(siteId, item);

            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // A new formatter is made on each call because SimpleDateFormat keeps mutable
                // state. It formats in the device's default time zone, and the read methods parse
                // the same pattern back.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                // OID and SITE_ID together identify the alarm. update, delete and the TAG join all
                // match on this pair.
                values.put("OID", item.getId());
                values.put("SITE_ID", siteId);
                values.put("PRIORITY", item.getPriority());
                values.put("STATE", item.getAlarmState().getValue());

                // Optional columns are put only when present. An empty message or a missing time
                // is left out of the insert rather than stored as an empty value.
                if (item.getMessage() != null && !item.getMessage().equals(""))
                    values.put("MESSAGE", item.getMessage());
                if (item.getAlarmTime() != null && item.getAlarmTime().getTime() != null)
                    values.put("ALARM_TIME", dateFormat.format(item.getAlarmTime().getTime()));
                if (item.getResetTime() != null && item.getResetTime().getTime() != null)
                    values.put("RESET_TIME", dateFormat.format(item.getResetTime().getTime()));
                // ACK_USER is written only together with ACK_TIME, so an ack user without an ack
                // time is not stored.
                if (item.getAckTime() != null && item.getAckTime().getTime() != null) {
                    values.put("ACK_TIME", dateFormat.format(item.getAckTime().getTime()));
                    values.put("ACK_USER", item.getAckUser());
                }
                // The boolean is stored in SQLite as an integer. The readers treat only the value
                // 1 as masked.
                values.put("MASKED", item.isMasked());
                // insert returns -1 on failure, so a positive row id means saved. A constraint
                // conflict shows up as false, not as an exception.
                long rowId = db.insert("ALARM", null, values);
                if (rowId > 0)
                    saved = true;
            } else Log.warn("db is null");
        } catch (Exception e) {
            // Exceptions from the tag save, the formatting or the insert are logged, and the
            // method then returns false.
            Log.error(e);
        } finally {
            // The database is closed on every path, so no handle is held between calls. The next
            // call opens it again through the helper.
            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.info("<-save return " + saved);
        return saved;
    }

    /**
     * Rewrites the stored fields of an existing alarm, matched on alarm id and site. It returns
     * true only when at least one row changed.
     */
    public synchronized boolean update(long siteId, Alarm item) {
        Log.info("->update(" + siteId + "," + item + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean isUpdated = false;
        SQLiteDatabase db = null;
        try {
            // The tag row is updated first. If that throws, the alarm row stays as it was and
            // false is returned.
            TagDbRepository.getInstance().update(siteId, item);

            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                // OID and SITE_ID are not in the values; they only select the row. update writes
                // only the keys present, so a null time or an empty message keeps the stored value
                // instead of clearing it.
                values.put("PRIORITY", item.getPriority());
                values.put("STATE", item.getAlarmState().getValue());

                if (item.getMessage() != null && !item.getMessage().equals(""))
                    values.put("MESSAGE", item.getMessage());
                if (item.getAlarmTime() != null && item.getAlarmTime().getTime() != null)
                    values.put("ALARM_TIME", dateFormat.format(item.getAlarmTime().getTime()));
                if (item.getResetTime() != null && item.getResetTime().getTime() != null)
                    values.put("RESET_TIME", dateFormat.format(item.getResetTime().getTime()));
                if (item.getAckTime() != null && item.getAckTime().getTime() != null) {
                    values.put("ACK_TIME", dateFormat.format(item.getAckTime().getTime()));
                    values.put("ACK_USER", item.getAckUser());
                }
                values.put("MASKED", item.isMasked());

                // When no row matches, nothing is inserted and false is returned. The alarm must
                // first have been written by save.
                int updatedCount = db.update("ALARM", values,
                        "OID = ? AND SITE_ID = ?",
                        new String[]{String.valueOf(item.getId()), String.valueOf(siteId)});
                if (updatedCount > 0)
                    isUpdated = true;
            } else Log.warn("db is null");
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.info("<-update return " + isUpdated);
        return isUpdated;
    }

    /**
     * Removes one alarm row, matched on alarm id and site, and reports whether any row was
     * removed.
     */
    public synchronized boolean delete(long siteId, int alarmId) {
        Log.info("->delete(" + siteId + "," + alarmId + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // A zero id is rejected before any database work. The message is the same as for a null
        // item in the other methods.
        if (alarmId == 0) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean isDeleted = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // Only the ALARM row is removed. The TAG row written by save stays in place.
                int deletedCount = db.delete("ALARM",
                        "OID = ? AND SITE_ID = ?",
                        new String[]{String.valueOf(alarmId), String.valueOf(siteId)});
                if (deletedCount > 0)
                    isDeleted = true;
            } else Log.warn("db is null");
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.info("<-delete return " + isDeleted);
        return isDeleted;
    }

    /**
     * Sets the same state on every alarm of the site, whatever state each one had before.
     */
    public synchronized void setAlarmStateListBySite(long siteId, AlarmState alarmState) {
        Log.debug("->setAlarmStateListBySite(" + siteId + ", " + alarmState + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {

                ContentValues values = new ContentValues();
                values.put("STATE", alarmState.getValue());

                // siteId is a long, so concatenating it puts a plain number into the where clause.
                // The count of changed rows is not checked or returned, so callers cannot tell
                // whether anything changed.
                db.update("ALARM", values, "SITE_ID = " + siteId, null);
            } else Log.warn("db is null");
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.debug("<-setAlarmStateListBySite");
    }

    /**
     * Loads one alarm with its tag's name, value and last change time. It returns null when no
     * joined row exists or when reading fails.
     */
    public synchronized Alarm getAlarm(long siteId, int alarmId) {
        Log.trace("->getAlarm(" + siteId + "," + alarmId + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        Alarm result = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // The inner join needs a TAG row with the same OID and SITE_ID. An alarm without
                // one is not found, and null is returned.
                builder.setTables("ALARM INNER JOIN TAG ON " +
                        "ALARM.OID = TAG.OID AND " +
                        "ALARM.SITE_ID = TAG.SITE_ID");

                // The order matches the placeholders in the selection below: site id first, then
                // alarm id.
                String whereArgs[] = new String[]{String.valueOf(siteId), String.valueOf(alarmId)};

                // OID is qualified because both joined tables have an OID column. The other
                // projected names are unqualified and are resolved by SQLite across the join.
                cursor = builder.query(db,
                        new String[]{
                                "ALARM.OID",
                                "NAME", "VALUE", "LAST_CHANGE",
                                "MESSAGE", "PRIORITY", "STATE",
                                "ALARM_TIME", "RESET_TIME",
                                "ACK_TIME", "ACK_USER", "MASKED"},
                        "ALARM.SITE_ID = ?" + " AND " + "ALARM.OID = ?",
                        whereArgs,
                        null, null, "ALARM_TIME DESC");

                // Only the first row is read. With ALARM_TIME DESC, that is the row with the
                // latest alarm time when several rows match.
                if (cursor.moveToFirst()) {
                    int NAME = cursor.getColumnIndex("NAME");
                    int VALUE = cursor.getColumnIndex("VALUE");
                    int LAST_CHANGE = cursor.getColumnIndex("LAST_CHANGE");
                    int MESSAGE = cursor.getColumnIndex("MESSAGE");
                    int PRIORITY = cursor.getColumnIndex("PRIORITY");
                    int STATE = cursor.getColumnIndex("STATE");
                    int ALARM_TIME = cursor.getColumnIndex("ALARM_TIME");
                    int RESET_TIME = cursor.getColumnIndex("RESET_TIME");
                    int ACK_TIME = cursor.getColumnIndex("ACK_TIME");
                    int ACK_USER = cursor.getColumnIndex("ACK_USER");
                    int MASKED = cursor.getColumnIndex("MASKED");

                    String name = cursor.getString(NAME);
                    String value = cursor.getString(VALUE);
                    // The last change time is parsed with the same pattern that save uses for the
                    // alarm timestamps.
                    Date lastChange = DateUtils.StringToCalendar(cursor.getString(LAST_CHANGE), "yyyy-MM-dd HH:mm:ss").getTime();
                    String message = cursor.getString(MESSAGE);
                    int priority = cursor.getInt(PRIORITY);
                    AlarmState alarmState = AlarmState.getByValue(cursor.getInt(STATE));
                    Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(ALARM_TIME), "yyyy-MM-dd HH:mm:ss");
                    Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(RESET_TIME), "yyyy-MM-dd HH:mm:ss");
                    Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ACK_TIME), "yyyy-MM-dd HH:mm:ss");
                    String ackUser = cursor.getString(ACK_USER);
                    // Only the stored integer 1 counts as masked; any other value gives false.
                    Boolean masked = (cursor.getInt(MASKED) == 1);

                    // The id comes from the argument, not from the cursor. It equals ALARM.OID
                    // because the where clause matched on it.
                    result = new Alarm(alarmId);
                    result.setName(name);
                    result.setValue(value);
                    result.setLastChange(lastChange);
                    result.setMessage(message);
                    result.setPriority(priority);
                    result.setAlarmState(alarmState);
                    result.setAlarmTime(alarmTime);
                    result.setResetTime(resetTime);
                    result.setAckTime(ackTime);
                    result.setAckUser(ackUser);
                    result.setMasked(masked);
                }
            } else Log.warn("db is null");
        } catch (Exception e) {
            // Query and parse errors are logged and give null, the same result as when no row
            // matches.
            Log.error(e);
        } finally {
            // The cursor is closed before the database it reads from.
            if (cursor != null)
                cursor.close();

            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.trace("<-getAlarm return " + result);
        return result;
    }

    /**
     * Returns every alarm of the site that has a matching tag, in any state and masked or not, in
     * an optional order.
     */
    public synchronized List<Alarm> getAlarmListBySite(long siteId, String sortOrder) {
        Log.trace("->getAlarmListBySite(" + siteId + "," + sortOrder + ")");

        // Created before the helper check, so an empty result or a query error returns an empty
        // list, never null.
        List<Alarm> result = new ArrayList<>();

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                // These are result column names. Only they may reach the ORDER BY text, which is
                // concatenated into the SQL rather than bound.
                List<String> validOrderBy = Arrays.asList(
                        "OID",
                        "NAME", "VALUE", "LAST_CHANGE",
                        "MESSAGE", "PRIORITY", "STATE",
                        "ALARM_TIME", "RESET_TIME",
                        "ACK_TIME", "ACK_USER", "MASKED");

                String queryString = "SELECT a.OID, t.NAME, t.VALUE, t.LAST_CHANGE, a.MESSAGE," +
                        " a.PRIORITY, a.STATE," +
                        " a.ALARM_TIME, a.RESET_TIME," +
                        " a.ACK_TIME, a.ACK_USER, a.MASKED" +
                        " FROM ALARM a" +
                        " INNER JOIN TAG t ON a.OID = t.OID AND a.SITE_ID = t.SITE_ID" +
                        " WHERE a.SITE_ID = ?";
                String sortBy = null;
                // Null or empty means no ordering. A column name, optionally followed by ASC or
                // DESC (the DatabaseHelper.ALARM_SORT_BY_* values), is accepted; anything else is
                // logged and the query still runs unsorted.
                if (sortOrder != null && !sortOrder.isEmpty()) {
                    // For "ALARM_TIME DESC", the replace leaves "ALARM_TIME", which is in the
                    // list, so " ORDER BY ALARM_TIME DESC" is appended. The match is case
                    // sensitive and needs exactly one space. "ALARM_TIME desc" stays unchanged and
                    // is rejected, and so is "a.ALARM_TIME", because the list holds bare names.
                    if (validOrderBy.contains(sortOrder.replaceFirst(" (ASC|DESC)$", ""))) {
                        sortBy = sortOrder;
                        queryString += " ORDER BY " + sortBy;
                    } else Log.warn("Invalid sort order: " + sortOrder);
                }

                String[] selectionArgs = {String.valueOf(siteId)};

                // Only siteId is bound here; the sort text is already part of the SQL.
                cursor = db.rawQuery(queryString, selectionArgs);
                // moveToFirst returns false on an empty result, which leaves the list empty.
                // Otherwise the do-while reads the current row before it advances.
                if (cursor != null && cursor.moveToFirst()) {
                    // Get indexes
                    int OID = cursor.getColumnIndex("OID");
                    // SQLite names a result column like a.OID or t.NAME without its alias, so
                    // these bare names find the columns.
                    int NAME = cursor.getColumnIndex("NAME");
                    int VALUE = cursor.getColumnIndex("VALUE");
                    int LAST_CHANGE = cursor.getColumnIndex("LAST_CHANGE");
                    int MESSAGE = cursor.getColumnIndex("MESSAGE");
                    int PRIORITY = cursor.getColumnIndex("PRIORITY");
                    int STATE = cursor.getColumnIndex("STATE");
                    int ALARM_TIME = cursor.getColumnIndex("ALARM_TIME");
                    int RESET_TIME = cursor.getColumnIndex("RESET_TIME");
                    int ACK_TIME = cursor.getColumnIndex("ACK_TIME");
                    int ACK_USER = cursor.getColumnIndex("ACK_USER");
                    int MASKED = cursor.getColumnIndex("MASKED");

                    do {
                        Alarm tag;

                        // Each row becomes a new Alarm. If any row fails to parse, the loop stops,
                        // the error is logged below, and the rows added so far are still returned.
                        int id = cursor.getInt(OID);
                        String name = cursor.getString(NAME);
                        String value = cursor.getString(VALUE);
                        Date lastChange = DateUtils.StringToCalendar(cursor.getString(LAST_CHANGE), "yyyy-MM-dd HH:mm:ss").getTime();
                        String message = cursor.getString(MESSAGE);
                        int priority = cursor.getInt(PRIORITY);
                        AlarmState alarmState = AlarmState.getByValue(cursor.getInt(STATE));
                        Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(ALARM_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(RESET_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ACK_TIME), "yyyy-MM-dd HH:mm:ss");
                        String ackUser = cursor.getString(ACK_USER);
                        Boolean masked = (cursor.getInt(MASKED) == 1);

                        tag = new Alarm(id);
                        tag.setName(name);
                        tag.setValue(value);
                        tag.setLastChange(lastChange);
                        tag.setMessage(message);
                        tag.setPriority(priority);
                        tag.setAlarmState(alarmState);
                        tag.setAlarmTime(alarmTime);
                        tag.setResetTime(resetTime);
                        tag.setAckTime(ackTime);
                        tag.setAckUser(ackUser);
                        tag.setMasked(masked);

                        result.add(tag);
                    } while (cursor.moveToNext());
                }
            } else Log.warn("db is null");
        } catch (Exception e) {
            // The list built so far is returned, possibly partial or empty, instead of the error
            // propagating.
            Log.error(e);
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.trace("<-getAlarmListBySite return " + result);
        return result;
    }

    /**
     * Uses the same join, mapping and sort whitelist as the two-argument overload, with state and
     * masked filters added. With all and noAck, STATE must be at least ActiveAck's value and not
     * equal to InactiveNoAck's. With all only, STATE must be at least ActiveAck's value. With
     * noAck only, STATE must equal ActiveNoAck's value. With neither, STATE must be at least
     * InactiveNoAck's value.
     */
    public synchronized List<Alarm> getAlarmListBySite(long siteId, boolean noAck, boolean all, boolean includeMasked, String sortOrder) {
        Log.trace("->getAlarmListBySite(" + siteId + "," + sortOrder + ")");

        List<Alarm> result = new ArrayList<>();

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                String queryString = "SELECT a.OID, t.NAME, t.VALUE, t.LAST_CHANGE, a.MESSAGE," +
                        " a.PRIORITY, a.STATE," +
                        " a.ALARM_TIME, a.RESET_TIME," +
                        " a.ACK_TIME, a.ACK_USER, a.MASKED" +
                        " FROM ALARM a" +
                        " INNER JOIN TAG t ON a.OID = t.OID AND a.SITE_ID = t.SITE_ID" +
                        " WHERE a.SITE_ID = ?";

                // Placeholders are appended to queryString in step with this list, so the n-th
                // value added here binds the n-th question mark. The site id is always first.
                List<String> selectionArgsList = new ArrayList<>();
                selectionArgsList.add(String.valueOf(siteId));

                // Filter on alarm state
                if (all) {
                    if (noAck) {
                        queryString += " AND a.STATE >= ? AND a.STATE != ?";
                        selectionArgsList.add(String.valueOf(AlarmState.ActiveAck.getValue()));
                        selectionArgsList.add(String.valueOf(AlarmState.InactiveNoAck.getValue()));
                    } else {
                        queryString += " AND a.STATE >= ?";
                        selectionArgsList.add(String.valueOf(AlarmState.ActiveAck.getValue()));
                    }
                } else {
                    if (noAck) {
                        queryString += " AND a.STATE = ?";
                        selectionArgsList.add(String.valueOf(AlarmState.ActiveNoAck.getValue()));
                    } else {
                        queryString += " AND a.STATE >= ?";
                        selectionArgsList.add(String.valueOf(AlarmState.InactiveNoAck.getValue()));
                    }
                }
                // With includeMasked false, rows whose MASKED is 1 are dropped. With true, no
                // masked filter is added.
                if (!includeMasked) {
                    queryString += " AND a.MASKED != ?";
                    selectionArgsList.add("1");
                }

                List<String> validOrderBy = Arrays.asList(
                        "OID",
                        "NAME", "VALUE", "LAST_CHANGE",
                        "MESSAGE", "PRIORITY", "STATE",
                        "ALARM_TIME", "RESET_TIME",
                        "ACK_TIME", "ACK_USER", "MASKED");

                // Example: with all, noAck and includeMasked all false and sortOrder "PRIORITY",
                // the SQL ends with "AND a.STATE >= ? AND a.MASKED != ? ORDER BY PRIORITY". It
                // binds the site id, InactiveNoAck's value and "1".
                if (sortOrder != null && !sortOrder.isEmpty()) {
                    if (validOrderBy.contains(sortOrder.replaceFirst(" (ASC|DESC)$", ""))) {
                        queryString += " ORDER BY " + sortOrder;
                    } else Log.warn("Invalid sortOrder: " + sortOrder);
                }

                // Every argument is a string; SQLite converts them to numbers when it compares
                // them with the integer columns.
                String[] selectionArgs = selectionArgsList.toArray(new String[0]);

                cursor = db.rawQuery(queryString, selectionArgs);
                // An empty result leaves the list empty, and the do-while then maps each row from
                // the first.
                if (cursor != null && cursor.moveToFirst()) {
                    // Get indexes
                    int OID = cursor.getColumnIndex("OID");
                    int NAME = cursor.getColumnIndex("NAME");
                    int VALUE = cursor.getColumnIndex("VALUE");
                    int LAST_CHANGE = cursor.getColumnIndex("LAST_CHANGE");
                    int MESSAGE = cursor.getColumnIndex("MESSAGE");
                    int PRIORITY = cursor.getColumnIndex("PRIORITY");
                    int STATE = cursor.getColumnIndex("STATE");
                    int ALARM_TIME = cursor.getColumnIndex("ALARM_TIME");
                    int RESET_TIME = cursor.getColumnIndex("RESET_TIME");
                    int ACK_TIME = cursor.getColumnIndex("ACK_TIME");
                    int ACK_USER = cursor.getColumnIndex("ACK_USER");
                    int MASKED = cursor.getColumnIndex("MASKED");

                    do {
                        Alarm tag;

                        // Rows are mapped the same way as in the other overload. A parse failure
                        // stops the loop and keeps the alarms already added.
                        int id = cursor.getInt(OID);
                        String name = cursor.getString(NAME);
                        String value = cursor.getString(VALUE);
                        Date lastChange = DateUtils.StringToCalendar(cursor.getString(LAST_CHANGE), "yyyy-MM-dd HH:mm:ss").getTime();
                        String message = cursor.getString(MESSAGE);
                        int priority = cursor.getInt(PRIORITY);
                        AlarmState alarmState = AlarmState.getByValue(cursor.getInt(STATE));
                        Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(ALARM_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(RESET_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ACK_TIME), "yyyy-MM-dd HH:mm:ss");
                        String ackUser = cursor.getString(ACK_USER);
                        Boolean masked = (cursor.getInt(MASKED) == 1);

                        tag = new Alarm(id);
                        tag.setName(name);
                        tag.setValue(value);
                        tag.setLastChange(lastChange);
                        tag.setMessage(message);
                        tag.setPriority(priority);
                        tag.setAlarmState(alarmState);
                        tag.setAlarmTime(alarmTime);
                        tag.setResetTime(resetTime);
                        tag.setAckTime(ackTime);
                        tag.setAckUser(ackUser);
                        tag.setMasked(masked);

                        result.add(tag);
                    } while (cursor.moveToNext());
                }
            } else Log.warn("db is null");
        } catch (Exception e) {
            // Errors are logged, and the list collected so far is returned.
            Log.error(e);
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.trace("<-getAlarmListBySite return " + result);
        return result;
    }

    /**
     * Lists a site's alarms whose STATE is not 0, masked ones included. It uses the same join,
     * mapping and sort whitelist as getAlarmListBySite.
     */
    public synchronized List<Alarm> getAlarmListActiveBySite(long siteId, String sortOrder) {
        Log.trace("->getAlarmListActiveBySite(" + siteId + "," + sortOrder + ")");

        List<Alarm> result = new ArrayList<>();

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                String queryString = "SELECT a.OID, t.NAME, t.VALUE, t.LAST_CHANGE, a.MESSAGE," +
                        " a.PRIORITY, a.STATE," +
                        " a.ALARM_TIME, a.RESET_TIME," +
                        " a.ACK_TIME, a.ACK_USER, a.MASKED" +
                        " FROM ALARM a" +
                        " INNER JOIN TAG t ON a.OID = t.OID AND a.SITE_ID = t.SITE_ID" +
                        " WHERE a.SITE_ID = ? AND a.STATE != ?";

                List<String> validOrderBy = Arrays.asList(
                        "OID",
                        "NAME", "VALUE", "LAST_CHANGE",
                        "MESSAGE", "PRIORITY", "STATE",
                        "ALARM_TIME", "RESET_TIME",
                        "ACK_TIME", "ACK_USER", "MASKED");

                if (sortOrder != null && !sortOrder.isEmpty()) {
                    if (validOrderBy.contains(sortOrder.replaceFirst(" (ASC|DESC)$", ""))) {
                        queryString += " ORDER BY " + sortOrder;
                    } else Log.warn("Invalid sortOrder: " + sortOrder);
                }

                // The second value binds the STATE != ? clause, so rows with STATE 0 are left out.
                String[] selectionArgs = {String.valueOf(siteId), "0"};

                cursor = db.rawQuery(queryString, selectionArgs);
                // An empty result returns an empty list. Otherwise every joined row is mapped,
                // starting from the first.
                if (cursor != null && cursor.moveToFirst()) {
                    // Get indexes
                    int OID = cursor.getColumnIndex("OID");
                    int NAME = cursor.getColumnIndex("NAME");
                    int VALUE = cursor.getColumnIndex("VALUE");
                    int LAST_CHANGE = cursor.getColumnIndex("LAST_CHANGE");
                    int MESSAGE = cursor.getColumnIndex("MESSAGE");
                    int PRIORITY = cursor.getColumnIndex("PRIORITY");
                    int STATE = cursor.getColumnIndex("STATE");
                    int ALARM_TIME = cursor.getColumnIndex("ALARM_TIME");
                    int RESET_TIME = cursor.getColumnIndex("RESET_TIME");
                    int ACK_TIME = cursor.getColumnIndex("ACK_TIME");
                    int ACK_USER = cursor.getColumnIndex("ACK_USER");
                    int MASKED = cursor.getColumnIndex("MASKED");

                    do {
                        Alarm tag;

                        int id = cursor.getInt(OID);
                        String name = cursor.getString(NAME);
                        String value = cursor.getString(VALUE);
                        Date lastChange = DateUtils.StringToCalendar(cursor.getString(LAST_CHANGE), "yyyy-MM-dd HH:mm:ss").getTime();
                        String message = cursor.getString(MESSAGE);
                        int priority = cursor.getInt(PRIORITY);
                        AlarmState alarmState = AlarmState.getByValue(cursor.getInt(STATE));
                        Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(ALARM_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(RESET_TIME), "yyyy-MM-dd HH:mm:ss");
                        Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ACK_TIME), "yyyy-MM-dd HH:mm:ss");
                        String ackUser = cursor.getString(ACK_USER);
                        Boolean masked = (cursor.getInt(MASKED) == 1);

                        tag = new Alarm(id);
                        tag.setName(name);
                        tag.setValue(value);
                        tag.setLastChange(lastChange);
                        tag.setMessage(message);
                        tag.setPriority(priority);
                        tag.setAlarmState(alarmState);
                        tag.setAlarmTime(alarmTime);
                        tag.setResetTime(resetTime);
                        tag.setAckTime(ackTime);
                        tag.setAckUser(ackUser);
                        tag.setMasked(masked);

                        result.add(tag);
                    } while (cursor.moveToNext());
                }
            } else Log.warn("db is null");
        } catch (Exception e) {
            // A failure is logged, and whatever rows were already mapped are returned.
            Log.error(e);
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.trace("<-getAlarmListActiveBySite return " + result);
        return result;
    }

    /**
     * Deletes, across all sites, ALARM rows with STATE 0 whose alarm time is at least a month old.
     * TAG rows are not touched.
     */
    public synchronized boolean deleteOldRecords() {
        Log.info("->deleteOldRecords()");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean isDeleted = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // date('now', '-1 month') yields a bare yyyy-MM-dd string in UTC, and stored times
                // are compared with it as text. A stored time on the cutoff day itself sorts after
                // the shorter bare date, so that day's rows are kept. Rows with no ALARM_TIME
                // never compare true and are kept too.
                int deletedCount = db.delete("ALARM",
                        "ALARM_TIME " +
                                "<= date('now', '-1 month') " +
                                "AND STATE = 0",
                        null);
                // True only when at least one row was removed. No matching rows gives false, not
                // an error.
                if (deletedCount > 0)
                    isDeleted = true;
            } else Log.warn("db is null");
        } catch (Exception e) {
            // A failed delete is logged and reported as false, the same as when nothing matched.
            Log.error(e);
        } finally {
            if (db != null) {
                if (db.isOpen())
                    db.close();
            }
        }

        Log.info("<-deleteOldRecords return " + isDeleted);
        return isDeleted;
    }
}
