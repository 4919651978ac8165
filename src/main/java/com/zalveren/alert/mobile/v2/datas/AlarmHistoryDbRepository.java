/*
 * Stores alarm history records per site in the SQLite table ALARM_HISTORY and reads them back as
 * AlarmHistory objects, through one instance shared by the whole process. initialize must run once
 * with a Context before any data method: it creates the DatabaseHelper and loads four priority
 * thresholds from the default shared preferences. uninitialize drops the helper, and data calls
 * then throw IllegalStateException until initialize runs again. Each data method is synchronized,
 * opens a database from the helper, runs one statement, and closes cursor and database in finally,
 * so no connection outlives a call. Times are kept as yyyy-MM-dd HH:mm:ss text, which sorts in
 * time order, and are read back through DateUtils.StringToCalendar; errors in the database work
 * are logged, and callers see false, null or a short list.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;
import com.zalveren.alert.mobile.v2.R;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constructor is private and getInstance hands out one shared object, so state set by
 * initialize is seen by every caller in the process.
 */
public class AlarmHistoryDbRepository {
    private static final Logger Log = LogManager.getLogger(AlarmHistoryDbRepository.class.getName());

    /**
     * Assigned only inside the synchronized getInstance, so at most one instance is ever created;
     * volatile makes the stored reference visible to other threads.
     */
    private static volatile AlarmHistoryDbRepository instance = null;
    /**
     * Null until initialize and again after uninitialize; every data method tests it first and
     * throws IllegalStateException when it is null.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Guards the lifecycle calls only: a second initialize throws, and so does an uninitialize
     * with no initialize before it.
     */
    private boolean mIsInitialized;

    /**
     * Inclusive upper bounds of the priority bands that getAlarmHistoryListBySite filters on. With
     * the defaults 1, 10, 100 and 1000 the bands are 0..1, 2..10, 11..100 and 101..1000, and the
     * other band is 1001..65535.
     */
    private int pickerVeryLowPrioThreshold;
    private int pickerLowPrioThreshold;
    private int pickerMediumPrioThreshold;
    private int pickerHighPrioThreshold;


    private AlarmHistoryDbRepository() {
    }

    /**
     * Creates the instance lazily on the first call; because the method is synchronized, two
     * threads making that first call at once cannot both create one.
     */
    public static synchronized AlarmHistoryDbRepository getInstance() {
        if (instance == null) {
            instance = new AlarmHistoryDbRepository();
        }
        return instance;
    }

    /**
     * Must run once before any data method. Calling it again without uninitialize throws
     * InvalidObjectException before anything is replaced, so the current helper and thresholds
     * stay as they were.
     */
    public synchronized void initialize(final Context context) throws InvalidObjectException {
        Log.info("->initialize(" + context + ")");
        if (mIsInitialized) {
            throw new InvalidObjectException("Already initialized");
        }
        mDbHelper = new DatabaseHelper(context);
        mIsInitialized = true;

        // Thresholds are read only here, so a later preference change takes effect only after
        // uninitialize and a new initialize. A missing preference gives the default passed as the
        // second argument.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        pickerVeryLowPrioThreshold = prefs.getInt(context.getString(R.string.alarm_very_low_priority_threshold), 1);
        pickerLowPrioThreshold = prefs.getInt(context.getString(R.string.alarm_low_priority_threshold), 10);
        pickerMediumPrioThreshold = prefs.getInt(context.getString(R.string.alarm_medium_priority_threshold), 100);
        pickerHighPrioThreshold = prefs.getInt(context.getString(R.string.alarm_high_priority_threshold), 1000);

        Log.info("<-initialize()");
    }

