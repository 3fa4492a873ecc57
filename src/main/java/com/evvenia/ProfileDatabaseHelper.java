/*
 * Keeps a SQLite database of profiles and their numbered data pages, where each page holds up to
 * four integer field codes. onCreate builds both tables and seeds a "Default" profile with three
 * pages. queryDataPages returns one profile's pages sorted by page number, wrapped in
 * DataPageCursor, which turns the current row into a DataPage. setDataField rewrites a single
 * field slot of one page, found by its row id. The database is opened through the helper at the
 * moment a read or write needs it.
 */
package com.evvenia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfileDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "profiles.sqlite";
    /**
     * The version handed to SQLiteOpenHelper; onUpgrade runs only when this number is higher than
     * the version stored on the device.
     */
    private static final int VERSION = 1;

    private static final String TABLE_PROFILE = "profile";
    private static final String COLUMN_PROFILE_ID = "_id";
    private static final String COLUMN_PROFILE_NAME = "name";
    private static final String COLUMN_PROFILE_ACTIVITY = "activity";

    private static final String TABLE_PAGE = "page";
    private static final String COLUMN_PAGE_ID = "_id";
    private static final String COLUMN_PAGE_PROFILE_ID = "profile_id";
    private static final String COLUMN_PAGE_PAGE_NUMBER = "page_number";
    private static final String COLUMN_PAGE_FIELD1 = "field1";
    private static final String COLUMN_PAGE_FIELD2 = "field2";
    private static final String COLUMN_PAGE_FIELD3 = "field3";
    private static final String COLUMN_PAGE_FIELD4 = "field4";

    /**
     * The database file is opened or created lazily, on the first getReadableDatabase or
     * getWritableDatabase call, and onCreate runs at that point when the file is new.
     */
    public ProfileDatabaseHelper(Context context){
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("create table " + TABLE_PROFILE + "(" +
                COLUMN_PROFILE_ID + " integer primary key autoincrement, " +
                COLUMN_PROFILE_NAME + " varchar(100), " +
                COLUMN_PROFILE_ACTIVITY + " integer)");

        // profile_id references profile._id, so each page belongs to one profile; SQLite enforces
        // this reference only when foreign keys are turned on for the connection.
        db.execSQL("create table " + TABLE_PAGE + "(" +
                COLUMN_PAGE_ID + " integer primary key autoincrement, " +
                COLUMN_PAGE_PROFILE_ID + " integer references " +
                TABLE_PROFILE + "(" + COLUMN_PROFILE_ID + "), " +
                COLUMN_PAGE_PAGE_NUMBER + " integer, " +
                COLUMN_PAGE_FIELD1 + " integer, " +
                COLUMN_PAGE_FIELD2 + " integer, " +
                COLUMN_PAGE_FIELD3 + " integer, " +
                COLUMN_PAGE_FIELD4 + " integer)");

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_PROFILE_NAME, "Default");
        // insert returns the new row id (1 on a fresh table, since _id autoincrements) or -1 on
        // failure, and that id becomes profile_id for the three seeded pages.
        long profileId = db.insert(TABLE_PROFILE, null, cv);

        // Default profile: three pages of data fields
        cv = new ContentValues();
        // field4 is never put on any seeded page, so it stays null in all three rows.
        cv.put(COLUMN_PAGE_PAGE_NUMBER, 1);
        cv.put(COLUMN_PAGE_PROFILE_ID, profileId);
        cv.put(COLUMN_PAGE_FIELD1, DataField.FIELD_DURATION);
        cv.put(COLUMN_PAGE_FIELD2, DataField.FIELD_AVG_PACE);
        cv.put(COLUMN_PAGE_FIELD3, DataField.FIELD_DISTANCE);
        db.insert(TABLE_PAGE, null, cv);

        // The same ContentValues is reused, so profile_id carries over unchanged. page_number and
        // field1 to field3 change for each page.
        cv.put(COLUMN_PAGE_PAGE_NUMBER, 2);
        cv.put(COLUMN_PAGE_FIELD1, DataField.FIELD_LAP_PACE);
        cv.put(COLUMN_PAGE_FIELD2, DataField.FIELD_LAP_DURATION);
        cv.put(COLUMN_PAGE_FIELD3, DataField.FIELD_LAP_DISTANCE);
        db.insert(TABLE_PAGE, null, cv);

        cv.put(COLUMN_PAGE_PAGE_NUMBER, 3);
        cv.put(COLUMN_PAGE_FIELD1, DataField.FIELD_ALTITUDE);
        cv.put(COLUMN_PAGE_FIELD2, DataField.FIELD_ASCENT);
        cv.put(COLUMN_PAGE_FIELD3, DataField.FIELD_DESCENT);
        db.insert(TABLE_PAGE, null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }

    /**
     * Example: profileId 1 binds the string "1" to the placeholder and returns that profile's rows
     * in page order 1, 2, 3. The caller owns the returned cursor and must close it.
     */
    public DataPageCursor queryDataPages(long profileId){
        Cursor wrapped = getReadableDatabase().query(TABLE_PAGE,
                null,
                COLUMN_PAGE_PROFILE_ID + " = ?",
                new String[] { String.valueOf(profileId) },
                null,
                null,
                COLUMN_PAGE_PAGE_NUMBER + " asc",
                null);
        return new DataPageCursor(wrapped);
    }

    /**
     * fieldNumber is zero-based, so 0 writes field1 and 3 writes field4; any other value returns
     * before the database is touched. Example: setDataField(5, 2, x) sets field3 of the page whose
     * _id is 5, and a pageId that matches no row updates nothing.
     */
    public void setDataField(long pageId, int fieldNumber, int field){
        ContentValues cv = new ContentValues();
        switch(fieldNumber){
        case 0: cv.put(COLUMN_PAGE_FIELD1, field); break;
        case 1: cv.put(COLUMN_PAGE_FIELD2, field); break;
        case 2: cv.put(COLUMN_PAGE_FIELD3, field); break;
        case 3: cv.put(COLUMN_PAGE_FIELD4, field); break;
        default: return;
        }

        getWritableDatabase().update(TABLE_PAGE,
                cv,
                COLUMN_PAGE_ID + " = ?",
                new String[] { String.valueOf(pageId) });
    }

    /**
     * Reads the row the wrapped cursor is currently on, so callers move the cursor with
     * moveToFirst or moveToNext before each getDataPage call.
     */
    public static class DataPageCursor extends CursorWrapper {
        public DataPageCursor(Cursor c){
            super(c);
        }

        public DataPage getDataPage(){
            // Returns null instead of throwing when the cursor is not on a row, for example on an
            // empty result or before the first move.
            if(isBeforeFirst() || isAfterLast()){
                return null;
            }

            DataPage page = new DataPage();
            // Columns are looked up by name; page_number and profile_id are not copied into the
            // DataPage.
            page.setId(getLong(getColumnIndex(COLUMN_PAGE_ID)));
            page.setField1(getInt(getColumnIndex(COLUMN_PAGE_FIELD1)));
            page.setField2(getInt(getColumnIndex(COLUMN_PAGE_FIELD2)));
            page.setField3(getInt(getColumnIndex(COLUMN_PAGE_FIELD3)));
            page.setField4(getInt(getColumnIndex(COLUMN_PAGE_FIELD4)));
            return page;
        }
    }
}
