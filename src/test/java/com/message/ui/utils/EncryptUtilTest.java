package com.message.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login screen remembers a password per account (LoginActivity: encyptCrypto when "remember"
 * is checked, decryptCrypto when the account is shown again, removeCrypto when unchecked).
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

	@Test
	public void keepsOnePasswordPerAccountAndForgetsIt() {
		Context context = RuntimeEnvironment.getApplication();
		EncryptUtil.encyptCrypto(context, "alice", "secret1");
		EncryptUtil.encyptCrypto(context, "bob", "other2");
		EncryptUtil.encyptCrypto(context, "alice", "secret3");

		assertEquals("secret3", EncryptUtil.decryptCrypto(context, "alice"));
		assertEquals("other2", EncryptUtil.decryptCrypto(context, "bob"));
		assertFalse(context.getSharedPreferences("encrypt_crypto", Context.MODE_PRIVATE)
				.getString("alice", "").contains("secret3"));

		EncryptUtil.removeCrypto(context, "alice");
		assertEquals("", EncryptUtil.decryptCrypto(context, "alice"));
		assertEquals("other2", EncryptUtil.decryptCrypto(context, "bob"));
	}

	@Test
	public void decodesAScannedCodeAndRejectsNonBase64() {
		// QRCodeResultActivity strips "KMSG+" and parses the decoded JSON.
		assertEquals("{\"id\":42,\"type\":1}", EncryptUtil.decryptBASE64("eyJpZCI6NDIsInR5cGUiOjF9"));
		assertNull(EncryptUtil.decryptBASE64("not base64!"));
	}
}