    /**
     * Drops the helper, so data methods throw IllegalStateException until initialize runs again;
     * the thresholds keep their old values until then. Throws InvalidObjectException when not
     * initialized.
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");
        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }
        // Only the reference is released; the data methods already close every database they open
        // in their finally blocks.
        mDbHelper = null;
        mIsInitialized = false;
        Log.info("<-uninitialize()");
    }

    /**
     * Inserts item as a new row under siteId and writes the new row id back into item. Returns
     * true only when the insert yields a positive id; a failed insert or any caught exception
     * yields false. It throws before touching the database when not initialized or when item is
     * null.
     */
    public synchronized boolean save(long siteId, AlarmHistory item) {
        Log.info("->save(" + siteId + "," + item + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean ret = false;
        long result = 0;
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // A new formatter on each call, because SimpleDateFormat is not thread-safe. Its
                // fixed-width, zero-padded fields make stored strings sort in time order, which
                // the BETWEEN and ORDER BY queries below rely on; it uses the device's default
                // time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                values.put("SITE_ID", siteId);
                values.put("TAG_ID", item.getTagId());

                // Null or empty text is left out of the values, so this insert gives the column no
                // value rather than storing an empty string.
                if (item.getTagName() != null && !item.getTagName().equals("")) {
                    values.put("TAG_NAME", item.getTagName());
                }

                if (item.getMessage() != null && !item.getMessage().equals("")) {
                    values.put("MESSAGE", item.getMessage());
                }

                values.put("PRIORITY", item.getPriority());

                // A null Calendar leaves the column unset. A present one is stored at one-second
                // resolution, so milliseconds are dropped.
                if (item.getAlarmTime() != null && item.getAlarmTime().getTime() != null) {
                    values.put("ALARM_TIME", sdf.format(item.getAlarmTime().getTime()));
                }

                if (item.getResetTime() != null && item.getResetTime().getTime() != null) {
                    values.put("RESET_TIME", sdf.format(item.getResetTime().getTime()));
                }

                if (item.getAckTime() != null && item.getAckTime().getTime() != null) {
                    values.put("ACK_TIME", sdf.format(item.getAckTime().getTime()));
                }

                if (item.getAckUser() != null && !item.getAckUser().equals("")) {
                    values.put("ACK_USER", item.getAckUser());
                }

                if (item.getComment() != null && !item.getComment().equals("")) {
                    values.put("COMMENT", item.getComment());
                }

                // SQLiteDatabase.insert returns the new row id, or -1 on failure. The value is
                // copied into item either way, so after a failed insert the item's id is -1.
                result = db.insert("ALARM_HISTORY", null, values);
                item.setId(result);

                if (result > 0) {
                    ret = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            // Runs on every path, including after a caught exception; the next call opens the
            // database again through the helper.
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }

        Log.info("<-save return " + ret);
        return ret;
    }

    /**
     * Rewrites the row whose ID is the item's id and whose SITE_ID is siteId. A row with that id
     * under another site is not touched and the call returns false; true means at least one row
     * changed.
     */
    public synchronized boolean update(final long siteId, final AlarmHistory item) {
        Log.info("->update(" + siteId + "," + item + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean ret = false;
        int result = 0;
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // SITE_ID is not among the values, so an update never moves a row to another site.
                ContentValues values = new ContentValues();
                values.put("TAG_ID", item.getTagId());

                // Null or empty fields are left out, and columns missing from values keep their
                // stored contents, so update can set or change text and times but cannot clear
                // them. Example: an item whose ackUser is null leaves an acknowledged row's
                // ACK_USER as it was.
                if ((item.getTagName() != null) && (!item.getTagName().isEmpty())) {
                    values.put("TAG_NAME", item.getTagName());
                }
                if ((item.getMessage() != null) && (!item.getMessage().isEmpty())) {
                    values.put("MESSAGE", item.getMessage());
                }
                values.put("PRIORITY", item.getPriority());

                if (item.getAlarmTime() != null && item.getAlarmTime().getTime() != null) {
                    values.put("ALARM_TIME", sdf.format(item.getAlarmTime().getTime()));
                }

                if (item.getResetTime() != null && item.getResetTime().getTime() != null) {
                    values.put("RESET_TIME", sdf.format(item.getResetTime().getTime()));
                }

                if (item.getAckTime() != null && item.getAckTime().getTime() != null) {
                    values.put("ACK_TIME", sdf.format(item.getAckTime().getTime()));
                }

                if ((item.getAckUser() != null) && (!item.getAckUser().isEmpty())) {
                    values.put("ACK_USER", item.getAckUser());
                }
                if ((item.getComment() != null) && (!item.getComment().isEmpty())) {
                    values.put("COMMENT", item.getComment());
                }

                // db.update returns the number of rows changed; the id and siteId are bound as
                // strings in the order of the two placeholders.
                result = db.update("ALARM_HISTORY",
                        values,
                        "ID = ? AND SITE_ID = ?",
                        new String[]{String.valueOf(item.getId()), String.valueOf(siteId)});

                if (result > 0) {
                    ret = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }

        Log.info("<-update return " + ret);
        return ret;
    }

    /**
     * Removes the row with the item's id under siteId; no other field of item is read. Returns
     * true when a row was removed, and false when none matched or an exception was caught.
     */
    public synchronized boolean delete(final long siteId, final AlarmHistory item) {
        Log.info("->delete(" + siteId + "," + item + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean ret = false;
        int result = 0;
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                result = db.delete("ALARM_HISTORY",
                        "ID = ? AND SITE_ID = ?",
                        new String[]{String.valueOf(item.getId()), String.valueOf(siteId)});

                if (result > 0) {
                    ret = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }

        Log.info("<-delete return " + ret);
        return ret;
    }

    /**
     * Returns the site's alarms whose ALARM_TIME lies in fromTime..toTime, both ends included,
     * minus the priority bands whose flag is false. Never returns null. On an error, including a
     * null fromTime or toTime, the list is empty or holds the rows read before the failure; it
     * throws only when not initialized.
     */
    public synchronized List<AlarmHistory> getAlarmHistoryListBySite(long siteId, Calendar fromTime, Calendar toTime, boolean incVeryLowPrio, boolean incLowPrio, boolean incMediumPrio, boolean incHighPrio, boolean incOtherPrio, String sortBy) {
        List<AlarmHistory> list = new ArrayList<>();
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ");
                sb.append("ID");
                sb.append(", ");
                sb.append("TAG_ID");
                sb.append(", ");
                sb.append("TAG_NAME");
                sb.append(", ");
                sb.append("MESSAGE");
                sb.append(", ");
                sb.append("PRIORITY");
                sb.append(", ");
                sb.append("ALARM_TIME");
                sb.append(", ");
                sb.append("RESET_TIME");
                sb.append(", ");
                sb.append("ACK_TIME");
                sb.append(", ");
                sb.append("ACK_USER");
                sb.append(", ");
                sb.append("COMMENT");
                sb.append(" FROM ");
                sb.append("ALARM_HISTORY");
                sb.append(" WHERE ");
                sb.append("SITE_ID");
                sb.append(" = ? AND ");
                sb.append("ALARM_TIME");
                // ALARM_TIME is compared as text. The order is right because every stored time
                // uses the same fixed-width pattern, and rows whose ALARM_TIME is NULL never
                // satisfy BETWEEN.
                sb.append(" BETWEEN ? AND ?");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strFromTime = sdf.format(fromTime.getTime());
                String strToTime = sdf.format(toTime.getTime());

                // The site and both times fill the first three placeholders, in the order they
                // appear in the text built above.
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(String.valueOf(siteId));
                selectionArgs.add(strFromTime);
                selectionArgs.add(strToTime);

                // Each false flag adds one AND clause that removes a closed priority range, so a
                // row survives only if it lies outside every excluded range. Arguments are
                // appended in the same order as the clauses, which keeps selectionArgs lined up
                // with the ? marks.
                if (!incVeryLowPrio) {
                    sb.append(" AND (");
                    sb.append("PRIORITY");
                    // The very low band starts at a literal 0. With the default threshold 1, this
                    // clause removes priorities 0 and 1, and negative priorities stay.
                    sb.append(" < 0 OR ");
                    sb.append("PRIORITY");
                    sb.append(" > ?)");
                    selectionArgs.add(String.valueOf(pickerVeryLowPrioThreshold));
                }

                if (!incLowPrio) {
                    sb.append(" AND (");
                    sb.append("PRIORITY");
                    sb.append(" < ? OR ");
                    sb.append("PRIORITY");
                    sb.append(" > ?)");
                    // Adjacent bands touch without overlapping because each lower bound is the
                    // previous threshold plus one. With the defaults, clearing incLowPrio removes
                    // 2..10 and clearing incMediumPrio removes 11..100.
                    selectionArgs.add(String.valueOf(pickerVeryLowPrioThreshold + 1));
                    selectionArgs.add(String.valueOf(pickerLowPrioThreshold));
                }

                if (!incMediumPrio) {
                    sb.append(" AND (");
                    sb.append("PRIORITY");
                    sb.append(" < ? OR ");
                    sb.append("PRIORITY");
                    sb.append(" > ?)");
                    selectionArgs.add(String.valueOf(pickerLowPrioThreshold + 1));
                    selectionArgs.add(String.valueOf(pickerMediumPrioThreshold));
                }

                if (!incHighPrio) {
                    sb.append(" AND (");
                    sb.append("PRIORITY");
                    sb.append(" < ? OR ");
                    sb.append("PRIORITY");
                    sb.append(" > ?)");
                    selectionArgs.add(String.valueOf(pickerMediumPrioThreshold + 1));
                    selectionArgs.add(String.valueOf(pickerHighPrioThreshold));
                }

                // The other band runs from the high threshold plus one up to a fixed 65535, so
                // with the defaults it removes 1001..65535. With those defaults, priorities below
                // 0 or above 65535 fall in no band and are returned whatever the flags say.
                if (!incOtherPrio) {
                    sb.append(" AND (");
                    sb.append("PRIORITY");
                    sb.append(" < ? OR ");
                    sb.append("PRIORITY");
                    sb.append(" > 65535)");
                    selectionArgs.add(String.valueOf(pickerHighPrioThreshold + 1));
                }

                sb.append(" ORDER BY ");
                sb.append("ALARM_TIME");

                // Only these two exact strings choose a direction. Null or any other value leaves
                // ORDER BY ALARM_TIME without one, which SQLite treats as ascending, and sortBy
                // itself is never added to the SQL.
                if (sortBy != null && sortBy.equals("ALARM_TIME ASC")) {
                    sb.append(" ASC");
                } else if (sortBy != null && sortBy.equals("ALARM_TIME DESC")) {
                    sb.append(" DESC");
                }

                cursor = db.rawQuery(sb.toString(), selectionArgs.toArray(new String[0]));

                if (cursor != null) {
                    // moveToFirst is false on an empty result, which leaves the list empty. Column
                    // indexes are looked up once, before the loop.
                    if (cursor.moveToFirst()) {
                        int idColumnIndex = cursor.getColumnIndex("ID");
                        int tagIdColumnIndex = cursor.getColumnIndex("TAG_ID");
                        int tagNameColumnIndex = cursor.getColumnIndex("TAG_NAME");
                        int messageColumnIndex = cursor.getColumnIndex("MESSAGE");
                        int priorityColumnIndex = cursor.getColumnIndex("PRIORITY");
                        int alarmTimeColumnIndex = cursor.getColumnIndex("ALARM_TIME");
                        int resetTimeColumnIndex = cursor.getColumnIndex("RESET_TIME");
                        int ackTimeColumnIndex = cursor.getColumnIndex("ACK_TIME");
                        int ackUserColumnIndex = cursor.getColumnIndex("ACK_USER");
                        int commentColumnIndex = cursor.getColumnIndex("COMMENT");
                        do {
                            int id = cursor.getInt(idColumnIndex);
                            int tagId = cursor.getInt(tagIdColumnIndex);
                            String tagName = cursor.getString(tagNameColumnIndex);
                            String message = cursor.getString(messageColumnIndex);
                            int priority = cursor.getInt(priorityColumnIndex);
                            // Times are parsed with the same pattern they were stored with.
                            Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(alarmTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                            Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(resetTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                            Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ackTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                            String ackUser = cursor.getString(ackUserColumnIndex);
                            String comment = cursor.getString(commentColumnIndex);

                            // SITE_ID is not copied into the item; the caller already has it as
                            // the argument.
                            AlarmHistory item = new AlarmHistory(id);
                            item.setTagId(tagId);
                            item.setTagName(tagName);
                            item.setMessage(message);
                            item.setPriority(priority);
                            item.setAlarmTime(alarmTime);
                            item.setResetTime(resetTime);
                            item.setAckTime(ackTime);
                            item.setAckUser(ackUser);
                            item.setComment(comment);

                            list.add(item);
                        } while (cursor.moveToNext());
                    }
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            // The cursor is closed before the database it reads from.
            if (cursor != null) {
                cursor.close();
            }
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }
        Log.trace("<-getAlarmHistoryListBySite return " + list);
        return list;
    }

    /**
     * Looks up one row by its id within siteId. Returns null when no row matches or an exception
     * was caught, and throws only when not initialized.
     */
    public synchronized AlarmHistory getAlarmHistory(long siteId, long alarmHistoryId) {
        Log.trace("->getAlarmHistory(" + siteId + "," + alarmHistoryId + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        AlarmHistory item = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
                sqLiteQueryBuilder.setTables("ALARM_HISTORY");

                // ID is not selected; the item takes alarmHistoryId from the argument, which
                // equals the matched row's ID.
                String[] projection = new String[]{"TAG_ID",
                        "TAG_NAME", "MESSAGE",
                        "PRIORITY", "ALARM_TIME",
                        "RESET_TIME", "ACK_TIME",
                        "ACK_USER", "COMMENT"};

                // Both values are longs, so they go into the clause as plain numbers and no
                // selection arguments are passed.
                String selection = "ALARM_HISTORY.SITE_ID=" + siteId +
                        " AND ALARM_HISTORY.ID=" + alarmHistoryId;

                String sortOrder = "ALARM_TIME DESC";
                cursor = sqLiteQueryBuilder.query(db, projection, selection, null, null, null, sortOrder);
                // Only the first row is read; when nothing matches, item stays null.
                if (cursor.moveToFirst()) {
                    int tagIdColumnIndex = cursor.getColumnIndex("TAG_ID");
                    int tagNameColumnIndex = cursor.getColumnIndex("TAG_NAME");
                    int messageColumnIndex = cursor.getColumnIndex("MESSAGE");
                    int priorityColumnIndex = cursor.getColumnIndex("PRIORITY");
                    int alarmTimeColumnIndex = cursor.getColumnIndex("ALARM_TIME");
                    int resetTimeColumnIndex = cursor.getColumnIndex("RESET_TIME");
                    int ackTimeColumnIndex = cursor.getColumnIndex("ACK_TIME");
                    int ackUserColumnIndex = cursor.getColumnIndex("ACK_USER");
                    int commentColumnIndex = cursor.getColumnIndex("COMMENT");

                    int tagId = cursor.getInt(tagIdColumnIndex);
                    String tagName = cursor.getString(tagNameColumnIndex);
                    String message = cursor.getString(messageColumnIndex);
                    int priority = cursor.getInt(priorityColumnIndex);
                    Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(alarmTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(resetTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ackTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    String ackUser = cursor.getString(ackUserColumnIndex);
                    String comment = cursor.getString(commentColumnIndex);

                    item = new AlarmHistory(alarmHistoryId);
                    item.setTagId(tagId);
                    item.setTagName(tagName);
                    item.setMessage(message);
                    item.setPriority(priority);
                    item.setAlarmTime(alarmTime);
                    item.setResetTime(resetTime);
                    item.setAckTime(ackTime);
                    item.setAckUser(ackUser);
                    item.setComment(comment);
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }
        Log.trace("<-getAlarmHistory return " + item);
        return item;
    }

    /**
     * Finds the site's alarm of tag alarmTagId raised in the same second as alarmTime. Returns
     * null when there is none or on any error, including a null alarmTime.
     */
    public synchronized AlarmHistory getAlarmHistory(long siteId, Calendar alarmTime, int alarmTagId) {
        Log.trace("->getAlarmHistory(" + siteId + "," + alarmTime + "," + alarmTagId + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        AlarmHistory item = null;

        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
                sqLiteQueryBuilder.setTables("ALARM_HISTORY");

                // ALARM_TIME is not selected. The item takes the caller's alarmTime instead, which
                // keeps any milliseconds that the stored text dropped.
                String[] projection = new String[]{"ID", "TAG_ID",
                        "TAG_NAME", "MESSAGE",
                        "PRIORITY", "RESET_TIME",
                        "ACK_TIME", "ACK_USER",
                        "COMMENT"};

                // Both ends of BETWEEN get the same formatted time, which makes it an equality
                // test at one-second resolution. Alarms of other tags in that second keep their
                // own rows.
                String selection = "ALARM_HISTORY.SITE_ID=? AND " +
                        "ALARM_HISTORY.ALARM_TIME BETWEEN ? AND ? AND ALARM_HISTORY.TAG_ID=?";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strAlarmTime = sdf.format(alarmTime.getTime());

                String[] selectionArgs = new String[]{String.valueOf(siteId), strAlarmTime, strAlarmTime, String.valueOf(alarmTagId)};

                // All matching rows share one ALARM_TIME, so this sort does not decide which of
                // several rows comes first; only the first row is read.
                String sortOrder = "ALARM_TIME DESC";
                cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndex("ID");
                    int tagIdColumnIndex = cursor.getColumnIndex("TAG_ID");
                    int tagNameColumnIndex = cursor.getColumnIndex("TAG_NAME");
                    int messageColumnIndex = cursor.getColumnIndex("MESSAGE");
                    int priorityColumnIndex = cursor.getColumnIndex("PRIORITY");
                    int resetTimeColumnIndex = cursor.getColumnIndex("RESET_TIME");
                    int ackTimeColumnIndex = cursor.getColumnIndex("ACK_TIME");
                    int ackUserColumnIndex = cursor.getColumnIndex("ACK_USER");
                    int commentColumnIndex = cursor.getColumnIndex("COMMENT");

                    long alarmHistoryId = cursor.getLong(idColumnIndex);
                    int tagId = cursor.getInt(tagIdColumnIndex);
                    String tagName = cursor.getString(tagNameColumnIndex);
                    String message = cursor.getString(messageColumnIndex);
                    int priority = cursor.getInt(priorityColumnIndex);
                    Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(resetTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ackTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    String ackUser = cursor.getString(ackUserColumnIndex);
                    String comment = cursor.getString(commentColumnIndex);

                    item = new AlarmHistory(alarmHistoryId);
                    item.setTagId(tagId);
                    item.setTagName(tagName);
                    item.setMessage(message);
                    item.setPriority(priority);
                    item.setAlarmTime(alarmTime);
                    item.setResetTime(resetTime);
                    item.setAckTime(ackTime);
                    item.setAckUser(ackUser);
                    item.setComment(comment);
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }
        Log.trace("<-getAlarmHistory return " + item);
        return item;
    }

    /**
     * Returns the site's row for tagId with the greatest ALARM_TIME. Returns null when the tag has
     * no rows or an exception was caught, and throws only when not initialized.
     */
    public synchronized AlarmHistory getLatestAlarmHistory(long siteId, int tagId) {
        Log.trace("->getLatestAlarmHistory(" + siteId + "," + tagId + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        AlarmHistory item = null;

        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
                sqLiteQueryBuilder.setTables("ALARM_HISTORY");

                // TAG_ID is not selected; the item takes tagId from the argument, which every
                // matching row shares.
                String[] projection = new String[]{"ID", "TAG_NAME",
                        "MESSAGE", "PRIORITY",
                        "ALARM_TIME", "RESET_TIME",
                        "ACK_TIME", "ACK_USER",
                        "COMMENT"};

                String selection = "SITE_ID = ? AND TAG_ID = ?";

                String[] selectionArgs = new String[]{String.valueOf(siteId), String.valueOf(tagId)};

                // A descending text sort puts the newest time first because of the fixed-width
                // pattern. SQLite sorts NULL lowest, so a row with no ALARM_TIME is chosen only
                // when the tag has no timed row.
                String sortOrder = "ALARM_TIME DESC";
                cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Only the newest row is mapped; older rows for the tag are ignored.
                if (cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndex("ID");
                    int tagNameColumnIndex = cursor.getColumnIndex("TAG_NAME");
                    int messageColumnIndex = cursor.getColumnIndex("MESSAGE");
                    int priorityColumnIndex = cursor.getColumnIndex("PRIORITY");
                    int alarmTimeColumnIndex = cursor.getColumnIndex("ALARM_TIME");
                    int resetTimeColumnIndex = cursor.getColumnIndex("RESET_TIME");
                    int ackTimeColumnIndex = cursor.getColumnIndex("ACK_TIME");
                    int ackUserColumnIndex = cursor.getColumnIndex("ACK_USER");
                    int commentColumnIndex = cursor.getColumnIndex("COMMENT");

                    long alarmHistoryId = cursor.getLong(idColumnIndex);
                    String tagName = cursor.getString(tagNameColumnIndex);
                    String message = cursor.getString(messageColumnIndex);
                    int priority = cursor.getInt(priorityColumnIndex);
                    Calendar alarmTime = DateUtils.StringToCalendar(cursor.getString(alarmTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    Calendar resetTime = DateUtils.StringToCalendar(cursor.getString(resetTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    Calendar ackTime = DateUtils.StringToCalendar(cursor.getString(ackTimeColumnIndex), "yyyy-MM-dd HH:mm:ss");
                    String ackUser = cursor.getString(ackUserColumnIndex);
                    String comment = cursor.getString(commentColumnIndex);

                    item = new AlarmHistory(alarmHistoryId);
                    item.setTagId(tagId);
                    item.setTagName(tagName);
                    item.setMessage(message);
                    item.setPriority(priority);
                    item.setAlarmTime(alarmTime);
                    item.setResetTime(resetTime);
                    item.setAckTime(ackTime);
                    item.setAckUser(ackUser);
                    item.setComment(comment);
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
        }
        Log.trace("<-getLatestAlarmHistory return " + item);
        return item;
    }
}
