/*
 * Carries an int array through a Parcel and hands it out as a Vector of Integer; writeToParcel and
 * the private Parcel constructor write and read the same single array.
 */
package com.message.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * An int array that crosses binder calls (group ids and their offline message counts).
 */
public class IntArray implements Parcelable {
	private final int[] values;

	public IntArray(int[] values) {
		// Null becomes an empty array, so values is never null and getIntArray then returns an
		// empty Vector.
		this.values = values == null ? new int[0] : values;
	}

	private IntArray(Parcel in) {
		values = in.createIntArray();
	}

	public Vector<Integer> getIntArray() {
		Vector<Integer> v = new Vector<Integer>(values.length);
		for (int value : values) {
			v.add(value);
		}
		return v;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(values);
	}

	public static final Creator<IntArray> CREATOR = new Creator<IntArray>() {
		public IntArray createFromParcel(Parcel in) {
			return new IntArray(in);
		}

		public IntArray[] newArray(int size) {
			return new IntArray[size];
		}
	};
}
