// Stand-in for the Baidu Map SDK's route line, which can't be had here; written from its callers.
package com.baidu.mapapi.search.core;

import java.util.List;

public class RouteLine<T extends RouteStep> {
	private final List<T> steps;

	protected RouteLine(List<T> steps) {
		this.steps = steps;
	}

	public List<T> getAllStep() {
		return steps;
	}

	/** The stand-in route's ends are its steps' entrances; there are no separate end nodes to set. */
	public void setStarting(RouteNode node) {
	}

	public void setTerminal(RouteNode node) {
	}
}
