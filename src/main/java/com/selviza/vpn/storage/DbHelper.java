/*
 * Manages a SQLite database "system.db" with one table of auto-numbered rows, each holding a
 * single text DATA column. insertData and updateData write rows as given, and the read methods
 * return a row's DATA by ID after passing it through DataCodec.decode. Row 1 is read as the
 * default value.
 */
package com.selviza.vpn.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.selviza.vpn.util.DataCodec;

/**
 * Suppresses the lint warning that getColumnIndex may return -1; the column names used are the
 * ones created in onCreate.
 */
@SuppressLint("Range")
public class DbHelper extends SQLiteOpenHelper {

    public  final String COLUMN_ID = "ID";
    public static final String DB_NAME = "system.db";
    public  final String COLUMN_NAME = "DATA";
    public static final String TABLE_NAME = "belnono_table";

    public DbHelper(@Nullable Context context) {
        // Schema version 1, with no cursor factory.
        super(context, DB_NAME,null,1);
    }

    public boolean updateData(String lineId, String data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME,data);
        // Returns true when at least one row with that ID was changed; an unknown ID gives false.
        int update_result = db.update(TABLE_NAME, contentValues, COLUMN_ID +" =?", new String[]{lineId});
        if(update_result > 0)
            return true;
        else
            return false;
    }

    public Cursor queryById(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        // The caller owns the returned cursor and must close it. Lowercase "id" matches the ID
        // column because SQLite column names ignore case.
        return db.rawQuery("select * from "+ TABLE_NAME+" where id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME +" (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " TEXT)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
    }

    public String readDefaultValue() {

        Cursor cursor = queryById("1");
        try {
            // With no matching row, moveToFirst returns false and getString throws, but finally
            // still closes the cursor.
            cursor.moveToFirst();

            return DataCodec.decode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        } finally {
            cursor.close();
        }
    }

    public String readValueById(String id) {

        Cursor cursor = queryById(id);
        try {
            // Same as readDefaultValue but for any ID; a missing row throws here too.
            cursor.moveToFirst();

            return DataCodec.decode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        } finally {
            cursor.close();
        }
    }

    public boolean insertData(String data){

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME,data);
        long result =  sqLiteDatabase.insert(TABLE_NAME,null,contentValues);
        sqLiteDatabase.close();

        // insert returns the new row ID, or -1 when the insert fails.
        if(result == -1)
            return false;
        else
            return true;
    }

}
