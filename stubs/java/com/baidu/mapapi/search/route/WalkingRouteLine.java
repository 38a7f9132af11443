// Stand-in for the Baidu Map SDK's walking route, which can't be had here; written from its callers.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class WalkingRouteLine extends RouteLine<WalkingRouteLine.WalkingStep> {
	public static class WalkingStep extends RouteStep {
		WalkingStep(RouteNode entrance, String instructions) {
			super(entrance, instructions);
		}
	}

	WalkingRouteLine(List<WalkingStep> steps) {
		super(steps);
	}
}
