/*
 * Stores and reads server records in a SQLite table named SERVER through one shared instance.
 * Callers get that instance from getInstance and must call initialize with a Context before any
 * data method. The data methods throw IllegalStateException while the database helper is unset,
 * and uninitialize unsets it again. Each data method is synchronized, opens its own database from
 * the helper, and closes the cursor and the database in finally, so no connection outlives a call.
 * Rows become ServerWifi when TYPE decodes to WIFI and ServerWeb otherwise, and database errors
 * are logged and returned as null, false, -1 or the list gathered so far.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.ServerWifi;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every public method is synchronized on the one instance, so reads and writes from different
 * threads run one at a time and never share an open database or cursor.
 */
public class ServerDbRepository {

    //region Attributes

    private static final Logger Log = LogManager.getLogger(ServerDbRepository.class);
    /**
     * Written only inside the synchronized getInstance; volatile makes the assigned reference
     * visible to threads that read the field.
     */
    private static volatile ServerDbRepository instance = null;
    /**
     * Null until initialize and again after uninitialize. The data methods test this field, not
     * _isInitialized, to decide whether to throw IllegalStateException.
     */
    private DatabaseHelper _dbHelper;
    /**
     * Pairs initialize with uninitialize: each of the two throws when called in the wrong state,
     * so two initialize calls in a row fail on the second.
     */
    private boolean _isInitialized;
    /**
     * Handed to every ServerWifi and ServerWeb built from a row. It is null after uninitialize,
     * and uninitialize also clears the helper, so no row is mapped while it is null.
     */
    private Context _context;

    //endregion

    //region Constructors

    private ServerDbRepository(){

    }

    //endregion

    //region Methods

    public static synchronized ServerDbRepository getInstance(){
        // Lazy creation under the class lock, so concurrent first calls still produce a single
        // instance.
        if(instance == null)
            instance = new ServerDbRepository();
        return instance;
    }

    /**
     * Throws InvalidObjectException if already initialized. The helper is only constructed here;
     * each data method opens the database itself.
     */
    public synchronized void initialize(Context context) throws InvalidObjectException {
        Log.info("->initialize(" + context + ")");

        if(_isInitialized)
            throw new InvalidObjectException("Already initialized");

        _context = context;
        _dbHelper = new DatabaseHelper(context);
        // Set last, so if the helper constructor throws, the flag stays false and initialize can
        // be retried.
        _isInitialized = true;


        Log.info("<-initialize");
    }

    /**
     * Clearing the helper makes every later data call throw IllegalStateException until initialize
     * runs again. Server objects already returned keep the old Context.
     */
    public synchronized void uninitialize() throws InvalidObjectException {
        Log.info("->uninitialize()");

        if(!_isInitialized)
            throw new InvalidObjectException("Not initialized");

        _dbHelper = null;
        _context = null;
        _isInitialized = false;

        Log.info("<-uninitialize");
    }

