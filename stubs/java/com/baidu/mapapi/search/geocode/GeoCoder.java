/*
 * Stand-in for the Baidu Search SDK's GeoCoder (com.baidu.mapapi.search.geocode): a reverse
 * geocode answers with the address of the nearest place in the place table (see Place), posted
 * to the main looper.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;

import java.util.List;

public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        List<Place> places = Place.nearestFirst(option.location);
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(places.isEmpty() ? null : places.get(0).address);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
    }
}
