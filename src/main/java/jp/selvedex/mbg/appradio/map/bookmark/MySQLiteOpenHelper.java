package jp.selvedex.mbg.appradio.map.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the bookmark database and creates its table mapBookmark: a bookmark's name, its address
 * parts, "lat,lng" location and bounds as text, and its position in degrees.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mapBookmark (_id INTEGER PRIMARY KEY, bookmarkName TEXT, country TEXT, countryCode TEXT,"
				+ " administrativeArea TEXT, subAdministrativeArea TEXT, locality TEXT, subLocality TEXT, thoroughfare TEXT,"
				+ " subThoroughfare TEXT, postalCode TEXT, formattedaddress TEXT, location TEXT, bounds TEXT,"
				+ " latitude REAL, longitude REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
