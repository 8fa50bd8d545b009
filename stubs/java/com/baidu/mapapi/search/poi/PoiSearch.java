/*
 * Stand-in for the Baidu Search SDK's PoiSearch (com.baidu.mapapi.search.poi), answering from the
 * place table (see Place). A nearby search finds the places within the radius whose name or
 * keywords contain the keyword, nearest first, one page of them; a detail search finds a place by
 * uid. Results are posted to the main looper and go to the listener set by then, so one set just
 * after the search still hears of it; after destroy() none is delivered.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public void searchNearby(PoiNearbySearchOption option) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place place : Place.nearestFirst(option.location)) {
            if (Place.distance(option.location, place.location) <= option.radius && place.matches(option.keyword)) {
                PoiInfo info = new PoiInfo();
                info.uid = place.uid;
                info.name = place.name;
                info.location = place.location;
                found.add(info);
            }
        }
        int first = option.pageNum * option.pageCapacity;
        int pages = (found.size() + option.pageCapacity - 1) / option.pageCapacity;
        final PoiResult result = new PoiResult(first < found.size()
                ? new ArrayList<>(found.subList(first, Math.min(found.size(), first + option.pageCapacity))) : null, pages);
        deliver(() -> listener.onGetPoiResult(result));
    }

    public void searchPoiDetail(PoiDetailSearchOption option) {
        Place found = null;
        for (Place place : Place.all()) {
            if (place.uid.equals(option.uid)) {
                found = place;
            }
        }
        final PoiDetailResult result = new PoiDetailResult(found);
        deliver(() -> listener.onGetPoiDetailResult(result));
    }

    public void destroy() {
        destroyed = true;
    }

    private void deliver(final Runnable call) {
        handler.post(() -> {
            if (!destroyed && listener != null) {
                call.run();
            }
        });
    }
}
