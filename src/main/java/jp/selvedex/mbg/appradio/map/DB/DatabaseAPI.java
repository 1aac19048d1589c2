package jp.selvedex.mbg.appradio.map.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The map's recents in mapbookmarks.db: searches (type 0 keyword, 1 address) and routes (type 2,
 * address1 start, address2 end). Reads give the columns _id, type, address1, address2, newest
 * first; a limit of 0 means all. Adding an entry that is already there moves it to the top.
 */
public class DatabaseAPI {
	private static final String DB_NAME = "mapbookmarks.db";
	private static final int VERSION = 1;
	private static final String TABLE = "recents";

	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;
	private Cursor mCursor;

	public DatabaseAPI(Context context) {
		mHelper = new SQLiteOpenHelper(context, DB_NAME, null, VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, type INTEGER, address1 TEXT, address2 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void openDefultDatabase() {
		mDb = mHelper.getWritableDatabase();
	}

	public Cursor getRecents(int limit) {
		return query(null, null, limit);
	}

	public Cursor getRecentsSearch(int limit) {
		return query("type<>?", new String[] {"2"}, limit);
	}

	public Cursor getRecentsRoute(int limit) {
		return query("type=?", new String[] {"2"}, limit);
	}

	public void addRecents(int type, String address1, String address2) {
		mDb.delete(TABLE, "type=? AND address1=? AND address2=?", new String[] {String.valueOf(type), address1, address2});
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("address1", address1);
		values.put("address2", address2);
		mDb.insert(TABLE, null, values);
	}

	public void clearRecents() {
		mDb.delete(TABLE, null, null);
	}

	/** Closes the cursor of the last read. */
	public void closeCursor() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	public void close() {
		mHelper.close();
	}

	private Cursor query(String where, String[] args, int limit) {
		mCursor = mDb.query(TABLE, null, where, args, null, null, "_id DESC", limit > 0 ? String.valueOf(limit) : null);
		return mCursor;
	}
}
