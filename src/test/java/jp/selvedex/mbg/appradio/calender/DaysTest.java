/*
 * Checks Days, the calendar's month screen: its title, the cells of a month's grid, and calendar
 * events marked on days and listed when a day is tapped. FakeCalendarProvider answers every
 * instances query with all rows of its static list, so tests add rows before opening the screen.
 * tearDown clears those rows and restores the default time zone. The open helper reaches a month
 * by clicking prev or next from the current month.
 */
package jp.selvedex.mbg.appradio.calender;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/** The month grid of the calendar and its events (locale en-US: weeks start on Sunday). */
@RunWith(RobolectricTestRunner.class)
public class DaysTest {

    /** The calendar provider's instances: every row whatever the range asked. */
    public static class FakeCalendarProvider extends ContentProvider {
        /**
         * Static and shared across tests; each row holds begin millis, title and all-day flag, in
         * the cursor's column order.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The same three columns are returned whatever projection, selection or range is
            // asked, so the screen gets every row for any month.
            MatrixCursor cursor = new MatrixCursor(new String[] { CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY });
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Captured when the test object is built and restored in tearDown, since one test switches the
     * default to New York.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        FakeCalendarProvider.rows.clear();
        TimeZone.setDefault(zone);
    }

    /** Opens the calendar and steps with its buttons from this month to the given one. */
    private Days open(int year, int month) {
        Days days = Robolectric.buildActivity(Days.class).create().get();
        Calendar now = Calendar.getInstance();
        // Months between now and the target; Calendar.MONTH is zero-based on both sides, so the
        // offset cancels. For example, from June 2025 to February 2024 it is (2024 - 2025) * 12 +
        // 1 - 5 = -16, so prev is clicked 16 times.
        int steps = (year - now.get(Calendar.YEAR)) * 12 + month - now.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(steps); i++) {
            // The sign of steps picks the button; zero steps clicks nothing.
            days.findViewById(steps < 0 ? R.id.days_prev : R.id.days_next).performClick();
        }
        return days;
    }

    @Test
    public void monthGridHasBlanksBeforeTheFirstAndFillsWholeWeeks() {
        // February 2024 starts on a Thursday and has 29 days: 4 + 29 cells, 5 weeks.
        Days days = open(2024, Calendar.FEBRUARY);
        ListAdapter grid = ((GridView) days.findViewById(R.id.days_grid)).getAdapter();
        assertEquals("February 2024", ((TextView) days.findViewById(R.id.days_title)).getText().toString());
        // 4 blanks + 29 days = 33 cells, rounded up to five 7-cell weeks = 35; blank cells hold 0.
        assertEquals(35, grid.getCount());
        // Index 3 is the last leading blank, 4 is the 1st, 32 = 4 + 28 is the 29th, and 34 is
        // trailing padding.
        assertEquals(0, grid.getItem(3));
        assertEquals(1, grid.getItem(4));
        assertEquals(29, grid.getItem(32));
        assertEquals(0, grid.getItem(34));

        // March 2025 starts on a Saturday and has 31 days: 6 + 31 cells, 6 weeks.
        days = open(2025, Calendar.MARCH);
        grid = ((GridView) days.findViewById(R.id.days_grid)).getAdapter();
        // 6 blanks + 31 days = 37, rounded up to six weeks = 42; the 1st is at index 6 and the
        // 31st at 6 + 30 = 36.
        assertEquals(42, grid.getCount());
        assertEquals(1, grid.getItem(6));
        assertEquals(31, grid.getItem(36));
    }

    @Test
    public void daysWithEventsAreMarkedAndATappedDayListsThem() {
        // Set before any Calendar is built, so begin below is 10:30 New York time and the all-day
        // event's midnight UTC falls on the 19th locally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Registered under the calendar authority, so the screen's queries reach it.
        Robolectric.buildContentProvider(FakeCalendarProvider.class).create(CalendarContract.AUTHORITY);
        Calendar begin = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so the begin time is exactly 10:30.
        begin.clear();
        begin.set(2024, Calendar.FEBRUARY, 14, 10, 30);
        FakeCalendarProvider.rows.add(new Object[] { begin.getTimeInMillis(), "Dentist", 0 });
        // An all-day event starts at midnight UTC: the 20th, though still the 19th in New York.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.FEBRUARY, 20);
        FakeCalendarProvider.rows.add(new Object[] { utc.getTimeInMillis(), "Holiday", 1 });

        Days days = open(2024, Calendar.FEBRUARY);
        GridView grid = (GridView) days.findViewById(R.id.days_grid);
        // Cell 4 + 13 is the 14th, and its event adds a newline and a bullet; the 19th has no
        // mark, so the all-day event was not placed by the New York clock.
        assertEquals("14\n\u2022", ((TextView) grid.getAdapter().getView(4 + 13, null, grid)).getText().toString());
        assertEquals("19", ((TextView) grid.getAdapter().getView(4 + 18, null, grid)).getText().toString());

        TextView events = (TextView) days.findViewById(R.id.days_events);
        // The tap passes only a position. The timed event is listed with its time before the
        // title, the all-day one on the 20th (cell 4 + 19) with its title alone.
        grid.performItemClick(null, 4 + 13, 0);
        assertEquals("10:30 Dentist", events.getText().toString());
        grid.performItemClick(null, 4 + 19, 0);
        assertEquals("Holiday", events.getText().toString());
    }
}
