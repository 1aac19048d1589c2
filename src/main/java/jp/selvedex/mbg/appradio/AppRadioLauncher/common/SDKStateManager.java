package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.AAM2DeviceServiceIF;
import jp.selvedex.ce.aam2.AAM2Kit.AAM2Kit;
import jp.selvedex.mbg.pioneerkit.ExtDeviceServiceIF;
import jp.selvedex.mbg.pioneerkit.PioneerKit;

/**
 * The launcher's view of both kits: the state their listeners last reported (advanced app mode,
 * driving, head-unit spec, location), the kit event log, and the kits' settings calls.
 */
public class SDKStateManager {

	private static final int LOG_BUFFER_MAX = 10240;

	private static volatile boolean sAdvancedAppMode = false;
	private static volatile boolean sDriveStopping = true;
	private static volatile int sExtDeviceID = 0;
	private static volatile int sLocationDevice = 0;
	private static volatile int sConnectedMode = 0;
	private static volatile cmLocation sLocation = null;
	private static List<String> sLogBuffer = null;
	private static int sLogBufferSize = 0;

	public static boolean pIsAdvancedAppMode() {
		return sAdvancedAppMode;
	}

	/** true while the car is stopped; true until a head unit reports otherwise. */
	public static boolean pIsDriveStopping() {
		return sDriveStopping;
	}

	/** The head unit's model id, 0 while unknown. */
	public static int getExtDeviceID() {
		return sExtDeviceID;
	}

	/** 0 when the head unit has no location device. */
	public static int getLocationDevice() {
		return sLocationDevice;
	}

	/** 0 advanced app mode unit (or none), 1 AV app control unit. */
	public static int getConnectedMode() {
		return sConnectedMode;
	}

	/** The head unit's last location, null if none came. */
	public static cmLocation getlocation() {
		return sLocation;
	}

	public static void setAdvancedAppMode(boolean on) {
		sAdvancedAppMode = on;
		addLog("AdvancedAppMode " + on);
	}

	public static void setSpecInfo(int extDeviceID, int locationDevice, int connectedMode) {
		sExtDeviceID = extDeviceID;
		sLocationDevice = locationDevice;
		sConnectedMode = connectedMode;
		addLog("SpecInfo id=" + extDeviceID + " location=" + locationDevice + " mode=" + connectedMode);
	}

	public static void setDriveStopping(boolean stopping) {
		sDriveStopping = stopping;
		addLog("DriveStopping " + stopping);
	}

	public static void setLocation(cmLocation location) {
		sLocation = location;
	}

	/** Keeps the kit event log (about 10 KB, oldest lines dropped) while on; off drops it. */
	public static synchronized void pSetIsSaveLogBufferStatus(boolean on) {
		if (on && sLogBuffer == null) {
			sLogBuffer = new ArrayList<String>();
			sLogBufferSize = 0;
		} else if (!on) {
			sLogBuffer = null;
		}
	}

	/** The live log buffer (callers empty it once shown), null while logging is off. */
	public static synchronized List<String> pgetLogcat() {
		return sLogBuffer;
	}

	public static synchronized void addLog(String line) {
		if (sLogBuffer == null) {
			return;
		}
		if (sLogBuffer.isEmpty()) {
			sLogBufferSize = 0;
		}
		String log = System.currentTimeMillis() + "," + line + "\n";
		sLogBuffer.add(log);
		sLogBufferSize += log.length();
		while (sLogBufferSize > LOG_BUFFER_MAX && sLogBuffer.size() > 1) {
			sLogBufferSize -= sLogBuffer.remove(0).length();
		}
	}

	public static void pSetSppNotification(int onOff) {
		ExtDeviceServiceIF.setSppNotification(onOff);
	}

	public static void pSetAAM2Notification(int onOff) {
		AAM2DeviceServiceIF.setSppNotification(onOff);
	}

	/** Packages bound to either service. */
	public static List<String> pGetBindedAppList() {
		ArrayList<String> list = new ArrayList<String>();
		List<String> aam1 = PioneerKit.pGetBindedAppList();
		List<String> aam2 = AAM2Kit.pGetBindedAppList();
		if (aam1 != null) {
			list.addAll(aam1);
		}
		if (aam2 != null) {
			for (String pkg : aam2) {
				if (!list.contains(pkg)) {
					list.add(pkg);
				}
			}
		}
		return list;
	}

	public static String pGetAAM2BindedAppSDKVersion(String packageName) {
		return AAM2Kit.pGetBindedAppSDKVersion(packageName);
	}

	public static String pGetBindedAppWebLinkSDKVersion(String packageName) {
		return AAM2Kit.pGetBindedAppWebLinkSDKVersion(packageName);
	}

	public static String pGetAAM1BindedAppSDKVersion(String packageName) {
		return PioneerKit.pGetBindedAppSDKVersion(packageName);
	}

	/** The SPP service's Bluetooth traffic log (file bt_log.txt of the service). */
	public static void pSetBTLogSwitch(boolean on) {
		PioneerKit.pSetBTLogSwitch(on);
		addLog("BTLogSwitch " + on);
	}

	/** Both services' voice-recognition test mode. */
	public static void pSetGoogleVRTestMode(boolean on) {
		PioneerKit.pSetGoogleVRTestMode(on);
		AAM2Kit.pSetGoogleVRTestMode(on);
		addLog("GoogleVRTestMode " + on);
	}
}
