// Stand-in for the Baidu Map SDK's driving route result, which can't be had here; written from its
// callers (the stand-in route search never gives one).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {
	DrivingRouteResult() {
	}
}
