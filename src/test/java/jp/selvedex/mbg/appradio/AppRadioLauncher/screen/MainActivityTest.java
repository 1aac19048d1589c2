/*
 * Drives MainActivity under Robolectric through Host, which prepares the app, starts activities
 * and runs pending work when idle() is called. Every test begins from the @Before state: the car
 * keyboard as default input method, advanced mode, and the car parked. Helpers seed the
 * "setting_infos" preferences, install fake packages, deliver package broadcasts and find dialogs
 * by the text they show. Two shadows make the keyboard picker observable and make removeDialog
 * dismiss. start() clears the latest-dialog record before each launch, so showing() only sees
 * dialogs raised after that launch.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.RequiredListener;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.recommend.CategoryList;
import jp.selvedex.mbg.appradio.recommend.Recommend;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The launcher home: start-up notices, keyboard, driving, refresh, wallpaper, analytics and exit.
 * The kits are started once per process (here: per test class), so the exit, which stops them,
 * runs first (methods in name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {MainActivityTest.PickerShadow.class, MainActivityTest.RemoveDialogShadow.class})
public class MainActivityTest {

	// Set as the default input method before each test; the start-up test replaces it with another
	// IME so that the keyboard notice appears.
	private static final String CAR_KEYBOARD = "jp.selvedex.mbg.appradio.carkeyboard/.CarKeyboard";

	/** Records the keyboard picker, which the platform shows outside the app. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static because Robolectric creates the shadow instances itself; tests read the flag
		 * through the class.
		 */
		static boolean shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown = true;
		}
	}

	/** Android's removeDialog also dismisses the dialog when it is up; Robolectric's only forgets it. */
	@Implements(Activity.class)
	public static class RemoveDialogShadow extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			// Null when no dialog was ever created under this id; then only the shadow's own
			// forgetting step runs.
			Dialog dialog = getDialogById(id);
			if (dialog != null)
				dialog.dismiss();
			// Runs after the dismiss so that the dialog can still be looked up by id while it is
			// being dismissed.
			super.removeDialog(id);
		}
	}

	/** The kit reports a certified head unit in advanced mode, the car parked. */
	@Before
	public void headUnitInAdvancedMode() {
		// Must come first, because the calls below reach the app through Host.app().
		Host.prepare();
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, CAR_KEYBOARD);
		// 8194 is 0x2002, the Accessary_ID that the analytics test expects in its Session_start
		// event.
		Host.advancedMode(8194);
		// Both flags true give the parked state; tests simulate driving by later sending parking
		// info false.
		RequiredListener.Instance().onReceiveDriveStopping(true);
		RequiredListener.Instance().onReceiveParkingInfo(true);
	}

	@Test
	public void startUpNoticesLeadOnFromOneToTheNextUntilAnswered() throws Exception {
		// A keyboard other than the car keyboard, so the keyboard notice opens the sequence.
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
		// The phone offers the usage-access setting, not yet allowed for the app.
		ComponentName usageSettings = new ComponentName("com.android.settings", "com.android.settings.UsageAccess");
		// The filter carries CATEGORY_DEFAULT because Android matches activities started with
		// startActivity only against filters that include that category; without it the
		// usage-access intent would not resolve.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(usageSettings);
		IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(usageSettings, filter);
		// MODE_DEFAULT means usage access is not yet granted, which is what makes the usage notice
		// appear.
		usageAccess(AppOpsManager.MODE_DEFAULT);
		// The region answer later stores this SIM country in upper case, "JP".
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");

		MainActivity main = start();
		AlertDialog keyboard = showing(main, R.string.STR_01_01_01_ID_18);
		((CheckBox) keyboard.findViewById(R.id.checkBox1)).performClick();
		positive(keyboard);
		AlertDialog line = showing(main, R.string.STR_01_01_01_ID_40);
		((CheckBox) line.findViewById(R.id.checkbox_for_line_poup)).performClick();
		positive(line);
		AlertDialog usage = showing(main, R.string.STR_01_01_01_ID_48);
		// The usage notice cannot be dismissed with back; only its button closes it.
		assertFalse(shadowOf(usage).isCancelable());
		positive(usage);
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// Usage access granted; the next start asks about the region, then about launch-through.
		usageAccess(AppOpsManager.MODE_ALLOWED);
		// The keyboard and line notices were ticked off on the first start and do not return, so
		// the region question is now the first dialog.
		main = start();
		positive(showing(main, R.string.STR_01_01_01_ID_09));
		// Answering the region question opens the category list and saves the region taken from
		// the SIM.
		assertEquals(CategoryList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("JP", Recommend.getKeyValue(main, "region_value"));
		main = start();
		positive(showing(main, R.string.STR_01_01_01_ID_44));
		// All notices are answered now, so a fresh start must raise no dialog at all.
		main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void keyboardChangeIsOfferedWhileParkedAndDrivingBlocksIt() throws Exception {
		// ATOK 1.10 is newer than the 1.4 the head unit needs: no keyboard caution at start.
		PackageInfo atok = new PackageInfo();
		atok.packageName = "com.justsystems.atokmobile.service";
		// The dialog-free start requires comparing version parts one by one: 10 > 4, even though
		// as text or as a decimal 1.10 sorts below 1.4.
		atok.versionName = "1.10.0";
		shadowOf(Host.app().getPackageManager()).installPackage(atok);
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, atok.packageName + "/.Atok");
		// Pre-answers the other start-up notices, so only keyboard-related dialogs can appear.
		answerNotices();
		MainActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		menuRow(main, 2);
		positive(showing(main, R.string.STR_01_01_01_ID_17));
		// Confirming the keyboard question brings up the platform picker, which PickerShadow
		// records.
		assertTrue(PickerShadow.shown);

		// Driving starts while the keyboard question is up: it gives way to the driving caution.
		menuRow(main, 2);
		showing(main, R.string.STR_01_01_01_ID_17);
		// Parking false means the car is moving.
		RequiredListener.Instance().onReceiveParkingInfo(false);
		AlertDialog caution = showing(main, R.string.STR_01_01_01_ID_15);
		// While driving, the edit row is ignored, so the done button stays hidden.
		menuRow(main, 1);
		assertEquals(View.GONE, main.findViewById(R.id.button_done).getVisibility());
		menuRow(main, 2);
		// The keyboard row raises the same driving caution again instead of the keyboard question.
		AlertDialog keyboardCaution = showing(main, R.string.STR_01_01_01_ID_15);
		RequiredListener.Instance().onReceiveParkingInfo(true);
		Host.idle();
		// Parking again must take down both cautions, the one that replaced the question and the
		// one raised from the menu.
		assertFalse(caution.isShowing());
		assertFalse(keyboardCaution.isShowing());

		// Parked, editing starts; driving ends it (the edit is confirmed).
		menuRow(main, 1);
		// A visible done button is the sign that edit mode is on.
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_done).getVisibility());
		RequiredListener.Instance().onReceiveParkingInfo(false);
		Host.idle();
		// Driving leaves edit mode: done hides and the history button returns.
		assertEquals(View.GONE, main.findViewById(R.id.button_done).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_history).getVisibility());
	}

	@Test
	public void installedAndRemovedAppsRefreshTheListAndTheHistory() throws Exception {
		answerNotices();
		MainActivity main = start();
		assertFalse(Host.texts(main).contains("Navi"));
		install("com.example.navi", "Navi");
		// The list refreshes only once the receivers get the broadcast; installing the package
		// alone is not enough.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.navi");
		assertTrue(Host.texts(main).contains("Navi"));

		// One entry is a name and one is the removed package, so the test can tell which entry the
		// removal drops.
		MainActivity.getAppHistoryUtils().addHistroyItem("Maps");
		MainActivity.getAppHistoryUtils().addHistroyItem("com.example.navi");
		shadowOf(Host.app().getPackageManager()).removePackage("com.example.navi");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.navi");
		assertFalse(Host.texts(main).contains("Navi"));
		// A fresh instance reads the stored history, which proves the removal was saved and not
		// just made in memory.
		AppHistoryUtils saved = new AppHistoryUtils();
		saved.loadAppHistory();
		assertEquals(Arrays.asList("Maps"), saved.getHistoryNameList());
	}

	@Test
	public void wallpaperIsTheSavedPresetOrTheUsersPicture() throws Exception {
		answerNotices();
		// Type 0 with preset index 2 is expected to give the background_c_dop drawable.
		wallpaper(0, 2, null);
		MainActivity main = start();
		View layout = main.findViewById(R.id.mainactivitylayout);
		Bitmap preset = ((BitmapDrawable) layout.getBackground()).getBitmap();
		Bitmap expected = BitmapFactory.decodeResource(main.getResources(), R.drawable.background_c_dop);
		// sameAs needs equal dimensions, so the decoded resource is scaled to the size of the
		// background actually shown.
		expected = Bitmap.createScaledBitmap(expected, preset.getWidth(), preset.getHeight(), true);
		assertTrue(expected.sameAs(preset));
		// With a preset wallpaper the separate picture view stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.background).getVisibility());

		File picture = new File(main.getFilesDir(), "wall.png");
		Bitmap bitmap = Bitmap.createBitmap(1600, 960, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Type 1 with a file path selects the user's own picture.
		wallpaper(1, 0, picture.getPath());
		main = start();
		View background = main.findViewById(R.id.background);
		assertEquals(View.VISIBLE, background.getVisibility());
		Bitmap shown = ((BitmapDrawable) background.getBackground()).getBitmap();
		// 737 by 442 keeps the 1600 by 960 picture's ratio: 1600/960 and 737/442 both come to
		// about 1.667.
		assertEquals(442, shown.getHeight());
		assertEquals(737, shown.getWidth());
		// A sampled pixel keeps the fill colour, so the file's content was shown and not only its
		// size.
		assertEquals(0xff3366cc, shown.getPixel(10, 10));
	}

	@Test
	public void sessionAndLaunchesAreLoggedOnlyForTheAppRadioPackageWithUploadOn() throws Exception {
		answerNotices();
		settings().edit().putBoolean("DATA_UPLOAD", true).commit();
		// Upload is on but the package is still the DOP one, so this launch must not be logged.
		favourite(start(), 0).performClick();
		playAppRadioPackage();
		settings().edit().putBoolean("DATA_UPLOAD", false).commit();
		// Now the package matches but upload is off, so again nothing is logged; the count below
		// covers both launches.
		favourite(start(), 0).performClick();
		assertEquals(0, flurry().size());

		settings().edit().putBoolean("DATA_UPLOAD", true).commit();
		// Both conditions now hold, so this start logs the session start, the session event and
		// the favourite launch.
		favourite(start(), 0).performClick();
		Host.idle();
		List<String> log = flurry();
		assertEquals(log.toString(), 3, log.size());
		assertEquals("session start MainActivity (1 open)", log.get(0));
		assertEquals("event Session_start {Accessary_ID=0x2002}", log.get(1));
		assertTrue(log.get(2), log.get(2).startsWith("event App_launch"));
		assertTrue(log.get(2), log.get(2).contains("Application_name=Compatible Apps"));
		assertTrue(log.get(2), log.get(2).contains("List_type=Favorite"));
	}

	@Test
	public void exitAsksFirstThenStopsTheKitsAndEndsTheProcess() throws Exception {
		answerNotices();
		MainActivity main = start();
		// The back key does not leave at once; it first raises the exit question.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		AlertDialog ask = showing(main, R.string.STR_01_01_01_ID_11);
		// The negative answer keeps the activity running.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		// Host throws ExitCalled where the process would end, so fail() is reached only if the
		// exit path never gets that far.
		try {
			positive(showing(main, R.string.STR_01_01_01_ID_11));
			fail("the app did not exit");
		} catch (Host.ExitCalled expected) {
		}
		// Unbound connections show that the kits let go of their services during exit.
		assertFalse(shadowOf(Host.app()).getUnboundServiceConnections().isEmpty());
		assertTrue(main.isFinishing());
		// The view state is saved on the way out.
		assertTrue(settings().contains("VIEWSTATUS"));
	}

	private static void usageAccess(int mode) {
		// Sets the usage-stats app op for this process's uid and the app's package, which is the
		// pair the app checks.
		shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Host.app().getPackageName(), mode);
	}

	private static MainActivity start() {
		// Clears the latest dialog record, so a dialog from an earlier start cannot satisfy
		// showing().
		ShadowAlertDialog.reset();
		return (MainActivity) Host.start(new Intent(Host.app(), MainActivity.class));
	}

	/** The start-up notices already answered, as on a phone used before. */
	private static void answerNotices() {
		// These keys mark the line notice and the launch-through question as answered, and
		// region_flag marks the region question as answered.
		settings().edit().putBoolean("LINE_POP_UP", true).putBoolean("launchedthrough", true).commit();
		Recommend.setKeyFlag(Host.app(), "region_flag", true);
	}

	private static android.content.SharedPreferences settings() {
		return Host.app().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	private static void wallpaper(int type, int preset, String path) {
		android.content.SharedPreferences.Editor e = settings().edit();
		// Writes each key both plain and with the "_AAM2" suffix, so the same wallpaper applies
		// whichever set of keys the app reads.
		for (String suffix : new String[] {"", "_AAM2"}) {
			e.putInt("BACKGROUND_TYPE" + suffix, type).putInt("BACKGROUND" + suffix, preset)
					.putString("IMAGE_PATH" + suffix, path).putInt("FILL_TYPE" + suffix, 0);
		}
		e.commit();
	}

	/** The shown dialog, checked by the text it carries. */
	private static AlertDialog showing(MainActivity main, int text) {
		// Runs pending work first, since a dialog may only be shown from a posted task.
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<String>();
		// Walks the whole decor view, so the title, the message, custom layouts and button labels
		// all count as the dialog's text.
		collect(dialog.getWindow().getDecorView(), texts);
		// On failure, the message lists every text that was found.
		assertTrue(texts.toString(), texts.contains(main.getString(text)));
		return dialog;
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Opens the menu and lifts the finger on row 1 (edit) or 2 (keyboard). */
	private static void menuRow(MainActivity main, int row) {
		main.findViewById(R.id.buttonMenu).performClick();
		Host.idle();
		// Row 1 maps to linearLayout1 and any other value maps to linearLayout2.
		View view = row == 1 ? main.linearLayout1 : main.linearLayout2;
		long now = SystemClock.uptimeMillis();
		// A down then an up at (1,1) with the same time stamp acts as a tap inside the row.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle();
	}

	private static View favourite(MainActivity main, int slot) {
		int[] ids = {R.id.favourite_icon1, R.id.favourite_icon2, R.id.favourite_icon3};
		// Slot 0 to 2 picks icon 1 to 3 inside the odd-count area; any other slot throws
		// ArrayIndexOutOfBoundsException.
		return main.findViewById(R.id.favourite_icon_area_for_odd).findViewById(ids[slot]);
	}

	private static void collect(View v, List<String> texts) {
		// Buttons are TextViews, so their labels are collected too; empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** A launchable app asking for the head-unit link permission, as the compatible apps do. */
	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The permission is what puts the app on the compatible list the test reads.
		info.requestedPermissions = new String[] {BindedAppListActivity.PERMISSION_AAM2_APPMODE};
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
		// A MAIN/LAUNCHER filter makes the activity show up in launcher queries.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			// Wraps the checked exception so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system's package broadcast. Robolectric registers the manifest receivers without their
	 * data scheme, so they would miss it: they get it here as Android would hand it to them.
	 */
	private static void packageBroadcast(String action, String pkg) throws Exception {
		// The data is a package: URI, in the same form as the system's broadcast.
		Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
		Host.app().sendBroadcast(intent);
		for (ResolveInfo receiver : Host.app().getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Host.app(), intent);
		Host.idle();
	}

	private static List<String> flurry() {
		List<String> msgs = new ArrayList<String>();
		// Keeps only the entries logged under the analytics tag and drops the "init" lines, so the
		// tests count only session and event entries.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryStandIn"))
			if (!item.msg.startsWith("init"))
				msgs.add(item.msg);
		return msgs;
	}

	/** The app as its non-DOP variant: the variant is told by the package name the app context reports. */
	private static void playAppRadioPackage() throws Exception {
		// appContext is a static field, so the wrapper replaces the context that the app-wide code
		// reads.
		Field field = AppRadiaoLauncherApp.class.getDeclaredField("appContext");
		field.setAccessible(true);
		field.set(null, new ContextWrapper(Host.app()) {
			@Override
			public String getPackageName() {
				// The test expects analytics only when this package name is reported.
				return "jp.selvedex.mbg.appradio.AppRadioLauncher";
			}
		});
	}
}
