// Stand-in for the Baidu Map SDK's marker, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
	Marker(BaiduMap map) {
		super(map);
	}
}
