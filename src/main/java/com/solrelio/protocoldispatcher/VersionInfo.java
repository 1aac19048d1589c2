package com.solrelio.protocoldispatcher;

/**
 * This class contains the version information of the library
 */
class VersionInfo
{
	public static String BUILD_DATE = "2018/1/8 7:31:50";
	public static String REVISION = "849";
	/**
	 * VERSION joins VERSION_MAJOR, VERSION_MINOR and REVISION with dots.
	 */
	public static String VERSION = "0.47.849";
	public static String VERSION_MAJOR = "0";
	public static String VERSION_MINOR = "47";
}
