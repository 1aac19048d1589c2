/*
 * Broadcast receiver that, on every broadcast it gets, re-reads the package list from
 * AplContentFilter and sends a com.pset.extscreenevent.app.AppsChanged broadcast only when the
 * entry count differs from the count kept in a static field. A null list counts as zero entries.
 * Only the count is compared, so a change that leaves the count the same sends nothing.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.AplContentFilter;
import jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter.Filter;

//--------------------------------------------------------------------------------
//## PackageChangeReceiver #

public class PackageChangeReceiver extends BroadcastReceiver {

    //---- フィールド ----
    private static int mAppsCount = -1;

    //---- メソッド ----
    @Override
    public void onReceive(Context context, Intent intent) {
        // インストールされているアプリを調べる
        List<Filter.PackageInfoWrap> packageAllList =
            (new AplContentFilter()).getPackageInfos(context);

        // 取得できなかった場合は件数0として扱う
        if (packageAllList == null) {
            // mAppsCount starts at -1, so even a first null result broadcasts once and then
            // records 0; later null results stay silent until a non-null list changes the count.
            if (mAppsCount != 0) {
                Intent intentAppsChanged = new Intent();
                intentAppsChanged.setAction("com.pset.extscreenevent.app.AppsChanged");
                context.sendBroadcast(intentAppsChanged);
                mAppsCount = 0;
            }
            return;
        }

        // 件数が前回と異なる場合のみ通知する
        if (mAppsCount != packageAllList.size()) {
            // アプリ一覧の変更をブロードキャストで通知する
            Intent intentAppsChanged = new Intent();
            // On the first call the stored -1 never equals a size of zero or more, so a broadcast
            // is always sent then. For example, 42 entries followed later by 43 sends a second
            // broadcast.
            intentAppsChanged.setAction("com.pset.extscreenevent.app.AppsChanged");
            context.sendBroadcast(intentAppsChanged);
            mAppsCount = packageAllList.size();
        }
    }


} // class PackageChangeReceiver
// EOF
