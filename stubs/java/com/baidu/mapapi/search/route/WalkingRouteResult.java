/*
 * Stand-in for the Baidu Search SDK's WalkingRouteResult (com.baidu.mapapi.search.route); the app
 * never asks for a walking route.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class WalkingRouteResult extends SearchResult {

    List<WalkingRouteLine> routeLines;

    public List<WalkingRouteLine> getRouteLines() {
        return routeLines;
    }
}
