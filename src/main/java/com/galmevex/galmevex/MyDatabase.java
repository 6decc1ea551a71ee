/*
 * Wraps one SQLite database with four tables: geoposts, messagetable, mapusertable and
 * notificationtable. All four share post-like columns keyed by an autoincrement autoid, and
 * mapusertable adds latitude and longitude. A caller constructs this class, calls open to get a
 * writable handle in db, runs inserts, deletes or queries, then calls close. Every data method
 * uses db and so needs open first. Queries return open cursors whose fixed column order callers
 * read by index, and most sort by time DESC. The id column repeats across rows, so many methods
 * match or group on it.
 */
package com.galmevex.galmevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDatabase {

    // log tag
    static final String TAG = "DBAdapter";

    /**
     * The query methods here take a LIMIT parameter that shadows this field and use that parameter
     * instead.
     */
    public static int LIMIT = 30;
    /**
     * Used as a raw ORDER BY clause. Since time is a text column, text order decides the sequence.
     */
    public static String ORDER_BY = "time DESC";

    static final String KEY_JID = "jid";
    static final String KEY_IMG = "img";
    static final String KEY_POST = "post";
    static final String KEY_NAME = "name";
    /**
     * id is not unique in any table; autoid is each table's only key.
     */
    static final String KEY_ID = "id";
    static final String KEY_TIME = "time";
    static final String KEY_MID = "_id";
    static final String KEY_LATITUDE = "latitude";
    static final String KEY_LONGITUDE = "longitude";
    static final String KEY_PIC = "pic";
    static final String AUTO_ID = "autoid";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database.
     */
    static final int DATABASE_VERSION = 1;

    // DB table and field
    static final String DATABASE_NAME = "WemapDB";
    static final String DATABASE_TABLE = "geoposts";      //main database table
    static final String MESSAGE_TABLE = "messagetable";    //instant messages table
    static final String MAPUSER_TABLE = "mapusertable";    //map users table
    static final String NOTIFICATION_TABLE = "notificationtable";    //notifications table
 // Create tables

    static final String DATABASE_CREATE =
            "create table geoposts (autoid integer primary key autoincrement,  id text not null, " +
                    "name text not null,  pic text not null, post text not null, img text not null, time text not null, _id text not null);";

    /**
     * Like DATABASE_CREATE, this has no "if not exists", so executing it when messagetable already
     * exists throws an SQLException. Only onCreate runs it.
     */
    static final String MESSAGE_DATABASE_CREATE =
            "create table messagetable (autoid integer primary key autoincrement,  id text not null, " +
                    "name text not null,  pic text not null, post text not null, img text not null, time text not null, _id text not null);";

    /**
     * With "if not exists" this can run repeatedly without error. insertMapuser and
     * getLastMapUserLimit run it before touching the table.
     */
    static final String MAPUSER_DATABASE_CREATE =
            "create table if not exists mapusertable (autoid integer primary key autoincrement,  id text not null, " +
                    "name text not null,  pic text not null, post text not null, img text not null, time text not null, _id text not null, " +
                    "latitude text not null, longitude text not null);";

    /**
     * Also uses "if not exists", so insertNotification and getLastNotificationLimit can run it on
     * every call.
     */
    static final String NOTIFICATION_TABLE_CREATE =
            "create table if not exists notificationtable (autoid integer primary key autoincrement,  id text not null, " +
                    "name text not null,  pic text not null, post text not null, img text not null, time text not null, _id text not null);";


    final Context context;

    DatabaseHelper DBHelper;
    /**
     * Null until open, which sets it to the helper's writable database.
     */
    SQLiteDatabase db;

    public MyDatabase(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The four creates share one try block. If one throws, the ones after it are skipped
            // and the error is only printed, so onCreate still completes.
            try {
                db.execSQL(DATABASE_CREATE);
                db.execSQL(MESSAGE_DATABASE_CREATE);
                db.execSQL(MAPUSER_DATABASE_CREATE);
                db.execSQL(NOTIFICATION_TABLE_CREATE);


            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // Runs the same creates again on the existing database and drops no table.
            onCreate(db);
        }
    }

    //---opens the database---
    public MyDatabase open() throws SQLException {
        // getWritableDatabase creates the file and calls onCreate on first use, or calls onUpgrade
        // when DATABASE_VERSION is higher than the stored version.
        db = DBHelper.getWritableDatabase();
        db.getVersion();
        ExtraClass.console("db value " + String.valueOf((db.getVersion())));

        // Returns this so a caller can chain new MyDatabase(ctx).open().
        return this;
    }

    public void close() {
        // Closes the helper's database. db keeps its reference, so open must be called again
        // before further use.
        DBHelper.close();
    }

    //---insert a post into the database---
    public long insertPost(String id, String name, String pic, String post, String img, String time, String _id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        // SQLiteDatabase.insert returns the new autoid, or -1 if the insert failed, for example
        // because of a null value in a not-null column.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }


    public long insertNotification(String id, String name, String pic, String post, String img, String time, String _id) {
        // Creates notificationtable if it is missing, so the insert does not depend on onCreate
        // having created it.
        db.execSQL(NOTIFICATION_TABLE_CREATE);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        return db.insert(NOTIFICATION_TABLE, null, initialValues);
    }


    public long insertMessage(String id, String name, String pic, String post, String img, String time, String _id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        return db.insert(MESSAGE_TABLE, null, initialValues);
    }

    public long insertMapuser(String id, String name, String pic, String post, String latitude, String longitude, String img, String time, String _id) {
        // Creates mapusertable if it is missing, as insertNotification does for its table.
        db.execSQL(MAPUSER_DATABASE_CREATE);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        return db.insert(MAPUSER_TABLE, null, initialValues);
    }


    //---deletes a particular post---
    public boolean deletePost(long rowId) {
        // rowId is matched against id, not autoid, so every row with that id is removed. The
        // number is concatenated into the clause. Returns true if at least one row was deleted.
        return db.delete(DATABASE_TABLE, KEY_ID +
                "=" + rowId, null) > 0;
    }

    public boolean deleteMapUser(String rowId) {
        // Uses a bound argument, and like deletePost it removes every row with that id.
        return db.delete(MAPUSER_TABLE, KEY_ID +
                "=?", new String[]{String.valueOf(rowId)}) > 0;
    }


    //---retrieves all the posts---


    public Cursor getAllPosts() {
        // Has no limit, so it returns every geopost, newest first.
        return db.query(DATABASE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                null,
                null,
                null,
                null,
                ORDER_BY);
    }


    public Cursor getLastPostLimit(String LIMIT) {
        // LIMIT is a string used as the LIMIT clause, for example "30". Null means no limit.
        return db.query(DATABASE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                null,
                null,
                null,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    public Cursor getLastNotificationLimit(String LIMIT) {
        // Creates the table if missing, so a query on a fresh database returns an empty cursor
        // instead of failing.
        db.execSQL(NOTIFICATION_TABLE_CREATE);
        return db.query(NOTIFICATION_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                null,
                null,
                null,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    public Cursor getOldNotifications(int SKIPROW) {
        // "LIMIT SKIPROW,40" is SQLite's offset,count form. For example, SKIPROW 40 skips the 40
        // newest rows and returns rows 41 to 80. The page size is fixed at 40.
        return db.rawQuery("SELECT "+KEY_ID+","+KEY_NAME+","+KEY_PIC+","+KEY_POST+","+KEY_IMG+","+KEY_TIME+","+KEY_MID+" FROM "+NOTIFICATION_TABLE+" ORDER BY "+KEY_TIME+" DESC LIMIT "+SKIPROW+",40", null);

    }

//----------get messages-------------
    public Cursor getLastMessageLimit(String LIMIT) {
        return db.query(MESSAGE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                null,
                null,
                null,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    public Cursor getLastMessageTime(String TIME) {
        // The time column and the bound TIME are both text, so the < comparison is by string
        // order. That matches numeric order only for time strings of equal length: "1700" <
        // "1800", but "900" > "1000". Returns up to 40 rows older than TIME, newest first.
        return db.query(MESSAGE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                KEY_TIME + " < ?",
                new String[]{String.valueOf(TIME)},
                null,
                null,
                ORDER_BY,
                "40"
        );
    }

    /**
     * Groups by id, so there is at most one row per sender. With max(time), SQLite takes the other
     * columns from each group's latest row.
     */
    public Cursor getDistinctLastMessageLimit(String LIMIT) {
        // LIMIT counts groups, not messages. ORDER BY time resolves to the max(time) alias, so
        // sender ids are ordered by their latest message.
        return db.query(true, // Distinct
                MESSAGE_TABLE, // Table
                new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        "max(" + KEY_TIME + ") AS " + KEY_TIME,
                        KEY_MID
                },
                null,
                null,
                KEY_ID,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    public Cursor getIndividualSMS(String LIMIT, String id) {
        // Returns all of one id's messages, newest first, capped at LIMIT.
        return db.query(MESSAGE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                KEY_ID + " = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    //read individual sms 30 with skipping
    public Cursor getIndividualSMSSkip(String SKIPROW, String id) {
        // SKIPROW is concatenated as the offset. For example, SKIPROW "30" returns that id's 31st
        // to 60th newest messages.
        return db.rawQuery("SELECT "+KEY_ID+","+KEY_NAME+","+KEY_PIC+","+KEY_POST+","+KEY_IMG+","+KEY_TIME+","+KEY_MID+" FROM "+MESSAGE_TABLE+" WHERE "+KEY_ID+"=? ORDER BY "+KEY_TIME+" DESC LIMIT "+SKIPROW+",30", new String[]{String.valueOf(id)});
    }

    @Deprecated
    public Cursor getIndividualSMSTime(String TIME, String id) {
        // Both conditions must hold: messages of this id that are older than TIME, up to 40 of
        // them.
        return db.query(MESSAGE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                KEY_TIME + " < ? and " +KEY_ID+ " = ?",
                new String[]{String.valueOf(TIME), String.valueOf(id)},
                null,
                null,
                ORDER_BY,
                "40"
        );
    }

    public Cursor getDistinctLastMessageTime(String TIME) {
        // WHERE runs before grouping, so each group holds one id's messages older than TIME, and
        // max picks the newest of those. Returns up to 40 ids.
        return db.query(true, // Distinct
                MESSAGE_TABLE, // Table
                new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        "max(" + KEY_TIME + ") AS " + KEY_TIME,
                        KEY_MID
                },
                KEY_TIME + " < ?",
                new String[]{String.valueOf(TIME)},
                KEY_ID,
                null,
                ORDER_BY,
                "40"
        );
    }

//-------------------get map users------------------
    public Cursor getLastMapUserLimit(String LIMIT) {
        // Ensures mapusertable exists before reading it.
        db.execSQL(MAPUSER_DATABASE_CREATE);
        // latitude and longitude come last in this projection, at indexes 7 and 8.
        return db.query(MAPUSER_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_LATITUDE,
                        KEY_LONGITUDE
                },
                null,
                null,
                null,
                null,
                ORDER_BY,
                LIMIT
        );
    }

    public Cursor getOldLastMapUserLimit(int SKIPROW) {
        // The projection has only the seven shared columns, so latitude and longitude are not in
        // this cursor. It returns pages of 40 after SKIPROW rows.
        return db.rawQuery("SELECT "+KEY_ID+","+KEY_NAME+","+KEY_PIC+","+KEY_POST+","+KEY_IMG+","+KEY_TIME+","+KEY_MID+" FROM "+MAPUSER_TABLE+" ORDER BY "+KEY_TIME+" DESC LIMIT "+SKIPROW+",40", null);

    }


//---------------select the number of members inside the group-------------

 public int closeGroupNumber(){
     // Counts every mapusertable row whose _id is 15, including several rows for one id. getCount
     // runs the query, and the cursor is closed before the count is returned.
     Cursor c = db.rawQuery("SELECT "+KEY_MID+" FROM "+MAPUSER_TABLE+" where "+KEY_MID+" = 15", null);
     int count = c.getCount();
     c.close();
     return count;
 }
//    count the rows of this user inside the close group

    public int isIncloseGroup(String id){
        // Returns a row count, not a boolean: 0 means no matching row, and duplicate rows give
        // more than 1.
        Cursor c = db.rawQuery("SELECT "+KEY_MID+" FROM "+MAPUSER_TABLE+" where "+KEY_MID+" = 15 and "+KEY_ID+" = ?", new String[]{String.valueOf(id)});

        int count = c.getCount();
        c.close();
        return count;
    }



// ------------select users registered inside close group -----------

    public Cursor closeGroupMembers(){
        // SELECT * returns every column in table order with autoid first, so the other columns sit
        // one index higher than in getLastMapUserLimit. The caller must close this cursor.
        return db.rawQuery("SELECT * FROM "+MAPUSER_TABLE+" where "+KEY_MID+" = 15", null);
    }


    public Cursor getLastTime(String TIME) {
        // Has the same shape as getLastMessageTime but reads geoposts: up to 40 posts with time
        // before TIME, newest first.
        return db.query(DATABASE_TABLE, new String[]{
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID
                },
                KEY_TIME + " < ?",
                new String[]{String.valueOf(TIME)},
                null,
                null,
                ORDER_BY,
                "40"
        );
    }

    //---retrieves a particular post---
    public Cursor getPost(long rowId) throws SQLException {
        // Returns distinct id and name pairs for the matching rows, so duplicate rows collapse
        // into one.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[]{
                                KEY_ID,
                                KEY_NAME
                        },
                        KEY_ID + "=" + rowId,
                        null,
                        null,
                        null,
                        null,
                        null);
        if (mCursor != null) {
            // On an empty result moveToFirst returns false and the cursor has no current row, so
            // callers must check getCount before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //---updates a post---
    public boolean updatePost(long rowId, String name,
                                 String email) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        // Only name is written. Every row whose id equals rowId is updated, and true means at
        // least one row changed.
        return db.update(DATABASE_TABLE, args,
                KEY_ID + "=" + rowId, null) > 0;
    }
}
