/*
 * Drives the launcher UI through Host helpers to reach the compatible-apps screens. openList
 * writes LIST and a 7x7 PNG into Host.CONTENT, then puts the head unit in advanced mode as model
 * 0x2002 and sets the region. It then starts the home screen, waits for ApplicationInfomation to
 * hold three entries and taps the strip's first icon. Two tests check which categories the region
 * leaves, plus the detail page and install flow. The third deletes the file and goes through the
 * settings gate instead, where the shipped list and the SIM country decide what shows.
 */
package jp.selvedex.mbg.appradio.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.SettingsRun;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Compatible apps from the launcher's strip: the list the content server holds, by category and region,
 * with icons; an app's detail page and its install button opening the store link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CompatibleAppsJobsTest {

	/**
	 * Three apps: Road for JP, Tunes for US, and Hidden, which is invalid for model 0x2002, the
	 * model openList connects as. Hidden therefore never shows. Both visible apps use road.png as
	 * their image.
	 */
	private static final String LIST = "<applist mode=\"1\" date=\"2025-01-01\">"
			+ "<category id=\"1\" name=\"Navigation\"/><category id=\"2\" name=\"Music\"/>"
			+ "<app package=\"com.example.road\" name=\"Road\" category=\"1\" image=\"road.png\" region=\"JP\""
			+ " url=\"market://details?id=com.example.road\" storeName=\"Road Nav\" description=\"Routes.\"/>"
			+ "<app package=\"com.example.tunes\" name=\"Tunes\" category=\"2\" image=\"road.png\" region=\"US\""
			+ " url=\"market://details?id=com.example.tunes\" storeName=\"Tunes\"/>"
			+ "<app package=\"com.example.hidden\" name=\"Hidden\" category=\"1\" invalidModel=\"0x2002\""
			+ " url=\"market://details?id=com.example.hidden\" storeName=\"Hidden\"/>"
			+ "</applist>";

	@Test
	public void serverListShowsByCategoryAndDetailOpensTheStore() throws Exception {
		Activity list = openList("JP");
		ListView categories = list.findViewById(R.id.category_listview);
		// Only Navigation is listed, because Road is the one visible JP app. Hidden is also in
		// Navigation but is dropped by model.
		assertEquals(1, categories.getAdapter().getCount());
		assertEquals("Navigation", categories.getAdapter().getItem(0));
		GridView grid = list.findViewById(R.id.app_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		final ImageView icon = grid.getChildAt(0).findViewById(R.id.app_image);
		// The icon is not set at once. The loop idles the looper until the 7-pixel-wide bitmap
		// from road.png is shown or 5 seconds pass.
		assertTrue(Host.waitUntil(() -> {
			Host.idle();
			return icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 7;
		}, 5000));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity detail = Host.follow(list);
		assertTrue(detail instanceof ApplicationDetail);
		assertEquals("Road Nav", ((TextView) detail.findViewById(R.id.app_name_textview)).getText().toString());
		assertEquals("Navigation", ((TextView) detail.findViewById(R.id.app_category_textview)).getText().toString());
		assertEquals("Routes.", ((TextView) detail.findViewById(R.id.app_country_textview)).getText().toString());
		Button install = detail.findViewById(R.id.install_button);
		// Before install, the button shows STR_01_02_04_ID_03. Tapping it opens a dialog, and its
		// positive button starts the store intent.
		assertEquals(detail.getString(R.string.STR_01_02_04_ID_03), install.getText().toString());
		install.performClick();
		Host.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The intent carries the app's url attribute from LIST unchanged.
		assertEquals("market://details?id=com.example.road", store.getDataString());

		// once installed (the package-change broadcast), the button says so and is off
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.road";
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		Host.app().sendBroadcast(new Intent("com.pset.extscreenevent.app.AppsChanged"));
		Host.idle();
		// A pause and resume run the screen's lifecycle as on return from the store. The button is
		// then found again before it is checked.
		new Instrumentation().callActivityOnPause(detail);
		new Instrumentation().callActivityOnResume(detail);
		install = detail.findViewById(R.id.install_button);
		// Once the package is installed, the text is STR_01_02_04_ID_04 and the button is
		// disabled.
		assertEquals(detail.getString(R.string.STR_01_02_04_ID_04), install.getText().toString());
		assertFalse(install.isEnabled());
	}

	@Test
	public void regionDecidesWhichCategoriesShow() throws Exception {
		Activity list = openList("US");
		ListView categories = list.findViewById(R.id.category_listview);
		// With US, only Tunes is visible, so Music is the only category listed.
		assertEquals(1, categories.getAdapter().getCount());
		assertEquals("Music", categories.getAdapter().getItem(0));
	}

	@Test
	public void phoneSideListsTheShippedListForTheSimRegionAndOpensTheStore() throws Exception {
		// With the server file deleted, only the shipped list is left; its US Music category holds
		// com.example.radio.
		new File(Host.CONTENT, "AppList.xml").delete();
		RequiredListener.Instance().onStopAdvancedAppMode(); // the other cases leave it on
		// The SIM country "us" is what ends up in region_value as US, checked once the list opens.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		Activity gate = SettingsRun.start();
		SettingsRun.passStartDialogs();
		// Empties the queue of started activities, so the next one read after the click is the
		// screen it opens.
		while (shadowOf(Host.app()).getNextStartedActivity() != null)
			; // the Bluetooth guidance the waiting screen asks for
		gate.findViewById(R.id.CompatibleApps).performClick();
		Activity list = Host.follow(gate);
		// The failure message is the class name of whichever screen actually opened.
		assertTrue(list.getClass().getName(), list instanceof CategoryListLocal);
		assertEquals("US", Recommend.getKeyValue(list, "region_value"));
		ListView categories = list.findViewById(R.id.category_listview);
		// The shipped list shows two categories for US. Clicking the second, Music, fills the grid
		// with its apps.
		assertEquals(2, categories.getAdapter().getCount());
		assertEquals("Music", categories.getAdapter().getItem(1));
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		GridView grid = list.findViewById(R.id.app_gridview);
		assertEquals("com.example.radio", ((ImageAndText) grid.getAdapter().getItem(0)).getPackageName());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity detail = Host.follow(list);
		assertTrue(detail instanceof ApplicationDetailLocal);
		assertEquals("Web Radio", ((TextView) detail.findViewById(R.id.app_name_textview)).getText().toString());
		detail.findViewById(R.id.install_button).performClick();
		// The local detail page starts a store web URL carrying the package name, with no dialog
		// before it.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.radio",
				shadowOf(Host.app()).getNextStartedActivity().getDataString());
	}

	/** The launcher with a head unit in advanced mode (model 0x2002), the server's list downloaded, then the strip's first icon. */
	private static Activity openList(String region) throws Exception {
		Host.prepare();
		Host.CONTENT.mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(Host.CONTENT, "AppList.xml")), "UTF-8");
		w.write(LIST);
		w.close();
		FileOutputStream png = new FileOutputStream(new File(Host.CONTENT, "road.png"));
		// The 7x7 size lets the icon check recognise this bitmap by its width.
		Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Host.advancedMode(0x2002);
		RequiredListener.Instance().onReceiveDriveStopping(true);
		Recommend.setKeyValue(Host.app(), "region_value", region);
		Recommend.setKeyFlag(Host.app(), "region_flag", true);
		Activity main = Host.startHome();
		final ApplicationInfomation appInfo = ApplicationInfomation.access();
		// Waits up to 5 seconds, idling the looper, until the singleton holds three entries.
		assertTrue(Host.waitUntil(() -> {
			Host.idle();
			return appInfo.loadAppList().size() == 3;
		}, 5000));
		View strip = main.findViewById(R.id.favourite_icon_area_for_odd);
		strip.findViewById(R.id.favourite_icon1).performClick();
		Host.idle();
		return Host.follow(main);
	}
}
