/*
 * Stores time and date ranges in one SQLite table and maps each row to a DateTimeModel.
 * SQLiteOpenHelper runs onCreate on first open and onUpgrade when DATABASE_VERSION rises;
 * addTimeDate inserts a row, getAllRows returns all rows newest first, and deleteSingleRow removes
 * one row by id. The four range columns hold the model's strings as text, and SQLite assigns the
 * integer id.
 */
package com.melsavik.flash.on.call.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsavik.flash.on.call.sms.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "FlashOnCall";
    /**
     * Raising this runs onUpgrade on the next open, which discards every saved row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TIME_DATE = "time_date";
    private static final String TIME_DATE_ID = "id";
    private static final String TIME_FROM = "timefrom";
    private static final String TIME_TO = "timeto";
    private static final String DATE_FROM = "datefrom";
    private static final String DATE_TO = "dateto";

    private Context mContext;

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here gives the positions 0 to 4 that getAllRows reads by index, so
        // adding or moving a column means changing those reads too.
        String CREATE_RULES_TABLE = "CREATE TABLE " + TABLE_TIME_DATE +
                "(" +
                TIME_DATE_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                TIME_FROM + " TEXT," +
                TIME_TO + " TEXT," +
                DATE_FROM + " TEXT," +
                DATE_TO + " TEXT" +
                ")";
        db.execSQL(CREATE_RULES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is carried across versions: the table and its rows are dropped and an empty
        // table is created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_DATE);
        onCreate(db);
    }

    public void addTimeDate(DateTimeModel dateTimeModel) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id is not put, so SQLite assigns it because the id column is the INTEGER PRIMARY
        // KEY.
        values.put(TIME_FROM, dateTimeModel.getTimeFrom());
        values.put(TIME_TO, dateTimeModel.getTimeTo());
        values.put(DATE_FROM, dateTimeModel.getDateFrom());
        values.put(DATE_TO, dateTimeModel.getDateTo());

        System.out.println("DATE: " + dateTimeModel.getDateFrom() + " TIME: " + dateTimeModel.getTimeFrom() + " ID: " + dateTimeModel.getId());

        // The new row id that insert returns is not kept, so the passed model's id does not
        // change; the stored id is seen only when getAllRows reads it back.
        db.insert(TABLE_TIME_DATE, null, values);
        db.close();
    }

    public List<DateTimeModel> getAllRows() {
        List<DateTimeModel> rows = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_TIME_DATE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Rows are read from the last one back, newest first
        if (cursor.moveToLast()) {
            do {
                DateTimeModel row = new DateTimeModel();
                row.setId(Integer.parseInt(cursor.getString(0)));
                row.setTimeFrom(cursor.getString(1));
                row.setTimeTo(cursor.getString(2));
                row.setDateFrom(cursor.getString(3));
                row.setDateTo(cursor.getString(4));
                rows.add(row);
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        return rows;
    }

    public int getCountTimeDateRows() {
        String countQuery = "SELECT * FROM " + TABLE_TIME_DATE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        cursor.close();
        return cursor.getCount();
    }

    public void deleteSingleRow(DateTimeModel dateTimeModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the row whose id equals the model's id; with no match nothing is removed and no
        // error is raised.
        db.delete(TABLE_TIME_DATE, TIME_DATE_ID + " = ?",
                new String[]{String.valueOf(dateTimeModel.getId())});
        System.out.println("Item Deleted: " + String.valueOf(dateTimeModel.getId()));
        db.close();
    }

}
