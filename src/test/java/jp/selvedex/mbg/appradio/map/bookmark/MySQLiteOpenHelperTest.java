/*
 * Opens a new bookmark database through MySQLiteOpenHelper and inserts two rows. It then checks
 * that a query sorted by id returns the newest id first with its columns intact. Finally it
 * deletes one row by id and checks that only the other row is left.
 */
package jp.selvedex.mbg.appradio.map.bookmark;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bookmark table takes the pin screen's INSERT, the list's query and the Done screen's delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySQLiteOpenHelperTest {

    @Test
    public void bookmarksAreInsertedListedNewestIdFirstAndDeleted() {
        // The database file name is used only by this test, so the rows below are the only ones in
        // the mapBookmark table.
        SQLiteDatabase db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication(), "mapbookmarkTest00.db", null, 1)
                .getWritableDatabase();
        insert(db, 0, "Station", 35.681236, 139.767125);
        insert(db, 1, "Tower", 35.658581, 139.745433);

        // Sorting by _id DESC puts the row inserted with id 1 (Tower) ahead of the row with id 0
        // (Station).
        Cursor c = db.query("mapBookmark", null, null, null, null, null, "_id DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("_id")));
        assertEquals("Tower", c.getString(c.getColumnIndexOrThrow("bookmarkName")));
        // The coordinates reach the database as text spliced into the SQL. This check shows they
        // read back as doubles within 1e-9 of the values passed to insert.
        assertEquals(35.658581, c.getDouble(c.getColumnIndexOrThrow("latitude")), 1e-9);
        assertEquals(139.745433, c.getDouble(c.getColumnIndexOrThrow("longitude")), 1e-9);
        c.close();

        // After id 1 is deleted, only Station should remain. The next check joins the name and the
        // row count into one string, so a failure shows both.
        db.delete("mapBookmark", "_id=" + 1, null);
        c = db.query("mapBookmark", null, null, null, null, null, "_id DESC");
        c.moveToFirst();
        assertEquals("Station 1", c.getString(c.getColumnIndexOrThrow("bookmarkName")) + " " + c.getCount());
        c.close();
        db.close();
    }

    /** The statement MapPinInfoActivity runs: the free id as quoted text, only the name bound. */
    private static void insert(SQLiteDatabase db, int freeid, String name, double latitude, double longitude) {
        // Only the name is bound as a parameter. The id and coordinates are concatenated into the
        // statement, and the other address columns get fixed filler values.
        db.execSQL("INSERT INTO mapBookmark(_id,bookmarkName,country,countryCode,administrativeArea,subAdministrativeArea,"
                + "locality,subLocality,thoroughfare,subThoroughfare,postalCode,formattedaddress,location,bounds,latitude,longitude) "
                + "VALUES ('" + freeid + "' , ?,'CHINA','86','idk','idk','idk','idk','idk','idk','idk','idk','"
                + latitude + "," + longitude + "','idk'," + latitude + "," + longitude + ")", new Object[] {name});
    }
}
