/*
 * Stand-in for the Baidu Search SDK's PoiInfo (com.baidu.mapapi.search.core): one point of
 * interest found by a search.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String uid;
    public String name;
    public LatLng location;
}
