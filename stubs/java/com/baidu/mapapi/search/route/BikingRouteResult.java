/*
 * Stand-in for the Baidu Search SDK's BikingRouteResult (com.baidu.mapapi.search.route); the app
 * never asks for a cycling route.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
