// Stand-in for the Baidu Map SDK's driving route, which can't be had here; written from its callers
// (the stand-in route search never gives one).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {
	public static class DrivingStep extends RouteStep {
		DrivingStep(RouteNode entrance, String instructions) {
			super(entrance, instructions);
		}
	}

	DrivingRouteLine(List<DrivingStep> steps) {
		super(steps);
	}
}
