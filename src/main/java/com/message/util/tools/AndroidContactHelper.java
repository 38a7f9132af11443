/*
 * Converts contacts between the Android contacts provider and the app's ABContact model, in both
 * directions. Reading starts at getContactInfo, which resolves a contact URI to its _ID. It then
 * walks every ContactsContract.Data row of that contact and sends each row, by MIME type, to a
 * get*Info method that copies columns into ABContact under fixed integer property indices. Writing
 * starts at saveContact, which builds one ContentProviderOperation batch: a raw contact insert at
 * index 0, then data-row inserts from the set*Info methods, each linked back to that first
 * operation, all applied in one call. Label text and provider type codes are translated through
 * static case-insensitive lookup tables. The same property indices and map keys are used on both
 * sides, so a change on one side must be mirrored on the other.
 */
package com.message.util.tools;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AndroidContactHelper {
	/**
	 * Log tag for the date-parse and batch-apply failures logged below.
	 */
	final static String TAG = AndroidContactHelper.class.getSimpleName();

	/**
	 * Label tables, one per data kind, filled once by the static initializer and only read
	 * afterwards. Keys are the label text kept in ABContact; values are provider TYPE constants. A
	 * type missing from a table reads back as OTHER, and a label missing from it is saved as a
	 * custom type carrying that text.
	 */
	private static HashMap<String, Integer> mMapPhoneLabelType;
	private static HashMap<String, Integer> mMapEmailLabelType;
	private static HashMap<String, Integer> mMapAddressLabelType;
	private static HashMap<String, Integer> mMapUrlLabelType;
	private static HashMap<String, Integer> mMapImLabelType;
	/**
	 * Maps IM service names to provider PROTOCOL constants; an unlisted protocol reads back as
	 * Unknown rather than OTHER.
	 */
	private static HashMap<String, Integer> mMapImServiceProtocol;

	static {
		// Runs once at class load, so every lookup below sees filled tables.
		InitPhoneLabelType();
		InitEmailLabelType();
		InitAddressLabelType();
		InitUrlLabelType();
		InitImLabelType();
		InitImServiceProtocol();
	}

	/**
	 * The fax, main and pager variants have keys of their own, so HOME_FAX round-trips as
	 * TYPE_FAX_HOME instead of collapsing into HOME.
	 */
	private static void InitPhoneLabelType() {
		mMapPhoneLabelType = new HashMap<String, Integer>();
		mMapPhoneLabelType.put("HOME", CommonDataKinds.Phone.TYPE_HOME);
		mMapPhoneLabelType.put("WORK", CommonDataKinds.Phone.TYPE_WORK);
		mMapPhoneLabelType.put("MOBILE", CommonDataKinds.Phone.TYPE_MOBILE);
		mMapPhoneLabelType.put("HOME_FAX", CommonDataKinds.Phone.TYPE_FAX_HOME);
		mMapPhoneLabelType.put("WORK_FAX", CommonDataKinds.Phone.TYPE_FAX_WORK);
		mMapPhoneLabelType.put("OTHER_FAX", CommonDataKinds.Phone.TYPE_OTHER_FAX);
		mMapPhoneLabelType.put("MAIN", CommonDataKinds.Phone.TYPE_MAIN);
		mMapPhoneLabelType.put("PAGER", CommonDataKinds.Phone.TYPE_PAGER);
		mMapPhoneLabelType.put("OTHER", CommonDataKinds.Phone.TYPE_OTHER);
	}

	private static void InitEmailLabelType() {
		mMapEmailLabelType = new HashMap<String, Integer>();
		mMapEmailLabelType.put("HOME", CommonDataKinds.Email.TYPE_HOME);
		mMapEmailLabelType.put("WORK", CommonDataKinds.Email.TYPE_WORK);
		mMapEmailLabelType.put("OTHER", CommonDataKinds.Email.TYPE_OTHER);
	}

	private static void InitAddressLabelType() {
		mMapAddressLabelType = new HashMap<String, Integer>();
		mMapAddressLabelType.put("HOME", CommonDataKinds.StructuredPostal.TYPE_HOME);
		mMapAddressLabelType.put("WORK", CommonDataKinds.StructuredPostal.TYPE_WORK);
		mMapAddressLabelType.put("OTHER", CommonDataKinds.StructuredPostal.TYPE_OTHER);
	}

	private static void InitUrlLabelType() {
		mMapUrlLabelType = new HashMap<String, Integer>();
		mMapUrlLabelType.put("HOME", CommonDataKinds.Website.TYPE_HOME);
		mMapUrlLabelType.put("WORK", CommonDataKinds.Website.TYPE_WORK);
		mMapUrlLabelType.put("OTHER", CommonDataKinds.Website.TYPE_OTHER);
	}

	private static void InitImLabelType() {
		mMapImLabelType = new HashMap<String, Integer>();
		mMapImLabelType.put("HOME", CommonDataKinds.Im.TYPE_HOME);
		mMapImLabelType.put("WORK", CommonDataKinds.Im.TYPE_WORK);
		mMapImLabelType.put("OTHER", CommonDataKinds.Im.TYPE_OTHER);
	}

	/**
	 * Keys here are mixed case. Matching is case-insensitive, so an incoming service of skype
	 * still gives PROTOCOL_SKYPE, but reading back yields the key exactly as written here, Skype.
	 */
	private static void InitImServiceProtocol() {
		mMapImServiceProtocol = new HashMap<String, Integer>();
		mMapImServiceProtocol.put("AIM", CommonDataKinds.Im.PROTOCOL_AIM);
		mMapImServiceProtocol.put("GoogleTalk", CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
		mMapImServiceProtocol.put("ICQ", CommonDataKinds.Im.PROTOCOL_ICQ);
		mMapImServiceProtocol.put("Jabber", CommonDataKinds.Im.PROTOCOL_JABBER);
		mMapImServiceProtocol.put("MSN", CommonDataKinds.Im.PROTOCOL_MSN);
		mMapImServiceProtocol.put("Netmeeting", CommonDataKinds.Im.PROTOCOL_NETMEETING);
		mMapImServiceProtocol.put("QQ", CommonDataKinds.Im.PROTOCOL_QQ);
		mMapImServiceProtocol.put("Skype", CommonDataKinds.Im.PROTOCOL_SKYPE);
	}

	/**
	 * Linear, case-insensitive scan over the keys, so HOME, home and Home all hit the same entry;
	 * returns null when nothing matches. foundKey must not be null, since equalsIgnoreCase is
	 * called on it.
	 */
	private static Integer mapKeyToValue(HashMap<String, Integer> mapTable, String foundKey) {
		for (String key : mapTable.keySet()) {
			if (foundKey.equalsIgnoreCase(key))
				return mapTable.get(key);
		}

		return null;
	}

	/**
	 * Reverse lookup by linear scan; each stored Integer is unboxed for the int comparison. Within
	 * each table the values are distinct constants, so at most one key matches and HashMap
	 * iteration order cannot change the result. Returns null when the code is not in the table.
	 */
	private static String mapValueToKey(HashMap<String, Integer> mapTable, int foundValue) {
		for (String key : mapTable.keySet()) {
			if (foundValue == mapTable.get(key))
				return key;
		}

		return null;
	}

	/**
	 * Example: MOBILE or mobile gives TYPE_MOBILE. Assistant is not a key, so it gives
	 * TYPE_CUSTOM, and addOnePhoneInfo then stores the text Assistant in the LABEL column.
	 */
	private static int mapPhoneLabelToType(String label) {
		Integer type = mapKeyToValue(mMapPhoneLabelType, label);
		return type == null ? CommonDataKinds.Phone.TYPE_CUSTOM : type;
	}

	/**
	 * A custom type takes its text from the row's LABEL column. A known type gives its table key;
	 * for example, TYPE_FAX_WORK gives WORK_FAX. A type the table lacks, such as TYPE_ASSISTANT,
	 * becomes OTHER, so a later save writes it back as TYPE_OTHER.
	 */
	private static String mapPhoneTypeToLabel(int type, Cursor cursor) {
		String label;
		if (type == CommonDataKinds.Phone.TYPE_CUSTOM) {
			label = getStringColumn(cursor, CommonDataKinds.Phone.LABEL);
		} else {
			label = mapValueToKey(mMapPhoneLabelType, type);
			if (label == null)
				label = "OTHER";
		}

		return label;
	}

	/**
	 * Only HOME, WORK and OTHER are known here; any other label, such as Personal, becomes
	 * TYPE_CUSTOM.
	 */
	private static int mapEmailLabelToType(String label) {
		Integer type = mapKeyToValue(mMapEmailLabelType, label);
		return type == null ? CommonDataKinds.Email.TYPE_CUSTOM : type;
	}

	/**
	 * Custom types read the LABEL column; a standard type not in the table, such as TYPE_MOBILE,
	 * reads back as OTHER.
	 */
	private static String mapEmailTypeToLabel(int type, Cursor cursor) {
		String label;
		if (type == CommonDataKinds.Email.TYPE_CUSTOM) {
			label = getStringColumn(cursor, CommonDataKinds.Email.LABEL);
		} else {
			label = mapValueToKey(mMapEmailLabelType, type);
			if (label == null)
				label = "OTHER";
		}

		return label;
	}

	/**
	 * Same scheme as the email mapping, using the StructuredPostal type codes.
	 */
	private static int mapAddressLabelToType(String label) {
		Integer type = mapKeyToValue(mMapAddressLabelType, label);
		return type == null ? CommonDataKinds.StructuredPostal.TYPE_CUSTOM : type;
	}

	/**
	 * Unlisted postal types read back as OTHER; custom ones take the row's LABEL text.
	 */
	private static String mapAddressTypeToLabel(int type, Cursor cursor) {
		String label;
		if (type == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
			label = getStringColumn(cursor, CommonDataKinds.StructuredPostal.LABEL);
		} else {
			label = mapValueToKey(mMapAddressLabelType, type);
			if (label == null)
				label = "OTHER";
		}

		return label;
	}

	/**
	 * Website labels other than HOME, WORK and OTHER become TYPE_CUSTOM.
	 */
	private static int mapUrlLabelToType(String label) {
		Integer type = mapKeyToValue(mMapUrlLabelType, label);
		return type == null ? CommonDataKinds.Website.TYPE_CUSTOM : type;
	}

	/**
	 * Website types missing from the table, such as a blog or homepage type, read back as OTHER.
	 */
	private static String mapUrlTypeToLabel(int type, Cursor cursor) {
		String label;
		if (type == CommonDataKinds.Website.TYPE_CUSTOM) {
			label = getStringColumn(cursor, CommonDataKinds.Website.LABEL);
		} else {
			label = mapValueToKey(mMapUrlLabelType, type);
			if (label == null)
				label = "OTHER";
		}

		return label;
	}

	/**
	 * IM type labels resolve independently of the IM service; both are needed for one IM row.
	 */
	private static int mapImLabelToType(String label) {
		Integer type = mapKeyToValue(mMapImLabelType, label);
		return type == null ? CommonDataKinds.Im.TYPE_CUSTOM : type;
	}

	/**
	 * Custom IM types read the LABEL column; unlisted standard types read back as OTHER.
	 */
	private static String mapImTypeToLabel(int type, Cursor cursor) {
		String label;
		if (type == CommonDataKinds.Im.TYPE_CUSTOM) {
			label = getStringColumn(cursor, CommonDataKinds.Im.LABEL);
		} else {
			label = mapValueToKey(mMapImLabelType, type);
			if (label == null)
				label = "OTHER";
		}

		return label;
	}

	/**
	 * A service that is not a key, in any case spelling, becomes PROTOCOL_CUSTOM, and addOneImInfo
	 * keeps the original name in CUSTOM_PROTOCOL.
	 */
	private static int mapImServiceToProtocol(String service) {
		Integer protocol = mapKeyToValue(mMapImServiceProtocol, service);
		return protocol == null ? CommonDataKinds.Im.PROTOCOL_CUSTOM : protocol;
	}

	/**
	 * Custom protocols come from the CUSTOM_PROTOCOL column. An unlisted standard protocol reads
	 * as Unknown; on a later save, Unknown is not a key, so it is written as a custom protocol
	 * named Unknown rather than as the original code.
	 */
	private static String mapImProtocolToService(int protocol, Cursor cursor) {
		String service;
		if (protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM) {
			service = getStringColumn(cursor, CommonDataKinds.Im.CUSTOM_PROTOCOL);
		} else {
			service = mapValueToKey(mMapImServiceProtocol, protocol);
			if (service == null)
				service = "Unknown";
		}

		return service;
	}

	/**
	 * Queries the contact URI with all columns and uses only the first row's _ID; every field is
	 * then read from the Data table by getOneRawContactInfo. Returns null when the query yields no
	 * row. Otherwise it returns a contact holding whatever the data rows supplied, which may be
	 * nothing.
	 */
	public static ABContact getContactInfo(Context context, Uri contactUri) {
		ABContact contact = null;

		Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
		try {
			// An empty result skips creation, so contact stays null and null is returned.
			if (cursor.moveToFirst() == true) {
				String contactId = getStringColumn(cursor, Contacts._ID);
				contact = new ABContact();
				getOneRawContactInfo(context, contactId, contact);
			}
		} finally {
			// The finally block closes the cursor even when reading a data row throws.
			if (cursor.isClosed() == false)
				cursor.close();
		}

		return contact;
	}

	/**
	 * The three column helpers resolve the column by name on every call. This fits the all-column
	 * projections that both queries here request.
	 */
	private static String getStringColumn(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}

	private static int getIntColumn(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	private static byte[] getBlobColumn(Cursor cursor, String columnName) {
		return cursor.getBlob(cursor.getColumnIndex(columnName));
	}

	/**
	 * Each StructuredName row passes its parts to ABContact under fixed indices that setNameInfo
	 * uses for the same columns when saving: 21 display name, 0 given, 1 family, 2 middle, 3
	 * prefix, 4 suffix, 6 to 8 phonetic given, family and middle. A contact saved by this class
	 * has one row per part, so this runs once for each.
	 */
	private static void getNameInfo(ABContact contact, Cursor cursor) {
		String displayName = getStringColumn(cursor, CommonDataKinds.StructuredName.DISPLAY_NAME);
		contact.setStringValueIfNotEmpty(21, displayName);

		String lastName = getStringColumn(cursor, CommonDataKinds.StructuredName.FAMILY_NAME);
		contact.setStringValueIfNotEmpty(1, lastName);

		String firstName = getStringColumn(cursor, CommonDataKinds.StructuredName.GIVEN_NAME);
		contact.setStringValueIfNotEmpty(0, firstName);

		String middleName = getStringColumn(cursor, CommonDataKinds.StructuredName.MIDDLE_NAME);
		contact.setStringValueIfNotEmpty(2, middleName);

		String prefixName = getStringColumn(cursor, CommonDataKinds.StructuredName.PREFIX);
		contact.setStringValueIfNotEmpty(3, prefixName);

		String suffixName = getStringColumn(cursor, CommonDataKinds.StructuredName.SUFFIX);
		contact.setStringValueIfNotEmpty(4, suffixName);

		String phoneticLastName = getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
		contact.setStringValueIfNotEmpty(7, phoneticLastName);

		String phoneticFirstName = getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
		contact.setStringValueIfNotEmpty(6, phoneticFirstName);

		String phoneticMiddleName = getStringColumn(cursor, CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
		contact.setStringValueIfNotEmpty(8, phoneticMiddleName);
	}

	/**
	 * The nickname goes to property 5, the same index setNicknameInfo saves from.
	 */
	private static void getNicknameInfo(ABContact contact, Cursor cursor) {
		String nick = getStringColumn(cursor, CommonDataKinds.Nickname.NAME);
		contact.setStringValueIfNotEmpty(5, nick);
	}

	/**
	 * Each phone row appends one number and its label to the multi-value list at property 18, so
	 * several numbers accumulate in cursor order.
	 */
	private static void getPhoneInfo(ABContact contact, Cursor cursor) {
		String phoneNum = getStringColumn(cursor, CommonDataKinds.Phone.NUMBER);
		int phoneType = getIntColumn(cursor, CommonDataKinds.Phone.TYPE);
		String phoneLabel = mapPhoneTypeToLabel(phoneType, cursor);
		contact.addMultiStringValue(18, phoneNum, phoneLabel);
	}

	/**
	 * Only work organizations are read; rows of any other type are passed over. saveContact writes
	 * company, department and title as separate TYPE_WORK rows, so reading them back calls this
	 * once per row.
	 */
	private static void getOrganizationInfo(ABContact contact, Cursor cursor) {
		int orgType = getIntColumn(cursor, CommonDataKinds.Organization.TYPE);
		if (orgType == CommonDataKinds.Organization.TYPE_WORK) {
			String company = getStringColumn(cursor, CommonDataKinds.Organization.COMPANY);
			contact.setStringValueIfNotEmpty(9, company);

			String department = getStringColumn(cursor, CommonDataKinds.Organization.DEPARTMENT);
			contact.setStringValueIfNotEmpty(11, department);
			String jobTitle = getStringColumn(cursor, CommonDataKinds.Organization.TITLE);
			contact.setStringValueIfNotEmpty(10, jobTitle);
		}
	}

	/**
	 * Each email row is appended to property 12 with its label. It is read from the DATA column,
	 * which is the same provider column that addOneEmailInfo writes through ADDRESS.
	 */
	private static void getEmailInfo(ABContact contact, Cursor cursor) {
		String email = getStringColumn(cursor, CommonDataKinds.Email.DATA);
		int emailType = getIntColumn(cursor, CommonDataKinds.Email.TYPE);
		String emailLabel = mapEmailTypeToLabel(emailType, cursor);
		contact.addMultiStringValue(12, email, emailLabel);
	}

	/**
	 * Collects the postal parts into a string map appended to property 17. The city goes under the
	 * key ADDRESS, and addOneAddressInfo reads the city from that same key, so the two must stay
	 * in step.
	 */
	private static void getAddressInfo(ABContact contact, Cursor cursor) {
		HashMap<String, String> mapValue = new HashMap<String, String>();

		String street = getStringColumn(cursor, CommonDataKinds.StructuredPostal.STREET);
		mapValue.put("STREET", street);

		String city = getStringColumn(cursor, CommonDataKinds.StructuredPostal.CITY);
		mapValue.put("ADDRESS", city);

		String state = getStringColumn(cursor, CommonDataKinds.StructuredPostal.REGION);
		mapValue.put("STATE", state);

		String zip = getStringColumn(cursor, CommonDataKinds.StructuredPostal.POSTCODE);
		mapValue.put("ZIP", zip);

		String country = getStringColumn(cursor, CommonDataKinds.StructuredPostal.COUNTRY);
		mapValue.put("COUNTRY", country);

		int addrType = getIntColumn(cursor, CommonDataKinds.StructuredPostal.TYPE);
		String addrLabel = mapAddressTypeToLabel(addrType, cursor);
		contact.addMultiDictionaryValue(17, mapValue, addrLabel);
	}

	/**
	 * Only birthday events are read. START_DATE must match yyyy-MM-dd; text that fails to parse is
	 * logged and leaves the birthday unset without stopping the rest of the contact.
	 */
	private static void getEventInfo(ABContact contact, Cursor cursor) {
		int eventType = getIntColumn(cursor, CommonDataKinds.Event.TYPE);
		if (eventType != CommonDataKinds.Event.TYPE_BIRTHDAY)
			return;

		String bday = getStringColumn(cursor, CommonDataKinds.Event.START_DATE);
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// calls or threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = formatter.parse(bday);
			contact.setDateValue(13, date);
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Each website row appends its URL and label to property 20, the list setUrlInfo saves from.
	 */
	private static void getUrlInfo(ABContact contact, Cursor cursor) {
		String url = getStringColumn(cursor, CommonDataKinds.Website.URL);
		int urlType = getIntColumn(cursor, CommonDataKinds.Website.TYPE);
		String urlLabel = mapUrlTypeToLabel(urlType, cursor);
		contact.addMultiStringValue(20, url, urlLabel);
	}

	/**
	 * IM entries go to property 19 as a map with SERVICE and USERNAME keys, the keys addOneImInfo
	 * reads when saving. The protocol and the type label are resolved separately.
	 */
	private static void getImInfo(ABContact contact, Cursor cursor) {
		HashMap<String, String> mapValue = new HashMap<String, String>();

		int imProtocol = getIntColumn(cursor, CommonDataKinds.Im.PROTOCOL);
		String imProtocolString = mapImProtocolToService(imProtocol, cursor);
		mapValue.put("SERVICE", imProtocolString);

		String imUsername = getStringColumn(cursor, CommonDataKinds.Im.DATA);
		mapValue.put("USERNAME", imUsername);

		int imType = getIntColumn(cursor, CommonDataKinds.Im.TYPE);
		String imLabel = mapImTypeToLabel(imType, cursor);
		contact.addMultiDictionaryValue(19, mapValue, imLabel);
	}

	/**
	 * The photo is stored under property 22 only when the blob has bytes; a null or empty PHOTO
	 * column leaves the property unset.
	 */
	private static void getPhotoInfo(ABContact contact, Cursor cursor) {
		byte[] photoBytes = getBlobColumn(cursor, CommonDataKinds.Photo.PHOTO);
		if (photoBytes == null || photoBytes.length == 0)
			return;

		contact.setByteDataValue(22, photoBytes);
	}

	/**
	 * Selects every Data row whose CONTACT_ID matches, which covers the rows of all raw contacts
	 * joined into that contact. Each row is sent on by its MIME type, and kinds not listed below
	 * are passed over. Multi-value kinds accumulate, while single-value kinds receive each
	 * matching row in cursor order.
	 */
	private static void getOneRawContactInfo(Context context, String contactId, ABContact contact) {
		String selection = ContactsContract.Data.CONTACT_ID + " = ?";
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection,
				new String[] { contactId }, null);

		try {
		// With no data rows, the contact stays empty; the return still passes through finally,
		// which closes the cursor.
		if (cursor.moveToFirst() == false)
			return;

		while (cursor.isAfterLast() == false) {
			String strMimeType = getStringColumn(cursor, ContactsContract.Data.MIMETYPE);
			if (strMimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				getNameInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
				getNicknameInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				getPhoneInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
				getOrganizationInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				getEmailInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				getAddressInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
				getImInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
				getUrlInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
				getEventInfo(contact, cursor);
			} else if (strMimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				getPhotoInfo(contact, cursor);
			}

			// Advancing at the end of each pass ends the loop once the cursor moves past the last
			// row.
			cursor.moveToNext();
		}
		} finally {
		if (cursor.isClosed() == false)
			cursor.close();
		}
	}

	/**
	 * Returns false when the contacts provider refused the batch, so nothing was stored.
	 */
	public static boolean saveContact(Context context, ABContact contact) {
		// The raw contact insert must stay at index 0, because every data insert below
		// back-references index 0 to get its RAW_CONTACT_ID.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Every save inserts a new raw contact with null account type and name and never updates
		// an existing one. Saving the same ABContact twice yields two raw contacts.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED).build());

		// Data kinds are appended in this order after the raw contact. An ABContact with no values
		// still produces the raw contact insert on its own.
		setNameInfo(ops, contact);
		setNicknameInfo(ops, contact);
		setPhoneInfo(ops, contact);
		setOrganizationInfo(ops, contact);
		setEmailInfo(ops, contact);
		setAddressInfo(ops, contact);
		setImInfo(ops, contact);
		setUrlInfo(ops, contact);
		setEventInfo(ops, contact);
		setPhotoInfo(ops, contact);

		try {
			// Any exception from the batch, including RemoteException and
			// OperationApplicationException, is caught here, logged and reported as false.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Each name part becomes its own StructuredName row holding only that column, so up to nine
	 * rows are added; parts that are null or empty add none.
	 */
	private static void setNameInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		addOneNameInfo(ops, contact, 21, CommonDataKinds.StructuredName.DISPLAY_NAME);

		addOneNameInfo(ops, contact, 0, CommonDataKinds.StructuredName.GIVEN_NAME);
		addOneNameInfo(ops, contact, 1, CommonDataKinds.StructuredName.FAMILY_NAME);
		addOneNameInfo(ops, contact, 2, CommonDataKinds.StructuredName.MIDDLE_NAME);

		addOneNameInfo(ops, contact, 6, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
		addOneNameInfo(ops, contact, 7, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
		addOneNameInfo(ops, contact, 8, CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);

		addOneNameInfo(ops, contact, 3, CommonDataKinds.StructuredName.PREFIX);
		addOneNameInfo(ops, contact, 4, CommonDataKinds.StructuredName.SUFFIX);
	}

	/**
	 * Binds the StructuredName MIME type so setNameInfo only names the property index and column.
	 */
	private static void addOneNameInfo(ArrayList<ContentProviderOperation> ops, ABContact contact, int property,
			String namePropertyType) {
		addOneMimeTypeInfo(ops, contact, property, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, namePropertyType);
	}

	/**
	 * Nickname property 5 becomes one Nickname row when it is not empty.
	 */
	private static void setNicknameInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		addOneMimeTypeInfo(ops, contact, 5, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				CommonDataKinds.Nickname.NAME);
	}

	/**
	 * Phone numbers come from property 18; a null list adds nothing, and each entry adds one row.
	 */
	private static void setPhoneInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		ArrayList<LabelStringValue> lsvList = contact.getMultiStringValue(18);
		if (lsvList == null)
			return;

		for (LabelStringValue lsv : lsvList) {
			addOnePhoneInfo(ops, lsv.label, lsv.value);
		}
	}

	/**
	 * Every entry is inserted whatever its number holds. LABEL is filled only for custom types and
	 * written as null otherwise. Example: label WORK gives TYPE_WORK with a null LABEL; label Car
	 * gives TYPE_CUSTOM with LABEL Car.
	 */
	private static void addOnePhoneInfo(ArrayList<ContentProviderOperation> ops, String phoneLabel, String value) {
		int phoneType = mapPhoneLabelToType(phoneLabel);
		String phoneCustomType = null;
		if (phoneType == CommonDataKinds.Phone.TYPE_CUSTOM)
			phoneCustomType = phoneLabel;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, value)
				.withValue(CommonDataKinds.Phone.TYPE, phoneType)
				.withValue(CommonDataKinds.Phone.LABEL, phoneCustomType).build());

	}

	/**
	 * Company, department and title come from properties 9, 11 and 10, and each becomes a separate
	 * work organization row.
	 */
	private static void setOrganizationInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		addOneOrganizationInfo(ops, contact, 9, CommonDataKinds.Organization.COMPANY);
		addOneOrganizationInfo(ops, contact, 11, CommonDataKinds.Organization.DEPARTMENT);
		addOneOrganizationInfo(ops, contact, 10, CommonDataKinds.Organization.TITLE);
	}

	/**
	 * Every row is tagged TYPE_WORK, the only organization type getOrganizationInfo reads back.
	 */
	private static void addOneOrganizationInfo(ArrayList<ContentProviderOperation> ops, ABContact contact,
			int property, String organizationType) {
		String value = contact.getStringValue(property);
		if (AppUtils.isNullOrEmpty(value) == true)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(organizationType, value)
				.withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK).build());

	}

	/**
	 * Emails come from property 12; a null list adds nothing.
	 */
	private static void setEmailInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		ArrayList<LabelStringValue> lsvList = contact.getMultiStringValue(12);
		if (lsvList == null)
			return;

		for (LabelStringValue lsv : lsvList) {
			addOneEmailInfo(ops, lsv.label, lsv.value);
		}
	}

	/**
	 * The type is resolved before the emptiness check, but an empty or null address returns early,
	 * so no row is added for it.
	 */
	private static void addOneEmailInfo(ArrayList<ContentProviderOperation> ops, String emailLabel, String email) {
		int emailType = mapEmailLabelToType(emailLabel);
		String emailCustomType = null;
		if (emailType == CommonDataKinds.Email.TYPE_CUSTOM)
			emailCustomType = emailLabel;

		if (AppUtils.isNullOrEmpty(email) == true)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Email.ADDRESS, email)
				.withValue(CommonDataKinds.Email.TYPE, emailType)
				.withValue(CommonDataKinds.Email.LABEL, emailCustomType).build());

	}

	/**
	 * Addresses come from property 17 as label-and-map pairs.
	 */
	private static void setAddressInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		ArrayList<LabelDictionaryValue> ldvList = contact.getMultiDictionaryValue(17);
		if (ldvList == null)
			return;

		for (LabelDictionaryValue ldv : ldvList) {
			addOneAddressInfo(ops, ldv.label, ldv.value);
		}
	}

	/**
	 * Reads the parts by the keys getAddressInfo writes. The whole address is dropped when STREET
	 * is empty, even if the other parts are set; for example, a map with only a city produces no
	 * row.
	 */
	private static void addOneAddressInfo(ArrayList<ContentProviderOperation> ops, String addressLabel,
			HashMap<String, String> address) {
		String street = address.get("STREET");
		String city = address.get("ADDRESS");
		String region = address.get("STATE");
		String postcode = address.get("ZIP");
		String country = address.get("COUNTRY");

		int addressType = mapAddressLabelToType(addressLabel);
		String customType = null;
		if (addressType == CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
			customType = addressLabel;

		if (AppUtils.isNullOrEmpty(street) == true)
			return;

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.StructuredPostal.STREET, street)
				.withValue(CommonDataKinds.StructuredPostal.CITY, city)
				.withValue(CommonDataKinds.StructuredPostal.REGION, region)
				.withValue(CommonDataKinds.StructuredPostal.POSTCODE, postcode)
				.withValue(CommonDataKinds.StructuredPostal.COUNTRY, country)
				.withValue(CommonDataKinds.StructuredPostal.TYPE, addressType)
				.withValue(CommonDataKinds.StructuredPostal.LABEL, customType).build());

	}

	/**
	 * URLs come from property 20; a null list adds nothing.
	 */
	private static void setUrlInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		ArrayList<LabelStringValue> lsvList = contact.getMultiStringValue(20);
		if (lsvList == null)
			return;

		for (LabelStringValue lsv : lsvList) {
			addOneUrlInfo(ops, lsv.label, lsv.value);
		}
	}

	/**
	 * As with email, the label is mapped first, and an empty URL then adds no row.
	 */
	private static void addOneUrlInfo(ArrayList<ContentProviderOperation> ops, String urlLabel, String url) {
		int urlType = mapUrlLabelToType(urlLabel);
		String urlCustomType = null;
		if (urlType == CommonDataKinds.Website.TYPE_CUSTOM)
			urlCustomType = urlLabel;

		if (AppUtils.isNullOrEmpty(url) == true)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Website.URL, url)
				.withValue(CommonDataKinds.Website.TYPE, urlType)
				.withValue(CommonDataKinds.Website.LABEL, urlCustomType).build());

	}

	/**
	 * IM entries come from property 19 as label-and-map pairs.
	 */
	private static void setImInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		ArrayList<LabelDictionaryValue> ldvList = contact.getMultiDictionaryValue(19);
		if (ldvList == null)
			return;

		for (LabelDictionaryValue ldv : ldvList) {
			addOneImInfo(ops, ldv.label, ldv.value);
		}
	}

	/**
	 * Resolves the service and the type label independently, and each falls back to its custom
	 * form. The protocol code is written as its decimal string. Entries without a username are
	 * skipped, whatever their service.
	 */
	private static void addOneImInfo(ArrayList<ContentProviderOperation> ops, String imLabel, HashMap<String, String> im) {
		String imProtocol = im.get("SERVICE");
		String imUsername = im.get("USERNAME");

		int protocolType = mapImServiceToProtocol(imProtocol);
		String parcelCustomProtocol = null;
		if (protocolType == CommonDataKinds.Im.PROTOCOL_CUSTOM)
			parcelCustomProtocol = imProtocol;

		int imType = mapImLabelToType(imLabel);
		String imCustomType = null;
		if (imType == CommonDataKinds.Im.TYPE_CUSTOM)
			imCustomType = imLabel;

		if (AppUtils.isNullOrEmpty(imUsername) == true)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Im.DATA, imUsername)
				.withValue(CommonDataKinds.Im.PROTOCOL, String.valueOf(protocolType))
				.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, parcelCustomProtocol)
				.withValue(CommonDataKinds.Im.TYPE, imType)
				.withValue(CommonDataKinds.Im.LABEL, imCustomType).build());
	}

	/**
	 * The birthday from property 13 becomes one birthday event row. getEventInfo parses START_DATE
	 * with yyyy-MM-dd, so reading back works only when AppUtils.getStringByDate yields text in
	 * that form.
	 */
	private static void setEventInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		Date birthday = contact.getDateValue(13);
		if (birthday == null)
			return;

		String strBirthday = AppUtils.getStringByDate(birthday);
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Event.START_DATE, strBirthday)
				.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
	}

	/**
	 * Only a null photo is skipped; the bytes at property 22 are stored as given. On reading,
	 * getPhotoInfo ignores an empty blob.
	 */
	private static void setPhotoInfo(ArrayList<ContentProviderOperation> ops, ABContact contact) {
		byte[] photo = contact.getByteDataValue(22);
		if (photo == null)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Photo.PHOTO, photo).build());
	}

	/**
	 * Shared by the name and nickname savers. It inserts one data row of the given MIME type
	 * carrying a single column, and adds nothing when AppUtils.isNullOrEmpty reports the string
	 * property as null or empty.
	 */
	private static void addOneMimeTypeInfo(ArrayList<ContentProviderOperation> ops, ABContact contact, int property,
			String mimeType, String dataType) {
		String value = contact.getStringValue(property);
		if (AppUtils.isNullOrEmpty(value) == true)
			return;

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType).withValue(dataType, value).build());

	}
}
