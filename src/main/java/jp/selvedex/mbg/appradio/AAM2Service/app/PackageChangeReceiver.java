/*
 * Reads the filtered app list on each broadcast and sends AppsChanged only when the app count
 * differs from the last count seen.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;

public class PackageChangeReceiver extends BroadcastReceiver {

	/**
	 * Static, so the count is shared across receiver instances in the process. The start value -1
	 * matches neither a null list (0) nor any list size, so the first broadcast always sends the
	 * event.
	 */
	private static int mAppsCount = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 変更があった場合のみイベントを送出する
		AplContentFilter filter = new AplContentFilter();
		List<Filter.PackageInfoWrap> apps = filter.getPackageInfos(context);
		// A null list counts as zero apps. Only counts are compared, so swapping one app for
		// another leaves the count unchanged and sends nothing.
		if (apps == null) {
			// アプリがない場合
			if (mAppsCount != 0) {
				Intent intentSend = new Intent();
				intentSend.setAction("com.pset.extscreenevent.app.AppsChanged");
				context.sendBroadcast(intentSend);
				mAppsCount = 0;
			}
		} else {
			// アプリがある場合
			if (mAppsCount != apps.size()) {
				Intent intentSend = new Intent();
				intentSend.setAction("com.pset.extscreenevent.app.AppsChanged");
				context.sendBroadcast(intentSend);
				mAppsCount = apps.size();
			}
		}
	}
}
