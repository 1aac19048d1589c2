/*
 * Application class that holds the preferences file name also read by the auto-boot receiver.
 */
package jp.selvedex.mbg.appradio.AppRadioService.app;

import android.app.Application;

public class ExtScreenEventApp extends Application {
	
	final public static String SharedPreferenceName = "jp.appradio.extdevice.service";

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
