/*
 * Starts ExtScreenService each time this receiver gets any broadcast, and does nothing else.
 */
package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

//アプリ起動システムを一本化させるため、ブート時はサービスデーモンを起動させるのみとする
public class AutoBootReceiver extends BroadcastReceiver {
	public static final String AUTOSTART_BOOT="AUTOSTART_BOOT";
	
	private boolean AUTO_BOOT=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, ExtScreenService.class);
		// From Android 8.0 an app in the background may not call startService, so
		// startForegroundService is used on those versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(service);
		}
		else
		{
			context.startForegroundService(service);
		}
	}
}
