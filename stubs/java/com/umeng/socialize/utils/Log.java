// Stand-in for the UMeng share service's log switch, which can't be had here; written from its
// callers.
package com.umeng.socialize.utils;

public class Log {
	public static boolean LOG;
}
