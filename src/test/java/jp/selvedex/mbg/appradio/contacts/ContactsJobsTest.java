/*
 * Drives the contacts screens from MainActivity's Contacts tile under Robolectric. GreenMail
 * receives mail on a dynamic SMTP port, which reaches the app through the mail.smtp.host and
 * mail.smtp.port system properties. Tests fill ContactsProviderStandIn before launching, move
 * between screens with Host.follow, and confirm dialogs through ok. The helpers shown and tile
 * reach private members of ContactsListActivity and MainActivity by reflection, so they depend on
 * those names. share simulates a GPS fix before tapping the share row, so mailed bodies carry that
 * position.
 */
package jp.selvedex.mbg.appradio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.common.Encryptor;
import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Contacts from MainActivity's Contacts tile: groups, the list and its voice search, a contact's page, a call, an
 * address shown in the navigation app or handed to the map, and the current position mailed to the contact through
 * the mail account saved on its screen; the contacts provider, the geocoder's lookup and GreenMail stand in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	/**
	 * Started per test with the user and password that enterAccount must match, via driver and
	 * secret, for the login to be accepted.
	 */
	private GreenMail greenMail;

	@Before
	public void setUp() {
		// A dynamic port avoids clashes; the port chosen is read back for the system property
		// below.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser("driver@gmail.com", "secret");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@After
	public void tearDown() {
		// Cleared so that code in later tests does not pick up this test's stopped server.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		greenMail.stop();
	}

	@Test
	public void contactPageCallsAndMailsMyPositionAfterTheAccountIsSaved() throws Exception {
		// One contact with one mail address, so sharing needs no address picker.
		ContactsListActivity list = openContacts("hanako@example.com");
		assertTrue(Host.texts(list).contains("Hanako Sato"));

		ContactsInfoActivity info = (ContactsInfoActivity) openRow(list, 0);
		List<String> texts = Host.texts(info);
		assertTrue(texts.toString(), texts.contains("0312345678") && texts.contains("hanako@example.com")
				&& texts.contains("www.hanako.example.com"));
		ListView rows = findList(info.getWindow().getDecorView());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Intent call = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel://0312345678", call.getDataString());

		// no account yet: the caution leads to the account screen, which checks the login and saves it encrypted
		share(info);
		ok();
		// The caution's OK opens AccountSettingActivity, which finishes once the login is
		// accepted.
		AccountSettingActivity account = (AccountSettingActivity) Host.follow(info);
		enterAccount(account, "driver", "secret");
		assertTrue(Host.waitUntil(account::isFinishing, 10000));
		SharedPreferences saved = Host.app().getSharedPreferences("email_sender_user_info", Context.MODE_PRIVATE);
		assertTrue(saved.getBoolean("hasEncrypted", false));
		// The saved name is hex that a fresh Encryptor decrypts; trim is needed, as in
		// EncryptorTest.
		assertEquals("driver", new String(new Encryptor().decrypt(saved.getString("name", ""))).trim());

		share(info);
		ok();
		// With the account saved, share and OK send the mail directly; the wait ends once exactly
		// one message has arrived.
		assertTrue(Host.waitUntil(() -> greenMail.getReceivedMessages().length == 1, 10000));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("hanako@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("driver@gmail.com", mail.getFrom()[0].toString());
		// The first part of the multipart mail is the text, with a map link built from share's
		// fix.
		String body = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		assertTrue(body, body.contains("maps.google.com/maps?q=35.68"));
	}

	@Test
	public void severalAddressesGoThroughThePickerAndAWrongAccountIsRefused() throws Exception {
		// Two mail addresses, so once the account is saved, sharing goes through
		// MailAddressListActivity.
		ContactsListActivity list = openContacts("hanako@example.com", "sato@example.com");
		ContactsInfoActivity info = (ContactsInfoActivity) openRow(list, 0);
		share(info);
		ok();
		AccountSettingActivity account = (AccountSettingActivity) Host.follow(info);
		enterAccount(account, "driver", "wrong");
		// A refused login raises a dialog with STR_01_06_05_ID_12 and leaves the screen open for
		// another try.
		assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& account.getString(R.string.STR_01_06_05_ID_12).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		assertFalse(account.isFinishing());
		enterAccount(account, "driver", "secret");
		assertTrue(Host.waitUntil(account::isFinishing, 10000));

		share(info);
		// With the account saved, share now opens the address picker instead of the caution.
		MailAddressListActivity picker = (MailAddressListActivity) Host.follow(info);
		assertTrue(Host.texts(picker).contains("sato@example.com"));
		// Row 1 picks the second address; each pick followed by OK sends one mail, so the count
		// goes to 1 and then 2.
		openRow(picker, 1);
		ok();
		assertTrue(Host.waitUntil(() -> greenMail.getReceivedMessages().length == 1, 10000));
		assertEquals("sato@example.com", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		openRow(picker, 0);
		ok();
		assertTrue("a second address is sent too", Host.waitUntil(() -> greenMail.getReceivedMessages().length == 2, 10000));
		assertEquals("hanako@example.com", greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
	}

	@Test
	public void groupsLimitTheListAndAGroupScreenWithOnlyAllGoesStraightToIt() throws Exception {
		ContactsProviderStandIn.install("Hanako Sato", "0312345678", "1-1 Marunouchi");
		// The Work group has no members, so only All would be shown, and the tile opens the
		// contacts list directly.
		ContactsProviderStandIn.group("Work");
		MainActivity main = launch();
		ContactsListActivity all = shown(tap(main, "Contacts"));
		assertTrue(Host.texts(all).contains("Hanako Sato"));
		// Back on a list reached without the group screen starts no other activity.
		all.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull("only All: Back leaves without the group screen", shadowOf(Host.app()).getNextStartedActivity());

		// a group gets a member: the group screen is back, and Back from its list returns to it
		ContactsProviderStandIn.contact("Taro Yamada", "Family");
		// Family now has a member, so the tile opens GroupListActivity listing All
		// (STR_01_06_01_ID_01) and Family.
		GroupListActivity groups = (GroupListActivity) tap(main, "Contacts");
		assertTrue(Host.texts(groups).containsAll(Arrays.asList(groups.getString(R.string.STR_01_06_01_ID_01), "Family")));
		// Row 1 is Family; its list is titled with the group's name and holds only its member.
		ContactsListActivity family = shown(openRow(groups, 1));
		assertEquals("Family", family.getTitle().toString());
		assertTrue(Host.texts(family).contains("Taro Yamada") && !Host.texts(family).contains("Hanako Sato"));
		family.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from a group's list starts GroupListActivity again.
		assertEquals(GroupListActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSpokenNameFiltersTheList() throws Exception {
		ContactsProviderStandIn.install("Hanako Sato", "0312345678", "1-1 Marunouchi");
		ContactsProviderStandIn.contact("Taro Yamada");
		ContactsListActivity list = shown(tap(launch(), "Contacts"));
		// The voice button creates a SpeechRecognizer; feeding its latest shadow a one-word result
		// fills the search field and filters the list.
		list.findViewById(R.id.voice_button_show).performClick();
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("taro")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		Host.idle();
		assertEquals("taro", ((EditText) list.findViewById(R.id.edit_search_center)).getText().toString());
		assertTrue(Host.texts(list).contains("Taro Yamada") && !Host.texts(list).contains("Hanako Sato"));
	}

	@Test
	@Config(shadows = NameGeocoder.class)
	public void anAddressOpensTheNavigationAppAtItsPlace() throws Exception {
		// NameGeocoder shadows the geocoder for this test only, placing the contact's address at
		// 35.681236, 139.767125.
		ContactsInfoActivity info = (ContactsInfoActivity) openRow(openContacts("hanako@example.com"), 0);
		tapAddress(info);
		// Without the navigation package installed, tapping the address shows STR_01_06_03_ID_21.
		assertEquals("not installed", info.getString(R.string.STR_01_06_03_ID_21),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PackageInfo navi = new PackageInfo();
		navi.packageName = "jp.docomoDriveNet.navi";
		// Once a package of that name is installed, the next tap starts a showpoint intent
		// carrying the geocoded point.
		shadowOf(Host.app().getPackageManager()).installPackage(navi);
		tapAddress(info);
		Intent[] show = new Intent[1];
		// Polled rather than read at once, using the one-element array so the lambda can keep the
		// intent.
		assertTrue(Host.waitUntil(() -> (show[0] = shadowOf(Host.app()).getNextStartedActivity()) != null, 10000));
		assertEquals("ddn.intent.action.showpoint", show[0].getAction());
		assertEquals("point:35.681236,139.767125", show[0].getDataString());
	}

	@Test
	public void anAddressChosenForTheMapBecomesItsDestination() throws Exception {
		ContactsProviderStandIn.install("Hanako Sato", "0312345678", "1-1 Marunouchi", "hanako@example.com");
		MainActivity main = launch();
		tile(main, "Maps").performClick();
		// The Maps tile's started intent builds the map screen by hand; setup takes it through
		// create, start and resume.
		ActivityController<AndroidStyleMainMapActivity> map = Robolectric.buildActivity(AndroidStyleMainMapActivity.class,
				shadowOf(Host.app()).getNextStartedActivity()).setup();
		try {
			Host.follow(main);
			// The direction menu and ButtonEnd open a chooser, and the item equal to Contacts is
			// clicked, which opens the contacts list for the map.
			shadowOf(map.get()).clickMenuItem(AndroidStyleMainMapActivity.DIRECTION_MENU);
			map.get().findViewById(R.id.ButtonEnd).performClick();
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++)
				if ("Contacts".equals(chooser.getListView().getAdapter().getItem(i)))
					shadowOf(chooser).clickOnItem(i);
			ContactsListActivity list = shown(Host.follow(map.get()));
			ContactsInfoActivity info = (ContactsInfoActivity) openRow(list, 0);
			tapAddress(info);
			// From the map, tapping the address finishes the page with a result; the list is
			// handed that result by hand and finishes in turn.
			assertTrue(info.isFinishing());
			shadowOf(list).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
			assertTrue(list.isFinishing());
			assertEquals("Chiyoda 1-1 Marunouchi", ((EditText) map.get().findViewById(R.id.editTextEnd)).getText().toString());
		} finally {
			// The map controller is torn down even when an assertion above fails.
			map.pause().stop().destroy();
		}
	}

	/** The platform geocoder's network lookup: the contact's street is at Tokyo station. */
	@Implements(Geocoder.class)
	public static class NameGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address place = new Address(Locale.JAPAN);
			place.setLatitude(35.681236);
			place.setLongitude(139.767125);
			return name.contains("1-1 Marunouchi") ? Collections.singletonList(place) : Collections.<Address>emptyList();
		}
	}

	/** The host, one contact in the provider, a GPS fix, and MainActivity's Contacts tile tapped. */
	private static ContactsListActivity openContacts(String... mails) throws Exception {
		// The street given here is the one NameGeocoder resolves.
		ContactsProviderStandIn.install("Hanako Sato", "0312345678", "1-1 Marunouchi", mails);
		return shown(tap(launch(), "Contacts"));
	}

	/** The host and MainActivity with the head unit in advanced mode. */
	private static MainActivity launch() {
		Host.prepare();
		// Grants up front the permissions the contacts, call, voice and location steps use.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		Host.advancedMode(8194);
		return Host.startHome();
	}

	/**
	 * The contacts list as a phone shows it: Robolectric's AsyncQueryHandler answers inside startQuery, before
	 * onCreate sets the group adapter; a phone answers after onCreate: the answer is applied again in that order.
	 */
	private static ContactsListActivity shown(Activity screen) throws Exception {
		ContactsListActivity list = (ContactsListActivity) screen;
		// setAdapter and mContacts are private and reached by reflection; the contacts already
		// loaded are passed back in.
		Method apply = ContactsListActivity.class.getDeclaredMethod("setAdapter", ArrayList.class);
		apply.setAccessible(true);
		apply.invoke(list, field(list, "mContacts"));
		Host.idle();
		return list;
	}

	/** Taps a tile of MainActivity's favourites strip and gives the screen it opens. */
	private static Activity tap(MainActivity main, String app) throws Exception {
		tile(main, app).performClick();
		return Host.follow(main);
	}

	/** A tile of MainActivity's favourites strip (where it is on a first start). */
	private static View tile(MainActivity main, String app) throws Exception {
		// The app name's index in mFavouriteAppNameList picks the view id; an unknown name gives
		// indexOf -1, and the array access throws.
		List<?> names = (List<?>) field(main, "mFavouriteAppNameList");
		int[] ids = (int[]) field(main, "mFavAppIconViewId");
		return ((View) field(main, "mFavAppIconArea")).findViewById(ids[names.indexOf(app)]);
	}

	/** Taps the contact's (only) address row, the last before the share row if there is one. */
	private static void tapAddress(ContactsInfoActivity info) {
		ListView lv = findList(info.getWindow().getDecorView());
		// The address row is second from the end when a share row follows it, and last when opened
		// from the map. With 5 rows, that is row 3, or row 4 from the map.
		int row = lv.getAdapter().getCount() - (info.isFromMap() ? 1 : 2);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Host.idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps a row of the screen's list and gives the screen it opened (or the same one). */
	private static Activity openRow(Activity screen, int position) {
		ListView lv = findList(screen.getWindow().getDecorView());
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Host.idle();
		return Host.follow(screen);
	}

	private static ListView findList(View v) {
		// Depth-first: returns the first ListView in child order, or null when the tree has none.
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The share row at the end of the contact's page, with a GPS fix at Tokyo station. */
	private static void share(ContactsInfoActivity info) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.681236);
		fix.setLongitude(139.767125);
		// The fix is simulated before the tap, at the point NameGeocoder also uses, so the screen
		// has a position to mail.
		shadowOf((LocationManager) info.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ListView lv = findList(info.getWindow().getDecorView());
		// The share row is the last row; its button is found inside the view the adapter builds
		// for it.
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		row.findViewById(R.id.info_share_button).performClick();
		Host.idle();
	}

	private static void ok() {
		// Positive button of the latest dialog, then idle so whatever it starts runs before the
		// next step.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void enterAccount(AccountSettingActivity account, String name, String password) {
		((EditText) account.findViewById(R.id.username_edit)).setText(name);
		((EditText) account.findViewById(R.id.password_edit)).setText(password);
		// Returns at once after the tap; callers then wait on isFinishing or the refusal dialog.
		account.findViewById(R.id.account_setting_ok_button).performClick();
	}
}
