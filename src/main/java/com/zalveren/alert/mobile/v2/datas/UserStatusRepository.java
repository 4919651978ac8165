/*
 * Stores named user statuses per site in SQLite, and records which status is current for each
 * site. One shared instance must be given a context through initialize before use; until then, or
 * after uninitialize, every data method throws IllegalStateException. Each operation gets a
 * database from the helper, runs one statement or query, and closes it in finally. Except in
 * create, errors are only logged and become a default result: false, null, an empty or partial
 * list, or 0. USER_STATUS holds OID, SITE_ID and NAME rows, while USER_STATUS_FOR_SITE maps a site
 * to the OID of its current status.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.UserStatus;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserStatusRepository {
	private static final Logger Log = LogManager.getLogger(UserStatusRepository.class);
	/**
	 * Created lazily by getInstance under the class lock; volatile so other threads see the
	 * assigned reference.
	 */
	private static volatile UserStatusRepository instance = null;

	/**
	 * Null until initialize and again after uninitialize; the data methods test this field, not
	 * mIsInitialized, to decide whether to throw.
	 */
	private DatabaseHelper mDbHelper;
	private boolean mIsInitialized;

	private UserStatusRepository() {
		
	}

	public static synchronized UserStatusRepository getInstance() {
		if (instance == null) {
			instance = new UserStatusRepository();
		}
		return instance;
	}
	
	/**
	 * A second call without uninitialize in between throws, so binding to a new context needs
	 * uninitialize first.
	 */
	public synchronized void initialize(Context context) throws InvalidObjectException {
		Log.info("->initialize(" + context + ")");
		if (mIsInitialized) {
			throw new InvalidObjectException("Already initialized");
		}
		mDbHelper = new DatabaseHelper(context);
		mIsInitialized = true;
		Log.info("<-initialize()");
	}

	/**
	 * Only drops the helper reference; later data calls throw IllegalStateException until
	 * initialize runs again.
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
	 * Unlike the other data methods, this one passes a failure on to the caller after logging it.
	 */
	public synchronized void create(long siteId, UserStatus item) {
		Log.info("->create(" + siteId + "," + item + ")");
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
				ContentValues values = new ContentValues();
				values.put("OID",item.getId());
				values.put("SITE_ID",siteId);
				values.put("NAME",item.getName());
				db.insert("USER_STATUS", null, values);
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
			// The finally block still runs, so the database is closed before the exception leaves.
			throw ex;
		} finally {
			// Closing in finally releases the database on both the success and failure paths; the
			// same pattern repeats in every data method.
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.info("<-create");
	}

	/**
	 * Changes only NAME in practice, since SITE_ID is rewritten with the value it is matched on;
	 * if no row matches, nothing happens and no error is raised.
	 */
	public synchronized void update(long siteId,UserStatus item) {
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
				ContentValues values = new ContentValues();
				values.put("SITE_ID",siteId);
				values.put("NAME",item.getName());
				// Rows are matched on both OID and SITE_ID, so statuses stored under other sites
				// are left untouched.
				db.update("USER_STATUS", values, "OID = " + item.getId() + " AND SITE_ID = ?", new String[]{String.valueOf(siteId)});
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.info("<-update");
	}

	/**
	 * Returns true only when at least one row matched both the status id and the site; errors are
	 * logged and give false.
	 */
	public synchronized boolean delete(long siteId,UserStatus item) {
		Log.info("->delete(" + siteId + "," + item + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		if (item == null) {
			throw new IllegalArgumentException("Item is null.");
		}
		boolean ret = false;
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			if (db != null) {
				int rowCount = db.delete("USER_STATUS", "OID = " + item.getId() + " AND SITE_ID=" + siteId, null);
				ret = rowCount > 0;
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.info("<-delete return " + ret);
		return ret;
	}

	/**
	 * Removes every status row of the site but leaves that site's entry in USER_STATUS_FOR_SITE as
	 * it is.
	 */
	public synchronized boolean clearBySite(long siteId) {
		Log.info("->clearBySite(" + siteId + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		boolean ret = false;
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			if (db != null) {
				int rowCount = db.delete("USER_STATUS", "SITE_ID = " + siteId, null);
				ret = rowCount > 0;
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.info("<-clearBySite return " + ret);
		return ret;
	}

	/**
	 * Returns null when no row matches or the query fails. For id 3 and site 7, the selection is
	 * "SITE_ID=7 AND OID=3". If several rows match, only the first is read.
	 */
	public synchronized UserStatus getUserStatus(int id,long siteId) {
		Log.trace("->getUserStatus(" + id + "," + siteId + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		UserStatus item = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDbHelper.getReadableDatabase();
			if (db != null) {
				String[] sColumnsToReturn = new String[] { "NAME" };
				String selection = "SITE_ID=" + siteId + " AND OID=" + id;
				cursor = db.query("USER_STATUS", sColumnsToReturn,selection, null, null, null, null);
				if (cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndex("NAME"));
					item = new UserStatus(id, name);
				}
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			// The cursor is closed before the database it reads from.
			if (cursor != null) cursor.close();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.trace("<-getUserStatus return " + item);
		return item;
	}

	/**
	 * The list is created before the helper check, so a failure partway through the loop returns
	 * the rows already added, not an empty list.
	 */
	public synchronized List<UserStatus> getUserStatusListBySite(long siteId) {
		Log.trace("->getUserStatusListBySite(" + siteId + ")");
		List<UserStatus> list = new ArrayList<UserStatus>();
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDbHelper.getReadableDatabase();
			if (db != null) {
				String[] sColumnsToReturn = new String[] { "OID","NAME" };
				String selection = "SITE_ID=" + siteId;
				cursor = db.query("USER_STATUS", sColumnsToReturn, selection, null, null, null, null);
				if (cursor.moveToFirst()) {
					int id;
					String name;
					// Column indexes are looked up once, before the loop, and reused for each row.
					int columnOID = cursor.getColumnIndex("OID");
					int columnName = cursor.getColumnIndex("NAME");
					do {
						id = cursor.getInt(columnOID);						
						name = cursor.getString(columnName);						
						list.add(new UserStatus(id, name));
					} while (cursor.moveToNext());
				}
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.trace("<-getUserStatusListBySite return " + list);
		return list;
	}

	/**
	 * Inserts the site's current-status row the first time, and updates it afterwards.
	 */
	public synchronized void setCurrentStatus(long siteId, int statusId) {
		Log.info("->setCurrentStatus(" + siteId + "," + statusId + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		SQLiteDatabase db = null;
		try {
			// The current id is read first; that call opens and closes its own database before the
			// writable one is opened here.
			int currentStatusId = getCurrentUserStatusIdInternal(siteId);
			db = mDbHelper.getWritableDatabase();
			if (db != null) {
				// A result of 0 is read as "no row for this site", so a stored OID of 0 also leads
				// to an insert instead of an update.
				if (currentStatusId == 0) {
					ContentValues values = new ContentValues();
					values.put("SITE_ID",siteId);
					values.put("OID",statusId);
					db.insert("USER_STATUS_FOR_SITE", null, values);
				} else {
					ContentValues values = new ContentValues();
					values.put("OID",statusId);
					db.update("USER_STATUS_FOR_SITE", values, "SITE_ID = " + siteId, null);
				}
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.info("<-setCurrentStatus");
	}
	
	/**
	 * Runs the same query as getCurrentUserStatusId but is not synchronized. It returns 0 when the
	 * site has no row or the query fails.
	 */
	public int getCurrentUserStatusIdInternal(long siteId) {
		Log.trace("->getCurrentUserStatusIdInternal(" + siteId + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		int id = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDbHelper.getReadableDatabase();
			if (db != null) {
				String[] sColumnsToReturn = new String[] { "OID" };
				String selection = "SITE_ID=" + siteId;
				cursor = db.query("USER_STATUS_FOR_SITE", sColumnsToReturn, selection, null, null, null, null);
				if (cursor.moveToFirst()) {
					int columnID = cursor.getColumnIndex("OID");
					id = cursor.getInt(columnID);
				}
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.trace("<-getCurrentUserStatusIdInternal return " + id);
		return id;
	}
	
	/**
	 * Returns the OID stored for the site, or 0 when there is none or the query fails; only the
	 * first matching row is read.
	 */
	public synchronized int getCurrentUserStatusId(long siteId) {
		Log.trace("->getCurrentUserStatusId(" + siteId + ")");
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		int id = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDbHelper.getReadableDatabase();
			if (db != null) {
				String[] sColumnsToReturn = new String[] { "OID" };
				String selection = "SITE_ID=" + siteId;
				cursor = db.query("USER_STATUS_FOR_SITE", sColumnsToReturn, selection, null, null, null, null);
				if (cursor.moveToFirst()) {
					int columnID = cursor.getColumnIndex("OID");
					id = cursor.getInt(columnID);
				}
			} else {
				Log.warn("db is null");
			}
		} catch (Exception ex) {
			Log.error(ex);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		Log.trace("<-getCurrentUserStatusId return " + id);
		return id;
	}

}
