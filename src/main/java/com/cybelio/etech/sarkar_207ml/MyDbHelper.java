/*
 * Opens the shipped SQLite file through SQLiteOpenHelper and offers small read and write helpers
 * over it. Single values are read through firstText, which binds an id and returns the first
 * column of the first row or an empty string. Writes take string maps turned into ContentValues,
 * and applybooth bulk-copies booth rows from a separate read-only database.
 */
package com.cybelio.etech.sarkar_207ml;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's database, sqdb.db3. Its tables ship in assets/dbs.zip, which HomeActivity unzips into
 * the database folder at the first start: tbl_settings (row 3 holds the app's status, row 4 the
 * licence), tbl_messages (the slip templates), tbl_printDetails and tbl_booth.
 */
public class MyDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "sqdb.db3";
    private static final int STATUS_ID = 3;
    private static final int LICENSE_ID = 4;
    private static final String SETTING = "SELECT vale FROM tbl_settings WHERE _id = ?";
    private final Context context;

    public MyDbHelper(Context context) {
        // Version 1 with an empty onCreate: a shipped file with a lower version is stamped 1 and
        // keeps its own tables.
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes with the database file itself.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean checkDataBase() {
        // Checks the file without opening it, so the check never creates an empty database the way
        // get*Database would.
        return context.getDatabasePath(DB_NAME).exists();
    }

    // The text in the first row that the query with this id finds, or "" when there is none.
    private String firstText(String sql, int id) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        try {
            // No row and a NULL value both give "", so callers never receive null.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    // True when the app is blocked.
    public boolean getAppValidity() {
        // Only the exact text "Inactive" blocks; "" or "inactive" give false.
        return "Inactive".equals(firstText(SETTING, STATUS_ID));
    }

    // The stored "requestCode*key", or "" when there is none.
    public String getLicense() {
        return firstText(SETTING, LICENSE_ID);
    }

    public void saveLicense(String reqCode, String key) {
        ContentValues license = new ContentValues();
        license.put("vale", reqCode + "*" + key);
        // Update only, so if row 4 is absent nothing is stored. Example: "R1" and "K9" are saved
        // as "R1*K9".
        getWritableDatabase().update("tbl_settings", license, "_id = ?", new String[]{String.valueOf(LICENSE_ID)});
    }

    private static ContentValues toContentValues(HashMap<String, String> values) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        return contentValues;
    }

    public int updateRecord(HashMap<String, String> values, String table, String where) {
        // The where text goes in with no bound arguments, and a null where updates every row.
        // Returns the number of rows changed.
        return getWritableDatabase().update(table, toContentValues(values), where, null);
    }

    public long insertRecord(HashMap<String, String> values, String table) {
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, toContentValues(values));
    }

    // The slip template with that id, or "" when there is none.
    public String getMessage(int id) {
        return firstText("SELECT message FROM tbl_messages WHERE _id = ?", id);
    }

    // Copies the booth rows of the polling database at path into tbl_booth.
    public void applybooth(String path) {
        SQLiteDatabase polling = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = polling.rawQuery("SELECT psid, psname FROM tbl_booth", null);
        // One transaction: every row commits together, and an exception before
        // setTransactionSuccessful rolls all of them back.
        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                ContentValues booth = new ContentValues();
                booth.put("psid", cursor.getInt(0));
                booth.put("psname", cursor.getString(1));
                // A row that clashes with a unique key in tbl_booth replaces the old row instead
                // of aborting the copy.
                db.insertWithOnConflict("tbl_booth", null, booth, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            cursor.close();
            polling.close();
        }
    }
}
