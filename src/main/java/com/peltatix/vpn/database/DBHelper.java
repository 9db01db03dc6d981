/*
 * Keeps the fetched server list in a SQLite table whose autoincrement id records each row's place
 * in the list. replaceServers rewrites the table from CSV text. The two queries read it back as
 * Server objects through getServers, ordered by id so list order survives. getCountries takes, for
 * each country code, the row with the smallest id, which is that country's first server.
 */
package com.peltatix.vpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltatix.vpn.model.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the server list, one row a server, in list order.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE_SERVERS = "servers";

    public DBHelper(Context context) {
        // Database version 1. Raising it makes onUpgrade drop and recreate the table, which
        // empties the stored list until the next fetch.
        super(context, "servers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SERVERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " countryLong TEXT, countryShort TEXT, configData TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        onCreate(db);
    }

    /**
     * Replaces the list with the CSV's rows in one transaction, so a failed read keeps the old
     * list. Lines starting with * or # and rows of fewer than 15 columns are skipped.
     */
    public void replaceServers(Reader csv) throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        BufferedReader reader = new BufferedReader(csv);
        db.beginTransaction();
        try {
            // The delete runs inside the transaction, so the old rows come back if reading or
            // inserting throws before setTransactionSuccessful.
            db.delete(TABLE_SERVERS, null, null);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.split(",");
                // Indexes are zero-based, so a 15-column row gives the long name at 5, the code at
                // 6 and the config at 14. A line like host,ip,1,2,3,Short,SH has 7 columns and is
                // skipped. split also drops trailing empty fields, so a row ending in empty
                // columns can count as short.
                if (line.startsWith("*") || line.startsWith("#") || columns.length < 15) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("countryLong", columns[5]);
                values.put("countryShort", columns[6]);
                values.put("configData", columns[14]);
                db.insert(TABLE_SERVERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Server> getServersByCountryCode(String countryCode) {
        // The country code is bound as a query argument rather than joined into the SQL.
        return getServers("SELECT countryLong, countryShort, configData FROM " + TABLE_SERVERS
                + " WHERE countryShort = ? ORDER BY id", countryCode);
    }

    /** The first server of each country, in list order. */
    public List<Server> getCountries() {
        return getServers("SELECT countryLong, countryShort, configData FROM " + TABLE_SERVERS
                + " WHERE id IN (SELECT MIN(id) FROM " + TABLE_SERVERS + " GROUP BY countryShort) ORDER BY id");
    }

    private List<Server> getServers(String sql, String... args) {
        List<Server> servers = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            servers.add(new Server(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return servers;
    }
}
