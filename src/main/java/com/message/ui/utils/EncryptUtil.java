package com.message.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.message.util.tools.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Remembered passwords, one per account, AES-encrypted in the "encrypt_crypto" preferences with a
 * key made from the app, the device and the account; and the Base64 of scanned "KMSG+" codes.
 */
public class EncryptUtil {
	private static final String PREFS = "encrypt_crypto";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SecretKeySpec key(Context context, String account) throws Exception {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] digest = sha.digest((context.getPackageName() + "|" + device + "|" + account).getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * Remembers the password of the account, replacing one remembered before.
	 */
	public static void encyptCrypto(Context context, String account, String password) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(context, account), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(password.getBytes("UTF-8"));
			byte[] stored = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
			prefs(context).edit().putString(account, Base64.encodeBytes(stored, Base64.DONT_BREAK_LINES)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The password remembered for the account, or "" when there is none.
	 */
	public static String decryptCrypto(Context context, String account) {
		String stored = prefs(context).getString(account, null);
		if (stored == null) {
			return "";
		}
		try {
			byte[] bytes = Base64.decode(stored, Base64.DONT_BREAK_LINES);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(context, account), new IvParameterSpec(bytes, 0, 16));
			return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Forgets the password of the account.
	 */
	public static void removeCrypto(Context context, String account) {
		prefs(context).edit().remove(account).commit();
	}

	/**
	 * The UTF-8 text of the Base64, or null when it is not Base64.
	 */
	public static String decryptBASE64(String text) {
		try {
			return new String(Base64.decode(text, Base64.NO_OPTIONS), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
