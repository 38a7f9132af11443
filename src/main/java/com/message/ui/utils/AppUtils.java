package com.message.ui.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This app's name and version, and what an upgrade package says about itself.
 */
public class AppUtils {

	/**
	 * "" when the package can't be looked up.
	 */
	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 0 when the package can't be looked up.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getApplicationName(Context context) {
		PackageManager pm = context.getPackageManager();
		return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
	}

	/**
	 * True when the file is an installable package (the archive parses).
	 */
	public static boolean checkingApkAvailable(Context context, String apkPath) {
		return context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
	}

	/**
	 * The package's "packageName", "versionName", "versionCode" (Integer) and "label". A file that
	 * is not a package gives only "versionCode" 0, so it never counts as newer.
	 */
	public static Map<String, Object> getApkFileInfo(Context context, String apkPath) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("versionCode", Integer.valueOf(0));
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
		if (packageInfo != null) {
			info.put("packageName", packageInfo.packageName);
			info.put("versionName", packageInfo.versionName);
			info.put("versionCode", Integer.valueOf(packageInfo.versionCode));
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (appInfo != null) {
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
				info.put("label", String.valueOf(pm.getApplicationLabel(appInfo)));
			}
		}
		return info;
	}
}
