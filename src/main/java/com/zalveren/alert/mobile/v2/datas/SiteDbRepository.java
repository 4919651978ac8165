package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalveren.alert.mobile.v2.datas.interfaces.IDbRepository;
import com.zalveren.alert.mobile.v2.entities.Site;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Repository implementation for Site entities. This class handles the storage and retrieval of site information
 * from the SQLite database. It implements a singleton pattern to ensure only one instance exists throughout the 
 * application.
 */
public class SiteDbRepository implements IDbRepository<Site> {

    private static final Logger Log = LogManager.getLogger(SiteDbRepository.class.getName());
    private static volatile SiteDbRepository instance = null;

    private boolean _isInitialized;
    private Context _context;
    private DatabaseHelper _dbHelper;


    /**
     * Private constructor to enforce singleton pattern.
     */
    private SiteDbRepository() {
    }

    /**
     * Gets the singleton instance of the repository.
     *
     * @return The repository instance
     */
    public static synchronized SiteDbRepository getInstance() {
        if (instance == null) {
            instance = new SiteDbRepository();
        }
        return instance;
    }

    /**
     * Initializes the repository with the given context.
     *
     * @param context The application context
     * @throws InvalidObjectException If the repository is already initialized
     */
    public synchronized void initialize(Context context) throws InvalidObjectException {
        Log.info("->initialize("+context+")");

        if(_isInitialized){
            throw new InvalidObjectException("Already initialized");
        }

        _context = context;
        _dbHelper = new DatabaseHelper(context);

        _isInitialized = true;

        Log.info("<-initialize");
    }

