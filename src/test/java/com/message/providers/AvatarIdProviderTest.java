/*
 * Checks the AvatarId content provider through the application's ContentResolver under
 * Robolectric. A helper adds rows of user id and avatar id, which are read back either by a
 * user-id selection or by an item Uri built from the row id. The tests expect each run to start
 * from an empty table, since the first two inserts must get ids 1 and 2. An item Uri limits
 * queries, updates and deletes to its own row and is combined with any selection given. Inserting
 * at an item Uri must throw IllegalArgumentException.
 */
package com.message.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvatarIdProviderTest {

	/**
	 * Puts both columns into one row and inserts it at the collection Uri; the Uri the provider
	 * returns is what the tests use to reach that row.
	 */
	private static Uri insert(ContentResolver resolver, String userId, String avatarId) {
		ContentValues values = new ContentValues();
		values.put(AvatarId.USERID, userId);
		values.put(AvatarId.AVARTAID, avatarId);
		return resolver.insert(AvatarId.CONTENT_URI, values);
	}

	@Test
	public void insertedAvatarIdIsAnsweredByUserId() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri first = insert(resolver, "1001", "avatar-a");
		Uri second = insert(resolver, "1002", "avatar-b");

		// Ids start at 1 and rise by one per insert, so the rows get .../1 and .../2.
		assertEquals(ContentUris.withAppendedId(AvatarId.CONTENT_URI, 1), first);
		assertEquals(ContentUris.withAppendedId(AvatarId.CONTENT_URI, 2), second);

		// The placeholder bound to "1002" must match only the second row; moveToNext returning
		// false proves no other row matched.
		Cursor c = resolver.query(AvatarId.CONTENT_URI, new String[] { AvatarId.AVARTAID },
				AvatarId.USERID + "=?", new String[] { "1002" }, null);
		try {
			assertTrue(c.moveToFirst());
			assertEquals("avatar-b", c.getString(0));
			assertFalse(c.moveToNext());
		} finally {
			c.close();
		}
	}

	@Test
	public void anItemUriReadsChangesAndDeletesOnlyItsRow() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri first = insert(resolver, "1001", "avatar-a");
		insert(resolver, "1002", "avatar-b");

		// With no selection, the item Uri alone narrows the query to one row.
		Cursor c = resolver.query(first, new String[] { AvatarId.AVARTAID }, null, null, null);
		try {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("avatar-a", c.getString(0));
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put(AvatarId.AVARTAID, "avatar-c");
		assertEquals(1, resolver.update(first, values, null, null));
		// the id and a selection together: the item's row does not match this selection
		assertEquals(0, resolver.delete(first, AvatarId.USERID + "=?", new String[] { "1002" }));
		// With no selection, the id alone picks the row, so exactly one row goes.
		assertEquals(1, resolver.delete(first, null, null));

		// After the delete, only the second row is left in the whole table.
		Cursor left = resolver.query(AvatarId.CONTENT_URI, new String[] { AvatarId.AVARTAID }, null, null, null);
		try {
			assertTrue(left.moveToFirst());
			assertEquals("avatar-b", left.getString(0));
			assertFalse(left.moveToNext());
		} finally {
			left.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void insertIntoAnItemUriIsRefused() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Id 5 names no row, and the insert must still be refused, because only the collection Uri
		// takes inserts.
		resolver.insert(ContentUris.withAppendedId(AvatarId.CONTENT_URI, 5), new ContentValues());
	}
}
