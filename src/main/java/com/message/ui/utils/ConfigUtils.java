package com.message.ui.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from config.properties at the root of the class path
 * (src/main/resources). Http_Server_API is the IM HTTP API base and ends with '/'.
 */
public class ConfigUtils {
	private static Properties properties;

	private static synchronized Properties load() {
		if (properties == null) {
			Properties p = new Properties();
			InputStream in = ConfigUtils.class.getResourceAsStream("/config.properties");
			if (in != null) {
				try {
					p.load(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			properties = p;
		}
		return properties;
	}

	/**
	 * The value of the key, or "" when it is not set.
	 */
	public static String getValue(String key) {
		return load().getProperty(key, "");
	}
}
