// Stand-in for the Baidu Map SDK's initialiser, which can't be had here; written from its callers.
// The stand-in map needs no set-up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
