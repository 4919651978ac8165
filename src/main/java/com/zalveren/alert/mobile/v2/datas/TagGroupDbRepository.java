/*
 * Stores tag groups in a SQLite table where each row is matched by its object id and site id. A
 * single process-wide instance must receive a Context through initialize before any other call.
 * Each data method gets a database from the DatabaseHelper, runs one insert, update, delete or
 * query, and closes that database in a finally block. Exceptions inside that block are logged and
 * not rethrown, so writes return normally and reads return an empty list or null. Every public
 * method is synchronized, so calls from different threads run one at a time.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.TagGroup;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rebuilt TagGroup objects carry the id, parent id and name from a row. The site is always passed
 * beside the item rather than read from or written to it.
 */
public class TagGroupDbRepository {

    private static final Logger Log = LogManager.getLogger(TagGroupDbRepository.class.getName());

//region Fields
    //----------------------------------------------------------------------------------------------
    private static final String TABLE_TAG_GROUP = "TAG_GROUP";
    /**
     * OID and SITE_ID together form the match key in update, delete and getTagGroup. An item id
     * alone is therefore only looked up within one site.
     */
    private static final String COLUMN_TAG_GROUP_OID = "OID";
    private static final String COLUMN_TAG_GROUP_PARENT_ID = "PARENT_ID";
    private static final String COLUMN_TAG_GROUP_SITE_ID = "SITE_ID";
    private static final String COLUMN_TAG_GROUP_NAME = "NAME";

    /**
     * Only initialize and uninitialize check this flag. The data methods test mDbHelper for null
     * instead, and both fields are changed together.
     */
    private boolean mIsInitialized;
    /**
     * This is null before initialize and after uninitialize. Every data method throws
     * IllegalStateException while it is null, before it touches the database.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Instance is created lazily by getInstance. The private constructor keeps that the only way
     * to obtain one.
     */
    private static volatile TagGroupDbRepository instance = null;
    //----------------------------------------------------------------------------------------------
//endregion

//region Singleton - Constructor
    //----------------------------------------------------------------------------------------------
    public static synchronized TagGroupDbRepository getInstance() {
        if (instance == null) {
            instance = new TagGroupDbRepository();
        }
        return instance;
    }

    private TagGroupDbRepository() {
    }
    //----------------------------------------------------------------------------------------------
//endregion

//region Initialize
    //----------------------------------------------------------------------------------------------
    public synchronized void initialize(Context context) throws InvalidObjectException {
        // Calling this a second time without uninitialize in between throws InvalidObjectException
        // instead of replacing the existing helper.
        Log.info("->initialize(" + context + ")");

        if (mIsInitialized) {
            throw new InvalidObjectException("Already initialized");
        }

        // The helper is kept for the life of the initialization. Each data method opens its
        // database from it and closes that database again afterwards.
        mDbHelper = new DatabaseHelper(context);
        mIsInitialized = true;

        Log.info("<-initialize()");
    }

    public synchronized void uninitialize() throws InvalidObjectException {
        // After this call, data methods throw IllegalStateException until initialize runs again.
        // Only the reference is dropped; the helper itself is not closed here.
        Log.info("->uninitialize()");

        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }

        mDbHelper = null;
        mIsInitialized = false;

        Log.info("<-uninitialize()");
    }
    //----------------------------------------------------------------------------------------------
//endregion

