// Stand-in for the Baidu Map SDK's circle options, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions center(LatLng center) {
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		return this;
	}

	public CircleOptions radius(int radius) {
		return this;
	}
}
