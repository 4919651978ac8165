/*
 * Stores and reads links between a site's tag group and its tags in the SQLite table
 * TAG_GROUP_TO_TAG, through one shared repository object. Callers get the instance, call
 * initialize with a Context before any data call, and call uninitialize to drop the database
 * helper. While the helper is absent, save, delete, clearTagListFromTagGroup, getAll and
 * getTagGroupToTagList throw IllegalStateException. Each of these opens a database from the
 * helper, runs one insert, delete or query, and closes the database in a finally block; exceptions
 * are logged and swallowed, so callers see a failure only as false or an empty list. update,
 * clear, getById and getCount do nothing and return false, null or 0.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.v2.datas.interfaces.IDbRepository;
import com.zalveren.alert.mobile.v2.entities.TagGroupToTag;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagGroupToTagDbRepository implements IDbRepository<TagGroupToTag>
{
	// Instance
	private static volatile TagGroupToTagDbRepository instance = null;
	
	// Logger
	private static final Logger Log = LogManager.getLogger(TagGroupToTagDbRepository.class.getName());
	
	// Database access
	private DatabaseHelper mDbHelper;
	
	/**
	 * Pairs initialize with uninitialize, while the data methods check mDbHelper instead.
	 */
	private boolean mIsInitialized;
	
	private TagGroupToTagDbRepository()
	{
		// Empty constructor to prevent instantiation
	}
	
	/**
	 * Static synchronized, so it locks on the class: the first caller creates the instance and
	 * later callers receive the same object.
	 */
	public static synchronized TagGroupToTagDbRepository getInstance()
	{
		if (instance == null) {
			instance = new TagGroupToTagDbRepository();
		}
		
		return instance;
	}

	/**
	 * Must run once before any data method; a second call without uninitialize in between throws
	 * InvalidObjectException instead of replacing the helper.
	 */
	public synchronized void initialize(Context c) throws InvalidObjectException
	{
		Log.info("->initialize(" + c + ")");
		if (mIsInitialized) {
			throw new InvalidObjectException("Already initialized");
		}
		
		// Activate database helper
		mDbHelper = new DatabaseHelper(c);
		mIsInitialized = true;
		
		Log.info("<-initialize()");
	}
	
	/**
	 * Afterwards the data methods throw IllegalStateException until initialize runs again; calling
	 * it twice in a row throws InvalidObjectException.
	 */
	public synchronized void uninitialize() throws InvalidObjectException
	{
		Log.info("->uninitialize()");
		if (!mIsInitialized) {
			throw new InvalidObjectException("Not initialized");
		}
		
		// Release database helper
		mDbHelper = null;
		mIsInitialized = false;
		
		Log.info("<-uninitialize()");
	}

	/**
	 * Inserts one row holding the three ids. SQLiteDatabase.insert returns -1 rather than throwing
	 * when it fails, and that value is discarded, so the caller gets no sign of a failed insert.
	 */
	@Override
	public synchronized void save(TagGroupToTag t) {
		Log.info("->save(" + t + ")");
		
		SQLiteDatabase db = null;
		
		// Check if the database helper is available
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		
		// Check if the data to store is valid
		if (t == null) {
			throw new IllegalArgumentException();
		}
		
		try
		{
			db = mDbHelper.getWritableDatabase();
			if (db != null)
			{
				// Create the information to work with
				ContentValues datas = new ContentValues();
				datas.put("SITE_ID", t.getSiteId());
				datas.put("TAG_GROUP_ID", t.getTagGroupId());
				datas.put("TAG_ID", t.getTagId());
			
				// Work the data
				db.insert("TAG_GROUP_TO_TAG", null, datas);
			}
			else
			{
				Log.warn("db is null");
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		finally
		{
			// The database is closed only if it was obtained and is still open, so the finally
			// block also works when getWritableDatabase threw.
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		
		Log.info("<-save");
	}

	/**
	 * Always returns false; rows are changed through delete followed by save.
	 */
	@Override
	public synchronized boolean update(TagGroupToTag t) {
		boolean returnValue = false;
		
		// Not supported
		
		return returnValue;
	}

	/**
	 * Removes the row that matches all three ids and returns true only when at least one row was
	 * deleted. The ids go into the where clause as numbers: site 5, group 2, tag 9 gives "SITE_ID
	 * = 5 AND TAG_GROUP_ID = 2 AND TAG_ID = 9". A caught exception leaves the result false.
	 */
	@Override
	public synchronized boolean delete(TagGroupToTag t) {
		Log.info("->delete(" + t + ")");
		
		boolean returnValue = false;
		SQLiteDatabase db = null;
		
		// Check if the database helper is available
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		
		// Check if the data to delete is valid
		if (t == null) {
			throw new IllegalArgumentException();
		}
		
		try
		{
			db = mDbHelper.getWritableDatabase();
			if (db != null)
			{
				if (db.delete("TAG_GROUP_TO_TAG",
						"SITE_ID = " + t.getSiteId() + " AND " +
					    "TAG_GROUP_ID = " + t.getTagGroupId() + " AND " +
					    "TAG_ID = " + t.getTagId(),
					    null) > 0) {
					returnValue = true;
				}
			}
			else
			{
				Log.warn("db is null");
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		finally
		{
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		
		Log.info("<-delete return " + returnValue);
		
		return returnValue;
	}
	
	/**
	 * Deletes every tag link of one group of one site. It returns false both when no row matched
	 * and when an exception was caught, so an already empty group and a failure look the same.
	 */
	public synchronized boolean clearTagListFromTagGroup(long siteId, int tagGroupId) {
		Log.info("->clearTagListFromTagGroup(" + siteId + "," + tagGroupId + ")");
		
		boolean returnValue = false;
		SQLiteDatabase db = null;
		
		// Check if the database helper is available
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		
		try
		{
			db = mDbHelper.getWritableDatabase();
			if (db != null)
			{
				if (db.delete("TAG_GROUP_TO_TAG",
						"SITE_ID = " + siteId + " AND " +
					    "TAG_GROUP_ID = " + tagGroupId,
					    null) > 0) {
					returnValue = true;
				}
			}
			else
			{
				Log.warn("db is null");
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		finally
		{
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		
		Log.info("<-clearTagListFromTagGroup return " + returnValue);
		return returnValue;
	}

	@Override
	public synchronized void clear() {
		// Not supported
	}

	@Override
	public synchronized TagGroupToTag getById(long id) {
		// Not supported
		
		return null;
	}

	/**
	 * Builds a new list on every call. An empty table makes moveToFirst return false, and the list
	 * stays empty.
	 */
	@Override
	public synchronized List<TagGroupToTag> getAll() {
		Log.trace("->getAll()");
		
		List<TagGroupToTag> tagGroupToTagList = new ArrayList<TagGroupToTag>();
		SQLiteDatabase db = null;
		
		// Check if the database helper is available
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		
		Cursor c = null;
		try
		{
			db = mDbHelper.getReadableDatabase();
			if (db != null)
			{
				c = db.query("TAG_GROUP_TO_TAG",
						new String[] {"SITE_ID",
									  "TAG_GROUP_ID",
									  "TAG_ID"},
					    null, null, null, null, null);
				if (c.moveToFirst())
				{
					// Column indexes are looked up once, before the loop, and reused for each row.
					int siteIdIndex = c.getColumnIndex("SITE_ID");
					int tagGroupIdIndex = c.getColumnIndex("TAG_GROUP_ID");
					int tagIdIndex = c.getColumnIndex("TAG_ID");
					do
					{
						long siteId = c.getLong(siteIdIndex);
						int tagGroupId = c.getInt(tagGroupIdIndex);
						int tagId = c.getInt(tagIdIndex);

						TagGroupToTag tagGroupToTag = new TagGroupToTag(siteId,
								                                        tagGroupId,
								                                        tagId);
						tagGroupToTagList.add(tagGroupToTag);
					} while (c.moveToNext());
				}
			}
			else
			{
				Log.warn("db is null");
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		finally
		{
			// The cursor is closed before the database it reads from.
			if (c != null) c.close();
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		
		Log.trace("<-getAll return " + tagGroupToTagList);
		return tagGroupToTagList;
	}

	@Override
	public synchronized int getCount() {
		// Not supported
		
		return 0;
	}
	
	/**
	 * Selects only TAG_ID and builds each object from the siteId and tagGroupId arguments. For
	 * example, site 5 and group 2 with stored tags 7 and 9 give two objects, (5,2,7) and (5,2,9).
	 */
	public synchronized List<TagGroupToTag> getTagGroupToTagList(long siteId,
			                                                     int tagGroupId) {
		Log.trace("->getTagGroupToTagList(" + siteId + "," + tagGroupId + ")"); 
		
		List<TagGroupToTag> tagGroupToTagList = new ArrayList<TagGroupToTag>();
		SQLiteDatabase db = null;
		
		// Check if the database helper is available
		if (mDbHelper == null) {
			throw new IllegalStateException("Database helper is not initialized");
		}
		
		Cursor c = null;
		try
		{
			db = mDbHelper.getReadableDatabase();
			if (db != null)
			{
				c = db.query("TAG_GROUP_TO_TAG",
									new String[] {"TAG_ID"},
									"SITE_ID=" + siteId + " AND " +
									"TAG_GROUP_ID=" + tagGroupId,
									null, null, null, null);
				if (c.moveToFirst())
				{
					int tagIdIndex = c.getColumnIndex("TAG_ID");
					do
					{
						int tagId = c.getInt(tagIdIndex);

						TagGroupToTag tagGroupToTag = new TagGroupToTag(siteId,
								                                        tagGroupId,
								                                        tagId);
						tagGroupToTagList.add(tagGroupToTag);
					} while (c.moveToNext());
				}
			}
			else
			{
				Log.warn("db is null");
			}
		}
		catch (Exception ex) {
			Log.error(ex);
		}
		finally
		{
			if (c != null) c.close();
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		
		Log.trace("<-getTagGroupToTagList return " + tagGroupToTagList);
		return tagGroupToTagList;
	}
}
