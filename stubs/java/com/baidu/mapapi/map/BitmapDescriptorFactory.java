// Stand-in for the Baidu Map SDK's marker image factory, which can't be had here; written from its
// callers.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor();
	}
}
