/*
 * Robolectric tests for choosing a wallpaper: both go from the waiting screen through settings and
 * General to PhotoAlbumSelect, then pick either a preset tile or a photo from an album. The
 * preview's setting button saves the choice under "setting_infos", with keys suffixed "_AAM2"
 * unless the app list mode is 1. The first test then starts MainActivity to confirm the saved
 * background is the one shown, and the second builds real PNG files in a temporary folder and
 * registers them with a fake media provider. Native graphics mode lets Bitmap encoding and
 * decoding actually run.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import jp.selvedex.mbg.appradio.Photo.PhotoManagerTest;

import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper from the general settings: a source, a preset background or an album's photo, its preview saved, and the launcher showing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WallpaperJobsTest {

	/**
	 * Holds the PNG files of the album test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// Resets services and statics, which Robolectric keeps between tests.
		SettingsRun.finish();
	}

	@Test
	public void presetBackgroundIsSavedAndShownByTheLauncher() throws Exception {
		// Album-select row 0 is the preset backgrounds grid; the photo test uses row 1.
		Activity select = openAlbumSelect();
		Activity chooser = SettingsRun.open((ListView) select.findViewById(R.id.photoAlbumSelectListView), 0);
		assertEquals(wallpaper.class, chooser.getClass());
		GridView grid = chooser.findViewById(R.id.gridView_wallpaper);
		assertEquals(4, grid.getAdapter().getCount()); // list mode 1 on the DOP package

		((ViewGroup) grid.getChildAt(2)).getChildAt(0).performClick(); // the tile's id is its position
		// Clicking a tile starts the preview, which Host.follow opens.
		Activity preview = Host.follow(chooser);
		assertEquals(Wallpaperpreview.class, preview.getClass());
		preview.findViewById(R.id.Button_WP_Setting).performClick();
		assertTrue(preview.isFinishing());
		// The saved keys depend on the list mode: with mode 1 BACKGROUND holds tile 2 and
		// BACKGROUND_TYPE 0; otherwise the "_AAM2" keys hold them. The photo test expects type 1.
		boolean aam1 = ApplicationInfomation.access().getmAppListMode() == 1;
		SharedPreferences setting = Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		assertEquals(2, setting.getInt(aam1 ? "BACKGROUND" : "BACKGROUND_AAM2", -1));
		assertEquals(0, setting.getInt(aam1 ? "BACKGROUND_TYPE" : "BACKGROUND_TYPE_AAM2", -1));

		// A default input method is put in secure settings before MainActivity is started.
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"jp.selvedex.mbg.appradio.carkeyboard/.CarKeyboard");
		Activity main = Host.start(new Intent(Host.app(), MainActivity.class));
		// mBackGroundNo is read by reflection; it must equal the saved tile number 2.
		Field shown = MainActivity.class.getDeclaredField("mBackGroundNo");
		shown.setAccessible(true);
		assertEquals(2, shown.getInt(main));
	}

	@Test
	public void photoFromAnAlbumIsSavedWithItsPath() throws Exception {
		// The fake provider is registered under MediaStore.AUTHORITY, so the inserts below and the
		// app's queries reach it.
		Robolectric.buildContentProvider(PhotoManagerTest.FakeMediaProvider.class).create(MediaStore.AUTHORITY);
		// Three files in two folders: Camera holds two and Trips one, so the two-tile grid
		// expected at row 1 can only be Camera.
		String[] paths = {dir.getRoot() + "/Camera/a.png", dir.getRoot() + "/Camera/b.png", dir.getRoot() + "/Trips/c.png"};
		for (String path : paths) {
			new File(path).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			// Each file is a real 64x48 PNG, so the preview can decode it and a positive
			// bitmapWidth gets saved.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		Activity select = openAlbumSelect();
		Activity chooser = SettingsRun.open((ListView) select.findViewById(R.id.photoAlbumSelectListView), 1);
		GridView grid = chooser.findViewById(R.id.gridView_wallpaper);
		assertEquals(2, grid.getAdapter().getCount());

		// Tile 1 is b.png (paths[1]); its path reaches the preview as the IMAGE_PATH extra.
		grid.getChildAt(1).findViewById(R.id.imageview).performClick();
		Activity preview = Host.follow(chooser);
		assertEquals(paths[1], preview.getIntent().getStringExtra("IMAGE_PATH"));
		preview.findViewById(R.id.Button_WP_Setting).performClick();
		// A photo saves BACKGROUND_TYPE 1, its path and a positive width under the same
		// mode-dependent suffix.
		String suffix = ApplicationInfomation.access().getmAppListMode() == 1 ? "" : "_AAM2";
		SharedPreferences setting = Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		assertEquals(1, setting.getInt("BACKGROUND_TYPE" + suffix, -1));
		assertEquals(paths[1], setting.getString("IMAGE_PATH" + suffix, null));
		assertTrue(setting.getFloat("bitmapWidth" + suffix, 0) > 0);
	}

	/** The waiting screen's settings, General, then the wallpaper row. */
	private static Activity openAlbumSelect() {
		// General is row 1 of the top page, and the wallpaper row is row 1 of General.
		Activity settings = SettingsRun.settings(SettingsRun.start());
		Activity general = SettingsRun.open((ListView) settings.findViewById(R.id.listViewSetting), 1);
		Activity select = SettingsRun.open((ListView) general.findViewById(R.id.listViewGeneral), 1);
		assertEquals(PhotoAlbumSelect.class, select.getClass());
		return select;
	}
}
