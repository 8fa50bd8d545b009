/*
 * Stand-in for the Baidu Search SDK's WalkingRouteLine (com.baidu.mapapi.search.route).
 */
package com.baidu.mapapi.search.route;

public class WalkingRouteLine extends RouteLine {
}
