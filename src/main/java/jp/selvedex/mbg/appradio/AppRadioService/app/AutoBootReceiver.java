/*
 * When a broadcast arrives, starts ExtScreenService only if the AUTOSTART_BOOT flag in the service
 * preferences is true (default false), using startForegroundService on Android O and later.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AutoBootReceiver extends BroadcastReceiver {
	
	/**
	 * The fallback used when the flag was never written, so auto start stays off until it is
	 * enabled.
	 */
	private boolean AUTO_BOOT = false;
	public static final String AUTOSTART_BOOT = "AUTOSTART_BOOT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// the service's auto-boot setting (ISppControl.setServiceAutoBoot) decides
		if (!context.getSharedPreferences("jp.appradio.extdevice.service", Context.MODE_PRIVATE).getBoolean(AUTOSTART_BOOT, AUTO_BOOT))
			return;

		Intent intentStartExtService = new Intent(context, ExtScreenService.class);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(intentStartExtService);
		} else {
			context.startForegroundService(intentStartExtService);
		}

	}

}