    /**
     * Inserts a new SERVER row under siteId and writes the generated row id back into item. The
     * item's current id is not sent, so every call adds a row, even for a server that was saved
     * before. Failures are only logged, so a caller can detect them only by the id left unchanged.
     */
    public synchronized void save(long siteId, Server item){
        Log.info("->save(" + siteId + "," + item + ")");

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if(item == null)
            throw new IllegalArgumentException("Item is null.");

        SQLiteDatabase db = null;

        try{
            db = _dbHelper.getWritableDatabase();

            if(db != null){
                ContentValues values = new ContentValues();
                values.put("SITE_ID", siteId);
                values.put("NAME", item.getName());
                // The boolean is stored as an integer (true as 1, false as 0), which is why the
                // read methods test getInt(...) != 0.
                values.put("IS_DEFAULT", item.isDefault());
                // The enum is stored by its numeric value, and ServerType.getByValue turns it back
                // when rows are read. A null type throws inside the try and is only logged.
                values.put("TYPE", item.getType().getValue());
                values.put("ADDRESS", item.getAddress());
                values.put("SECURE_CONNECTION", item.isSecureConnection());
                values.put("PORT", item.getPort());
                values.put("ALERT_NAME", item.getAlertName());

                long id = db.insert("SERVER", null, values);

                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id is copied
                // into the item.
                if(id > 0){
                    item.setId(id);
                }else{
                    Log.warn("Impossible to save server");
                }
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            // Closed on every path, including after a caught exception. The isOpen check skips a
            // database that is already closed.
            if(db != null && db.isOpen())
                db.close();
        }

        Log.info("<-save");
    }

    /**
     * Rewrites every column except SITE_ID in the row whose ID equals item.getId(), so update
     * cannot move a server to another site. Returns true only if at least one row changed. For
     * example, an item never saved still holds its unset id, matches no row, and yields false.
     */
    public synchronized boolean update(Server item){
        Log.info("->update(" + item + ")");

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if(item == null)
            throw new IllegalArgumentException("Item is null.");

        boolean isSuccess = false;
        SQLiteDatabase db = null;

        try{
            db = _dbHelper.getWritableDatabase();

            if(db != null){
                ContentValues values = new ContentValues();
                values.put("NAME", item.getName());
                values.put("IS_DEFAULT", item.isDefault());
                values.put("TYPE", item.getType().getValue());
                values.put("ADDRESS", item.getAddress());
                values.put("SECURE_CONNECTION", item.isSecureConnection());
                values.put("PORT", item.getPort());
                values.put("ALERT_NAME", item.getAlertName());

                String selection = "ID = ?";
                // The id travels as a bound argument; SQLite compares the text "42" with the
                // integer column by type affinity, so it still matches row 42.
                String[] selectionArgs = {String.valueOf(item.getId())};

                int count = db.update("SERVER", values, selection, selectionArgs);

                if(count > 0)
                    isSuccess = true;
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            if(db != null && db.isOpen())
                db.close();
        }

        Log.info("<-update return " + isSuccess);
        return isSuccess;
    }

    /**
     * Deletes by item.getId() alone, and the item's other fields are ignored. Returns false when
     * no row had that id or the database failed, and the in-memory item keeps its id either way.
     */
    public synchronized boolean delete(Server item){
        Log.info("->delete(" + item + ")");

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if(item == null)
            throw new IllegalArgumentException("Item is null.");

        boolean isSuccess = false;
        SQLiteDatabase db = null;

        try{
            db = _dbHelper.getWritableDatabase();

            if(db != null){
                String selection = "ID = ?";
                String[] selectionArgs = {String.valueOf(item.getId())};

                int count = db.delete("SERVER", selection, selectionArgs);

                if(count > 0)
                    isSuccess = true;
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            if(db != null && db.isOpen())
                db.close();
        }

        Log.info("<-delete return " + isSuccess);
        return isSuccess;
    }

    public synchronized void clear(){
    }

    /**
     * Returns the server with the given row id, or null when no row matches, the database cannot
     * be opened, or a query error is logged. Unlike save, update and delete, this method runs its
     * helper check after logging.
     */
    public synchronized Server getById(long id){
        Log.trace("getById");

        Server item = null;

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try{
            db = _dbHelper.getReadableDatabase();

            if(db != null){
                // The numeric id is appended into the selection text, and at most the first row of
                // the result is mapped.
                cursor = db.query("SERVER", new String[]{ "ID", "SITE_ID", "NAME", "IS_DEFAULT", "TYPE", "ADDRESS", "PORT", "SECURE_CONNECTION", "ALERT_NAME" }, "ID=" + id, null, null, null, null);

                if(cursor.moveToFirst()){
                    int colIdIdx = cursor.getColumnIndex("ID");
                    int colSiteIdIdx = cursor.getColumnIndex("SITE_ID");
                    int colNameIdx = cursor.getColumnIndex("NAME");
                    int colDefaultIdx = cursor.getColumnIndex("IS_DEFAULT");
                    int colTypeIdx = cursor.getColumnIndex("TYPE");
                    int colAddressIdx = cursor.getColumnIndex("ADDRESS");
                    int colPortIdx = cursor.getColumnIndex("PORT");
                    int colSecureIdx = cursor.getColumnIndex("SECURE_CONNECTION");
                    int colAlertNameIdx = cursor.getColumnIndex("ALERT_NAME");
                    long serverId = cursor.getInt(colIdIdx);
                    long siteId = cursor.getInt(colSiteIdIdx);
                    String name = cursor.getString(colNameIdx);
                    boolean isServerDefault = (cursor.getInt(colDefaultIdx) != 0);
                    ServerType type = ServerType.getByValue(cursor.getInt(colTypeIdx));
                    String address = cursor.getString(colAddressIdx);
                    int port = cursor.getInt(colPortIdx);
                    boolean isSecureConnection = (cursor.getInt(colSecureIdx) != 0);
                    String alertName = cursor.getString(colAlertNameIdx);

                    // Every decoded type other than WIFI becomes ServerWeb. ServerWifi takes no
                    // alert name, so ALERT_NAME is read but dropped for WIFI rows.
                    if (type == ServerType.WIFI) {
                        item = new ServerWifi(_context, siteId, name, address, port, isSecureConnection);
                    } else {
                        item = new ServerWeb(_context, siteId, name, address, port, isSecureConnection, alertName);
                    }

                    // The default flag and row id are not constructor arguments, so they are
                    // applied after construction on both branches.
                    item.setDefault(isServerDefault);
                    item.setId(serverId);
                }
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            // The cursor is closed before its database, and each close runs only if the open
            // succeeded far enough to assign the variable.
            if (cursor != null) cursor.close();
            if(db != null && db.isOpen())
                db.close();
        }

        return  item;
    }

    /**
     * Maps every SERVER row in query order. An empty table gives an empty list. An exception part
     * way through returns the servers built before it, because items is created before the try.
     */
    public synchronized List<Server> getAll(){
        Log.trace("getById");

        List<Server> items = new ArrayList<>();

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try{
            db = _dbHelper.getReadableDatabase();

            if(db != null){
                cursor = db.query("SERVER", new String[]{ "ID", "SITE_ID", "NAME", "IS_DEFAULT", "TYPE", "ADDRESS", "PORT", "SECURE_CONNECTION", "ALERT_NAME" }, null, null, null, null, null);

                if(cursor.moveToFirst()){
                    // do/while because moveToFirst has already placed the cursor on row one;
                    // moveToNext returns false after the last row and ends the loop.
                    do{
                        int colIdIdx = cursor.getColumnIndex("ID");
                        int colSiteIdIdx = cursor.getColumnIndex("SITE_ID");
                        int colNameIdx = cursor.getColumnIndex("NAME");
                        int colDefaultIdx = cursor.getColumnIndex("IS_DEFAULT");
                        int colTypeIdx = cursor.getColumnIndex("TYPE");
                        int colAddressIdx = cursor.getColumnIndex("ADDRESS");
                        int colPortIdx = cursor.getColumnIndex("PORT");
                        int colSecureIdx = cursor.getColumnIndex("SECURE_CONNECTION");
                        int colAlertNameIdx = cursor.getColumnIndex("ALERT_NAME");
                        long serverId = cursor.getInt(colIdIdx);
                        long siteId = cursor.getInt(colSiteIdIdx);
                        String name = cursor.getString(colNameIdx);
                        boolean isServerDefault = (cursor.getInt(colDefaultIdx) != 0);
                        ServerType type = ServerType.getByValue(cursor.getInt(colTypeIdx));
                        String address = cursor.getString(colAddressIdx);
                        int port = cursor.getInt(colPortIdx);
                        boolean isSecureConnection = (cursor.getInt(colSecureIdx) != 0);
                        String alertName = cursor.getString(colAlertNameIdx);
                        Server item;

                        if (type == ServerType.WIFI) {
                            item = new ServerWifi(_context, siteId, name, address, port, isSecureConnection);
                        } else {
                            item = new ServerWeb(_context, siteId, name, address, port, isSecureConnection, alertName);
                        }

                        item.setDefault(isServerDefault);
                        item.setId(serverId);

                        items.add(item);
                    }while(cursor.moveToNext());
                }
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            if (cursor != null) cursor.close();
            if(db != null && db.isOpen())
                db.close();
        }

        return items;
    }

    public synchronized int getCount(){
        return 0;
    }

    /**
     * Rejects a null or whitespace-only name before touching the database, then binds the name as
     * a query argument. If several rows share the name, only the first returned is used.
     */
    public synchronized Server getByName(String name) {
        Log.trace("->getByName(" + name + ")");

        if (_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }

        Server server = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = _dbHelper.getReadableDatabase();

            if (db != null) {
                cursor = db.query(
                        "SERVER",
                        new String[]{
                                "ID",
                                "SITE_ID",
                                "NAME",
                                "IS_DEFAULT",
                                "TYPE",
                                "ADDRESS",
                                "PORT",
                                "SECURE_CONNECTION",
                                "ALERT_NAME"
                        },
                        "NAME = ?",
                        new String[]{name},
                        null,
                        null,
                        null
                );

                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws for a missing column. The generic catch logs
                    // that, and the method returns null.
                    int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
                    int siteId = cursor.getInt(cursor.getColumnIndexOrThrow("SITE_ID"));
                    boolean isServerDefault = (cursor.getInt(cursor.getColumnIndexOrThrow("IS_DEFAULT")) != 0);
                    ServerType serverType = ServerType.getByValue(cursor.getInt(cursor.getColumnIndexOrThrow("TYPE")));
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
                    int port = cursor.getInt(cursor.getColumnIndexOrThrow("PORT"));
                    boolean isSecureConnection = (cursor.getInt(cursor.getColumnIndexOrThrow("SECURE_CONNECTION")) != 0);
                    String alertAppName = cursor.getString(cursor.getColumnIndexOrThrow("ALERT_NAME"));

                    // The passed name is reused rather than read back, since the row matched NAME
                    // = name. The branch rule is the same as in getById: WIFI gives ServerWifi and
                    // every other type gives ServerWeb with the alert name.
                    switch (serverType) {
                        case WIFI:
                            server = new ServerWifi(_context, siteId, name, address, port, isSecureConnection);
                            break;
                        default:
                            server = new ServerWeb(_context, siteId, name, address, port, isSecureConnection, alertAppName);
                            break;
                    }

                    server.setDefault(isServerDefault);
                    server.setId(serverId);
                }
            } else {
                Log.warn("Database is null");
            }
        } catch (SQLiteException sqle) {
            // Handle specific SQLite exceptions
            Log.error("SQLite error in getByName: " + sqle.getMessage());
        } catch (Exception exc) {
            // Log unexpected exceptions
            Log.error("Unexpected error in getByName: " + exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getByName return " + server);
        return server;
    }

    /**
     * Looks up the site that owns a server by its address, binding the address as a query
     * argument. If two rows share an address, for example under sites 3 and 5, the first row
     * SQLite returns wins, since the query has no ORDER BY.
     */
    public synchronized int getSiteIdForServerAddress(String address) {
        Log.trace("->getSiteIdForServerAddress(" + address + ")");

        if (_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if (address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("Address is null or empty");
        }

        // -1 is returned unchanged when no row matches, the database is null, or an error is
        // caught, so callers must treat -1 as not found.
        int siteId = -1; // Valeur par défaut en cas d'échec
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = _dbHelper.getReadableDatabase();

            if (db != null) {
                // Requête pour récupérer le SITE_ID basé sur ADDRESS
                cursor = db.query(
                        "SERVER",
                        new String[]{"SITE_ID"},
                        "ADDRESS = ?",
                        new String[]{address},
                        null,
                        null,
                        null
                );

                if (cursor.moveToFirst()) {
                    siteId = cursor.getInt(cursor.getColumnIndexOrThrow("SITE_ID"));
                }
            } else {
                Log.warn("Database is null");
            }
        } catch (SQLiteException sqle) {
            Log.error("SQLite error in getSiteIdForServerAddress: " + sqle.getMessage());
        } catch (Exception exc) {
            Log.error("Unexpected error in getSiteIdForServerAddress: " + exc.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        Log.trace("<-getSiteIdForServerAddress return " + siteId);
        return siteId;
    }


    /**
     * Lists the servers stored under one site. A siteId of 0 is rejected before any database
     * access; other values, negatives included, are queried and simply match nothing if unused.
     */
    public synchronized List<Server> getAllServersBySite(long siteId){
        Log.trace("getAllServersBySite");

        List<Server> items = new ArrayList<>();

        if(_dbHelper == null)
            throw new IllegalStateException("Database helper is not initialized");

        if(siteId == 0)
            throw new IllegalArgumentException("siteId is null.");

        SQLiteDatabase db = null;

        Cursor cursor = null;
        try{
            db = _dbHelper.getReadableDatabase();

            if(db != null){
                // SITE_ID is left out of the projection because every returned row has the value
                // passed in, and that argument is given to each constructed server.
                cursor = db.query("SERVER", new String[]{ "ID", "NAME", "IS_DEFAULT", "TYPE", "ADDRESS", "PORT", "SECURE_CONNECTION", "ALERT_NAME" }, "SITE_ID=" + siteId, null, null, null, null);

                if(cursor.moveToFirst()){
                    // Indexes are resolved once before the loop because the projection is fixed
                    // for all rows, unlike getAll, which looks them up again on each row.
                    int colIdIdx = cursor.getColumnIndex("ID");
                    int colNameIdx = cursor.getColumnIndex("NAME");
                    int colDefaultIdx = cursor.getColumnIndex("IS_DEFAULT");
                    int colTypeIdx = cursor.getColumnIndex("TYPE");
                    int colAddressIdx = cursor.getColumnIndex("ADDRESS");
                    int colPortIdx = cursor.getColumnIndex("PORT");
                    int colSecureIdx = cursor.getColumnIndex("SECURE_CONNECTION");
                    int colAlertNameIdx = cursor.getColumnIndex("ALERT_NAME");

                    do{
                        long serverId = cursor.getInt(colIdIdx);
                        String name = cursor.getString(colNameIdx);
                        boolean isServerDefault = (cursor.getInt(colDefaultIdx) != 0);
                        ServerType type = ServerType.getByValue(cursor.getInt(colTypeIdx));
                        String address = cursor.getString(colAddressIdx);
                        int port = cursor.getInt(colPortIdx);
                        boolean isSecureConnection = (cursor.getInt(colSecureIdx) != 0);
                        String alertName = cursor.getString(colAlertNameIdx);
                        Server item;

                        // Same mapping rule as the other readers: WIFI rows become ServerWifi
                        // without an alert name, and all other types become ServerWeb.
                        if (type == ServerType.WIFI) {
                            item = new ServerWifi(_context, siteId, name, address, port, isSecureConnection);
                        } else {
                            item = new ServerWeb(_context, siteId, name, address, port, isSecureConnection, alertName);
                        }

                        item.setDefault(isServerDefault);
                        item.setId(serverId);

                        items.add(item);
                    }while(cursor.moveToNext());
                }
            }else{
                Log.warn("db is null");
            }
        }catch (Exception exc) {
            Log.error(exc);
        }finally {
            // Closing in finally means a partially filled list is still returned after a logged
            // error, with the cursor and database released.
            if (cursor != null) cursor.close();
            if(db != null && db.isOpen())
                db.close();
        }

        return items;
    }

    //endregion

}
