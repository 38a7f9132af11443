// Stand-in for the Baidu Map SDK's geocoding result, which can't be had here; written from its
// callers (the stand-in geocoder never gives one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
	GeoCodeResult() {
	}
}
