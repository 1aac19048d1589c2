package jp.selvedex.mbg.appradio.AppRadioLauncher.ApkFilter;

import android.content.pm.PackageInfo;

/**
 * Types shared by the installed-app filters.
 */
public class Filter {

	/** One installed package a filter let through. */
	public static class PackageInfoWrap {
		public PackageInfo packageInfo;

		public PackageInfoWrap(PackageInfo packageInfo) {
			this.packageInfo = packageInfo;
		}
	}
}
