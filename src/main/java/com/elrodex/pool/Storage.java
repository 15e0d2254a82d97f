/*
 * Keeps check-in records in one SQLite table named history, where each row is a visit keyed by
 * check-in time plus facility. The add, update and delete methods each open the database, reset
 * the shared Pool message fields, report any exception through Pool.errorMsg and the log, and
 * close the database before returning. Queries are built as SQL strings from column lists and
 * condition triples and all pass through rawSQL, which returns every value as a string. The rownum
 * column tracks background sync: getRowforSync hands out the oldest row whose rownum is zero or
 * negative, and updateFields writes the result back.
 */
package com.elrodex.pool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Storage extends SQLiteOpenHelper {

    public static final String LASTNAME  = "lastname";
    public static final String FIRSTNAME = "firstname";
    public static final String ADDRESS   = "address";
    public static final String GUESTS    = "guests";
    public static final String CHECKIN   = "checkin";
    public static final String CHECKOUT  = "checkout";
    public static final String FACILITY  = "facility";
    public static final String ROWNUM    = "rownum" ;
    /**
     * The order here must match the CREATE TABLE order below, because getRowforSync maps SELECT *
     * columns to these names by position.
     */
    public static final String[] dbColumns = { LASTNAME, FIRSTNAME, ADDRESS, GUESTS, CHECKIN, CHECKOUT, FACILITY, ROWNUM};

    private static final String DB_NAME = "pool";
    private static final String TABLE_NAME = "history";
    private static final int VERSION = 1;
    /**
     * Table-qualified column list for the report queries; rownum is left out, so reports never
     * show sync state.
     */
    private static final String historyCols = TABLE_NAME + "." + LASTNAME +","+ TABLE_NAME + "." + FIRSTNAME +","+ TABLE_NAME + "." +ADDRESS +","
            + TABLE_NAME + "." + GUESTS +","+ TABLE_NAME + "." +CHECKIN +","+ TABLE_NAME + "." +CHECKOUT +","+ TABLE_NAME + "." +FACILITY;

    /**
     * The composite key means a second insert with the same checkin and facility is rejected, and
     * SQLiteDatabase.insert then returns -1.
     */
    public static final String SQL_CREATE =
    "CREATE TABLE " + TABLE_NAME + " (" +
    LASTNAME  + " VARCHAR(24) DEFAULT NULL, " +
    FIRSTNAME + " VARCHAR(24) DEFAULT NULL, " +
    ADDRESS   + " VARCHAR(32) DEFAULT NULL, " +
    GUESTS    + " VARCHAR(48) DEFAULT NULL," +
    CHECKIN   + " DATETIME, "+
    CHECKOUT  + " DATETIME DEFAULT NULL," +
    FACILITY  + " VARCHAR(24)," +
    ROWNUM    + " INT DEFAULT 0," +
    "PRIMARY KEY (" + CHECKIN + "," + FACILITY + "))";

    public static final String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;

/**
 * Bumping VERSION makes SQLiteOpenHelper call onUpgrade on the next open.
 */
public Storage(Context context) {
    super(context, DB_NAME, null, VERSION);
    }

@Override
public void onCreate(SQLiteDatabase db) {
    // A failure here is only logged, so the table may be missing and later calls will fail with
    // their own errors.
    try {
        db.execSQL(SQL_CREATE);
        Utilities.log("Storage: MySQL table created");
    } catch (Exception e) {
            Utilities.log("Storage.onCreate: Exception: " + e);
    }
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drops every stored row and recreates an empty table; no data is carried across versions.
    db.execSQL(SQL_DELETE);
    onCreate(db);
    }

/**
 * Returns the new SQLite row id narrowed to int, or -1 when the insert is rejected or throws.
 */
public int addRow(String lastname, String firstname, String address, String guests, String checkin, String checkout,String facility,int rownum) {
        // Both messages are cleared first so Utilities.popup reports only this call's outcome.
        Pool.statusMsg = null;
        Pool.errorMsg = null;
        long newRowId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put( LASTNAME  , lastname);
            values.put( FIRSTNAME , firstname);
            values.put( ADDRESS   , address);
            values.put( GUESTS    , guests);
            values.put( CHECKIN   , checkin);
            values.put( CHECKOUT  , checkout);
            values.put( FACILITY  , facility);
            values.put( ROWNUM    , rownum);

            newRowId = db.insert(TABLE_NAME, null, values);

        } catch (Exception e) {
            Utilities.log( "Storage.addRow: Exception: " + e);
            Pool.errorMsg = "Storage.addRow: Exception: " + e;
        }
        db.close();

        return (int) newRowId;
    }

/**
 * Rows are matched on checkin alone, so every row with that check-in time is updated whatever its
 * facility; returns the number changed, or -1 on exception.
 */
public int updateFields(String checkin, String checkout, int rownum) {
        Pool.statusMsg = null;
        Pool.errorMsg = null;
        int nupdated = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
                ContentValues values = new ContentValues();
                // A null checkout leaves the stored value alone, which SyncService uses to record
                // only the row number.
                if (checkout != null) {
                    values.put(CHECKOUT  , checkout);
                }
                values.put(ROWNUM    , rownum);

                nupdated = db.update(TABLE_NAME,values,CHECKIN+"=?",new String[]{String.valueOf(checkin)});

                Utilities.log( "Storage.updateFields: updated " + nupdated);

        } catch (Exception e) {
            Utilities.log( "Storage.updateFields: Exception: " + e);
            Pool.errorMsg = "Storage.updateFields: Exception: " + e;
        }

        db.close();
        return nupdated;
    }

