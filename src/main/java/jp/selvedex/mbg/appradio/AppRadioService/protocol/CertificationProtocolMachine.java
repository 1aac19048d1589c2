package jp.selvedex.mbg.appradio.AppRadioService.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The head-unit-compatible apps that registered through the kit: certified ones (with a certificate)
 * have priority, uncertified ones are only known. An app is taken off when it unbinds.
 */
public class CertificationProtocolMachine {

	private static final CertificationProtocolMachine sInstance = new CertificationProtocolMachine();

	/** package name -> certified (priority) */
	private final Map<String, Boolean> mApps = new HashMap<String, Boolean>();

	public static CertificationProtocolMachine instance() {
		return sInstance;
	}

	public boolean processCertifcate(String cert, String pkg, String passWord) {
		return record(cert, pkg, true);
	}

	public boolean processUnCertifcateApl(String identify, String pkg, String passWord) {
		return record(identify, pkg, false);
	}

	public synchronized boolean isAplPriority(String pkg) {
		return Boolean.TRUE.equals(mApps.get(pkg));
	}

	public synchronized boolean is3rdpart(String pkg) {
		return mApps.containsKey(pkg);
	}

	public synchronized void takeOffApl(String pkg) {
		mApps.remove(pkg);
	}

	private synchronized boolean record(String id, String pkg, boolean certified) {
		if (id == null || id.length() == 0 || pkg == null || pkg.length() == 0)
			return false;
		mApps.put(pkg, certified);
		return true;
	}
}
