// Stand-in for the Baidu Map SDK's MKWalkingRouteResult: holds the start and the plans of a walking route search; this stand-in's MKSearch never builds one.
package com.baidu.mapapi;

import java.util.List;

public class MKWalkingRouteResult {
	private final MKPlanNode start;
	private final List<MKRoutePlan> plans;

	public MKWalkingRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
		this.start = start;
		this.plans = plans;
	}

	public MKPlanNode getStart() {
		return start;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
