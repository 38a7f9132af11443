// Stand-in for the Baidu Map SDK's reverse geocoding result, which can't be had here; written from
// its callers.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private final String address;

	ReverseGeoCodeResult(String address) {
		this.error = ERRORNO.NO_ERROR;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
