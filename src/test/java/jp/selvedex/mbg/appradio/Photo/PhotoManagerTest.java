/*
 * Checks how PhotoManager builds its lists from MediaStore. Every image row that has a path
 * becomes a Photos entry, and each distinct parent folder becomes a group with one cover bitmap.
 * FakeMediaProvider, registered under the MediaStore authority, keeps inserted rows in memory and
 * returns them in insertion order. load creates a PhotoManager, gives it the application context
 * and calls getPhoto. With no provider registered, all three lists come back empty.
 */
package jp.selvedex.mbg.appradio.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Albums (folders) and photos as PhotoManager reads them from MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoManagerTest {

    /** MediaStore's image table: rows inserted through the ContentResolver, queried back in path order. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Rows in insertion order; each row's _ID is its 1-based position, set on insert.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one, so the fourth insert gets 4 even when an earlier
            // row had a null path.
            values.put(MediaStore.Images.Media._ID, rows.size() + 1L);
            rows.add(values);
            // The returned Uri ends with the same number as the _ID.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are ignored: every row is returned in insertion
            // order with only the projected columns, and a column the row lacks comes back as null
            // from ContentValues.get.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts through the ContentResolver, so the row reaches whichever provider holds the
     * MediaStore authority.
     */
    private void insertImage(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private PhotoManager load() {
        PhotoManager manager = new PhotoManager();
        manager.setContext(app);
        manager.getPhoto();
        return manager;
    }

    @Test
    public void listsEveryPhotoAndOneGroupWithACoverPerFolder() {
        // Four rows: two in Camera, one with no path, one in Pictures. The null row takes _ID 3
        // and is left out of the photos, so the Pictures photo is third in the list yet keeps id
        // 4.
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
        insertImage("/sdcard/DCIM/Camera/a.jpg");
        insertImage("/sdcard/DCIM/Camera/b.jpg");
        insertImage(null);
        insertImage("/sdcard/Pictures/c.png");

        PhotoManager manager = load();

        // One group per distinct folder; the two Camera photos share a single group.
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera", "/sdcard/Pictures"), manager.getGroupList());
        assertEquals(2, manager.getGroupBitmap().size());
        assertFalse(manager.getGroupBitmap().contains(null));
        List<Photos> photos = manager.getPhotosList();
        assertEquals(3, photos.size());
        assertEquals("/sdcard/Pictures/c.png", photos.get(2).getPath());
        assertEquals("4", photos.get(2).getId());
        assertEquals("photo", photos.get(2).getType());

        // releaseBitmap recycles the covers but leaves them in the list, which is why isRecycled
        // can be checked on the first one.
        manager.releaseBitmap();
        assertTrue(manager.getGroupBitmap().get(0).isRecycled());
    }

    @Test
    public void noMediaStoreGivesEmptyLists() {
        // No provider is built in this test, so the MediaStore query has nothing behind it and
        // PhotoManager leaves every list empty.
        PhotoManager manager = load();

        assertTrue(manager.getGroupList().isEmpty());
        assertTrue(manager.getGroupBitmap().isEmpty());
        assertTrue(manager.getPhotosList().isEmpty());
    }
}
