/*
 * Stores Patrol records in a SQLite table named PATROL, keyed by ID and tagged with a SITE_ID,
 * through one shared repository instance. initialize must be called with a Context before any data
 * method; until then, and after uninitialize, those methods throw IllegalStateException. Each data
 * method opens a database from the helper, runs its statement or query, and closes the cursor and
 * database in a finally block. Reads rebuild Patrol objects from only the ID and NAME columns.
 * addPatrol acts as an upsert by reusing update when the ID is already stored.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.Patrol;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatrolDbRepository {
    private static final Logger Log = LogManager.getLogger(PatrolDbRepository.class.getName());
    /**
     * Created lazily by getInstance; the static lock there ensures concurrent first calls share
     * one instance.
     */
    private static volatile PatrolDbRepository instance = null;
    /**
     * Set by initialize and cleared by uninitialize; every data method checks it for null before
     * touching the database.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Pairs initialize with uninitialize, so each of them throws InvalidObjectException when
     * called twice in a row.
     */
    private boolean mIsInitialized;

    private PatrolDbRepository() {
    }

    public static synchronized PatrolDbRepository getInstance() {
        if (instance == null) {
            instance = new PatrolDbRepository();
        }
        return instance;
    }

    /**
     * Initializes database repository.
     *
     * @throws InvalidObjectException if repository already initialized.
     */
    public synchronized void initialize(Context context) throws InvalidObjectException {
        // A second call without an uninitialize in between throws rather than replacing the
        // existing helper.
        Log.info("->initialize(" + context + ")");
        if (this.mIsInitialized)
            throw new InvalidObjectException("Already initialized");
        this.mDbHelper = new DatabaseHelper(context);
        this.mIsInitialized = true;
        Log.info("<-initialize()");
    }

    /**
     * Uninitializes database repository.
     *
     * @throws InvalidObjectException if repository is not initialized.
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");
        if (this.mIsInitialized) {
            // Once the reference is dropped, every data method throws IllegalStateException until
            // initialize runs again.
            this.mDbHelper = null;
            this.mIsInitialized = false;
        } else {
            throw new InvalidObjectException("Not initialized");
        }
        Log.info("<-uninitialize()");
    }

    /**
     * Creates new one item.
     */
    public synchronized void create(long siteId, Patrol item) {
        // Inserts a new row using the item's own ID plus the given siteId. Errors are logged and
        // rethrown, whereas update, delete and clearBySite only log them.
        Log.info("->create(" + siteId + "," + item + ")");

        // The helper check comes before the item check, so an uninitialized repository reports
        // IllegalStateException even when the item is null.
        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // Check conditions
        if (null == item) {
            throw new IllegalArgumentException("Item is null.");
        }

        SQLiteDatabase db = null;

        try {
            // Open db
            db = this.mDbHelper.getWritableDatabase();

            // If open SUCCESS
            if (null != db) {

                // set values
                ContentValues value = new ContentValues();
                // This column set is repeated in update and addPatrol; a schema change must touch
                // all three places.
                value.put("ID", item.getId());
                value.put("SITE_ID", siteId);
                value.put("NAME", item.getName());
                value.put("TYPE", item.getType());
                value.put("PATH_TYPE_STR", item.getPathTypeStr());
                value.put("HAS_INTERVAL_FULL", item.getHasIntervalFull());
                value.put("INTERVAL_FULL", item.getIntervalFull());
                value.put("HAS_INTERVAL_FIRST", item.getHasIntervalFirst());
                value.put("INTERVAL_FIRST", item.getIntervalFirst());

                // Insert query
                db.insert("PATROL", null, value);

            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
            throw e;
        } finally {
            if (null != db && db.isOpen())
                db.close();
        }
        Log.info("<-create");
    }

    /**
     * Updates one item in repository
     *
     * @param item must has ID
     */
    public synchronized void update(long siteId, Patrol item) {
        // Logger
        Log.info("->update(" + siteId + "," + item + ")");

        // Rewrites every non-ID column of the row whose ID matches the item. Because the WHERE
        // clause uses only ID, the SITE_ID column is overwritten with siteId, so an existing row
        // can move to another site.
        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // Check conditions
        if (null == item) {
            throw new IllegalArgumentException("Item is null.");
        }

        SQLiteDatabase db = null;

        try {
            db = this.mDbHelper.getWritableDatabase();

            if (null != db) {
                ContentValues values = new ContentValues();

                // ID is left out of the values because it identifies the row, bound as the single
                // ? argument below.
                values.put("SITE_ID", siteId);
                values.put("NAME", item.getName());
                values.put("TYPE", item.getType());
                values.put("PATH_TYPE_STR", item.getPathTypeStr());
                values.put("HAS_INTERVAL_FULL", item.getHasIntervalFull());
                values.put("INTERVAL_FULL", item.getIntervalFull());
                values.put("HAS_INTERVAL_FIRST", item.getHasIntervalFirst());
                values.put("INTERVAL_FIRST", item.getIntervalFirst());
                // updating row
                db.update(
                    "PATROL",
                    values,
                    "ID" +
                        " = ?",
                    new String[]{
                        String.valueOf(item.getId())
                    }
                );

            } else {
                Log.warn("db is null");
            }

        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell a failed update
            // from a successful one. A match of zero rows is not reported either.
            Log.error(e);
        } finally {
            if (null != db && db.isOpen())
                db.close();
        }

        // Logger
        Log.info("<-update");
    }

    /**
     * Removes the row that matches both the item's ID and the site. It returns true only when at
     * least one row was deleted, and false on a miss or on any logged exception.
     */
    public synchronized boolean delete(long siteId, Patrol item) {
        Log.info("->delete(" + siteId + "," + item + ")");
        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // Check conditions
        if (null == item) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean hasRemoved = false;
        SQLiteDatabase db = null;

        try {
            // Open db
            db = this.mDbHelper.getWritableDatabase();

            // If open SUCCESS
            if (null != db) {

                // The clause concatenates the numbers directly. For example, ID 7 and site 3 give
                // "ID = 7 AND SITE_ID=3", which is why the selection arguments are null.
                int rowCount = db.delete(
                        "PATROL",
                        "ID" +
                                " = " + item.getId() + " AND " + "SITE_ID" + "=" + siteId,
                        null);

                if (rowCount > 0) {
                    hasRemoved = true;
                }

            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
        } finally {
            if (null != db && db.isOpen())
                db.close();
        }
        Log.info("<-delete return " + hasRemoved);
        return hasRemoved;
    }

    /**
     * Clears all items related to site from repository
     *
     * @return true if any item was removed.
     */
    public synchronized boolean clearBySite(long siteId) {
        // Deletes every row of the site and returns true if any existed. Exceptions are logged and
        // yield false.
        Log.info("->clearBySite(" + siteId + ")");
        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean hasRemoved = false;
        SQLiteDatabase db = null;

        try {
            // Open db
            db = this.mDbHelper.getWritableDatabase();

            // If open SUCCESS
            if (null != db) {

                // For siteId 12 the clause is "SITE_ID = 12", removing all patrols of that site in
                // one statement.
                int rowCount = db.delete(
                        "PATROL",
                        "SITE_ID" +
                                " = " + siteId,
                        null
                );
                if (rowCount > 0) {
                    hasRemoved = true;
                }

            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
        } finally {
            if (null != db && db.isOpen())
                db.close();
        }
        Log.info("<-clearBySite return " + hasRemoved);
        return hasRemoved;
    }

    /**
     * Deletes every stored row whose ID is absent from the given list. It scans the whole table
     * regardless of site and compares each row against each list entry, so its cost grows with
     * rows times list size. An empty list removes every row.
     */
    public synchronized void deleteIfDontExistsAnymore(List<Patrol> item) {
        if (this.mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (null == item)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.mDbHelper.getWritableDatabase();
            if (null != db) {

                String selectQuery = "SELECT * FROM " + "PATROL";
                // Reads all columns of all rows, but only ID is used to decide what to delete.
                cursor = db.rawQuery(selectQuery, null);

                while (cursor.moveToNext()) {
                    // For stored IDs 1, 2 and 5 and a list holding IDs 2 and 5, only row 1 fails
                    // the search and is deleted.
                    int id = cursor.getInt(cursor.getColumnIndex("ID"));
                    boolean hasId = false;

                    for (Patrol patrol : item) {
                        if (patrol.getId() == id) {
                            hasId = true;
                            break;
                        }
                    }

                    if (!hasId) {
                        // Each missing ID is deleted individually while the cursor over the same
                        // table is still open.
                        db.delete(
                                "PATROL",
                                "ID" +
                                        " = ?",
                                new String[]{
                                        String.valueOf(id)
                                });
                    }
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
            // Unlike update, failures here propagate to the caller after logging.
            throw e;
        } finally {
            // The cursor is closed before the database it was read from.
            if (cursor != null) cursor.close();
            if (null != db && db.isOpen())
                db.close();
        }
        Log.info("<-create");
    }

    /**
     * Adds the new patrol.
     *
     * @param newPatrol Should have Id.
     */
    public synchronized void addPatrol(long siteId, Patrol newPatrol) {
        // Inserts the patrol or, when a row with its ID already exists, delegates to update, which
        // rewrites that row with the given siteId.
        Log.info("->create(" + siteId + "," + newPatrol + ")");

        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // Check conditions
        if (null == newPatrol) {
            throw new IllegalArgumentException("Item is null.");
        }

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            // Open db
            db = this.mDbHelper.getWritableDatabase();

            // If open SUCCESS
            if (null != db) {

                // The existence check matches on ID alone, so a row stored under another site
                // still counts as present.
                String query = "SELECT * FROM " + "PATROL" + " WHERE " + "ID" + " = ?";
                cursor = db.rawQuery(query, new String[]{String.valueOf(newPatrol.getId())});

                if (cursor.moveToFirst()) {
                    // update is synchronized on the same instance, and Java locks are reentrant,
                    // so this nested call does not block.
                    update(siteId, newPatrol);
                } else {
                    // set values
                    ContentValues value = new ContentValues();
                    // Same column set as create, used when no row with this ID exists yet.
                    value.put("ID", newPatrol.getId());
                    value.put("SITE_ID", siteId);
                    value.put("NAME", newPatrol.getName());
                    value.put("TYPE", newPatrol.getType());
                    value.put("PATH_TYPE_STR", newPatrol.getPathTypeStr());
                    value.put("HAS_INTERVAL_FULL", newPatrol.getHasIntervalFull());
                    value.put("INTERVAL_FULL", newPatrol.getIntervalFull());
                    value.put("HAS_INTERVAL_FIRST", newPatrol.getHasIntervalFirst());
                    value.put("INTERVAL_FIRST", newPatrol.getIntervalFirst());

                    // Insert query
                    db.insert("PATROL", null, value);
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
            throw e;
        } finally {
            if (cursor != null) cursor.close();
            if (null != db && db.isOpen())
                db.close();
        }
        Log.info("<-create");
    }

    /**
     * Gets the patrol from repository, if any.
     *
     * @return Patrol item, if exists, null otherwise.
     */
    public synchronized Patrol getPatrol(int uid, long siteId) {
        // Looks up one patrol by ID within a site. It returns null when no row matches, when the
        // database is null, or when an exception is logged, so those cases cannot be told apart.
        Log.trace("->getUserStatus(" + uid + "," + siteId + ")");

        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        Patrol item = null;
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            // Open db
            db = this.mDbHelper.getReadableDatabase();

            // If open SUCCESS
            if (null != db) {
                // For uid 4 and siteId 2 the clause becomes "SITE_ID=2 AND ID=4".
                final String SQL_CLAUSE =
                        "SITE_ID" + "=" + siteId
                        + " AND " + "ID" + "=" + uid
                ;

                // Only NAME is selected, so the returned Patrol carries just the ID and name, and
                // the interval and type fields are not restored.
                cursor = db.query(
                        "PATROL",
                        new String[]{
                                "NAME"
                        },
                        SQL_CLAUSE,
                        null,
                        null,
                        null,
                        null
                );

                // If "select" return successfully.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(
                            cursor.getColumnIndex("NAME")
                    );
                    item = new Patrol(uid, name);
                }

            } else {
                Log.warn("db is null");
            }

        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if (null != db && db.isOpen())
                db.close();
        }

        Log.trace("<-getPatrol return " + item);
        return item;
    }

    /**
     * Gets the patrol list by site.
     *
     * @return the patrol list by site.
     */
    public synchronized List<Patrol> getPatrolListBySite(long siteId) {
        Log.trace("->getPatrolListBySite(" + siteId + ")");

        // The list exists before any check, so callers get an empty list rather than null when no
        // rows match, the database is null, or an error is logged.
        List<Patrol> list = new ArrayList<>();

        if (this.mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            // Open db
            db = this.mDbHelper.getReadableDatabase();

            // If open SUCCESS
            if (null != db) {
                // Filters by site only. For example, siteId 9 selects every row stored with
                // SITE_ID 9.
                final String SQL_CLAUSE = "SITE_ID" + "=" + siteId;

                cursor = db.query(
                        "PATROL",
                        new String[]{
                                "ID",
                                "NAME"
                        },
                        SQL_CLAUSE,
                        null,
                        null,
                        null,
                        null
                );

                // If "select" return successfully.
                if (cursor.moveToFirst()) {
                    int id;
                    String name;
                    // Column indexes are resolved once, before the loop, instead of once per row.
                    int idColumnIndex = cursor.getColumnIndex("ID");
                    int nameColumnIndex = cursor.getColumnIndex("NAME");
                    // A do-while is used because moveToFirst has already positioned the cursor on
                    // the first row, and moveToNext returns false after the last one.
                    do {
                        id = cursor.getInt(idColumnIndex);
                        name = cursor.getString(nameColumnIndex);
                        list.add(new Patrol(id, name));
                    } while (cursor.moveToNext());
                }

            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Handle any errors
            Log.error(e);
        } finally {
            if (cursor != null) cursor.close();
            if (null != db && db.isOpen())
                db.close();
        }

        Log.trace("<-getPatrolListBySite return " + list);
        return list;
    }
}
