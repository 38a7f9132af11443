package com.message.util.tools;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files of the messaging app, all under the KMsg folder of external storage: MD5 sums, the cached
 * JSON of formatted data classifications, and the bundled classification table.
 * com.message.ui.utils.FileUtil builds its folders on the same root.
 */
public class FileUtil {
	/** The bundled data-collection table: {"Table":[{lastCategoryCode, currentCategoryCode, categoryName, isSummary}]}. */
	public static final String TABLE_ASSET = "Table.json";

	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/KMsg";
	}

	/**
	 * The folder under the root, created when missing.
	 */
	public static String getDir(String name) {
		File dir = new File(getRootPath(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * Lower-case hex MD5 of the bytes.
	 */
	public static String Md5sum(byte[] data) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return StringUtils.encodeHex(md5.digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex MD5 of a file's contents, or null when it can't be read.
	 */
	public static String Md5sum(String filePath) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					md5.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return StringUtils.encodeHex(md5.digest());
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JSON saved under this name by SaveJsonFile, or null when there is none.
	 */
	public static String getJsonFileString(String name) {
		File file = new File(getDir("json"), name);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void SaveJsonFile(String name, String json) {
		try {
			FileOutputStream out = new FileOutputStream(new File(getDir("json"), name));
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bundled classification table, or null when the app ships none.
	 */
	public static String getTablFromAssets(Context context) {
		try {
			InputStream in = context.getAssets().open(TABLE_ASSET);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
