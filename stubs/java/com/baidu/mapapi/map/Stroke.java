// Stand-in for the Baidu Map SDK's stroke, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

public final class Stroke {
	public Stroke(int width, int color) {
	}
}
