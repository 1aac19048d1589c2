/*
 * Exercises the favourites store: its default set, edits made to the very list it hands out,
 * saving, and how public mode sets private entries aside and brings them back. setUp installs one
 * labelled package, then calls setDefaultFavouriteApp before loadFavouriteApp, the same order
 * every reload here uses. An app added by its label is stored under its package name. Reloading
 * through a new instance checks what was saved.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites strip: defaults, add/move/delete on the live list, saving, and public mode. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteAppUtilsTest {

	private Context context;
	private FavouriteAppUtils utils;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PackageInfo nav = new PackageInfo();
		nav.packageName = "com.example.nav";
		nav.applicationInfo = new ApplicationInfo();
		nav.applicationInfo.packageName = nav.packageName;
		nav.applicationInfo.nonLocalizedLabel = "Nav";
		// The label Nav lets addFavouriteItem take the label and store com.example.nav, as the
		// live list shows.
		shadowOf(context.getPackageManager()).installPackage(nav);
		utils = new FavouriteAppUtils();
		utils.setDefaultFavouriteApp();
		utils.loadFavouriteApp();
	}

	@Test
	public void addMoveDeleteAreKeptInTheLiveListAndSaved() {
		assertEquals(Arrays.asList("Compatible Apps", "Maps", "Contacts"), utils.getFavouriteNameList());
		// The returned list is the store's own instance, not a copy: later edits show up in it,
		// and assertSame checks this again below.
		ArrayList<String> live = utils.getFavouriteNameList();
		utils.deleteFavouriteItem("Maps");
		utils.addFavouriteItem("Nav");
		assertEquals(Arrays.asList("Compatible Apps", "Contacts", "com.example.nav"), live);
		assertTrue(utils.isFavouriteApp("Nav"));
		// Moving an existing entry to index 0 takes it out of its old place. Index 9, past the end
		// of three entries, leaves Contacts last without an error.
		utils.addFavouriteItemToPos("com.example.nav", 0);
		utils.addFavouriteItemToPos("Contacts", 9);
		assertSame(live, utils.getFavouriteNameList());
		assertEquals(Arrays.asList("com.example.nav", "Compatible Apps", "Contacts"), live);

		FavouriteAppUtils reloaded = new FavouriteAppUtils();
		reloaded.setDefaultFavouriteApp();
		reloaded.loadFavouriteApp();
		assertEquals(live, reloaded.getFavouriteNameList());
	}

	@Test
	public void publicModePutsPrivateTilesAsideAndBringsThemBack() {
		// With public mode on, the two calls leave Contacts in the ghost list and the strip with
		// the two public defaults.
		setPublicMode(true);
		utils.saveAndRestorePublicAppIndex();
		utils.restoreGhostFavApp();
		assertEquals(Arrays.asList("Compatible Apps", "Maps"), utils.getFavouriteNameList());
		assertEquals(Collections.singletonList("Contacts"), utils.getGhostFavAppName());

		// With public mode off, the same two calls put Contacts back at the end and empty the
		// ghost list.
		setPublicMode(false);
		utils.saveAndRestorePublicAppIndex();
		utils.restoreGhostFavApp();
		assertEquals(Arrays.asList("Compatible Apps", "Maps", "Contacts"), utils.getFavouriteNameList());
		assertTrue(utils.getGhostFavAppName().isEmpty());

		// back in public mode the strip fills up, so Contacts no longer fits and goes to the trash
		setPublicMode(true);
		utils.saveAndRestorePublicAppIndex();
		utils.addFavouriteItem("Nav");
		setPublicMode(false);
		utils.saveAndRestorePublicAppIndex();
		assertEquals(Arrays.asList("Compatible Apps", "Maps", "com.example.nav"), utils.getFavouriteNameList());
		assertEquals(Collections.singletonList("Contacts"), utils.getTrashFavAppName());
		// Clearing the trash must persist: loadFavouriteApp reads it back and finds it empty.
		utils.clearTrashFavAppName();
		utils.loadFavouriteApp();
		assertTrue(utils.getTrashFavAppName().isEmpty());
	}

	private void setPublicMode(boolean on) {
		// commit writes synchronously, so the store's next call reads the new mode.
		context.getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit().putBoolean("PUBLIC_MODE", on).commit();
	}
}
