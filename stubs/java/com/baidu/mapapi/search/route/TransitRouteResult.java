// Stand-in for the Baidu Map SDK's transit route result, which can't be had here; written from its
// callers (the stand-in route search never gives one).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
	TransitRouteResult() {
	}
}
