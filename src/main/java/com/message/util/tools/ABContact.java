/*
 * Stores one address-book contact as a map from property id to value, where an id holds a String,
 * a Date, a byte array or a growing list of labelled values. Setters skip null (and empty
 * strings), so an unset property stays absent and its getter returns null. Each getter casts to
 * the kind its matching setter stored, so reading a property through a getter of another kind can
 * throw ClassCastException.
 */
package com.message.util.tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * An address-book contact as AndroidContactHelper reads and writes it: each property id holds one
 * string, a date, bytes, or a list of labelled values. A property that was never set reads as
 * null.
 */
public class ABContact {
	public static final int FIRST_NAME = 0;
	public static final int LAST_NAME = 1;
	public static final int MIDDLE_NAME = 2;
	public static final int PREFIX = 3;
	public static final int SUFFIX = 4;
	public static final int NICKNAME = 5;
	public static final int PHONETIC_FIRST_NAME = 6;
	public static final int PHONETIC_LAST_NAME = 7;
	public static final int PHONETIC_MIDDLE_NAME = 8;
	public static final int ORGANIZATION = 9;
	public static final int JOB_TITLE = 10;
	public static final int DEPARTMENT = 11;
	public static final int EMAIL = 12;
	public static final int BIRTHDAY = 13;
	public static final int ADDRESS = 17;
	public static final int PHONE = 18;
	public static final int IM = 19;
	public static final int URL = 20;
	public static final int DISPLAY_NAME = 21;
	public static final int PHOTO = 22;

	/**
	 * Shared by every accessor: a property id given to two kinds of setter keeps only the last
	 * value, and a multi-value add after a single value was set fails on the cast to ArrayList.
	 */
	private final HashMap<Integer, Object> values = new HashMap<Integer, Object>();

	public ABContact() {
	}

	/**
	 * Null and zero-length strings are ignored, so a blank field neither replaces an earlier value
	 * nor makes the property present.
	 */
	public void setStringValueIfNotEmpty(int property, String value) {
		if (value != null && value.length() > 0) {
			values.put(property, value);
		}
	}

	public String getStringValue(int property) {
		return (String) values.get(property);
	}

	/**
	 * Creates the list on the first add and appends after that, keeping insertion order and
	 * duplicates; two PHONE adds give a list of two entries.
	 */
	@SuppressWarnings("unchecked")
	public void addMultiStringValue(int property, String value, String label) {
		ArrayList<LabelStringValue> list = (ArrayList<LabelStringValue>) values.get(property);
		if (list == null) {
			list = new ArrayList<LabelStringValue>();
			values.put(property, list);
		}
		list.add(new LabelStringValue(label, value));
	}

	/**
	 * Returns the stored list itself, so a caller's changes show in the contact; null when nothing
	 * was added.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<LabelStringValue> getMultiStringValue(int property) {
		return (ArrayList<LabelStringValue>) values.get(property);
	}

	@SuppressWarnings("unchecked")
	public void addMultiDictionaryValue(int property, HashMap<String, String> value, String label) {
		ArrayList<LabelDictionaryValue> list = (ArrayList<LabelDictionaryValue>) values.get(property);
		if (list == null) {
			list = new ArrayList<LabelDictionaryValue>();
			values.put(property, list);
		}
		list.add(new LabelDictionaryValue(label, value));
	}

	@SuppressWarnings("unchecked")
	public ArrayList<LabelDictionaryValue> getMultiDictionaryValue(int property) {
		return (ArrayList<LabelDictionaryValue>) values.get(property);
	}

	/**
	 * A null date leaves any earlier value in place.
	 */
	public void setDateValue(int property, Date date) {
		if (date != null) {
			values.put(property, date);
		}
	}

	public Date getDateValue(int property) {
		return (Date) values.get(property);
	}

	public void setByteDataValue(int property, byte[] data) {
		if (data != null) {
			values.put(property, data);
		}
	}

	public byte[] getByteDataValue(int property) {
		return (byte[]) values.get(property);
	}
}
