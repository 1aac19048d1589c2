/*
 * Walks the photo feature end to end from the launcher. openPhotos fills MediaStore through
 * FakeMediaProvider with four PNG files in two folders, grants storage permissions, reports the
 * car stopped and taps the Photos tile. The test then opens the Camera album, shows a photo full
 * screen, changes the slide-show interval on the settings screen, and advances the main looper to
 * watch the gallery step. Host.follow moves to each newly started activity, and Host.idle runs
 * pending work between steps.
 */
package jp.selvedex.mbg.appradio.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.SettingsRun;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Photos from the launcher's tile: the albums, an album's grid, a photo full screen and the slide show at the set interval. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PhotoJobsTest {

	/**
	 * Holds the PNG files whose paths go into MediaStore; JUnit deletes the folder after the test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void albumGridPhotoAndSlideShowAtTheSetInterval() throws Exception {
		Activity albums = openPhotos();
		ListView list = albums.findViewById(R.id.photoGroupListView);
		// Two albums, Camera and Trips; Camera is first, and its count text shows its three photos
		// as (3).
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Camera", ((TextView) row.findViewById(R.id.photoGrouptextView)).getText().toString());
		assertEquals("(3)", ((TextView) row.findViewById(R.id.photoGroupCountTextView)).getText().toString());

		// Clicking the first album opens the grid activity, which lists that album's three
		// thumbnails.
		list.performItemClick(row, 0, 0);
		Host.idle();
		PhotoGridViewActivity grid = (PhotoGridViewActivity) Host.follow(albums);
		GridView thumbs = grid.findViewById(R.id.photoGridView);
		assertEquals(3, thumbs.getAdapter().getCount());
		// Tapping the thumbnail at position 1 shows the full-screen area with the gallery on that
		// same photo.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
		PhotoShowGallery gallery = grid.findViewById(R.id.photoShowGallery);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.photoShowArea).getVisibility());
		assertEquals(1, gallery.getSelectedItemPosition());

		// the interval set to 2 s in the slide-show setting
		grid.findViewById(R.id.photoSettingButton).performClick();
		// The setting screen is the next started activity. Tapping PhotoSetting_Time opens a list
		// dialog, and its first item is picked; the summary check confirms the choice was saved.
		PreferenceActivity setting = (PreferenceActivity) Host.follow(grid);
		SettingsRun.tap(setting, "PhotoSetting_Time");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Host.idle();
		assertEquals(setting.getString(R.string.STR_01_07_04_ID_05),
				setting.findPreference("PhotoSetting_Time").getSummary().toString());
		setting.finish();
		// The grid is resumed by hand after the setting screen finishes, as returning to it would
		// do.
		new Instrumentation().callActivityOnResume(grid);

		grid.findViewById(R.id.photoSlideShowButton).performClick();
		// 1900 ms is just short of the interval, so the gallery still shows photo 1; 200 ms more
		// passes it and moves to 2, and 2 s after that the show wraps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(1, gallery.getSelectedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(2, gallery.getSelectedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, gallery.getSelectedItemPosition()); // after the last, the first again

		// back leaves the full view, then the grid shows again
		grid.onBackPressed();
		// Back hides the full-screen area and shows the thumbnails again. Another 4 s, which is
		// two intervals, leaves the gallery at 0, so the slide show stopped as well.
		assertEquals(View.GONE, grid.findViewById(R.id.photoShowArea).getVisibility());
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, gallery.getSelectedItemPosition());
	}

	/** MediaStore with three photos in Camera and one in Trips; the launcher in advanced mode, parked; the Photos tile tapped. */
	private Activity openPhotos() throws Exception {
		Host.prepare();
		// Registers FakeMediaProvider under the MediaStore authority, so the inserts below and the
		// app's photo queries go to its in-memory rows.
		Robolectric.buildContentProvider(PhotoManagerTest.FakeMediaProvider.class).create(MediaStore.AUTHORITY);
		for (String path : new String[] {"DCIM/Camera/a.png", "DCIM/Camera/b.png", "DCIM/Camera/c.png", "Trips/d.png"}) {
			File file = new File(dir.getRoot(), path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Each file is a real 40 by 30 PNG, so the thumbnails and the gallery have an image to
			// decode.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			// Only the DATA path is supplied; FakeMediaProvider adds the _ID.
			Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Host.advancedMode(8194);
		RequiredListener.Instance().onReceiveDriveStopping(true);
		Activity main = Host.startHome();
		ViewGroup tiles = main.findViewById(R.id.scrollLayout);
		// Finds the tile whose small text reads Photos and sends it a real touch.
		for (int i = 0; i < tiles.getChildCount(); i++)
			if (((TextView) tiles.getChildAt(i).findViewById(R.id.SmallText)).getText().toString().equals("Photos"))
				tap(tiles.getChildAt(i));
		Activity albums = Host.follow(main);
		assertTrue(albums instanceof PhotoGroupActivity);
		return albums;
	}

	/**
	 * Sends a down and then an up event 50 ms apart at the view's centre in window coordinates,
	 * through the root view, so ordinary touch dispatch picks the target. For example, a 100 by 60
	 * tile at (10, 20) is touched at (60, 50).
	 */
	private static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}
}