//region Manage
    //----------------------------------------------------------------------------------------------
    public synchronized void save(long siteId, TagGroup item) {
        // Inserts one new row built from the item's id, parent id and name plus the given site id.
        Log.info("->save(" + siteId + "," + item + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        SQLiteDatabase db = null;
        try {
            // A failure to open the database is caught by the catch below like any other error, so
            // the caller only sees a log entry.
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                ContentValues insertValues = new ContentValues();
                insertValues.put(COLUMN_TAG_GROUP_OID, item.getId());
                insertValues.put(COLUMN_TAG_GROUP_PARENT_ID, item.getParentId());
                insertValues.put(COLUMN_TAG_GROUP_SITE_ID, siteId);
                insertValues.put(COLUMN_TAG_GROUP_NAME, item.getName());

                // SQLiteDatabase.insert returns -1 on failure instead of throwing. That value is
                // not examined, so a rejected row is not reported to the caller.
                db.insert(TABLE_TAG_GROUP, null, insertValues);
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Catching Exception keeps a database error from reaching the caller. The finally
            // block still closes whatever was opened.
            Log.error(e);
        } finally {
            // The database is closed after every call. The next call gets a new one from the
            // helper.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-save");
    }

    public synchronized void update(long siteId, TagGroup item) {
        // Only the parent id and name are rewritten. The id and site stay as the key, so moving a
        // group to another site is not possible through this method.
        Log.info("->update(" + siteId + "," + item + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(COLUMN_TAG_GROUP_PARENT_ID, item.getParentId());
                updateValues.put(COLUMN_TAG_GROUP_NAME, item.getName());

                // The ids are joined into the clause as numbers; for item id 7 and site 3 it reads
                // "OID = 7 AND SITE_ID = 3". If no row matches, nothing changes and nothing is
                // reported.
                String whereClause = COLUMN_TAG_GROUP_OID + " = " + item.getId() + " AND " + COLUMN_TAG_GROUP_SITE_ID + " = " + siteId;
                db.update(TABLE_TAG_GROUP, updateValues, whereClause, null);
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-update");
    }

    public synchronized boolean delete(long siteId, TagGroup item) {
        // Returns true only when at least one row with the item's id and the given site was
        // removed. It returns false both when nothing matched and when an error was logged.
        Log.info("->delete(" + siteId + "," + item + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean ok = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                // The ids are passed as bound string arguments, for example {"7", "3"}. SQLite
                // compares them against the numeric columns.
                int deletedRows = db.delete(
                        TABLE_TAG_GROUP,
                        COLUMN_TAG_GROUP_OID + " = ? AND " + COLUMN_TAG_GROUP_SITE_ID + " = ?",
                        new String[]{String.valueOf(item.getId()), String.valueOf(siteId)});

                if (deletedRows > 0) {
                    ok = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-delete return " + ok);

        return ok;
    }

    public synchronized boolean clearTagGroupListFromSiteAndParent(long siteId, int tagGroupParentId) {
        // Removes every group in the site whose parent id equals tagGroupParentId, meaning all
        // direct children of that parent. It returns true when at least one row went.
        Log.info("->clearTagGroupListFromSiteAndParent(" + siteId + "," + tagGroupParentId + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean ok = false;

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                // This only matches rows whose PARENT_ID is exactly this value. Rows further down
                // the tree are removed only if they are direct children of this parent.
                int deletedRows = db.delete(
                        TABLE_TAG_GROUP,
                        COLUMN_TAG_GROUP_PARENT_ID + " = " + tagGroupParentId + " AND " + COLUMN_TAG_GROUP_SITE_ID + " = " + siteId,
                        null);

                if (deletedRows > 0) {
                    ok = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-clearTagGroupListFromSiteAndParent return " + ok);

        return ok;
    }

    /**
     * Removes every tag group of one site, whatever its parent. It returns false when the site had
     * no rows or when an error was logged.
     */
    public synchronized boolean clearTagGroupListBySite(long siteId) {
        Log.info("->clearTagGroupListFromSiteAndParent(" + siteId + ")");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean ok = false;

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                int deletedRows = db.delete(
                        TABLE_TAG_GROUP,
                        COLUMN_TAG_GROUP_SITE_ID + " = " + siteId,
                        null);

                if (deletedRows > 0) {
                    ok = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-clearTagGroupListBySite return " + ok);

        return ok;
    }

    /**
     * Empties the whole table for all sites. The outcome is only written to the log; nothing is
     * returned.
     */
    public synchronized void clear() {
        Log.info("->clear()");

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean ok = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            if (db != null) {
                // The clause "1" is true for every row, so all rows are deleted and the call
                // returns how many were removed.
                int deletedRows = db.delete(
                        TABLE_TAG_GROUP,
                        "1",
                        null);

                if (deletedRows > 0) {
                    ok = true;
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.info("<-clear return " + ok);
    }

    /**
     * Reads every row of every site in the order SQLite returns them, since no ordering is given.
     * The resulting items do not say which site they belong to.
     */
    public synchronized List<TagGroup> getAll() {
        Log.trace("->getAll()");

        List<TagGroup> list = new ArrayList<TagGroup>();

        // The list is created before this check, but the exception is thrown before any query, so
        // no list is returned in that case.
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();

            if (db != null) {
                String[] columnsToReturn = {
                        COLUMN_TAG_GROUP_OID,
                        COLUMN_TAG_GROUP_PARENT_ID,
                        COLUMN_TAG_GROUP_SITE_ID,
                        COLUMN_TAG_GROUP_NAME};

                cursor = db.query(
                        TABLE_TAG_GROUP,
                        columnsToReturn,
                        null, // selection
                        null, // selection arguments
                        null,
                        null,
                        null); // order by

                // moveToFirst is false for an empty table, so the loop is skipped and an empty
                // list is returned.
                if (cursor.moveToFirst()) {
                    // Column positions depend on the projection, not on the row. They are looked
                    // up once before the loop.
                    int idxOid = cursor.getColumnIndex(COLUMN_TAG_GROUP_OID);
                    int idxParentId = cursor.getColumnIndex(COLUMN_TAG_GROUP_PARENT_ID);
                    int idxSiteId = cursor.getColumnIndex(COLUMN_TAG_GROUP_SITE_ID);
                    int idxName = cursor.getColumnIndex(COLUMN_TAG_GROUP_NAME);

                    do {
                        int oid = cursor.getInt(idxOid);
                        int parentId = cursor.getInt(idxParentId);
                        long siteId = cursor.getInt(idxSiteId);
                        String name = cursor.getString(idxName);

                        TagGroup item = new TagGroup();
                        item.setId(oid);
                        item.setParentId(parentId);
                        item.setName(name);

                        list.add(item);

                    } while (cursor.moveToNext());
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            // The cursor is closed before the database that produced it.
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getAll return " + list);
        return list;
    }

    public synchronized int getCount() {
        return 0;
    }

    /**
     * Returns the group with this id in this site, or null when no row matches, the database is
     * null, or an error was logged.
     */
    public synchronized TagGroup getTagGroup(long siteId, long tagGroupId) {
        Log.trace("->getTagGroup(" + siteId + "," + tagGroupId + ")");

        TagGroup ret = null;

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();

            if (db != null) {
                String[] columnsToReturn = {
                        COLUMN_TAG_GROUP_PARENT_ID,
                        COLUMN_TAG_GROUP_NAME};

                // Only PARENT_ID and NAME are fetched, because the id and site are already known
                // from the arguments.
                cursor = db.query(
                        TABLE_TAG_GROUP,
                        columnsToReturn,
                        COLUMN_TAG_GROUP_SITE_ID + "=" + siteId + " AND " + COLUMN_TAG_GROUP_OID + "=" + tagGroupId, // selection
                        null, // selection arguments
                        null,
                        null,
                        null); // order by

                // If several rows share the key, only the first one returned is used.
                if (cursor.moveToFirst()) {
                    int idxParentId = cursor.getColumnIndex(COLUMN_TAG_GROUP_PARENT_ID);
                    int idxName = cursor.getColumnIndex(COLUMN_TAG_GROUP_NAME);

                    int parentId = cursor.getInt(idxParentId);
                    String name = cursor.getString(idxName);

                    ret = new TagGroup();
                    // The long id is narrowed to int, which keeps only its low 32 bits. An id
                    // above Integer.MAX_VALUE would be set on the item as a different, wrapped
                    // value.
                    ret.setId((int) tagGroupId);
                    ret.setParentId(parentId);
                    ret.setName(name);
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getTagGroup return " + ret);
        return ret;
    }

    /**
     * Returns all groups of one site, at every parent level, as one flat list. It returns an empty
     * list when the site has none or an error was logged.
     */
    public synchronized List<TagGroup> getTagGroupListBySite(long siteId) {
        Log.trace("->getTagGroupListBySite(" + siteId + ")");

        List<TagGroup> ret = new ArrayList<TagGroup>();

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();

            if (db != null) {
                String[] columnsToReturn = {
                        COLUMN_TAG_GROUP_OID,
                        COLUMN_TAG_GROUP_PARENT_ID,
                        COLUMN_TAG_GROUP_NAME};

                cursor = db.query(
                        TABLE_TAG_GROUP,
                        columnsToReturn,
                        COLUMN_TAG_GROUP_SITE_ID + "=" + siteId, // selection
                        null, // selection arguments
                        null,
                        null,
                        null); // order by

                if (cursor.moveToFirst()) {
                    int idxOid = cursor.getColumnIndex(COLUMN_TAG_GROUP_OID);
                    int idxParentId = cursor.getColumnIndex(COLUMN_TAG_GROUP_PARENT_ID);
                    int idxName = cursor.getColumnIndex(COLUMN_TAG_GROUP_NAME);

                    do {
                        int oid = cursor.getInt(idxOid);
                        int parentId = cursor.getInt(idxParentId);
                        String name = cursor.getString(idxName);

                        TagGroup item = new TagGroup();
                        item.setId(oid);
                        item.setParentId(parentId);
                        item.setName(name);

                        ret.add(item);

                    } while (cursor.moveToNext());
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getTagGroupListBySite return " + ret);
        return ret;
    }

    /**
     * Returns the direct children of parentId within one site, or an empty list when there are
     * none.
     */
    public synchronized List<TagGroup> getTagGroupListBySiteAndParent(long siteId, int parentId) {
        Log.trace("->getTagGroupListBySiteAndParent(" + siteId + "," + parentId + ")");

        List<TagGroup> ret = new ArrayList<TagGroup>();

        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();

            if (db != null) {
                // PARENT_ID is left out of the projection because the selection only lets through
                // rows whose parent equals the argument.
                String[] columnsToReturn = {
                        COLUMN_TAG_GROUP_OID,
                        COLUMN_TAG_GROUP_NAME};

                cursor = db.query(
                        TABLE_TAG_GROUP,
                        columnsToReturn,
                        COLUMN_TAG_GROUP_SITE_ID + "=" + siteId + " AND " + COLUMN_TAG_GROUP_PARENT_ID + "=" + parentId, // selection
                        null, // selection arguments
                        null,
                        null,
                        null); // order by

                if (cursor.moveToFirst()) {
                    int idxOid = cursor.getColumnIndex(COLUMN_TAG_GROUP_OID);
                    int idxName = cursor.getColumnIndex(COLUMN_TAG_GROUP_NAME);

                    do {
                        int oid = cursor.getInt(idxOid);
                        String name = cursor.getString(idxName);

                        TagGroup item = new TagGroup();
                        item.setId(oid);
                        // The parent is taken from the argument rather than the cursor. The
                        // selection guarantees that each returned row has this parent id.
                        item.setParentId(parentId);
                        item.setName(name);

                        ret.add(item);

                    } while (cursor.moveToNext());
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getTagGroupListBySiteAndParent return " + ret);
        return ret;
    }
    //endregion

}
