package com.message.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Installs a downloaded upgrade package.
 */
public class PackageUtils {
	public static final int INSTALL_SUCCEEDED = 1;
	/** The silent install did not happen; the caller then asks the system installer. */
	public static final int INSTALL_FAILED_OTHER = -1000000;

	/**
	 * Installs without asking, through "pm install -r", which only a privileged app may run.
	 * Returns INSTALL_SUCCEEDED or INSTALL_FAILED_OTHER.
	 */
	public static int install(Context context, String apkPath) {
		if (apkPath == null || !new File(apkPath).isFile()) {
			return INSTALL_FAILED_OTHER;
		}
		try {
			Process process = new ProcessBuilder("pm", "install", "-r", apkPath).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}
			reader.close();
			process.waitFor();
			return output.indexOf("Success") >= 0 ? INSTALL_SUCCEEDED : INSTALL_FAILED_OTHER;
		} catch (Exception e) {
			return INSTALL_FAILED_OTHER;
		}
	}

	/**
	 * Opens the system installer on the package; false when the file is missing.
	 */
	public static boolean installNormal(Context context, String apkPath) {
		File file = new File(apkPath);
		if (!file.isFile()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
