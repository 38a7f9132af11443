// Stand-in for the Baidu Map SDK's route step, which can't be had here; written from its callers.
package com.baidu.mapapi.search.core;

public class RouteStep {
	private final RouteNode entrance;
	private final String instructions;

	protected RouteStep(RouteNode entrance, String instructions) {
		this.entrance = entrance;
		this.instructions = instructions;
	}

	/** Where the step starts (the name is spelt as the callers spell it). */
	public RouteNode getEntrace() {
		return entrance;
	}

	public String getInstructions() {
		return instructions;
	}
}
