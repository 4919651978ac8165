/*
 * Stores beacons and the links between patrols and beacons in a local SQLite database through one
 * shared repository instance. initialize must run before any data method, because each one checks
 * the helper and throws IllegalStateException while it is null. Each data method asks the helper
 * for a database handle, runs its statements, and closes the handle in a finally block. addBeacon
 * and addPatrolBeacon look for an existing row and either hand off to updateBeacon or
 * updatePatrolBeacon or insert a new row. deleteIfDontExistsAnymore matches a patrol's stored
 * links against a given list.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.entities.Patrol_Beacon;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaconDbRepository{
    private static final Logger Log = LogManager.getLogger(BeaconDbRepository.class.getName());

    //region Singleton
    private static volatile BeaconDbRepository instance = null;

    private BeaconDbRepository() {
    }

    /**
     * The method is synchronized, so concurrent first calls create only one instance, and the
     * volatile field makes the published reference visible to every thread.
     */
    public synchronized static BeaconDbRepository getInstance() {
        if (instance == null)
            instance = new BeaconDbRepository();

        return instance;
    }
    //endregion

    private boolean mIsInitialized = false;
    /**
     * Null until initialize runs and null again after uninitialize; every data method checks it
     * before touching the database.
     */
    private DatabaseHelper mDbHelper = null;

    /**
     * Must run once before any data method. A second call without uninitialize throws instead of
     * replacing the helper.
     */
    public synchronized void initialize(Context context) throws InvalidObjectException {
        Log.info("->initialize("+context+")");

        if (mIsInitialized) {
            throw new InvalidObjectException("Already initialized");
        }

        // Only the helper is kept here; no handle is held between calls, and each data method gets
        // and closes its own.
        mDbHelper = new DatabaseHelper(context);
        mIsInitialized = true;

        Log.info("<-initialize()");
    }

    /**
     * Throws when not initialized; otherwise it drops the helper, so data calls fail with
     * IllegalStateException until initialize runs again.
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if (!mIsInitialized) {
            throw new InvalidObjectException("Not initialized");
        }

        mDbHelper = null;
        mIsInitialized = false;

        Log.info("<-uninitialize()");
    }

    /**
     * Writes a BEACON row and a PATROL_BEACON row as two separate inserts, and unlike addBeacon
     * and addPatrolBeacon it does not look for an existing row first.
     */
    public synchronized void create(long id, Patrol_Beacon item) {
        Log.info("->create(" + id + "," + item + ")");

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (item == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {

                ContentValues args1 = new ContentValues();
                // The beacon's own ID is written into the ID column, so stored rows keep the
                // caller's identifiers and addBeacon and updateBeacon can find them by that value.
                args1.put("ID", item.getBeacon().getId());
                args1.put("OID", item.getBeacon().getOId());
                args1.put("NAME", item.getBeacon().getName());
                args1.put("TYPE", item.getBeacon().getType());
                args1.put("COORDINATE", item.getBeacon().getCoordinate());
                // SQLiteDatabase.insert reports a failed insert by returning -1 rather than
                // throwing, and that result is ignored here, so the PATROL_BEACON insert runs
                // either way.
                db.insert("BEACON", null, args1);

                ContentValues args2 = new ContentValues();
                args2.put("BEACON_ID", item.getBeaconId());
                args2.put("PATROL_ID", item.getPatrolId());
                args2.put("INTERVAL", item.getInterval());
                args2.put("POSITION", item.getPosition());
                args2.put("IS_START", item.getIsStart());
                args2.put("IS_END", item.getIsEnd());
                db.insert("PATROL_BEACON", null, args2);
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            // The caught Exception can be rethrown without a throws clause because the try body
            // throws only unchecked exceptions; the caller gets the original exception after it is
            // logged.
            Log.error(ex);
            throw ex;
        } finally {
            // Closing in finally releases the handle after both success and failure; the isOpen
            // check skips a handle that is already closed.
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-create");
    }

    /**
     * Upsert keyed on the beacon's ID that leaves PATROL_BEACON alone. For example, if ID 7 is
     * already stored, updateBeacon rewrites that row; a first-seen ID 8 is inserted as a new row.
     */
    public synchronized void addBeacon(long id, Patrol_Beacon item) {
        Log.info("->addBeacon(" + id + "," + item + ")");

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (item == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {

                String whereClause ="SELECT * FROM BEACON WHERE ID = ?";

                String[] whereArgs = new String[] {
                        String.valueOf(item.getBeacon().getId())
                };

                cr = db.rawQuery(whereClause , whereArgs);

                // moveToFirst returns false for an empty result, which picks the insert branch;
                // updateBeacon runs while this method's own handle and cursor are still open, and
                // both are released in the finally below.
                if (cr.moveToFirst())
                    updateBeacon(id, item);
                else {
                    ContentValues beaconValues = new ContentValues();
                    beaconValues.put("ID", item.getBeacon().getId());
                    beaconValues.put("OID", item.getBeacon().getOId());
                    beaconValues.put("NAME", item.getBeacon().getName());
                    beaconValues.put("TYPE", item.getBeacon().getType());
                    beaconValues.put("COORDINATE", item.getBeacon().getCoordinate());
                    db.insert("BEACON", null, beaconValues);
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
            throw ex;
        } finally {
            if (cr != null) cr.close();
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-addBeacon");
    }

    /**
     * Upsert for one patrol link, keyed on the pair of patrol ID and beacon ID; a full row is
     * inserted only when no stored row has that pair.
     */
    public synchronized void addPatrolBeacon(long id, Patrol_Beacon item) {
        Log.info("->addPatrolBeacon(" + id + "," + item + ")");

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (item == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {

                String whereClause ="SELECT * FROM PATROL_BEACON WHERE PATROL_ID = ? AND BEACON_ID = ?";
                String[] whereArgs = new String[] {
                        String.valueOf(item.getPatrolId()),
                        String.valueOf(item.getBeaconId())
                };

                cr = db.rawQuery(whereClause , whereArgs);

                // An existing pair goes to updatePatrolBeacon, which rewrites only IS_START and
                // IS_END, so INTERVAL and POSITION keep their stored values; for example, a new
                // POSITION for a known link is not saved.
                if (cr.moveToFirst())
                    updatePatrolBeacon(id, item);
                else {
                    ContentValues patrolBeaconValues = new ContentValues();
                    patrolBeaconValues.put("BEACON_ID", item.getBeaconId());
                    patrolBeaconValues.put("PATROL_ID", item.getPatrolId());
                    patrolBeaconValues.put("INTERVAL", item.getInterval());
                    patrolBeaconValues.put("POSITION", item.getPosition());
                    patrolBeaconValues.put("IS_START", item.getIsStart());
                    patrolBeaconValues.put("IS_END", item.getIsEnd());
                    db.insert("PATROL_BEACON", null, patrolBeaconValues);
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
            throw ex;
        } finally {
            if (cr != null) cr.close();
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-addPatrolBeacon");
    }

    /**
     * Rewrites OID, NAME, TYPE and COORDINATE of the BEACON row whose ID matches the beacon's ID;
     * the ID itself serves only as the key. Called from addBeacon it runs under that method's
     * lock, but direct calls take none, since the method is not synchronized.
     */
    public void updateBeacon(long id, Patrol_Beacon patrol_beacon) {
        Log.info("->updateBeacon(" + id + "," + patrol_beacon + ")");

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (patrol_beacon == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                ContentValues item = new ContentValues();
                item.put("OID", patrol_beacon.getBeacon().getOId());
                item.put("NAME", patrol_beacon.getBeacon().getName());
                item.put("TYPE", patrol_beacon.getBeacon().getType());
                item.put("COORDINATE", patrol_beacon.getBeacon().getCoordinate());

                String whereClause = "ID = ?";
                String[] whereArgs = new String[]{String.valueOf(patrol_beacon.getBeacon().getId())};

                // update returns the number of rows changed, which is zero when no row has this
                // ID; that count is not returned, so a missing row passes silently.
                db.update("BEACON", item, whereClause, whereArgs);
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            // Failures here are only logged, not rethrown, so a caller such as addBeacon carries
            // on as if the update had succeeded.
            Log.error(ex);
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-updateBeacon");
    }

    /**
     * Changes only the start and end flags of the PATROL_BEACON row that matches both the patrol
     * ID and the beacon ID of the argument.
     */
    public void updatePatrolBeacon(long id, Patrol_Beacon patrol_beacon) {
        Log.info("->updatePatrolBeacon(" + id + "," + patrol_beacon + ")");

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (patrol_beacon == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                ContentValues item = new ContentValues();
                item.put("IS_START", patrol_beacon.getIsStart());
                item.put("IS_END", patrol_beacon.getIsEnd());

                String whereClause = "PATROL_ID = ? AND BEACON_ID = ?";
                String[] whereArgs = new String[]{
                        String.valueOf(patrol_beacon.getPatrolId()),
                        String.valueOf(patrol_beacon.getBeaconId())
                };

                db.update("PATROL_BEACON", item, whereClause, whereArgs);
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            // As in updateBeacon, an exception is logged and swallowed, so neither addPatrolBeacon
            // nor a direct caller learns that the update failed.
            Log.error(ex);
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-updatePatrolBeacon");
    }

    /**
     * Deletes each PATROL_BEACON row of patrolId whose beacon and patrol pair is absent from
     * items; rows of other patrols are never read. An empty list therefore deletes all of that
     * patrol's rows.
     */
    public synchronized void deleteIfDontExistsAnymore(long id, List<Patrol_Beacon> items, int patrolId) {


        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (items == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {

                String sql = "SELECT * FROM PATROL_BEACON WHERE PATROL_ID = ?";
                String[] selectionArgs = {String.valueOf(patrolId)};

                cr = db.rawQuery(sql, selectionArgs);

                // Example: with beacons 1, 2 and 3 stored for patrol 5 and items holding beacons 1
                // and 3 for patrol 5, only the row for beacon 2 is deleted.
                while (cr.moveToNext()) {
                    int beaconId = cr.getInt(cr.getColumnIndex("BEACON_ID"));
                    int patrolid = cr.getInt(cr.getColumnIndex("PATROL_ID"));

                    // Keep the row only if the given list still contains it
                    boolean flag = false;
                    // A linear scan of items for each stored row; an item counts only if its
                    // patrol ID also matches, so an item carrying another patrol ID never keeps a
                    // row.
                    for(Patrol_Beacon item: items){
                        if(item.getBeaconId() == beaconId && item.getPatrolId() == patrolid) {
                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        // The delete matches on the whole pair, so every row sharing that pair
                        // goes in one statement.
                        String whereClause = "BEACON_ID = ? AND PATROL_ID = ?";
                        String[] whereArgs = new String[]{
                                String.valueOf(beaconId),
                                String.valueOf(patrolid)
                        };
                        db.delete("PATROL_BEACON", whereClause, whereArgs);
                    }

                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
            throw ex;
        } finally {
            if (cr != null) cr.close();
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-deleteIfDontExistsAnymore");
    }

    /**
     * Deletes PATROL_BEACON rows whose BEACON_ID is NULL and returns true only when at least one
     * row was removed. False also covers a null handle or an exception, which is logged and not
     * rethrown.
     */
    public synchronized boolean deleteNullValues() {
        boolean retVal = false;

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // No selection arguments are passed because the clause has no placeholders.
                int deletedNum = db.delete("PATROL_BEACON", 
                        "BEACON_ID IS NULL", null);
                if (deletedNum > 0) {
                    retVal = true;
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-deleteNullValues return " + retVal);

        return retVal;
    }

    /**
     * Deletes every PATROL_BEACON row of the given patrol, whatever its beacon ID, and returns
     * true when at least one row went. The int is written into the clause as text, so no selection
     * arguments are needed. Failures are logged and give false.
     */
    public synchronized boolean clearByPatrolIdAndBeaconId(int patrolId) {
        Log.info("->clearByPatrolIdAndBeaconId(" + patrolId + ")");
        if (mDbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        boolean retVal = false;

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                int deletedNum = db.delete("PATROL_BEACON", 
                        "PATROL_ID = " + patrolId,
                        null);
                if (deletedNum > 0) {
                    retVal = true;
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        Log.info("<-clearByPatrolIdAndBeaconId return " + retVal);

        return retVal;
    }

    /**
     * Reads PATROL_BEACON rows whose ID column equals the argument and builds a Patrol_Beacon from
     * each row's ID. An empty list comes back both when nothing matches and when the read fails,
     * because exceptions are only logged.
     */
    public synchronized List<Patrol_Beacon> getPatrolBeaconList(long id) {
        Log.trace("->getPatrolBeaconList(" + id + ")");

        List<Patrol_Beacon> items = new ArrayList<>();

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            // Only reads happen here, so a readable handle is enough; it is still closed in
            // finally like the writable ones.
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                String[] projection = new String[]{
                        "ID",
                        "NAME"
                };

                String selection = "ID=" + id;
                cr = db.query("PATROL_BEACON",
                        projection,
                        selection,
                        null,
                        null,
                        null,
                        null);
                // Testing moveToFirst before the do-while means an empty cursor gives an empty
                // list and no row is read.
                if (cr.moveToFirst()) {

                    // Column positions are looked up once before the loop and reused for every
                    // row.
                    int idPos = cr.getColumnIndex("ID");
                    int namePos = cr.getColumnIndex("NAME");

                    do {

                        int beaconID = cr.getInt(idPos);
                        cr.getString(namePos);

                        Patrol_Beacon item = new Patrol_Beacon(beaconID);
                        items.add(item);
                    } while (cr.moveToNext());
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        } finally {
            if (cr != null) cr.close();
            if (db != null && db.isOpen())
                db.close();
        }
        Log.trace("<-getBeaconList return " + items.toString());

        return items;
    }

    /**
     * Runs the same query as getPatrolBeaconList but wraps each ID in a Beacon instead of a
     * Patrol_Beacon, with the same empty-list result on no match or failure.
     */
    public synchronized List<Beacon> getBeaconList(long id) {
        Log.trace("->getPatrolBeaconList(" + id + ")");

        List<Beacon> items = new ArrayList<>();

        if (mDbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        SQLiteDatabase db = null;
        Cursor cr = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                String[] projection = new String[]{
                        "ID",
                        "NAME"
                };

                String selection = "ID=" + id;
                cr = db.query("PATROL_BEACON",
                        projection,
                        selection,
                        null,
                        null,
                        null,
                        null);
                if (cr.moveToFirst()) {

                    int idPos = cr.getColumnIndex("ID");
                    int namePos = cr.getColumnIndex("NAME");

                    do {

                        int beaconID = cr.getInt(idPos);
                        cr.getString(namePos);

                        // The integer ID is handed over as text; for example, a stored ID of 12
                        // yields new Beacon("12").
                        Beacon item = new Beacon(String.valueOf(beaconID));
                        items.add(item);
                    } while (cr.moveToNext());
                }
            }
            else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        } finally {
            if (cr != null) cr.close();
            if (db != null && db.isOpen())
                db.close();
        }
        Log.trace("<-getBeaconList return " + items.toString());

        return items;
    }


}