public int delete() {
        Pool.statusMsg = null;
        Pool.errorMsg = null;
        int deleted = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The where clause "1" matches every row and makes SQLite return the count of deleted
            // rows.
            deleted = db.delete(TABLE_NAME,"1",null);
        } catch (Exception e) {
            Utilities.log( "Storage.delete: Exception: " + e);
            Pool.errorMsg = "Storage.delete: Exception: " + e;
        }

        db.close();
        return deleted;
    }

/**
 * Yields one list of strings per result row; an empty result gives an empty list and an exception
 * gives null.
 */
public ArrayList<ArrayList<String>> rawSQL(String sql) {
        Pool.statusMsg = null;
        Pool.errorMsg = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> row = new ArrayList<String>();
                    for (int ix=0; ix<cursor.getColumnCount(); ix++) {
                        row.add(cursor.getString(ix));
                    }
                    rows.add(row);
                } while(cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Utilities.log( "Storage.rawSQL: Exception: " + e);
            rows = null;
            Pool.errorMsg = "rawSQL: Exception: " +  e;

        }
        db.close();

        return rows;
    }

public ArrayList<ArrayList<String>> getRows(String columns, ArrayList<ArrayList<String>> rowConditions) {

        String sql = "SELECT " + columns + " FROM "+TABLE_NAME;
        String where = getWhereClause(rowConditions);
        if (where.length() > 0) sql += " WHERE " + where;

        return rawSQL(sql);
    }

/**
 * Joins each [column, operator, value] triple with AND, and values must carry their own quotes:
 * [["facility","=","'pool'"],["guests","!=","''"]] gives "facility = 'pool' AND guests != ''". A
 * null or empty list gives "".
 */
private String getWhereClause(ArrayList<ArrayList<String>> rowConditions) {

        String whereClause = "";
        if (rowConditions != null && rowConditions.size() > 0) {
            String conjunct = "";
            for (ArrayList<String> oneCondition : rowConditions) {
                whereClause += conjunct + oneCondition.get(0) + " " + oneCondition.get(1) + " " + oneCondition.get(2);
                conjunct = " AND ";
            }
        }
        return whereClause;
    }

/**
 * Returns an empty map when no row is waiting for sync and null on error, and SyncService treats
 * both as nothing to do.
 */
public Map<String, String> getRowforSync() {

    Map<String,String> dbrow = new HashMap<>();
    SQLiteDatabase db = this.getReadableDatabase();
    try {
    // Oldest check-in first, so rows are synced in arrival order.
    String sql = "SELECT * FROM " + TABLE_NAME + " WHERE "+ ROWNUM + " <= 0  ORDER BY " + CHECKIN + " ASC LIMIT 1";
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
        for (int i=0;i<dbColumns.length;i++) {
            String value =  cursor.getString(i);
            dbrow.put(dbColumns[i], value);
        }
    }
    cursor.close();

        } catch (Exception e) {
            Utilities.log( "Storage.getRowforSync: Exception: " + e);
            dbrow = null;
        }
        db.close();

        return dbrow;
    }

/**
 * type chooses the query; a type starting with "SQL:" runs the text after the prefix as is.
 */
public ArrayList<ArrayList<String>> getReportData(String type, ArrayList<ArrayList<String>> conditions) {

        //-- Assume if there's a where clause then at least report shows only those rows
        String whereClause = getWhereClause(conditions);
        String sql = null;
        if ("BusiestDays".equals(type)) {
            // substr(checkin,1,10) takes the first ten characters of the stored check-in, so rows
            // from the same date fall into one group and cnt counts them.
            sql = "select " + historyCols + ", count(" + ADDRESS + ") as cnt from " + TABLE_NAME + " ";
            if (whereClause.length() > 0) sql += " WHERE " + whereClause;
            sql += " group by substr(" + CHECKIN + ", 1, 10)";

        } else if ("TopUsers".equals(type)) {

            sql = "select " + historyCols + ", count(" + ADDRESS + ") as cnt from " + TABLE_NAME + " ";
            if (whereClause.length() > 0) sql += " WHERE " + whereClause;
            sql += " group by " + ADDRESS;

        } else if ("TopGuestBringers".equals(type)) {

            // WHERE is already present, so extra conditions are appended with AND instead.
            sql = "select " + historyCols + ", count(" + ADDRESS + ") as cnt from " + TABLE_NAME + " where " + GUESTS + " != '' ";
            if (whereClause.length() > 0) sql += " AND " + whereClause;
            sql += " group by " + ADDRESS;

        } else if ("WhoWasThere".equals(type)) {

            //-- The first condition is the arrival date:   ARRIVAL LIKE YYYY-MM-DD%'
            String arrival   = conditions.get(0).get(2);  //-- this value is 'quoted'
            // conditions must hold at least two triples, with arrival first and departure second.
            // Given an arrival value of 'YYYY-MM-DD hh:mm', substring(0,11) keeps the quote and
            // the ten-character date, and appending %' yields LIKE 'YYYY-MM-DD%'.
            String departure = conditions.get(1).get(2);  //-- this value is 'quoted', blank if still present

            //-- Check for anyone present when the arrived and anyone who arrived while this person still around
            sql = "select " + historyCols + " from " + TABLE_NAME + " WHERE " +CHECKIN + " LIKE "+ arrival.substring(0,11)+"%'"+" AND " + CHECKIN +
                    " <= " + departure + " AND (" + CHECKOUT+  " = ''  OR " + CHECKOUT+  " >= "+ arrival + ")";

            // Removes the two triples from the caller's own list, and only the remaining triples
            // are ANDed on.
            conditions.remove(0);  //-- remove both elements, previous  element 1 is now  element 0
            conditions.remove(0);
            whereClause = getWhereClause(conditions);
            if (whereClause.length() > 0) sql += " AND " + whereClause;


        } else if (type.startsWith("SQL:")) {
            sql = type.substring(4);
        }
        return rawSQL(sql);
    }
}
