/*
 * Stand-in for the Baidu Search SDK's GeoCodeResult (com.baidu.mapapi.search.geocode): the result
 * of an address lookup, which the app never asks for.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    private LatLng location;

    public LatLng getLocation() {
        return location;
    }
}
