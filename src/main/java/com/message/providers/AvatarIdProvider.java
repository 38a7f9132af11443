/*
 * Provides a ContentProvider over one SQLite table opened through AvartaIdHelper. A UriMatcher
 * sorts each URI into the collection form or the single-row form; for the row form, itemWhere and
 * itemArgs add the URI's id to the caller's selection and arguments. Delete and update notify
 * resolver observers of the URI, and query registers its cursor on that URI, so changes re-trigger
 * observers. Insert accepts only the collection URI and notifies the new row's URI instead.
 */
package com.message.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AvatarIdProvider extends ContentProvider {
	/**
	 * Unmatched URIs map to NO_MATCH, which each operation rejects with IllegalArgumentException.
	 */
	private static final UriMatcher sMatcher;
	static {
		sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sMatcher.addURI(AvatarId.AUTHORITY, "item", AvatarId.ITEM);
		sMatcher.addURI(AvatarId.AUTHORITY, "item/#", AvatarId.ITEM_ID);
	}

	AvatarId avatarId;

	AvartaIdHelper dbHelper;

	@Override
	public boolean onCreate() {
		// No database is opened here; each operation asks the helper for a readable or writable
		// database when called.
		dbHelper = new AvartaIdHelper(getContext(), AvatarId.DB_NAME, null, AvatarId.VERSION);

		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case AvatarId.ITEM:
			return AvatarId.CONTENT_TYPE;
		case AvatarId.ITEM_ID:
			return AvatarId.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delRow = 0;
		switch (sMatcher.match(uri)) {
		case AvatarId.ITEM:
			delRow = db.delete(AvatarId.TB_NAME, selection, selectionArgs);
			break;
		case AvatarId.ITEM_ID:
			// The row the URI's id names, and only if it also matches selection.
			delRow = db.delete(AvatarId.TB_NAME, itemWhere(selection), itemArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return delRow;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int uptRow = 0;
		switch (sMatcher.match(uri)) {
		case AvatarId.ITEM:
			uptRow = db.update(AvatarId.TB_NAME, values, selection,
					selectionArgs);
			break;
		case AvatarId.ITEM_ID:
			uptRow = db.update(AvatarId.TB_NAME, values, itemWhere(selection),
					itemArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return uptRow;
	}

	/** The selection of an "item/#" URI: selection if one is given, and its id. */
	private static String itemWhere(String selection) {
		// For example, selection "userid=?" becomes "(userid=?) AND (_id=?)", and a null or empty
		// selection becomes just "_id=?".
		return DatabaseUtils.concatenateWhere(selection, AvatarId.ID + "=?");
	}

	/** The arguments of itemWhere: selectionArgs, then the id of the "item/#" URI. */
	private static String[] itemArgs(Uri uri, String[] selectionArgs) {
		// For example, args ["7"] on ".../item/12" become ["7", "12"]; with null args the result
		// is ["12"], matching the placeholders from itemWhere.
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	public void tmp() {
		getContext();

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sMatcher.match(uri)) {
		case AvatarId.ITEM: {
			// SQLite's insert returns -1 on failure, so only a positive row id produces a URI; any
			// other result raises SQLException.
			long rowID = db.insert(AvatarId.TB_NAME, AvatarId.ID, values);

			if (rowID > 0) {
				Uri noteUri = ContentUris.withAppendedId(AvatarId.CONTENT_URI,
						rowID);
				getContext().getContentResolver().notifyChange(noteUri, null);
				return noteUri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c;
		switch (sMatcher.match(uri)) {
		case AvatarId.ITEM:
			c = db.query(AvatarId.TB_NAME, projection, selection, selectionArgs,

			null, null, sortOrder);
			break;
		case AvatarId.ITEM_ID:
			c = db.query(AvatarId.TB_NAME, projection, itemWhere(selection), itemArgs(uri, selectionArgs),

			null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Lets this cursor observe the notifyChange calls made by the write methods for the same
		// URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
}
