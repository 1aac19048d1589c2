/*
 * Checks the recent-apps store on its own: adding reorders and caps the list, each change is
 * saved, and entries for apps that are not installed can be filtered out. Each test writes through
 * one AppHistoryUtils and reads through a second one after loadAppHistory, so the assertions see
 * storage and not memory.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recent-apps history: newest last, at most 5, saved, and cleaned of removed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppHistoryUtilsTest {

	@Test
	public void addMakesNewestKeepsFiveAndIsSaved() {
		AppHistoryUtils history = new AppHistoryUtils();
		history.loadAppHistory();
		for (String name : new String[] {"a", "b", "c", "d", "e", "f"}) {
			history.addHistroyItem(name);
		}
		// Adding an entry that is already present moves it to the end instead of duplicating it.
		// After a..f the list is b,c,d,e,f, with a dropped as the sixth arrives, and then c moves
		// from second place to last.
		history.addHistroyItem("c");
		assertEquals(Arrays.asList("b", "d", "e", "f", "c"), history.getHistoryNameList());

		AppHistoryUtils reloaded = new AppHistoryUtils();
		reloaded.loadAppHistory();
		assertEquals(history.getHistoryNameList(), reloaded.getHistoryNameList());
	}

	@Test
	public void deleteAndFilterDropEntriesForGood() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		AppHistoryUtils history = new AppHistoryUtils();
		history.loadAppHistory();
		for (String name : new String[] {"Maps", "com.example.removed", "com.example.installed", "Photos"}) {
			history.addHistroyItem(name);
		}
		// The filter keeps the built-in names Maps and Photos and the installed package, and drops
		// com.example.removed, which was never installed. The delete then removes Photos by name,
		// and the reload shows that both changes were saved.
		history.filterUnavailableHistory();
		history.deleteHistoryItem("Photos");

		AppHistoryUtils reloaded = new AppHistoryUtils();
		reloaded.loadAppHistory();
		assertEquals(Arrays.asList("Maps", "com.example.installed"), reloaded.getHistoryNameList());
	}
}
