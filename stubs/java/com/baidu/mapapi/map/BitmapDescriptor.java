// Stand-in for the Baidu Map SDK's marker image, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
