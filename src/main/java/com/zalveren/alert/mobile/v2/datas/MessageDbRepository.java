/*
 * Stores and reads service messages in a local SQLite table named MESSAGE, with every row tied to
 * a site id. Callers get the single instance through getInstance and must call initialize with a
 * Context before any data call; each data call then opens a database from the helper, runs one
 * statement and closes it in finally. Dates are written as "yyyy-MM-dd HH:mm:ss" text and parsed
 * back with the same pattern, which also lets deleteOldRecords compare them with SQLite's date().
 * Every instance method is synchronized, so calls run one at a time. A missing helper throws
 * IllegalStateException, while a failure inside a statement is only logged and reported as false,
 * null, zero or an empty list.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageDbRepository {
    private static final Logger Log = LogManager.getLogger(MessageDbRepository.class.getName());

    /**
     * Created lazily by getInstance and never reset, so initialize and uninitialize change the
     * state of this same object rather than replacing it.
     */
    private static volatile MessageDbRepository instance = null;
    /**
     * Guards the initialize/uninitialize pair so each one may only follow the other; a second
     * initialize without an uninitialize in between throws.
     */
    private boolean mIsInitialized;
    /**
     * Null before initialize and after uninitialize; every data method checks it first and throws
     * IllegalStateException when it is null.
     */
    private DatabaseHelper mDbHelper;

    private MessageDbRepository() {
    }

    /**
     * The lock on the class makes the null check and the construction one step, so two threads
     * calling at once still get the same instance.
     */
    public synchronized static MessageDbRepository getInstance() {
        if (instance == null){
            instance = new MessageDbRepository();
        }
        return instance;
    }
    public synchronized void initialize(Context context) throws InvalidObjectException{
        Log.info("->initialize(" + context + ")");
        if (mIsInitialized){
            throw new InvalidObjectException("Already initialized");
        }
        // Only the helper is created here; no database is opened until a data method asks for one.
        mDbHelper = new DatabaseHelper(context);
        mIsInitialized = true;
        Log.info("<-initialize()");
    }
    public synchronized void uninitialize() throws InvalidObjectException{
        Log.info("->uninitialize()");
        if (!mIsInitialized){
            throw new InvalidObjectException("Not initialized");
        }
        // Dropping the helper makes later data calls fail fast, and a new initialize may then
        // build a fresh one.
        mDbHelper = null;
        mIsInitialized = false;
        Log.info("<-uninitialize()");
    }
    //----------------- CRUD
    public synchronized boolean save(long siteId, ServiceMessage item){
        Log.info("->save(" + siteId + "," + item + ")");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null){
            throw new IllegalArgumentException("Item is null.");
        }
        boolean bResult = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                // This pattern must match the one used when reading in get and getAll, or
                // DateUtils cannot parse the stored text back into a Calendar.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                // SITE_ID is written only on insert; update never changes it, so a message stays
                // with the site it was saved under.
                values.put(ITEM_CL.SITE_ID.getName(), siteId);
                values.put(ITEM_CL.SENDER.getName(), item.getSenderName());
                if (item.getDate() != null
                        && item.getDate().getTime() != null) {
                    values.put(ITEM_CL.DATE.getName(), fmt.format(item.getDate().getTime()));
                }
                // An empty or null message leaves the column out of the insert, so the row gets
                // whatever default the table defines.
                if (item.getMessage() != null && !item.getMessage().equals("")) {
                    values.put(ITEM_CL.MESSAGE.getName(), item.getMessage());
                }
                // A missing state is stored as Unread, so a newly saved message without a state
                // always has one when read back.
                if (item.getState() != null) {
                    values.put(ITEM_CL.STATE.getName(), item.getState().getValue());
                } else {
                    values.put(ITEM_CL.STATE.getName(), MessageState.Unread.getValue());
                }
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id is copied
                // into the item and counted as success; the caller's object carries that id
                // afterwards.
                long lId = db.insert(ITEM_CL.TABLE_NAME, null, values);
                if (lId > 0){
                    item.setId(lId);
                    bResult = true;
                }
            }else {
                Log.warn("db is null");
            }
        }
        catch(Exception ex){
            Log.error(ex);
        }
        finally{
            // The database is closed after every call, so the next call opens it again; no
            // connection is kept between methods.
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.info("<-save return " + bResult);
        return bResult;
    }
    public synchronized boolean update(long siteId, ServiceMessage item){
        Log.info("->update(" + siteId + "," + item + ")");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        if (item == null){
            throw new IllegalArgumentException("Item is null.");
        }
        boolean bResult = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                ContentValues values = new ContentValues();
                // Only fields that are present are put into the values, so a null date, empty
                // message or null state leaves the stored column as it was.
                values.put(ITEM_CL.SENDER.getName(), item.getSenderName());
                if (item.getDate() != null
                        && item.getDate().getTime() != null) {
                    values.put(ITEM_CL.DATE.getName(), fmt.format(item.getDate().getTime()));
                }
                if (item.getMessage() != null && !item.getMessage().isEmpty()) {
                    values.put(ITEM_CL.MESSAGE.getName(), item.getMessage());
                }
                if (item.getState() != null) {
                    values.put(ITEM_CL.STATE.getName(), item.getState().getValue());
                }
                // Matching on both the item id and the site id means an id that belongs to another
                // site updates nothing and the method returns false.
                int iUpdated = db.update(
                        ITEM_CL.TABLE_NAME,
                        values,
                        ITEM_CL.ID.getName() + " = ? AND " + ITEM_CL.SITE_ID.getName() + " = ?",
                        new String[]{String.valueOf(item.getId()), String.valueOf(siteId)}
                );
                if (iUpdated > 0){
                    bResult = true;
                }
            }else {
                Log.warn("db is null");
            }
        }
        catch(Exception ex){
            Log.error(ex);
        }
        finally{
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.info("<-update return " + bResult);
        return bResult;
    }
    public synchronized boolean delete(long siteId, long itemId){
        Log.info("->delete(" + siteId + "," + itemId + ")");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        // Zero is rejected up front as an item id; any other value goes to the query, and an id
        // with no matching row simply yields false.
        if (itemId == 0){
            throw new IllegalArgumentException("Item is null.");
        }
        boolean bResult = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null){
                // Both the site id and the item id must match, so a message from another site with
                // the same id is not deleted.
                int iCount = db.delete(
                        ITEM_CL.TABLE_NAME,
                        ITEM_CL.SITE_ID.getName() + " = ? AND " + ITEM_CL.ID.getName() + " = ?",
                        new String[]{String.valueOf(siteId), String.valueOf(itemId)}
                );
                if (iCount > 0){
                    bResult = true;
                }
            }else {
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        }
        finally{
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.info("<-delete return " + bResult);
        return bResult;
    }
    public synchronized ServiceMessage get(long siteId, long itemId){
        Log.trace("->get(" + siteId + "," + itemId + ")");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        ServiceMessage serviceMessage = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null){
                // ID is not selected because the caller already supplies it and it is passed
                // straight to the ServiceMessage constructor below.
                cursor = db.query(
                        ITEM_CL.TABLE_NAME,
                        new String[]{
                                ITEM_CL.SENDER.getName(),
                                ITEM_CL.DATE.getName(),
                                ITEM_CL.MESSAGE.getName(),
                                ITEM_CL.STATE.getName()},
                        ITEM_CL.SITE_ID.getName() + "=? AND " + ITEM_CL.ID.getName() + "=?",
                        new String[]{String.valueOf(siteId), String.valueOf(itemId)},
                        null,
                        null,
                        null);
                // With no matching row the cursor is empty, moveToFirst returns false, and the
                // method returns null.
                if (cursor.moveToFirst()) {
                    int iSenderIndex = cursor.getColumnIndex(ITEM_CL.SENDER.getName());
                    int iDateIndex = cursor.getColumnIndex(ITEM_CL.DATE.getName());
                    int iMessageIndex = cursor.getColumnIndex(ITEM_CL.MESSAGE.getName());
                    int iStateIndex = cursor.getColumnIndex(ITEM_CL.STATE.getName());

                    String sender = cursor.getString(iSenderIndex);
                    // The stored text is parsed with the same pattern save and update use when
                    // writing.
                    Calendar date = DateUtils.StringToCalendar(cursor.getString(iDateIndex), "yyyy-MM-dd HH:mm:ss");
                    String message = cursor.getString(iMessageIndex);
                    int iState = cursor.getInt(iStateIndex);

                    serviceMessage = new ServiceMessage(itemId);
                    serviceMessage.setSenderName(sender);
                    serviceMessage.setDate(date);
                    serviceMessage.setMessage(message);
                    // The stored integer is turned back into a MessageState through getByValue,
                    // the reverse of the getValue call made when saving.
                    serviceMessage.setState(MessageState.getByValue(iState));
                }
            }else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        finally{
            // The cursor is closed before the database that produced it.
            if (cursor != null){
                cursor.close();
            }
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.trace("<-get return " + serviceMessage);
        return serviceMessage;
    }
    public synchronized List<ServiceMessage> getAll(long siteId, String order, int count){
        Log.trace("->getAll(" + siteId + "," + order + "," + count + ")");
        // The list is created before any checks, so a failed query still returns an empty list,
        // never null.
        List<ServiceMessage> items = new ArrayList<>();
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null){
                // Only a whitelisted "<column> ASC|DESC" order is accepted; anything else falls back to newest first
                cursor = db.query(
                        ITEM_CL.TABLE_NAME,
                        new String[]{
                                ITEM_CL.ID.getName(),
                                ITEM_CL.SENDER.getName(),
                                ITEM_CL.DATE.getName(),
                                ITEM_CL.MESSAGE.getName(),
                                ITEM_CL.STATE.getName()},
                        ITEM_CL.SITE_ID.getName() + "=?",
                        new String[]{String.valueOf(siteId)},
                        null,
                        null,
                        order != null && !order.matches("(?i)^(DATE|SENDER|MESSAGE|STATE)\\s+(ASC|DESC)$") ? "DATE DESC" : order,
                        count > 0 ? String.valueOf(count) : null);
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once before the loop and reused for every row.
                    int iIdIndex = cursor.getColumnIndex(ITEM_CL.ID.getName());
                    int iSenderIndex = cursor.getColumnIndex(ITEM_CL.SENDER.getName());
                    int iDateIndex = cursor.getColumnIndex(ITEM_CL.DATE.getName());
                    int iMessageIndex = cursor.getColumnIndex(ITEM_CL.MESSAGE.getName());
                    int iStateIndex = cursor.getColumnIndex(ITEM_CL.STATE.getName());
                    // A do-while is used because moveToFirst has already placed the cursor on the
                    // first row; a plain while on moveToNext would skip it.
                    do{
                        long id = cursor.getLong(iIdIndex);
                        String sender = cursor.getString(iSenderIndex);
                        Calendar date = DateUtils.StringToCalendar(cursor.getString(iDateIndex), "yyyy-MM-dd HH:mm:ss");
                        String message = cursor.getString(iMessageIndex);
                        int iState = cursor.getInt(iStateIndex);

                        ServiceMessage item = new ServiceMessage(id);
                        item.setSenderName(sender);
                        item.setDate(date);
                        item.setMessage(message);
                        item.setState(MessageState.getByValue(iState));
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        finally{
            if (cursor != null){
                cursor.close();
            }
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.trace("<-getAll return " + items);
        return items;
    }
    public synchronized long getCount(long siteId){
        Log.trace("->getCount()");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        long lCount = 0;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getReadableDatabase();
            if (db != null){
                // The selection is built by concatenation; siteId is a long, so its text is only
                // digits and an optional minus sign. A site with no rows gives 0.
                lCount = DatabaseUtils.queryNumEntries(db, ITEM_CL.TABLE_NAME, ITEM_CL.SITE_ID.getName() + "=" + siteId);
            }else {
                Log.warn("db is null");
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        finally{
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.trace("<-getCount return " + lCount);
        return lCount;
    }
    public synchronized boolean deleteOldRecords(){
        Log.info("->deleteOldRecords()");
        if (mDbHelper == null){
            throw new IllegalStateException("Database helper is not initialized");
        }
        boolean bResult = false;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            if (db != null){
                // The cutoff removes rows from every site, not only one. date('now', '-1 month')
                // gives a bare "yyyy-MM-dd" string, and the text comparison works because stored
                // dates start with the same layout. A stored value on the cutoff day itself has a
                // time part, so it compares greater than the shorter string and is kept.
                int iCount = db.delete(
                        ITEM_CL.TABLE_NAME,
                        ITEM_CL.DATE.getName() + " <= date('now', '-1 month')",
                        null
                );
                // The result only tells whether at least one row was removed; it is false both
                // when nothing was old enough and when an error was logged.
                if (iCount > 0){
                    bResult = true;
                }
            }
            else {
                Log.warn("db is null");
            }
        }catch(Exception ex){
            Log.error(ex);
        }
        finally{
            if (db != null && db.isOpen()){
                db.close();
            }
        }
        Log.info("<-deleteOldRecords return " + bResult);
        return bResult;
    }
    //----------------- CRUD

    //----------------------- Constants
    private enum ITEM_CL {
        ID("ID"),
        SITE_ID("SITE_ID"),
        SENDER("SENDER"),
        DATE("DATE"),
        MESSAGE("MESSAGE"),
        STATE("STATE");

        private final String name;

        /**
         * The table name sits on the enum as a constant instead of as an entry, so it is not
         * mistaken for a column.
         */
        public static final String TABLE_NAME = "MESSAGE";

        ITEM_CL(final String name) {
            this.name = name;
        }

        public String getName(){
            return name;
        }
        @Override
        public String toString() {
            return name;
        }
    };
    //----------------------- Constants
}
