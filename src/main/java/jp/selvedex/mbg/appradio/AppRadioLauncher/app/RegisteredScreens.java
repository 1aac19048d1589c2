/*
 * Holds one reference per screen kind, each set by its reg method and cleared by its unreg method.
 * The listener subclasses read these fields directly, through package access, when they fan events
 * out. Null means no screen of that kind is registered, and the listeners then skip it.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.MainActivity;
import jp.selvedex.mbg.appradio.Photo.SettingPreference;
import jp.selvedex.mbg.appradio.contacts.ContactsInfoActivity;
import jp.selvedex.mbg.appradio.contacts.ContactsListActivity;
import jp.selvedex.mbg.appradio.map.AndroidStyleMainMapActivity;
import jp.selvedex.mbg.appradio.map.searchlistActivity;

/** The screens registered for head-unit events, shared by RequiredListener and AAM2RequiredListener (one per kit). */
abstract class RegisteredScreens {

	/**
	 * The current BaseActivity; it receives mode and certification events.
	 */
	BaseActivity mActivity;
	OpeningActivity mOpeningActivity;
	MainActivity mMainActivity;
	SettingPreference mPreferenceActivity;
	ContactsListActivity mContactsListActivity;
	ContactsInfoActivity mContactActivity;
	searchlistActivity mSearchlistActivity;
	AndroidStyleMainMapActivity<?> mMapActivity;
	AndroidStyleMainMapActivity<?> mAndroidStyleMainMapActivity;

	/**
	 * Replaces any earlier activity without telling it.
	 */
	public void reg(BaseActivity activity) {
		mActivity = activity;
	}

	public void unreg(BaseActivity activity) {
		// Only the registered activity can clear itself, so a late unreg from an older screen does
		// not remove a newer one registered after it.
		if (mActivity == activity) {
			mActivity = null;
		}
	}

	public void regOpeningActivity(OpeningActivity activity) {
		mOpeningActivity = activity;
	}

	/**
	 * Clears unconditionally, unlike unreg, and so do the other unreg methods below: whatever
	 * screen is registered is dropped.
	 */
	public void unregOpeningActivity() {
		mOpeningActivity = null;
	}

	public void regMainActivity(MainActivity activity) {
		mMainActivity = activity;
	}

	public void unregMainActivity() {
		mMainActivity = null;
	}

	public void regPreferenceActivity(SettingPreference activity) {
		mPreferenceActivity = activity;
	}

	public void unregPreferenceActivity() {
		mPreferenceActivity = null;
	}

	public void regContactsListActivity(ContactsListActivity activity) {
		mContactsListActivity = activity;
	}

	public void unregContactsListActivity() {
		mContactsListActivity = null;
	}

	public void regContactActivity(ContactsInfoActivity activity) {
		mContactActivity = activity;
	}

	public void unregContactActivity() {
		mContactActivity = null;
	}

	public void regSearchlistActivity(searchlistActivity activity) {
		mSearchlistActivity = activity;
	}

	public void unregSearchlistActivity() {
		mSearchlistActivity = null;
	}

	/** The map while it wants the head unit's locations. */
	public void regMapActivity(AndroidStyleMainMapActivity<?> activity) {
		mMapActivity = activity;
	}

	public void unregMapActivity() {
		mMapActivity = null;
	}

	/** The map while it is in front: mode, parking and voice-recognition events. */
	public void regAndroidStyleMainMapActivity(AndroidStyleMainMapActivity<?> activity) {
		mAndroidStyleMainMapActivity = activity;
	}

	public void unregAndroidStyleMainMapActivity() {
		mAndroidStyleMainMapActivity = null;
	}
}
