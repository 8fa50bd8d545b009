/*
 * Stand-in for the Baidu Search SDK's RoutePlanSearch (com.baidu.mapapi.search.route): a driving
 * route is the straight line from start to end, its length the great-circle distance. The result
 * is posted to the main looper.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;

public class RoutePlanSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public void drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        if (option.from != null && option.from.location != null && option.to != null && option.to.location != null) {
            DrivingRouteLine line = new DrivingRouteLine();
            line.span(option.from.location, option.to.location);
            result.routeLines = Collections.singletonList(line);
            result.error = SearchResult.ERRORNO.NO_ERROR;
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetDrivingRouteResult(result);
            }
        });
    }
}
