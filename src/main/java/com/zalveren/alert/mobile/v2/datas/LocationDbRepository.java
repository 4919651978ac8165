/*
 * Stores one Location per site and tag pair in the TAG_LOCATION SQLite table, behind a single
 * shared repository instance. Callers must call initialize with a Context before save, update,
 * delete or getByTagId, because each of these throws IllegalStateException while the helper is
 * null; uninitialize clears it again. Every data method is synchronized, opens a database from the
 * helper, runs one statement and closes the database in its finally block, so no connection is
 * held between calls. Exceptions raised inside that statement are logged and come back as a false
 * or null result rather than being thrown.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.Location;

import java.io.InvalidObjectException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationDbRepository {

     private static final Logger Log = LogManager.getLogger(LocationDbRepository.class.getName());
     /**
      * Holds the single instance; it is created lazily by getInstance and never replaced.
      */
     private static volatile LocationDbRepository instance = null;

      /**
       * Stays null until initialize runs and is set back to null by uninitialize; the data methods
       * check it before doing any work.
       */
      private DatabaseHelper mDbHelper;
      /**
       * Lets initialize refuse a second call and uninitialize refuse a call made without a prior
       * initialize.
       */
      private boolean mIsInitialized;

     /**
      * The method is synchronized on the class, so two threads making the first call at the same
      * time still end up with one instance.
      */
     public static synchronized LocationDbRepository getInstance() {
          if(instance == null) {
               instance = new LocationDbRepository();
          }
          return instance;
     }
     /**
      * Being private, the constructor forces all access through getInstance.
      */
     private LocationDbRepository() {

     }

     //region Initialize
     synchronized public void initialize(final Context context) throws InvalidObjectException {
          Log.info("->initialize(" + context + ")");
          // A second initialize throws instead of replacing the helper, so the existing helper
          // stays in use.
          if(mIsInitialized) {
               throw new InvalidObjectException("Already initialized");
          }
          // The repository keeps this helper, and through it the given Context, until uninitialize
          // is called.
          mDbHelper = new DatabaseHelper(context);
          mIsInitialized = true;
          Log.info("<-initialize()");
     }
     synchronized public void uninitialize() throws InvalidObjectException {
          Log.info("->uninitialize()");
          if(!mIsInitialized) throw new InvalidObjectException("Not initialized");
          // After this, data calls throw IllegalStateException until initialize is called again.
          mDbHelper = null;
          mIsInitialized = false;
          Log.info("<-uninitialize()");
     }
     //endregion

     //region Repository - Save, Update, Delete
     synchronized public boolean save(final long siteId, final int tagId, final Location item) {
          Log.info("->save(" + siteId + "," + tagId + "," + item + ")");
          // The state check runs before the argument check, so a null item passed before
          // initialize reports IllegalStateException.
          if(mDbHelper == null) throw new IllegalStateException("Database helper is not initialized");
          if(item == null) throw new IllegalArgumentException("Item is null.");

          boolean ret = false;
          SQLiteDatabase db = null;
          try {
               db = mDbHelper.getWritableDatabase();
               if(db != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("SITE_ID", siteId);
                    cv.put("TAG_ID", tagId);
                    cv.put("LATITUDE", item.getLatitude());
                    cv.put("LONGITUDE", item.getLongitude());
                    cv.put("HORIZONTAL_ACCURACY", item.getHorizontalAccuracy());
                    cv.put("ALTITUDE", item.getAltitude());
                    cv.put("VERTICAL_ACCURACY", item.getVerticalAccuracy());
                    // A missing date is stored as 0 milliseconds rather than NULL, so getByTagId
                    // reads a date of 0 back for such a row.
                    cv.put("DATE", (item.getDate() != null) ? item.getDate().getTimeInMillis() : 0L);

                    // insert returns the new row ID, or -1 on error, so only a positive result
                    // counts as success.
                    long res = db.insert("TAG_LOCATION", null, cv);
                    if(res > 0) {
                         ret = true;
                    }
               } else {
                    Log.warn("db is null");
               }
          } catch (Exception e) {
               // Any exception, including a failure to open the database, becomes a false return
               // after logging.
               Log.error(e);
          } finally {
               // The database is closed after every call, so the next call opens it again through
               // the helper.
               if(db != null && db.isOpen()) {
                    db.close();
               }
          }

          Log.info("<-save return " + ret);
          return ret;
     }
     synchronized public boolean update(final long siteId, final int tagId, final Location item) {
          Log.info("->update(" + siteId + "," + tagId + "," + item + ")");
          if(mDbHelper == null) throw new IllegalStateException("Database helper is not initialized");
          if(item == null) throw new IllegalArgumentException("Item is null.");

          boolean ret = false;
          SQLiteDatabase db = null;
          try {
               db = mDbHelper.getWritableDatabase();
               if(db != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("LATITUDE", item.getLatitude());
                    cv.put("LONGITUDE", item.getLongitude());
                    cv.put("HORIZONTAL_ACCURACY", item.getHorizontalAccuracy());
                    cv.put("ALTITUDE", item.getAltitude());
                    cv.put("VERTICAL_ACCURACY", item.getVerticalAccuracy());
                    cv.put("DATE", (item.getDate() != null) ? item.getDate().getTimeInMillis() : 0L);

                    // Changes only the location columns of rows matching both ids, which are bound
                    // as text arguments. A result of 0 means no row existed for the pair; no row
                    // is inserted in that case.
                    int res = db.update("TAG_LOCATION", cv, "SITE_ID = ? AND TAG_ID = ?"
                            , new String[]{String.valueOf(siteId), String.valueOf(tagId)});
                    if(res > 0) {
                         ret = true;
                    }
               } else {
                    Log.warn("db is null");
               }
          } catch (Exception e) {
               Log.error(e);
          } finally {
               if(db != null && db.isOpen()) {
                    db.close();
               }
          }

          Log.info("<-update return " + ret);
          return ret;
     }
     synchronized public boolean delete(final long siteId, final int tagId) {
          Log.info("->delete(" + siteId + "," + tagId + ")");
          if(mDbHelper == null) throw new IllegalStateException("Database helper is not initialized");

          boolean ret = false;
          SQLiteDatabase db = null;
          try {
               db = mDbHelper.getWritableDatabase();
               if(db != null) {
                    // Returns the number of rows removed, so deleting a pair that has no row gives
                    // false.
                    int res = db.delete("TAG_LOCATION"
                            , "SITE_ID = ? AND TAG_ID = ?"
                            , new String[]{String.valueOf(siteId), String.valueOf(tagId)});
                    if(res > 0) {
                         ret = true;
                    }
               } else {
                    Log.warn("db is null");
               }
          } catch (Exception e) {
               Log.error(e);
          } finally {
               if(db != null && db.isOpen()) {
                    db.close();
               }
          }

          Log.info("<-delete return " + ret);
          return ret;
     }
     //endregion

     //region Repository - Get
     public synchronized Location getByTagId(final long siteId, final long tagId) {
          Log.trace("->getByTagId("+siteId + "," + tagId+")");
          if(mDbHelper == null) throw new IllegalStateException("Database helper is not initialized");

          Location item = null;
          SQLiteDatabase db = null;
          Cursor c = null;
          try {
               db = mDbHelper.getReadableDatabase();
               if(db != null) {
                    c = db.query("TAG_LOCATION",
                            new String[]{"LATITUDE", "LONGITUDE", "HORIZONTAL_ACCURACY", "ALTITUDE",
                                    "VERTICAL_ACCURACY", "DATE"},
                            "SITE_ID = ? AND TAG_ID = ?",
                            new String[]{String.valueOf(siteId), String.valueOf(tagId)},
                            null,
                            null,
                            null);
                    // Only the first matching row is read. When no row matches, item stays null.
                    if(c.moveToFirst()) {
                         // Column positions are looked up by name because they depend on the
                         // projection order above.
                         final int latitudeNum = c.getColumnIndex("LATITUDE");
                         final int longitudeNum = c.getColumnIndex("LONGITUDE");
                         final int horizontalAccuracyNum = c.getColumnIndex("HORIZONTAL_ACCURACY");
                         final int altitudeNum = c.getColumnIndex("ALTITUDE");
                         final int verticalAccuracyNum = c.getColumnIndex("VERTICAL_ACCURACY");
                         final int dateNum = c.getColumnIndex("DATE");

                         double latitude = c.getDouble(latitudeNum);
                         double longitude = c.getDouble(longitudeNum);
                         float horizontalAccuracy = c.getFloat(horizontalAccuracyNum);
                         double altitude = c.getDouble(altitudeNum);
                         float verticalAccuracy = c.getFloat(verticalAccuracyNum);
                         // Holds the stored epoch milliseconds, or 0 if the row was saved without
                         // a date.
                         long date = c.getLong(dateNum);

                         item = new Location(latitude, longitude, horizontalAccuracy, altitude, verticalAccuracy, date);
                    }
               }
          } catch (Exception e) {
               Log.error(e);
          } finally {
               // The cursor is closed before the database that produced it.
               if (c != null) c.close();
               if(db != null && db.isOpen()) {
                    db.close();
               }
          }

          Log.trace("<-getByTagId return " + item);
          // A null result means either that no row matched or that an exception was logged;
          // callers cannot tell these cases apart.
          return item;
     }
     //endregion
}
