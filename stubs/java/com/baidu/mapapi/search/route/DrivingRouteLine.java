/*
 * Stand-in for the Baidu Search SDK's DrivingRouteLine (com.baidu.mapapi.search.route).
 */
package com.baidu.mapapi.search.route;

public class DrivingRouteLine extends RouteLine {
}
