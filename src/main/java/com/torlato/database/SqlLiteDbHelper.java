/*
 * Stores submissions in a local SQLite table named torlato and reads them back oldest first.
 * Callers construct it, call open() to get a writable database into mdb, then use insertData,
 * dataCount, getDataBean and removeFirstData, and call close() when done. The data methods need
 * open() first because mdb is null until then. The nested SQLiteOpenHelper creates the table on
 * first use and, on a version change, drops and recreates it.
 */
package com.torlato.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

@SuppressWarnings({"unused", "deprecation"})

// This class is used for database and it's CRUD function.
public class SqlLiteDbHelper {
    // Column order is id followed by the seven text columns, matching indexes 0 to 7 read in
    // getDataBean.
    private static final String CREATE_TABLE = "create table if not exists torlato" + "(id INTEGER primary key autoincrement,"
            + "company_name text," + "state text," + "name text," + "phone text," + "email text," + "image1 text," + "image2 text" + ")";

    private static String DATABASE_NAME = "torlato";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "torlato";

    private SQLiteDatabase mdb;

    //init context
    public Context mCtx = null;

    private DataBaseHelper mDbHelper;
    private static String COMPANY_NAME = "company_name";
    private static String STATE = "state";
    private static String NAME = "name";
    private static String IMAGE1 = "image1";
    private static String IMAGE2 = "image2";
    private static String PHONE = "phone";
    private static String EMAIL = "email";

    private static class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //create table when the database is first created
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every stored row is lost on a version change, because the table is dropped before it
            // is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

    }

    public SqlLiteDbHelper(Context ct) {
        this.mCtx = ct;
        mDbHelper = new DataBaseHelper(mCtx);
    }

    public SqlLiteDbHelper open() throws SQLException {
        // Replaces the helper built in the constructor, so each open() works through a new helper.
        mDbHelper = new DataBaseHelper(mCtx);
        mdb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    // function for insert data of submit in database
    public void insertData(String company_name, String state, String name, String phone, String email,
                           String image1, String image2) {
        // id is left out, so SQLite assigns the next autoincrement value.
        ContentValues cv = new ContentValues();
        cv.put(COMPANY_NAME, company_name);
        cv.put(STATE, state);
        cv.put(NAME, name);
        cv.put(PHONE, phone);
        cv.put(EMAIL, email);
        cv.put(IMAGE1, image1);
        cv.put(IMAGE2, image2);
        mdb.insert(TABLE_NAME, null, cv);
    }

    // function to get count of rows of table
    public int dataCount() {
        // Counts rows by running a full select and reading the cursor's row count.
        String selectQuery = "select * from " + TABLE_NAME;
        Cursor cursor = mdb.rawQuery(selectQuery, null);
        int total_count = cursor.getCount();
        cursor.close();
        return total_count;
    }

    // function for remove a row of database by id
    public void removeFirstData(int id) {
        System.out.println("----- deleted :- " + id);
        // The id is concatenated into the where clause, for example 7 gives "id =7"; an id with no
        // matching row deletes nothing.
        String delete = "id" + " =" + id;
        mdb.delete(TABLE_NAME, delete, null);
    }

    // function for get data
    public ArrayList<Bean> getDataBean() {
        // ORDER BY id with LIMIT 1 returns only the row with the lowest id, so the list holds at
        // most one element and is empty for an empty table.
        String selectQuery = "select * from " + TABLE_NAME + " ORDER BY id ASC LIMIT 1";
        Cursor cursor = mdb.rawQuery(selectQuery, null);
        System.out.println("--- cursor.getCount() :-" + cursor.getCount());
        // On an empty cursor this returns false and the loop below runs zero times.
        cursor.moveToFirst();
        ArrayList<Bean> dataBean = new ArrayList<Bean>();
        for (int k = 0; k < cursor.getCount(); k++) {
            Bean bean = new Bean();
            // The fields are static, so each row's values are written to the class itself rather
            // than to the new bean; every bean in the list reads the last row loaded.
            Bean.id = cursor.getInt(0);
            Bean.company_name = cursor.getString(1);
            Bean.state = cursor.getString(2);
            Bean.name = cursor.getString(3);
            Bean.phone = cursor.getString(4);
            Bean.email = cursor.getString(5);
            Bean.image1 = cursor.getString(6);
            Bean.image2 = cursor.getString(7);
            System.out.println("--- database image1 :-" + cursor.getString(6));
            System.out.println("--- database image2 :-" + cursor.getString(7));
            dataBean.add(bean);
            cursor.moveToNext();
        }
        cursor.close();
        return dataBean;
    }
}
