package jp.selvedex.mbg.appradio.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the Application from the manifest, then the LAUNCHER activity, under Robolectric.
 * Run alone (README) it saves target/screen.png and prints the texts of the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Test
	public void startShowsTheWaitingScreen() throws Exception {
		Host.prepare();
		Activity screen = Host.follow(Host.startLauncher());
		Host.screenshot(screen, new File("target/screen.png"));
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Host.texts(screen))
			System.out.println("  " + text);
		assertEquals("GateWayConnect", screen.getClass().getSimpleName());
	}
}
