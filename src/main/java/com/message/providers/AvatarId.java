/*
 * Holds the constants shared by the avatar-id provider and its clients: authority, table, column
 * and database names, schema version, content URI, MIME types and URI match codes.
 */
package com.message.providers;

import android.net.Uri;

public class AvatarId {
	public static final String AUTHORITY = "com.beem.project.beem.providers.avataridprovider";

	public static final String TB_NAME = "avartaid";

	public static final String USERID = "userid";
	public static final String AVARTAID = "avartaid";

	public static final String DB_NAME = "avartaid.db";

	public static final int VERSION = 1;

	/**
	 * The collection URI; a single row's URI appends its _id to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/item");

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.beem.project.beem.avatarid";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.beem.project.beem.avatarid";

	public static final String ID = "_id";

	/**
	 * ITEM matches "item" and ITEM_ID matches "item/#" in the provider's UriMatcher.
	 */
	public static final int ITEM = 1;

	public static final int ITEM_ID = 2;

}
