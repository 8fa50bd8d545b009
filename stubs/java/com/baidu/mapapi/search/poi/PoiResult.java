/*
 * Stand-in for the Baidu Search SDK's PoiResult (com.baidu.mapapi.search.poi): one page of points
 * of interest, or RESULT_NOT_FOUND with none.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {

    private final List<PoiInfo> pois;
    private final int totalPageNum;

    PoiResult(List<PoiInfo> pois, int totalPageNum) {
        this.pois = pois;
        this.totalPageNum = totalPageNum;
        error = pois == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }
}
