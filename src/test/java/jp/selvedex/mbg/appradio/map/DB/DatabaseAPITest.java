/*
 * Checks DatabaseAPI's recents against the Robolectric application: entries of kinds 0, 1 and 2
 * are read back through three queries, then cleared.
 */
package jp.selvedex.mbg.appradio.map.DB;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recents: each kind in its list, newest first, a repeat moved to the top, the limit, and clearing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseAPITest {

    @Test
    public void recentsOfEachTypeNewestFirstThenCleared() {
        DatabaseAPI db = new DatabaseAPI(RuntimeEnvironment.getApplication());
        db.openDefultDatabase();
        db.addRecents(0, "tower", "");
        db.addRecents(1, "Yokohama", "");
        db.addRecents(2, "Tokyo Station", "Tokyo Tower");
        // The repeat does not add a row: tower moves to the top, and the expected lists hold it
        // only once.
        db.addRecents(0, "tower", "");

        assertEquals(Arrays.asList("0 tower ", "2 Tokyo Station Tokyo Tower", "1 Yokohama "), rows(db.getRecents(25)));
        // Kinds 0 and 1 make the search list; kind 2 alone makes the route list.
        assertEquals(Arrays.asList("0 tower ", "1 Yokohama "), rows(db.getRecentsSearch(0)));
        assertEquals(Arrays.asList("2 Tokyo Station Tokyo Tower"), rows(db.getRecentsRoute(0)));
        // The argument caps the count: 1 gives one row.
        assertEquals(1, rows(db.getRecents(1)).size());

        db.clearRecents();
        assertEquals(0, rows(db.getRecents(25)).size());
        db.close();
    }

    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Columns 1 to 3 are read as kind, first text and second text; column 0 is skipped.
            rows.add(c.getInt(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        c.close();
        return rows;
    }
}
