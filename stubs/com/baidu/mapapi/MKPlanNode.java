// Stand-in for the Baidu Map SDK's MKPlanNode: a route end point.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
