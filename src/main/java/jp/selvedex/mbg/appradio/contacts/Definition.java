package jp.selvedex.mbg.appradio.contacts;

/**
 * Values the contacts screens share.
 */
public class Definition {
	/** Set by GroupListActivity when there is no group but "All contacts"; then Back from the list skips the group screen. */
	public static boolean bIsOnlyAllContactsGroup = false;
}
