/*
 * Stand-in for the Baidu Search SDK's PoiDetailResult (com.baidu.mapapi.search.poi): a place's
 * name and address, or RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

    private final Place place;

    PoiDetailResult(Place place) {
        this.place = place;
        error = place == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public String getName() {
        return place == null ? null : place.name;
    }

    public String getAddress() {
        return place == null ? null : place.address;
    }
}
