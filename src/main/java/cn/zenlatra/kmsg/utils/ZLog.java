/*
 * Appends timestamped, tagged lines to a log file under the app's private "log" directory.
 * getDefaultLog builds one shared instance on its first call with a non-null Application. The
 * constructor opens a file named from the current time, and writeLog formats each entry and
 * flushes it.
 */
package cn.zenlatra.kmsg.utils;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZLog {
	/**
	 * Shared instance, set once by getDefaultLog and never reset.
	 */
	static ZLog _defaultLog = null;
	static Application app = null;
	FileOutputStream flogOut;

	/**
	 * The file name uses hh, a 12-hour clock, at second resolution. If opening fails, flogOut
	 * stays null and writeLog does nothing.
	 */
	ZLog(Application myApp) {
		app = myApp;
		File filesDir = app.getDir("log", Context.MODE_PRIVATE);

		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
		String fileName = "log_" + dateFormat.format(new Date())
				+ ".txt";
		String fullName = filesDir.getAbsolutePath() + "/" + fileName;
		try {
			this.flogOut = new FileOutputStream(fullName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The argument matters only until an instance exists; later calls return that instance even
	 * when passed null.
	 */
	public static ZLog getDefaultLog(Application myApp) {
		if (_defaultLog == null) {
			if (myApp == null)
				return null;
			_defaultLog = new ZLog(myApp);
		}
		return _defaultLog;

	}

	/**
	 * Each entry is "<timestamp with milliseconds>:<tag>:\t<msg>" plus a newline, flushed at once.
	 * A null msg is dropped, while a null tag is written as "null". Write errors are ignored.
	 */
	public void writeLog(String tag, String msg) {
		if (flogOut == null || msg == null)
			return;
		StringBuffer sBuf = new StringBuffer();

		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS");
		sBuf.append(dateFormat.format(new Date()) + ":");

		sBuf.append(tag);
		sBuf.append(":\t");
		sBuf.append(msg);
		sBuf.append("\n");
		try {
			flogOut.write(sBuf.toString().getBytes());
			flogOut.flush();
		} catch (Exception ex) {
		}
	}

}
