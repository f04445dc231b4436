/*
 * Creates and versions the app's local SQLite database: a settings table seeded with one default
 * server row, and an empty playlist table. SQLiteOpenHelper calls onCreate the first time the
 * database is opened and onUpgrade when the version passed to the constructor rises. The upgrade
 * here drops both tables, losing any saved settings and playlist rows, before building them again.
 */
package com.zalretix.karaokeremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "zalretix2017";
	protected Context context;
	
	public DatabaseHelper(Context context) {
		// Version 1 is the schema version; raising it makes the framework call onUpgrade on the
		// next open.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}
	
	@SuppressLint("ShowToast")
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String create = "CREATE TABLE If Not EXISTS pengaturan (_id Integer PRIMARY KEY AUTOINCREMENT, ipserver VARCHAR(15), port VARCHAR(5), pin VARCHAR(5))";
			db.execSQL(create);
			// The settings table always starts with exactly one row, stored with _id 0.
			create = "INSERT INTO pengaturan (_id, ipserver, port, pin) VALUES(0, '192.168.1.99', '14617', '14617')";
			db.execSQL(create);
			
			create = "CREATE TABLE If Not EXISTS playlist (judul VARCHAR(50), path VARCHAR(100))";
			db.execSQL(create);
			
			// Errors are shown and logged, then rethrown, so a schema left half made is rolled back
			// and created again on the next open.
			Toast.makeText(context, "Database update", Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
			Toast.makeText(context, t.toString(), Toast.LENGTH_LONG).show();
			Log.println(Log.INFO, "db error", t.toString());
			throw t;
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS pengaturan");
		db.execSQL("DROP TABLE IF EXISTS playlist");
		onCreate(db);
	}
}
