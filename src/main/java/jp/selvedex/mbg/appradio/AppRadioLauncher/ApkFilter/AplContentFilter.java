package jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.BindedAppListActivity;

/**
 * The installed apps the launcher lists: other apps that can be launched and that ask for one of
 * the head-unit link permissions (advanced app mode, AV app control, AAM2).
 */
public class AplContentFilter extends Filter {

	private static final List<String> LINK_PERMISSIONS = Arrays.asList(
			BindedAppListActivity.PERMISSION_ADVANCED_APPMODE,
			BindedAppListActivity.PERMISSION_AV_APP_CTRL_MODE,
			BindedAppListActivity.PERMISSION_AAM2_APPMODE);

	public List<PackageInfoWrap> getPackageInfos(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfoWrap> list = new ArrayList<PackageInfoWrap>();
		for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			if (!info.packageName.equals(context.getPackageName()) && asksLinkPermission(info)
					&& pm.getLaunchIntentForPackage(info.packageName) != null) {
				list.add(new PackageInfoWrap(info));
			}
		}
		return list;
	}

	private static boolean asksLinkPermission(PackageInfo info) {
		if (info.requestedPermissions != null) {
			for (String permission : info.requestedPermissions) {
				if (LINK_PERMISSIONS.contains(permission)) {
					return true;
				}
			}
		}
		return false;
	}
}
