/*
 * Defines and maintains the app's local SQLite schema. The table and trigger DDL is held as
 * constants; every table is created on a fresh file, existing files get stepwise upgrades based on
 * their stored schema version, and the whole database can be exported or imported as a file. The
 * Android open helper first calls onConfigure, which turns on foreign keys so the ON DELETE
 * CASCADE clauses take effect. It then calls onCreate for a new file, or onUpgrade when the stored
 * version is below DATABASE_VERSION. Most tables hang off SITE through SITE_ID, and several
 * per-site tables use a composite key of OID plus SITE_ID. Export and import copy the database
 * file directly by its path.
 */
package com.zalveren.alert.mobile.v2.datas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Logger Log = LogManager.getLogger(DatabaseHelper.class.getName());

    /**
     * Table names are public so that queries elsewhere are built against the same names used in
     * the DDL below.
     */
    public static final String TAG_GROUP_TABLE_NAME = "TAG_GROUP";
    public static final String ALARM_TABLE_NAME = "ALARM";
    public static final String ALARM_HISTORY_TABLE_NAME = "ALARM_HISTORY";
    public static final String PATROL_TABLE_NAME = "PATROL";
    public static final String BEACON_TABLE_NAME = "BEACON";
    public static final String PATROL_BEACON_TABLE_NAME = "PATROL_BEACON";
    public static final String MESSAGE_TABLE_NAME = "MESSAGE";
    /**
     * These are ORDER BY fragments for columns of the ALARM table; ALARM_SORT_BY_PRIORITY_DESC,
     * for example, returns the highest PRIORITY first.
     */
    public static final String ALARM_SORT_BY_ALARM_TIME_DESC = "ALARM_TIME DESC";
    public static final String ALARM_SORT_BY_ALARM_TIME_ASC = "ALARM_TIME ASC";
    public static final String ALARM_SORT_BY_PRIORITY_DESC = "PRIORITY DESC";
    public static final String ALARM_SORT_BY_PRIORITY_ASC = "PRIORITY ASC";
    public static final String ALARM_SORT_BY_STATE_DESC = "STATE DESC";
    public static final String ALARM_SORT_BY_STATE_ASC = "STATE ASC";
    /**
     * These hold the same text as the ALARM time constants, because ALARM_HISTORY has an
     * ALARM_TIME column of the same name.
     */
    public static final String ALARM_HISTORY_SORT_BY_ALARM_TIME_DESC = "ALARM_TIME DESC";
    public static final String ALARM_HISTORY_SORT_BY_ALARM_TIME_ASC = "ALARM_TIME ASC";
    public static final String MESSAGE_SORT_BY_DATE_DESC = "DATE DESC";
    public static final String MESSAGE_SORT_BY_DATE_ASC = "DATE ASC";
    /**
     * A group's key is (OID, SITE_ID), so the same OID can occur once in each site. PARENT_ID
     * holds the OID of another group in the same site, which is the match the delete trigger below
     * relies on.
     */
    private static final String TAG_GROUP_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TAG_GROUP_TABLE_NAME + " (" +
                    "OID INTEGER NOT NULL," +
                    "SITE_ID INTEGER CONSTRAINT [FK_TAG_GROUP_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "PARENT_ID INTEGER," +
                    "NAME VARCHAR(500), " +
                    "CONSTRAINT [PK_TAG_GROUP_TO_SITE] PRIMARY KEY ([OID], [SITE_ID])" +
                    ");";
    /**
     * Deleting a group first deletes the rows whose PARENT_ID equals that group's OID. The match
     * is on OID together with SITE_ID.
     */
    private static final String TAG_GROUP_TABLE_NAME_DELETE_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS [TG_DELETE_TAG_GROUP] " +
                    "BEFORE DELETE ON [TAG_GROUP] " +
                    "FOR EACH ROW BEGIN " +
                    "DELETE FROM " + TAG_GROUP_TABLE_NAME + " WHERE " + TAG_GROUP_TABLE_NAME + ".PARENT_ID=OLD.OID AND " + TAG_GROUP_TABLE_NAME + ".SITE_ID=OLD.SITE_ID; " +
                    "END;";
    public static final String SERVER_TABLE_NAME = "SERVER";
    /**
     * Each server gets its own autoincrement ID and belongs to exactly one site; it is removed
     * along with that site while foreign keys are enabled.
     */
    private static final String SERVER_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + SERVER_TABLE_NAME + "(" +
                    "[ID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "[SITE_ID] INTEGER NOT NULL CONSTRAINT [FK_SERVER_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "[NAME] VARCHAR(50) NOT NULL," +
                    "[IS_DEFAULT] INTEGER," +
                    "[TYPE] INTEGER NOT NULL," +
                    "[ADDRESS] VARCHAR(150) NOT NULL," +
                    "[PORT] INTEGER NOT NULL," +
                    "[ALERT_NAME]  VARCHAR(150)," +
                    "[SECURE_CONNECTION] INTEGER" +
                    ");";
    public static final String TAG_TABLE_NAME = "TAG";
    /**
     * Tags use the same (OID, SITE_ID) key as groups. TAG_GROUP_TO_TAG and TAG_LOCATION both
     * reference this pair, so deleting a tag also deletes its links and its location.
     */
    private static final String TAG_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TAG_TABLE_NAME + " (" +
                    "OID INTEGER NOT NULL," +
                    "SITE_ID INTEGER CONSTRAINT [FK_TAG_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "NAME TEXT," +
                    "VALUE TEXT," +
                    "LAST_CHANGE DATETIME, " +
                    "CONSTRAINT [] PRIMARY KEY ([OID], [SITE_ID])" +
                    ");";
    public static final String TAG_GROUP_TO_TAG_TABLE_NAME = "TAG_GROUP_TO_TAG";
    /**
     * This is the link table between groups and tags. Both composite foreign keys share the single
     * SITE_ID column, so a group can only be linked to a tag of its own site, and deleting either
     * side deletes the link. The three-column key rejects the same link being inserted twice.
     */
    private static final String TAG_GROUP_TO_TAG_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TAG_GROUP_TO_TAG_TABLE_NAME + " (" +
                    "SITE_ID INTEGER NOT NULL CONSTRAINT [FK_TAG_GROUP_TO_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "TAG_GROUP_ID INTEGER NOT NULL," +
                    "TAG_ID INTEGER NOT NULL," +
                    "CONSTRAINT [FK_TAG_GROUP_TO_TAG] FOREIGN KEY([TAG_ID], [SITE_ID]) REFERENCES [TAG]([OID], [SITE_ID]) ON DELETE CASCADE," +
                    "CONSTRAINT [FK_TAG_GROUP_TO_TAG_GROUP] FOREIGN KEY([TAG_GROUP_ID], [SITE_ID]) REFERENCES [TAG_GROUP]([OID], [SITE_ID]) ON DELETE CASCADE, " +
                    "CONSTRAINT [PK_TAG_GROUP_TO_TAG] PRIMARY KEY ([SITE_ID], [TAG_GROUP_ID], [TAG_ID])" +
                    ");";
    public static final String SITE_TABLE_NAME = "SITE";
    private static final String SITE_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + SITE_TABLE_NAME + " (" +
                    "[ID] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "[NAME] VARCHAR(50) NOT NULL," +
                    "[IS_DEFAULT] INTEGER," +
                    "[SAVE_LOGIN] INTEGER," +
                    "[LOGIN] VARCHAR(150)," +
                    "[PASSWORD] VARCHAR(10)" +
                    ");";
    /**
     * This index makes NAME unique across all sites, so inserting a second site with an existing
     * name fails. It has no IF NOT EXISTS and is only run from onCreate; running it on a database
     * that already has the index would throw.
     */
    private static final String SITE_NAME_UNIQUE_INDEX_CREATE =
                    "CREATE UNIQUE INDEX [SITE_NAME_UNIQUE] ON \"" + SITE_TABLE_NAME + "\" (NAME);";
    public static final String USER_STATUS_TABLE_NAME = "USER_STATUS";
    private static final String USER_STATUS_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + USER_STATUS_TABLE_NAME + " (" +
                    "OID INTEGER NOT NULL," +
                    "SITE_ID INTEGER CONSTRAINT [FK_USER_STATUS_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "NAME TEXT, " +
                    "CONSTRAINT [PK_USER_STATUS_TO_SITE] PRIMARY KEY ([OID], [SITE_ID])" +
                    ");";
    public static final String USER_STATUS_FOR_SITE_TABLE_NAME = "USER_STATUS_FOR_SITE";
    /**
     * SITE_ID is the primary key, so each site has at most one row. The composite foreign key
     * makes OID refer to a USER_STATUS of that same site, and deleting that status deletes this
     * row.
     */
    private static final String USER_STATUS_FOR_SITE_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + USER_STATUS_FOR_SITE_TABLE_NAME + " (" +
                    "SITE_ID INTEGER NOT NULL PRIMARY KEY CONSTRAINT [FK_USER_STATUS_FOR_SITE_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "OID INTEGER NOT NULL, " +
                    "CONSTRAINT [FK_USER_STATUS_FOR_SITE_USER_STATUS] FOREIGN KEY([OID], [SITE_ID]) REFERENCES [USER_STATUS]([OID], [SITE_ID]) ON DELETE CASCADE" +
                    ");";
    public static final String TAG_LOCATION_TABLE_NAME = "TAG_LOCATION";
    /**
     * (SITE_ID, TAG_ID) is the key, so each tag has at most one location row per site. The row is
     * removed when either its tag or its site is deleted.
     */
    private static final String TAG_LOCATION_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS \"" + TAG_LOCATION_TABLE_NAME + "\" (" +
                    "[SITE_ID] INTEGER NOT NULL CONSTRAINT [FK_LOCATION_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "[TAG_ID] INTEGER NOT NULL," +
                    "[LATITUDE] REAL," +
                    "[LONGITUDE] REAL," +
                    "[HORIZONTAL_ACCURACY] REAL," +
                    "[ALTITUDE] REAL," +
                    "[VERTICAL_ACCURACY] REAL," +
                    "[DATE] DATETIME, " +
                    "CONSTRAINT [] PRIMARY KEY ([SITE_ID], [TAG_ID])," +
                    "CONSTRAINT [FK_LOCATION_TAG] FOREIGN KEY([TAG_ID], [SITE_ID]) REFERENCES [TAG]([OID], [SITE_ID]) ON DELETE CASCADE" +
                    ");";
    /**
     * Unlike ALARM, history rows get their own autoincrement ID, so the same TAG_ID can be
     * recorded any number of times.
     */
    private static final String ALARM_HISTORY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + ALARM_HISTORY_TABLE_NAME + "(" +
                    "ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "SITE_ID INTEGER CONSTRAINT [FK_TAG_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "TAG_ID INTEGER NOT NULL," +
                    "TAG_NAME TEXT," +
                    "MESSAGE TEXT," +
                    "PRIORITY INTEGER NOT NULL," +
                    "ALARM_TIME DATETIME," +
                    "ACK_TIME DATETIME," +
                    "RESET_TIME DATETIME," +
                    "ACK_USER VARCHAR(250)," +
                    "COMMENT TEXT" +
                    ");";
    /**
     * The MESSAGE_SORT_BY_DATE constants above order rows by this table's DATE column.
     */
    private static final String MESSAGE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME + "(" +
                    "ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "SITE_ID INTEGER CONSTRAINT [FK_MESSAGE_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "SENDER TEXT," +
                    "DATE DATETIME," +
                    "MESSAGE TEXT," +
                    "STATE INTEGER" +
                    ");";
    /**
     * Current alarms are keyed by (OID, SITE_ID), which allows one row per alarm OID in each site.
     */
    private static final String ALARM_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + ALARM_TABLE_NAME + "(" +
                    "OID INTEGER NOT NULL," +
                    "SITE_ID INTEGER CONSTRAINT [FK_TAG_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "MESSAGE TEXT," +
                    "PRIORITY INTEGER NOT NULL," +
                    "STATE INTEGER NOT NULL," +
                    "ALARM_TIME DATETIME," +
                    "ACK_TIME DATETIME," +
                    "RESET_TIME DATETIME," +
                    "ACK_USER VARCHAR(250)," +
                    "MASKED INTEGER, " +
                    "CONSTRAINT [] PRIMARY KEY ([OID], [SITE_ID])" +
                    ");";
    private static final String DELETE_PATROL_TABLE = "DROP TABLE IF EXISTS PATROL";
    private static final String PATROL_TABLE_NAME_CREATE =
            "CREATE TABLE IF NOT EXISTS " + PATROL_TABLE_NAME + " (" +
                    "ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "SITE_ID INTEGER CONSTRAINT [FK_PATROL_SITE] REFERENCES [SITE]([ID]) ON DELETE CASCADE," +
                    "NAME TEXT," +
                    "TYPE INTEGER," +
                    "HAS_INTERVAL_FULL INTEGER," +
                    "PATH_TYPE_STR TEXT," +
                    "INTERVAL_FULL TEXT," +
                    "HAS_INTERVAL_FIRST INTEGER," +
                    "INTERVAL_FIRST TEXT" +
                    ");";
    private static final String DELETE_BEACON_TABLE = "DROP TABLE IF EXISTS BEACON";
    /**
     * BEACON has no SITE_ID and no foreign key, so beacons are not removed when a site is deleted.
     */
    private static final String CREATE_BEACON_TABLE =
            "CREATE TABLE IF NOT EXISTS " + BEACON_TABLE_NAME + "(" +
                    "ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "OID TEXT," +
                    "NAME TEXT," +
                    "TYPE INT," +
                    "COORDINATE TEXT" +
                    ");";
    /**
     * This table has no primary key, so the same beacon and patrol pair may appear more than once.
     * A row is deleted when either its patrol or its beacon is deleted.
     */
    private static final String CREATE_PATROL_BEACON_TABLE =
            "CREATE TABLE IF NOT EXISTS " + PATROL_BEACON_TABLE_NAME + "(" +
                    "BEACON_ID INTEGER," +
                    "PATROL_ID INTEGER," +
                    "INTERVAL INTEGER," +
                    "POSITION INTEGER," +
                    "IS_START INTEGER," +
                    "IS_END INTEGER," +
                    "FOREIGN KEY (PATROL_ID) REFERENCES " + PATROL_TABLE_NAME + "(ID) ON DELETE CASCADE," +
                    "FOREIGN KEY (BEACON_ID) REFERENCES " + BEACON_TABLE_NAME + "(ID) ON DELETE CASCADE" +
                    ");";
    private static final String DELETE_PATROL_BEACON_TABLE = "DROP TABLE IF EXISTS PATROL_BEACON";
    private static final String DELETE_ALARM_TABLE = "DROP TABLE IF EXISTS " + ALARM_TABLE_NAME;
    private static final String DELETE_ALARM_HISTORY_TABLE = "DROP TABLE IF EXISTS " + ALARM_HISTORY_TABLE_NAME;

    public static final String SORT_ASCENDING = "ASC";
    public static final String SORT_DESCENDING = "DESC";
    public static final String DATABASE_NAME = "AlertMobile.db3";
    /**
     * The open helper stores this number in the file. Raising it makes the helper call onUpgrade
     * on existing files, which then needs a matching oldVersion step; the current last step tests
     * oldVersion < 94.
     */
    private static final int DATABASE_VERSION = 94;
    /**
     * These statements add columns that the CREATE statements above already contain. For that
     * reason they are only run by onUpgrade, on files older than those columns.
     */
    private static final String UPDATE_SITE_TABLE_V1 = "ALTER TABLE " + SITE_TABLE_NAME + " ADD [PASSWORD] VARCHAR(10);";
    private static final String UPDATE_SERVER_TABLE_V1 = "ALTER TABLE " + SERVER_TABLE_NAME + " ADD [SECURE_CONNECTION] INTEGER;";
    private static final String UPDATE_MESSAGE_TABLE_V1 = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD [STATE] INTEGER;";


    /**
     * The version passed here is compared with the one stored in the file, and that comparison
     * decides whether onCreate or onUpgrade runs on the first open.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trigger is created right after TAG_GROUP, because SQLite needs a table to exist
        // before a trigger can be defined on it. If any statement throws, the remaining ones are
        // skipped and the error is only logged, so the caller sees no exception.
        try {
            db.execSQL(SITE_TABLE_NAME_CREATE);
            db.execSQL(SITE_NAME_UNIQUE_INDEX_CREATE);
            db.execSQL(SERVER_TABLE_NAME_CREATE);
            db.execSQL(TAG_GROUP_TABLE_NAME_CREATE);
            db.execSQL(TAG_GROUP_TABLE_NAME_DELETE_TRIGGER);
            db.execSQL(TAG_TABLE_NAME_CREATE);
            db.execSQL(TAG_GROUP_TO_TAG_TABLE_NAME_CREATE);
            db.execSQL(ALARM_TABLE_NAME_CREATE);
            db.execSQL(USER_STATUS_TABLE_NAME_CREATE);
            db.execSQL(TAG_LOCATION_TABLE_NAME_CREATE);
            db.execSQL(USER_STATUS_FOR_SITE_TABLE_NAME_CREATE);
            db.execSQL(ALARM_HISTORY_TABLE_CREATE);
            db.execSQL(MESSAGE_TABLE_CREATE);
            db.execSQL(PATROL_TABLE_NAME_CREATE);
            db.execSQL(CREATE_BEACON_TABLE);
            db.execSQL(CREATE_PATROL_BEACON_TABLE);
        } catch (Exception e) {
            Log.error(e);
        }

    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The helper calls this on every open, before onCreate and onUpgrade. SQLite leaves
        // foreign keys off for each connection by default, so without this call none of the
        // cascades or composite foreign keys would be enforced.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try {
            // Each step applies the schema changes introduced after the given version
            if (oldVersion < 50) {
                db.execSQL(UPDATE_SITE_TABLE_V1);
            }
            // Dropping and recreating the table clears all stored alarms, and the new table has
            // the full current schema.
            if (oldVersion < 51) {
                db.execSQL(DELETE_ALARM_TABLE);
                db.execSQL(ALARM_TABLE_NAME_CREATE);
            }
            if (oldVersion < 58) {
                db.execSQL(DELETE_ALARM_HISTORY_TABLE);
                db.execSQL(ALARM_HISTORY_TABLE_CREATE);
            }
            if (oldVersion < 63) {
                db.execSQL(UPDATE_SERVER_TABLE_V1);
            }
            // For example, a file at version 60 gets MESSAGE created here with STATE already
            // included. The next check is then false because 60 is below 64, so STATE is not added
            // a second time.
            if (oldVersion < 64) {
                db.execSQL(MESSAGE_TABLE_CREATE);
            }
            // Only files that already had a MESSAGE table from version 64 on reach this step: a
            // file at 66 gets STATE added here, while files at 67 or above skip it.
            if (oldVersion >= 64 && oldVersion < 67) {
                db.execSQL(UPDATE_MESSAGE_TABLE_V1);
            }
            // This step rebuilds the beacon and patrol tables and discards their rows.
            // PATROL_BEACON is created last, after both tables its foreign keys reference.
            if (oldVersion < 94) {
                db.execSQL(DELETE_BEACON_TABLE);
                db.execSQL(CREATE_BEACON_TABLE);
                db.execSQL(DELETE_PATROL_TABLE);
                db.execSQL(PATROL_TABLE_NAME_CREATE);
                db.execSQL(DELETE_PATROL_BEACON_TABLE);
                db.execSQL(CREATE_PATROL_BEACON_TABLE);
            }
        } catch (Exception e) {
            Log.error(e);
            // Rethrowing lets the open helper roll back its upgrade transaction. The stored
            // version then stays at the old value, and the upgrade is tried again on the next
            // open.
            throw e;
        }
    }

    /**
     * Copies the app's database file byte for byte to outFile in 1 KB chunks. On success it
     * returns true; on an I/O error it logs and throws, and it never returns false.
     */
    public static boolean exportDatabase(Context context, File outFile) throws IOException {
        try (InputStream in = new FileInputStream(context.getDatabasePath(DATABASE_NAME))) {
            try (OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop, and each write sends
                // exactly the number of bytes just read.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                return true;
            }
        } catch (IOException e) {
            Log.error(e);
            throw e;
        }
    }

    /**
     * Overwrites the app's database file with the bytes of inFile and then reopens it through the
     * helper. It either returns true or throws.
     */
    public static boolean importDatabase(Context context, File inFile) throws IOException {
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            // Open once so the database file exists, then close it before overwriting
            helper.getWritableDatabase();
            helper.close();
            try (InputStream in = new FileInputStream(inFile)) {
                // Opening this stream truncates the existing database file before the copy begins.
                try (OutputStream out = new FileOutputStream(context.getDatabasePath(DATABASE_NAME))) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                }
            }
            // Opening again makes the helper read the imported file's stored version, so an older
            // file runs onUpgrade at this point. A newer file goes to onDowngrade, whose default
            // throws an SQLiteException that this method does not catch.
            helper.getWritableDatabase().close();
            return true;
        } catch (IOException e) {
            Log.error(e);
            throw e;
        } finally {
            // The helper is closed on every path, including when the copy or the reopen throws.
            helper.close();
        }
    }
}
