// Stand-in for the Baidu Map SDK's MKTransitRouteResult: holds the start and the plans of a transit search; this stand-in's MKSearch never builds one.
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRouteResult {
	private final MKPlanNode start;
	private final List<MKTransitRoutePlan> plans;

	public MKTransitRouteResult(MKPlanNode start, List<MKTransitRoutePlan> plans) {
		this.start = start;
		this.plans = plans;
	}

	public MKPlanNode getStart() {
		return start;
	}

	public MKTransitRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
