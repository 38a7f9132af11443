package com.message.ui.utils;

import java.io.File;

/**
 * The folders of the messaging screens under the KMsg root of com.message.util.tools.FileUtil
 * (image, cache, audio, video), each created when asked for, and MD5 checks of downloaded files.
 */
public class FileUtil {
	private static long lastImageTime;

	public FileUtil() {
	}

	public static String GetImagePath() {
		return com.message.util.tools.FileUtil.getDir("image");
	}

	/**
	 * A new name for a picture, from the current time ("IMG_<millis>.jpg"); two calls never give
	 * the same name.
	 */
	public static synchronized String GetImageName() {
		long now = System.currentTimeMillis();
		if (now <= lastImageTime) {
			now = lastImageTime + 1;
		}
		lastImageTime = now;
		return "IMG_" + now + ".jpg";
	}

	public static String GetCachePath() {
		return com.message.util.tools.FileUtil.getDir("cache");
	}

	public static String GetAudioPath() {
		return com.message.util.tools.FileUtil.getDir("audio");
	}

	public static String GetVideoPath() {
		return com.message.util.tools.FileUtil.getDir("video");
	}

	/**
	 * True when the file's MD5 equals md5 (hex, either case).
	 */
	public boolean Verify(String filePath, String md5) {
		String sum = com.message.util.tools.FileUtil.Md5sum(filePath);
		return sum != null && sum.equalsIgnoreCase(md5);
	}

	/**
	 * Deletes the received and taken pictures, voice, video and the cache; the folders stay.
	 */
	public static void DeleteAllUserFile() {
		deleteContents(new File(GetImagePath()));
		deleteContents(new File(GetAudioPath()));
		deleteContents(new File(GetVideoPath()));
		deleteContents(new File(GetCachePath()));
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}

	/**
	 * The part after the last '/' of a path or URL.
	 */
	public static String filePathGetFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
