/*
 * Checks in one run what the launcher Application does at start-up, and again when onCreate is
 * called twice more. It first reads the state left by Robolectric's creation of the Application
 * from the manifest: bound service connections, the ScreenInfo values, the default
 * uncaught-exception handler, an analytics init log line and the mode of the compatible-apps list.
 * It then writes a local list file to show that a file that cannot be used keeps the list shipped
 * with the app, while a valid file replaces it. Finally, with the exception-log preference set, it
 * checks that a crash goes to a file and to the log buffer.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.recommend.ApplicationInfomation;
import jp.selvedex.mbg.appradio.recommend.Recommend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Start-up of the launcher process: kits, screen facts, the compatible-apps list, crash handler, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppRadiaoLauncherAppTest {

	@Test
	public void launcherProcessStartUp() throws Exception {
		// Robolectric created the Application from the manifest, as the process start does
		AppRadiaoLauncherApp app = (AppRadiaoLauncherApp) Host.app();
		// Two connections are expected, one for each kit's link service.
		assertEquals("both kits bind their link service", 2, shadowOf(app).getBoundServiceConnections().size());
		// The qualifiers give an 800x480 landscape screen, which ScreenInfo is expected to record
		// as resolution 0.
		assertEquals("800x480", 0, ScreenInfo.SCREEN_RESOULUTION);
		// The file-server path must equal the appradio.fileserver system property.
		assertEquals(System.getProperty("appradio.fileserver"), ScreenInfo.instance().getPath());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		boolean flurry = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryStandIn"))
			flurry |= item.msg.equals("init YOUR_FLURRY_API_KEY");
		assertTrue("analytics started", flurry);
		// The same ApplicationInfomation object is checked after each later onCreate, so those
		// calls must update it in place.
		ApplicationInfomation list = ApplicationInfomation.access();
		assertEquals("the list shipped with the app", 1, list.getmAppListMode());

		// the next start: a broken local list is left aside, a valid one is taken
		File xml = new File(Recommend.getLauncherDirectory(app), Recommend.getXmlName());
		// The root element is not applist, so the mode stays at 1, the shipped list.
		write(xml, "<html/>");
		app.onCreate();
		assertEquals(1, list.getmAppListMode());
		// Mode 2 with one local package. The exception-log preference is committed before the same
		// onCreate call, ahead of the crash below.
		write(xml, "<applist mode=\"2\"><app package=\"com.example.local\" new=\"true\"/></applist>");
		app.getSharedPreferences("jp.appradio.extdevice.service.debugsetting", Context.MODE_PRIVATE).edit()
				.putBoolean("Save Exception log", true).commit();
		app.onCreate();
		assertEquals(2, list.getmAppListMode());
		assertEquals("com.example.local", list.loadAppList().get(0).getPackageName());

		// with "Save Exception log" on, a crash is kept in a file and in the log buffer
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// Exactly one file is expected under crash in the external files directory, and it must
		// hold the exception message.
		File[] crashes = new File(app.getExternalFilesDir(null), "crash").listFiles();
		assertEquals(1, crashes.length);
		assertTrue(new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8").contains("boom"));
		assertTrue(SDKStateManager.pgetLogcat().get(0).contains("boom"));
	}

	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
