/*
 * Reads phone numbers from the device contacts into the entries described below, keeps the last
 * list on GlobalApplication, searches it, and adds a card's details to a raw contact. addLinkman
 * calls insertData once per field, and insertData looks at the raw contact's existing data rows of
 * that type before inserting one. The contacts provider needs the matching read and write contacts
 * permissions.
 */
package com.dalmelio.paipaikan.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import com.dalmelio.paipaikan.page.GlobalApplication;

import java.util.ArrayList;

/**
 * Contacts are kept as String[]{displayName + "_" + rawContactId, number}, one entry per number.
 */
public class LinkManUtil {

	/**
	 * Reads every phone number from the device contacts, ordered by name, and stores the list in
	 * GlobalApplication.linkmanList.
	 */
	public static ArrayList<String[]> getLinkMans(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		// The projection fixes the column indexes used below: 0 name, 1 raw contact id, 2 number.
		// Sorting by name and then raw contact id keeps one person's numbers together.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + "," + Phone.RAW_CONTACT_ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A contact with two numbers gives two entries with the same first field, and a
				// missing name becomes the text "null" before the underscore.
				list.add(new String[] { cursor.getString(0) + "_" + cursor.getLong(1), cursor.getString(2) });
			}
			cursor.close();
		}
		((GlobalApplication) context.getApplicationContext()).linkmanList = list;
		return list;
	}

	public static ArrayList<String[]> getAllLinkman(GlobalApplication globalApplication) {
		return globalApplication.linkmanList;
	}

	/**
	 * Entries of the device contacts, read afresh, whose name or number contains key. An empty key
	 * gives an empty list.
	 */
	public static ArrayList<String[]> searchLinkman(GlobalApplication globalApplication, String key) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		if (TextUtils.isEmpty(key)) {
			return result;
		}
		// Reads the provider again, and so also replaces linkmanList.
		ArrayList<String[]> list = getLinkMans(globalApplication);
		for (String[] linkman : list) {
			String name = getLinkmanName(linkman[0]);
			// Case-sensitive substring match: key "138" finds the number "13812345678".
			if (name.contains(key) || (linkman[1] != null && linkman[1].contains(key))) {
				result.add(linkman);
			}
		}
		return result;
	}

	/**
	 * The name in an entry's first field, "name_rawContactId": the text before the last
	 * underscore, so "Li_Ming_42" gives "Li_Ming".
	 */
	public static String getLinkmanName(String linkman) {
		// The entry must contain an underscore; without one lastIndexOf gives -1 and substring
		// throws. Entries from getLinkMans always have one.
		return linkman.substring(0, linkman.lastIndexOf('_'));
	}

	/**
	 * Adds the card's details as data rows of the raw contact. Empty values, and what the raw
	 * contact already has (its name, a value it holds), are skipped.
	 */
	public static void addLinkman(Context context, long rawContactId, String name, String telephone, String mobilePhone,
			String webSite, String workAddress, String email, String company) {
		ContentResolver resolver = context.getContentResolver();
		// A name row has no type column, so null is passed and the 0 is not used.
		insertData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, null, 0);
		insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, telephone, Phone.TYPE, Phone.TYPE_WORK);
		insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobilePhone, Phone.TYPE, Phone.TYPE_MOBILE);
		insertData(resolver, rawContactId, Website.CONTENT_ITEM_TYPE, Website.URL, webSite, Website.TYPE, Website.TYPE_WORK);
		insertData(resolver, rawContactId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, workAddress,
				StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
		insertData(resolver, rawContactId, Email.CONTENT_ITEM_TYPE, Email.DATA, email, Email.TYPE, Email.TYPE_WORK);
		insertData(resolver, rawContactId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company, Organization.TYPE,
				Organization.TYPE_WORK);
	}

	private static void insertData(ContentResolver resolver, long rawContactId, String mimeType, String column, String value,
			String typeColumn, int type) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		// Reads only this raw contact's rows of the given MIME type, with the value column at
		// index 0.
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { column },
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { String.valueOf(rawContactId), mimeType }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// For a name, any existing row stops the insert; for other kinds only an equal
				// value does. If the contact already has a work phone "123", telephone "123" is
				// skipped while mobile "456" is added.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) || value.equals(cursor.getString(0))) {
					cursor.close();
					return;
				}
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		values.put(column, value);
		if (typeColumn != null) {
			values.put(typeColumn, type);
		}
		// The new row's Uri is not used, and a failed insert is not reported.
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
