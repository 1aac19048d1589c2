/*
 * Installs three packages in the shadow package manager and checks that AplContentFilter returns
 * only the package that both requests one of the link permissions named in BindedAppListActivity
 * and has a MAIN/LAUNCHER activity. Each package covers one case: both conditions met, the
 * permission without a launcher entry, or a launcher entry with an unrelated permission. The
 * install helper builds each case from a package name, a single requested permission and a flag
 * that says whether a launcher activity is registered. The result is compared as a list of package
 * names, so the order of entries and any duplicates would also fail the test.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher lists other launchable apps that ask for a head-unit link permission. */
@RunWith(RobolectricTestRunner.class)
public class AplContentFilterTest {

	@Test
	public void listsOnlyLaunchableAppsAskingForALinkPermission() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		// Meets both conditions, so it is the only package expected in the result.
		install(pm, "com.example.aam2", BindedAppListActivity.PERMISSION_AAM2_APPMODE, true);
		// Requests a link permission but has no launcher activity, so it is excluded.
		install(pm, "com.example.nolauncher", BindedAppListActivity.PERMISSION_ADVANCED_APPMODE, false);
		// Is launchable but requests an unrelated permission, so it is excluded.
		install(pm, "com.example.plain", "android.permission.INTERNET", true);

		List<String> listed = new ArrayList<String>();
		for (Filter.PackageInfoWrap wrap : new AplContentFilter().getPackageInfos(context)) {
			listed.add(wrap.packageInfo.packageName);
		}
		assertEquals(Collections.singletonList("com.example.aam2"), listed);
	}

	private static void install(ShadowPackageManager pm, String pkg, String permission, boolean launcher) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.requestedPermissions = new String[] {permission};
		pm.installPackage(info);
		// The activity is registered by component and then given a MAIN/LAUNCHER intent filter, so
		// launcher queries resolve to it. Without the filter, the package counts as not
		// launchable.
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}
}
