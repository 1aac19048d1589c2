/*
 * Serves an in-memory contacts table to code that queries the contacts authority under
 * Robolectric. install() resets the shared static state, writes the data rows of contact 1 and
 * registers the provider, so it must run before contact() or group() add to it. contact() raises
 * the current contact id and then adds a name row and membership rows, and group() hands out group
 * ids by title. query() picks the matching rows by the URI's path and returns them as a
 * MatrixCursor whose columns are every key any row has, plus a fixed set of extra columns.
 */
package jp.selvedex.mbg.appradio.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Stand-in for the phone's contacts provider: a contact with a number, mail addresses, a web site and an address, more named contacts, groups. */
public class ContactsProviderStandIn extends ContentProvider {
	/**
	 * One map per data row, keyed by column name; its _ID is its 1-based position in this list.
	 */
	private static final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	/**
	 * Title to group id. Insertion order is kept, so /groups lists the groups in the order they
	 * were first named.
	 */
	private static final Map<String, Integer> groups = new LinkedHashMap<String, Integer>();
	/**
	 * Contact id stamped on every row that row() adds.
	 */
	private static int contact;

	/** Registers the provider holding one contact (id 1) with the given mail addresses. */
	public static void install(String name, String phone, String street, String... mails) {
		// The lists are static and outlive a test, so each install starts from an empty table and
		// numbers ids from 1 again.
		rows.clear();
		groups.clear();
		contact = 1;
		row(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, ContactsContract.Data.DISPLAY_NAME, name,
				ContactsContract.Data.SORT_KEY_PRIMARY, name);
		row(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, Phone.TYPE_MOBILE);
		// One home Email row per address; with no addresses the contact has none.
		for (String mail : mails)
			row(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Email.DATA, mail, Email.TYPE, Email.TYPE_HOME);
		row(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, street,
				StructuredPostal.CITY, "Chiyoda", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		row(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE, Website.URL, "www.hanako.example.com");
		// Registration under ContactsContract.AUTHORITY comes after the rows exist, so contacts
		// URIs resolve here from then on.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	/** A group, without members until contacts are put in it. */
	public static int group(String title) {
		// A repeated title keeps its id: group("A") gives 1, group("B") gives 2, and group("A")
		// again gives 1.
		if (!groups.containsKey(title))
			groups.put(title, groups.size() + 1);
		return groups.get(title);
	}

	/** One more contact (name only), a member of the given groups. */
	public static void contact(String name, String... inGroups) {
		// Raised before the rows are written, so the name and the memberships carry the new id;
		// the first call after install gives 2.
		contact++;
		row(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, ContactsContract.Data.DISPLAY_NAME, name,
				ContactsContract.Data.SORT_KEY_PRIMARY, name);
		// group(g) creates any group not yet known, so naming a group here is enough.
		for (String g : inGroups)
			row(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, group(g));
	}

	/**
	 * kv alternates column name and value; an odd count throws on kv[i + 1].
	 */
	private static void row(Object... kv) {
		Map<String, Object> r = new HashMap<String, Object>();
		// Ids follow the order of addition (1, 2, 3, …), and CONTACT_ID and RAW_CONTACT_ID are
		// both the current contact.
		r.put(ContactsContract.Data._ID, rows.size() + 1);
		r.put(ContactsContract.Data.CONTACT_ID, contact);
		r.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		rows.add(r);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Only the path decides the answer; projection and sort are not read.
		String path = uri.getPath();
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		if (path.equals("/contacts")) {
			// /contacts gives one row: a copy of the first data row (install's name row) with _ID
			// 1 and HAS_PHONE_NUMBER 1, however many contacts were added. An empty table makes
			// rows.get(0) throw.
			Map<String, Object> c = new HashMap<String, Object>(rows.get(0));
			c.put(ContactsContract.Contacts._ID, 1);
			c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
			hits.add(c);
		} else if (path.equals("/groups")) {
			// Groups get their own two columns and return early instead of taking the shared
			// column set below.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE });
			for (Map.Entry<String, Integer> g : groups.entrySet())
				cursor.addRow(new Object[] { g.getValue(), g.getKey() });
			return cursor;
		} else if (path.startsWith("/data")) {
			// A suffix picks a mime type: ".../phones" gives Phone, ".../emails" gives Email,
			// ".../postals" gives StructuredPostal. Any other /data path leaves type null, and
			// then a row matches when the selection text contains its MIMETYPE and, if args are
			// given, when its DATA1 equals args[0].
			String type = path.endsWith("phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("emails") ? Email.CONTENT_ITEM_TYPE
					: path.endsWith("postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
			for (Map<String, Object> r : rows)
				if (type != null ? type.equals(r.get(ContactsContract.Data.MIMETYPE))
						: selection != null && selection.contains((String) r.get(ContactsContract.Data.MIMETYPE))
								&& (args == null || args[0].equals(String.valueOf(r.get(ContactsContract.Data.DATA1)))))
					hits.add(r);
		}
		// Columns are the union of all rows' keys in first-seen order, not only the hits' keys, so
		// every /data and /contacts cursor has the same columns.
		LinkedHashSet<String> columns = new LinkedHashSet<String>();
		for (Map<String, Object> r : rows)
			columns.addAll(r.keySet());
		// Fixed extra columns, so callers that read them find the column, with null in it.
		columns.addAll(java.util.Arrays.asList(ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Data.PHONETIC_NAME, StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.POSTCODE,
				ContactsContract.CommonDataKinds.Website.URL, ContactsContract.CommonDataKinds.Organization.TITLE));
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (Map<String, Object> r : hits) {
			List<Object> values = new ArrayList<Object>();
			// A row lacking a column gives null for it.
			for (String col : columns)
				values.add(r.get(col));
			cursor.addRow(values);
		}
		return cursor;
	}

	/**
	 * The provider needs no setup, and writes do nothing: the table changes only through the
	 * static helpers.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
