// Replacement for the GOMO "gau" net library's log switch (com.gau.utils.net.util), which can't be had
// here; written from the project's callers (HttpAdapter: NetLog.printLog(false)).
package com.gau.utils.net.util;

/** Turns the scheduler's logging on or off. */
public class NetLog {
	private static volatile boolean sPrint;

	public static void printLog(boolean enable) {
		sPrint = enable;
	}

	public static boolean isPrintLog() {
		return sPrint;
	}
}
