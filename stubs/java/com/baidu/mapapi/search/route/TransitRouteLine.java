// Stand-in for the Baidu Map SDK's transit route, which can't be had here; written from its callers
// (the stand-in route search never gives one).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class TransitRouteLine extends RouteLine<TransitRouteLine.TransitStep> {
	public static class TransitStep extends RouteStep {
		TransitStep(RouteNode entrance, String instructions) {
			super(entrance, instructions);
		}
	}

	TransitRouteLine(List<TransitStep> steps) {
		super(steps);
	}
}
