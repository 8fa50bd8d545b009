/*
 * Stand-in for the Baidu Search SDK's PoiDetailSearchOption (com.baidu.mapapi.search.poi).
 */
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchOption {

    String uid;

    public PoiDetailSearchOption poiUid(String uid) {
        this.uid = uid;
        return this;
    }
}
