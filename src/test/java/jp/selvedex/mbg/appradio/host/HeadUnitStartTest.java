package jp.selvedex.mbg.appradio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.OpeningMessage;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.touchball;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.AppRadioService.event.PFFrame;
import jp.selvedex.mbg.appradio.headunit.HeadUnitStandIn;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start with -Dheadunit=bt: the Bluetooth head unit leads the program from the waiting screen to MainActivity and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HeadUnitStartTest {

	@Test
	public void advancedModeLeadsThroughOpeningToMainActivityAndItsEndBackToTheWaitingScreen() throws Exception {
		StartTest.prepare();
		Host.follow(Host.startLauncher());
		HeadUnitStandIn unit = StartTest.connectHeadUnit();

		// first time: the touchball screen shows the unit's serial; the touch on the ball confirms the match
		StartTest.runUntil(MainActivity.class, unit, 20000);
		assertEquals(Arrays.asList(unit.serial), Host.texts(first(touchball.class)));
		assertFalse(cmkResult(unit));
		assertTrue(cmkResult(unit));
		assertEquals(unit.serial, Host.app().getSharedPreferences("jp.appradio.extdevice.service.cmk", Context.MODE_PRIVATE)
				.getString("HMISerial_Key", null));
		assertTrue(SDKStateManager.pIsAdvancedAppMode());
		first(OpeningActivity.class);
		String greeting = Host.texts(first(OpeningMessage.class)).get(0);
		assertTrue(greeting, greeting.equals(Host.app().getString(R.string.STR_01_01_03_ID_01))
				|| greeting.equals(Host.app().getString(R.string.STR_01_01_03_ID_02)));

		// HDMI off: the waiting screen (the service drops the serial); on again with the serial: through the greeting to MainActivity
		unit.sendHdmi(false);
		StartTest.runUntil(GateWayConnect.class, unit, 5000);
		assertFalse(SDKStateManager.pIsAdvancedAppMode());
		unit.sendHdmi(true);
		unit.send(PFFrame.HDMI_SERIAL, unit.serial);
		StartTest.runUntil(MainActivity.class, unit, 10000);

		// the unit leaves: the waiting screen; it comes back: matched by the saved serial, no touchball
		unit.disconnect();
		StartTest.runUntil(GateWayConnect.class, unit, 5000);
		unit = StartTest.connectHeadUnit();
		StartTest.runUntil(MainActivity.class, unit, 20000);
		assertTrue(cmkResult(unit));
		assertEquals(1, count(touchball.class));
		assertEquals(3, count(OpeningMessage.class));
	}

	private static boolean cmkResult(HeadUnitStandIn unit) throws InterruptedException {
		return unit.next(PFFrame.CMK_RESULT, 1000).body().get() != 0;
	}

	private static Activity first(Class<? extends Activity> cls) {
		for (Activity a : Host.started)
			if (cls.isInstance(a))
				return a;
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	private static int count(Class<? extends Activity> cls) {
		int n = 0;
		for (Activity a : Host.started)
			if (cls.isInstance(a))
				n++;
		return n;
	}
}