    /**
     * Uninitializes the repository, releasing resources.
     *
     * @throws InvalidObjectException If the repository is not initialized
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if(!_isInitialized){
            throw new InvalidObjectException("Not initialized");
        }
        _dbHelper = null;
        _context = null;
        _isInitialized = false;
        Log.info("<-uninitialize");
    }

    /**
     * Saves a site to the database. A failed insert, such as a name already taken, is rethrown.
     *
     * @param item The site to save
     */
    @Override
    public synchronized void save(Site item) {
        Log.info("->save("+item+")");

        if(_dbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }
        SQLiteDatabase db = null;
        try{
            db = _dbHelper.getWritableDatabase();
            if(db!=null) {
                ContentValues values = new ContentValues();
                values.put("NAME", item.getName());
                values.put("IS_DEFAULT", item.isDefault());
                values.put("SAVE_LOGIN", item.getSaveLogin());
                values.put("LOGIN", item.getLogin());
                values.put("PASSWORD", item.getPassword());
                long newRowId = db.insertOrThrow("SITE", null, values);
                if (newRowId > 0) {
                    item.setId(newRowId);
                } else {
                    Log.warn("Impossible to save site");
                }
            }else{
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
            throw ex;
        } finally {
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
        Log.info("<-save");
    }

    /**
     * Updates a site in the database.
     *
     * @param item The site to update
     * @return True if the update was successful, false otherwise
     */
    @Override
    public synchronized boolean update(Site item) {
        Log.info("->update("+item+")");
        if(_dbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }
        boolean isUpdated = false;
        SQLiteDatabase db = null;
        try{
            db = _dbHelper.getWritableDatabase();
            if(db!=null) {
                ContentValues values = new ContentValues();
                values.put("NAME", item.getName());
                values.put("IS_DEFAULT", item.isDefault());
                values.put("SAVE_LOGIN", item.getSaveLogin());
                values.put("LOGIN", item.getLogin());
                values.put("PASSWORD", item.getPassword());
                String whereClause = "ID = ?";
                String[] whereArgs = { String.valueOf(item.getId()) };
                int count = db.update(
                        "SITE",
                        values,
                        whereClause,
                        whereArgs);
                if(count>0){
                    isUpdated = true;
                }
            }else{
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        } finally {
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
        Log.info("<-update return "+isUpdated);
        return isUpdated;
    }

    /**
     * Deletes a site from the database.
     *
     * @param item The site to delete
     * @return True if the deletion was successful, false otherwise
     */
    @Override
    public synchronized boolean delete(Site item) {
        Log.info("->delete("+item+")");
        if(_dbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }
        boolean isDeleted = false;
        SQLiteDatabase db = null;
        try{
            db = _dbHelper.getWritableDatabase();
            if(db!=null) {
                String whereClause = "ID = ?";
                String[] whereArgs = { String.valueOf(item.getId()) };
                int count = db.delete(
                        "SITE",
                        whereClause,
                        whereArgs);
                if(count>0){
                    isDeleted = true;
                }
            }else{
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        } finally {
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
        Log.info("<-delete return "+isDeleted);
        return isDeleted;
    }

    /**
     * Does nothing; clearing is not supported.
     */
    @Override
    public synchronized void clear() {
        // Not implemented
    }

    /**
     * Gets a site by its ID.
     *
     * @param id The site ID
     * @return The site with the given ID, or null if not found
     */
    @Override
    public synchronized Site getById(long id) {
        Log.trace("->getById("+id+")");
        if(_dbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (id == 0) {
            throw new IllegalArgumentException("Item is null.");
        }
        SQLiteDatabase db = null;
        Site site = null;
        Cursor cursor = null;
        try{
            db = _dbHelper.getReadableDatabase();
            if(db!=null) {
                cursor = db.query(
                        "SITE",
                        new String[] { "ID", "NAME", "IS_DEFAULT","SAVE_LOGIN", "LOGIN", "PASSWORD" },
                        "ID="+id,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    int indexName = cursor.getColumnIndex("NAME");
                    int indexIsDefault = cursor.getColumnIndex("IS_DEFAULT");
                    int indexSaveLogin = cursor.getColumnIndex("SAVE_LOGIN");
                    int indexLogin = cursor.getColumnIndex("LOGIN");
                    int indexPassword = cursor.getColumnIndex("PASSWORD");
                    String name = cursor.getString(indexName);
                    boolean isDefault = cursor.getInt(indexIsDefault) != 0;
                    boolean saveLogin = cursor.getInt(indexSaveLogin) != 0;
                    String login = cursor.getString(indexLogin);
                    String password = cursor.getString(indexPassword);
                    site = new Site(_context,id,name,isDefault,saveLogin,login,password);
                }
            }else{
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        } finally {
            if (cursor != null) cursor.close();
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
        Log.trace("<-getById return "+site);
        return site;
    }

    /**
     * Gets all sites from the database.
     *
     * @return A list of all sites
     */
    @Override
    public synchronized List<Site> getAll() {
        Log.trace("->getAll");
        List<Site> items = new ArrayList<>();
        if(_dbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = _dbHelper.getReadableDatabase();
            if(db!=null) {
                cursor = db.query(
                        "SITE",
                        new String[] { "ID", "NAME", "IS_DEFAULT","SAVE_LOGIN", "LOGIN", "PASSWORD" },
                        null,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    int indexId = cursor.getColumnIndex("ID");
                    int indexName = cursor.getColumnIndex("NAME");
                    int indexIsDefault = cursor.getColumnIndex("IS_DEFAULT");
                    int indexSaveLogin = cursor.getColumnIndex("SAVE_LOGIN");
                    int indexLogin = cursor.getColumnIndex("LOGIN");
                    int indexPassword = cursor.getColumnIndex("PASSWORD");
                    do  {
                        int id = cursor.getInt(indexId);
                        String name = cursor.getString(indexName);
                        boolean isDefault = cursor.getInt(indexIsDefault) != 0;
                        boolean saveLogin = cursor.getInt(indexSaveLogin) != 0;
                        String login = cursor.getString(indexLogin);
                        String password = cursor.getString(indexPassword);
                        items.add(new Site(_context, id, name, isDefault, saveLogin, login, password));
                    } while (cursor.moveToNext());
                }
            }else{
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        } finally {
            if (cursor != null) cursor.close();
            if(db != null) {
                if(db.isOpen()) {
                    db.close();
                }
            }
        }
        Log.trace("<-getAll return "+items);
        return items;
    }

    /**
     * Counting is not supported.
     *
     * @return Always 0
     */
    @Override
    public synchronized int getCount() {
        // Not implemented
        return 0;
    }

    /**
     * Gets a site by its name.
     *
     * @param name The name of the site to find
     * @return The site with the given name, or null if not found
     * @throws IllegalStateException If the database helper is not initialized
     * @throws IllegalArgumentException If the name is null or empty
     */
    public synchronized Site getByName(String name) {
        Log.trace("->getByName(" + name + ")");

        // Validate database helper initialization
        if (_dbHelper == null) {
            throw new IllegalStateException("Database helper is not initialized");
        }

        // Validate input name
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        Site site = null;

        try {
            // Get readable database
            db = _dbHelper.getReadableDatabase();

            if (db == null) {
                Log.warn("Database is null");
                Log.trace("<-getByName return null");
                return null;
            }

            // Prepare query and execute
            cursor = db.query(
                    "SITE",
                    new String[] {"ID", "NAME", "IS_DEFAULT", "SAVE_LOGIN", "LOGIN", "PASSWORD"},
                    "NAME = ?",
                    new String[] {name},
                    null, null, null
            );

            // Check if a site was found and extract its information
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                boolean isDefault = cursor.getInt(cursor.getColumnIndexOrThrow("IS_DEFAULT")) != 0;
                boolean saveLogin = cursor.getInt(cursor.getColumnIndexOrThrow("SAVE_LOGIN")) != 0;
                String login = cursor.getString(cursor.getColumnIndexOrThrow("LOGIN"));
                String password = cursor.getString(cursor.getColumnIndexOrThrow("PASSWORD"));

                site = new Site(_context, id,
                        name, isDefault, saveLogin, login, password);
            }

        } catch (SQLiteException e) {
            // Log SQLite specific exceptions
            Log.error("SQLite error in getByName: " + e.getMessage());
        } catch (Exception e) {
            // Log any unexpected exceptions
            Log.error("Unexpected error in getByName: " + e.getMessage());
        } finally {
            // Ensure resources are closed
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        // Log the result and return
        Log.trace("<-getByName return " + site);
        return site;
    }
}
