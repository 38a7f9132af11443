/*
 * Compresses request bytes, and decompresses and parses replies. toJson turns a reply body into a
 * JSONObject. It unzips the body only when it starts with the gzip header, so plain bodies pass
 * through untouched.
 */
package com.dorbelor.pm.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gzip helpers for the volunteer API: request data goes out gzipped, replies may come back gzipped.
 */
public class HttpUtil {

	/**
	 * gzip压缩
	 */
	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * 解压gzip数据; 不是gzip数据时原样返回
	 */
	public static byte[] ungzip(byte[] data) throws IOException {
		// Checks for the two gzip header bytes, masked to unsigned values. Null, very short or
		// plain bodies are returned as they are.
		if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
			return data;
		}
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4 KB chunks until read signals the end of the stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * 把回复的内容(可能是gzip)转成JSON对象; 内容为空时返回null
	 */
	public static JSONObject toJson(byte[] body) throws IOException, JSONException {
		if (body == null) {
			return null;
		}
		// Decoded as UTF-8 and trimmed, so a body of only whitespace counts as empty; text that is
		// not valid JSON makes the constructor throw JSONException.
		String text = new String(ungzip(body), "UTF-8").trim();
		if (text.length() == 0) {
			return null;
		}
		return new JSONObject(text);
	}
}
