package jp.selvedex.mbg.appradio.AAM2Service.protocol;

import java.util.HashMap;

/**
 * The third-party apps that announced themselves to the service (ISppControl.setCertifiedPriority /
 * setUnCertifiedPriority), by package. A certified app has priority: in front, the phone reports it to the
 * head unit as the app in charge.
 */
public class CertificationProtocolMachine {

	private static final CertificationProtocolMachine s_instance = new CertificationProtocolMachine();

	/** package -> certified (has priority) */
	private final HashMap<String, Boolean> mApps = new HashMap<String, Boolean>();

	public static CertificationProtocolMachine instance() {
		return s_instance;
	}

	/** Registers the app named by statusId (its package) as certified; false without a package. */
	public synchronized boolean processCertifcate(String touchId, String statusId, String arrivalTime) {
		return register(statusId, true);
	}

	/** Registers the app named by statusId (its package) as a third-party app without priority. */
	public synchronized boolean processUnCertifcateApl(String touchId, String statusId, String arrivalTime) {
		return register(statusId, false);
	}

	private boolean register(String pkg, boolean certified) {
		if (pkg == null || pkg.length() == 0) {
			return false;
		}
		mApps.put(pkg, certified);
		return true;
	}

	public synchronized boolean is3rdpart(String pkg) {
		return mApps.containsKey(pkg);
	}

	public synchronized boolean isAplPriority(String pkg) {
		return Boolean.TRUE.equals(mApps.get(pkg));
	}

	public synchronized void takeOffApl(String pkg) {
		mApps.remove(pkg);
	}
}
