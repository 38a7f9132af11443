// Stand-in for the Baidu Map SDK's overlay, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

public class Overlay {
	private final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.overlays.remove(this);
	}
}
