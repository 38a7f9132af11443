// Stand-in for the Baidu Map SDK demo's overlay manager, which can't be had here; written from its
// callers. The stand-in map has no camera, so zoomToSpan() does nothing.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap map;

	public OverlayManager(BaiduMap map) {
		this.map = map;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public void addToMap() {
		for (OverlayOptions options : getOverlayOptions()) {
			map.addOverlay(options);
		}
	}

	public void zoomToSpan() {
	}
}
