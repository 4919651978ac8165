/*
 * Stores Tag objects in the SQLite table TAG, where a row is identified by tag id plus site id,
 * through one shared instance that must be given a Context by initialize before any data call.
 * Each data method checks that the DatabaseHelper is set, opens a database from it, does one
 * insert, update, delete or query, and closes the database in finally. A tag's Location is kept
 * apart through LocationDbRepository, which save, update and delete write to, and the read methods
 * query once per tag. All instance methods are synchronized on the single object. Exceptions from
 * the database work are logged, not thrown, so callers see false, null or whatever list was built
 * before the failure.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagDbRepository {
	/**
	 * Set by initialize and cleared by uninitialize; the data methods test this field, not
	 * mIsInitialized, before throwing IllegalStateException.
	 */
	private DatabaseHelper mDbHelper;	
	private static volatile TagDbRepository instance = null;
	/**
	 * Guards the initialize and uninitialize pair: calling either one twice in a row throws
	 * InvalidObjectException.
	 */
	private boolean mIsInitialized;
	private static final Logger Log = LogManager.getLogger(TagDbRepository.class.getName());

	private TagDbRepository() {
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance;
	 * instance methods lock the object itself, which is a separate lock.
	 */
	public static synchronized TagDbRepository getInstance() {
		if (instance == null) {			
			instance = new TagDbRepository();
		}
		return instance;
	}
	
	/**
	 * A second call without uninitialize in between throws before a new helper is built, so the
	 * existing helper is kept.
	 */
	public synchronized void initialize(Context context) throws InvalidObjectException
	{	
		Log.info("->initialize(" + context + ")");
		if(mIsInitialized)
			throw new InvalidObjectException("Already initialized");
		
		mDbHelper = new DatabaseHelper(context);
		
		mIsInitialized = true;
		Log.info("<-initialize");
	}
	
	/**
	 * After this, every data method throws IllegalStateException until initialize runs again.
	 */
	public synchronized void uninitialize() throws InvalidObjectException
	{	
		Log.info("->uninitialize()");
		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");
		
		mDbHelper = null;		
		mIsInitialized = false;
		Log.info("<-uninitialize");
	}
	
	/**
	 * Returns true when insert yields a positive row id; SQLiteDatabase.insert returns -1 on
	 * failure, such as a duplicate key, rather than throwing.
	 */
	public synchronized boolean save(long siteId, Tag item) {
        Log.info("->save(" + siteId + "," + item + ")");
        if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean bReturn = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                // The same pattern is used by every reader in this class to parse LAST_CHANGE back
                // into a Date, so the two must stay identical.
                SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                values.put("OID",item.getId());
                values.put("SITE_ID",siteId);
                // A null or empty name or value is left out of the row, so that column is not
                // written by this insert.
                if (item.getName() != null && !item.getName().equals(""))
                	values.put("NAME",item.getName());
                if (item.getValue() != null && !item.getValue().equals(""))
                	values.put("VALUE",item.getValue());
                values.put("LAST_CHANGE",simpleDateFormat.format(item.getLastChange()));

                if (db.insert("TAG", null, values) > 0)
                	bReturn = true;

                // Runs whether or not the insert succeeded, so a location can be stored even when
                // the TAG row was not added.
                if(item.getLocation() != null)
                	LocationDbRepository.getInstance().save(siteId, item.getId(), item.getLocation());
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            // Catching everything here means only the precondition checks above escape; any
            // database error ends as a false result.
            Log.error(e);
        } finally {
        	// The database is closed after every call; the next call opens it again through the
        	// helper.
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.info("<-save return " + bReturn);
        return bReturn;
    }

	/**
	 * The location is synced before the TAG row is written: a stored location with none on the
	 * item is deleted, no stored location with one on the item is saved, and otherwise it is
	 * updated.
	 */
	public synchronized boolean update(long siteId, Tag item) {
		Log.info("->update(" + siteId + "," + item + ")");
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean bReturn = false;
        SQLiteDatabase db = null;
        try {
            if (LocationDbRepository.getInstance().getByTagId(siteId, item.getId()) == null) {
				if(item.getLocation() != null)
					LocationDbRepository.getInstance().save(siteId, item.getId(), item.getLocation());
			}
			else {
				if(item.getLocation() != null)
					LocationDbRepository.getInstance().update(siteId, item.getId(), item.getLocation());
				else
					LocationDbRepository.getInstance().delete(siteId, item.getId());
			}
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                // Columns left out of values keep their stored content, so an empty name or value
                // on the item does not clear what is already saved.
                if (item.getName() != null && !item.getName().equals(""))
                	values.put("NAME",item.getName());
                if (item.getValue() != null && !item.getValue().equals(""))
                	values.put("VALUE",item.getValue());
                values.put("LAST_CHANGE",simpleDateFormat.format(item.getLastChange()));

                // True only if a row matched both OID and SITE_ID; when none matches, the result
                // is false but the location changes above have already been made.
                if (db.update("TAG", values, "OID = ? AND SITE_ID = ?", new String[] {String.valueOf(item.getId()),String.valueOf(siteId)}) > 0)
                	bReturn = true;
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
            Log.error(e);
        } finally {
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.info("<-update return " + bReturn);
        return bReturn;
    }

	/**
	 * The location is removed first and unconditionally, even if no TAG row with this id and site
	 * exists.
	 */
	public synchronized boolean delete(long siteId, Tag item) {
		Log.info("->delete(" + siteId + "," + item + ")");
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        boolean bReturn = false;
        SQLiteDatabase db = null;
        try {
        	LocationDbRepository.getInstance().delete(siteId, item.getId());
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
            	if (db.delete("TAG", "OID = ? AND SITE_ID = ?", new String[] {String.valueOf(item.getId()),String.valueOf(siteId)})>0)
            		bReturn = true;
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.info("<-delete return " + bReturn);
        return bReturn;
    }

	/**
	 * Empties only the TAG table; this method does not touch location rows.
	 */
	public synchronized boolean clear() {
		Log.info("->clear()");
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        boolean bReturn = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // "1" as where clause makes delete() report the number of removed rows
                if (db.delete("TAG", "1", null)>0)
                	bReturn = true;
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.info("<-clear return " + bReturn);
        return bReturn;
    }

	/**
	 * Reads every row across all sites and rebuilds each Tag, with one location lookup per row; an
	 * empty table leaves the do-while unentered and returns an empty list.
	 */
	public synchronized List<Tag> getAll() {
		Log.debug("->getAll()");
		List<Tag> items = new ArrayList<Tag>();
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
                mCursor = db.query("TAG", new String[] {"OID","SITE_ID","NAME","VALUE","LAST_CHANGE"}, null, null, null, null, null);

                if (mCursor.moveToFirst())
                {
                    int OID = mCursor.getColumnIndex("OID");
                    int SITE_ID = mCursor.getColumnIndex("SITE_ID");
                    int NAME = mCursor.getColumnIndex("NAME");
                    int VALUE = mCursor.getColumnIndex("VALUE");
                    int LASTCHANGE = mCursor.getColumnIndex("LAST_CHANGE");

                    do
                    {
                    	// SITE_ID is read with getInt here, while the other methods take the site
                    	// id as a long.
                    	int id = mCursor.getInt(OID);
                    	int siteId = mCursor.getInt(SITE_ID);
                    	String name = mCursor.getString(NAME);
                    	String value = mCursor.getString(VALUE);
                    	// Parses with the same pattern that save and update write, turning the
                    	// stored text back into a Date.
                    	Date date = DateUtils.StringToCalendar(mCursor.getString(LASTCHANGE),"yyyy-MM-dd HH:mm:ss").getTime();
                    	Tag tag = new Tag(id);
                    	tag.setName(name);
                    	tag.setValue(value);
                    	tag.setLastChange(date);
                    	Location location = LocationDbRepository.getInstance().getByTagId(siteId, id);
                    	if (location != null)
                    		tag.setLocation(location);
                    	items.add(tag);
                    }            
                    while(mCursor.moveToNext());
                }
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	// The cursor is closed before its database, on success and on failure alike.
        	if (mCursor != null) mCursor.close();
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.debug("<-getAll return " +  items);
        return items;
    }
	
	public synchronized int getCount()
	{
		return 0;
	}
	
	/**
	 * Returns null when no row matches or an error occurs; if several rows match, only the first
	 * is used.
	 */
	public synchronized Tag getTag(long siteId, int id) {
		Log.trace("->getTag(" + siteId + "," + id + ")");
		Tag tag = null;
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {

                // The where clause is built from the two numeric arguments, and the Tag is
                // constructed from the id argument rather than from a column.
                mCursor = db.query("TAG", new String[] {"NAME","VALUE","LAST_CHANGE"}, "SITE_ID="+siteId+" AND OID="+id, null, null, null, null);

                if (mCursor.moveToFirst())
                {
                	int NAME = mCursor.getColumnIndex("NAME");
                    int VALUE = mCursor.getColumnIndex("VALUE");
                    int LASTCHANGE = mCursor.getColumnIndex("LAST_CHANGE");

                	String name = mCursor.getString(NAME);
                	String value = mCursor.getString(VALUE);
                	Date date = DateUtils.StringToCalendar(mCursor.getString(LASTCHANGE),"yyyy-MM-dd HH:mm:ss").getTime();
                	tag = new Tag(id);
                	tag.setName(name);
                	tag.setValue(value);
                	tag.setLastChange(date);
                	Location location = LocationDbRepository.getInstance().getByTagId(siteId, id);
                	if (location != null)
                		tag.setLocation(location);
                }
                
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	if (mCursor != null) mCursor.close();
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.trace("<-getTag return " +  tag);
        return tag;
    }
	
	
	/**
	 * Does the same as getAll, restricted to one site; the long siteId is passed unchanged to the
	 * location lookup for each tag.
	 */
	public synchronized List<Tag> getAllBySite(long siteId)
	{
		Log.trace("->getAllBySite(" + siteId + ")");
		List<Tag> items = new ArrayList<Tag>();
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        SQLiteDatabase db = null;
        Cursor mCursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null) {
            	mCursor = db.query("TAG", new String[] {"OID","NAME","VALUE","LAST_CHANGE"}, "SITE_ID="+siteId, null, null, null, null);

                if (mCursor.moveToFirst())
                {
                    int OID = mCursor.getColumnIndex("OID");
                    int NAME = mCursor.getColumnIndex("NAME");
                    int VALUE = mCursor.getColumnIndex("VALUE");
                    int LASTCHANGE = mCursor.getColumnIndex("LAST_CHANGE");

                    do
                    {
                    	int id = mCursor.getInt(OID);
                    	String name = mCursor.getString(NAME);
                    	String value = mCursor.getString(VALUE);
                    	Date date = DateUtils.StringToCalendar(mCursor.getString(LASTCHANGE),"yyyy-MM-dd HH:mm:ss").getTime();
                    	Tag tag = new Tag(id);
                    	tag.setName(name);
                    	tag.setValue(value);
                    	tag.setLastChange(date);
                    	Location location = LocationDbRepository.getInstance().getByTagId(siteId, id);
                    	if (location != null)
                    		tag.setLocation(location);
                    	items.add(tag);
                    } 
                    while(mCursor.moveToNext());
                }
                
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	if (mCursor != null) mCursor.close();
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.trace("<-getAllBySite return " +  items);
        return items;
    }
	
	/**
	 * Returns true if at least one TAG row was removed; location rows belonging to the removed
	 * tags are not deleted here.
	 */
	public synchronized boolean deleteOldRecords()
	{
		Log.info("->deleteOldRecords()");
		if(mDbHelper == null)
        	throw new IllegalStateException("Database helper is not initialized");
        boolean bReturn = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // SQLite date('now', '-1 month') yields a bare year-month-day string, which is
                // compared as text with the stored "yyyy-MM-dd HH:mm:ss" values.
                if (db.delete("TAG", "LAST_CHANGE <= date('now', '-1 month')", null)>0)
                	bReturn = true;
            } else {
                Log.warn("db is null");
            }
        } catch (Exception e) {
        	Log.error(e);
        } finally {
        	if (db != null && db.isOpen())
        		db.close();
        }
        Log.info("<-deleteOldRecords return " + bReturn);
        return bReturn;
    }
}
