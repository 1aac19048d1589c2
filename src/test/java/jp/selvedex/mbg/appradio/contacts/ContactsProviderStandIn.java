package jp.selvedex.mbg.appradio.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Stand-in for the phone's contacts provider (no groups): one contact with a number, mail addresses and an address. */
public class ContactsProviderStandIn extends ContentProvider {
	private static final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/** Registers the provider holding one contact (id 1) with the given mail addresses. */
	public static void install(String name, String phone, String street, String... mails) {
		rows.clear();
		row(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, ContactsContract.Data.DISPLAY_NAME, name,
				ContactsContract.Data.SORT_KEY_PRIMARY, name);
		row(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, Phone.TYPE_MOBILE);
		for (String mail : mails)
			row(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Email.DATA, mail, Email.TYPE, Email.TYPE_HOME);
		row(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, street,
				StructuredPostal.CITY, "Chiyoda", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	private static void row(Object... kv) {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put(ContactsContract.Data._ID, rows.size() + 1);
		r.put(ContactsContract.Data.CONTACT_ID, 1);
		r.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		rows.add(r);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		if (path.equals("/contacts")) {
			Map<String, Object> c = new HashMap<String, Object>(rows.get(0));
			c.put(ContactsContract.Contacts._ID, 1);
			c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
			hits.add(c);
		} else if (path.startsWith("/data")) {
			String type = path.endsWith("phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("emails") ? Email.CONTENT_ITEM_TYPE
					: path.endsWith("postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
			for (Map<String, Object> r : rows)
				if (type != null ? type.equals(r.get(ContactsContract.Data.MIMETYPE))
						: selection != null && selection.contains((String) r.get(ContactsContract.Data.MIMETYPE)))
					hits.add(r);
		}
		LinkedHashSet<String> columns = new LinkedHashSet<String>();
		for (Map<String, Object> r : rows)
			columns.addAll(r.keySet());
		columns.addAll(java.util.Arrays.asList(ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Data.PHONETIC_NAME, StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.POSTCODE,
				ContactsContract.CommonDataKinds.Website.URL, ContactsContract.CommonDataKinds.Organization.TITLE));
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (Map<String, Object> r : hits) {
			List<Object> values = new ArrayList<Object>();
			for (String col : columns)
				values.add(r.get(col));
			cursor.addRow(values);
		}
		return cursor;
	}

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
