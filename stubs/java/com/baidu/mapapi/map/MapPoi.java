// Stand-in for the Baidu Map SDK's point of interest, which can't be had here; written from its
// callers (the stand-in map never reports one).
package com.baidu.mapapi.map;

public final class MapPoi {
	MapPoi() {
	}
}
