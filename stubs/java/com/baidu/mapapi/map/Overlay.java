/*
 * Stand-in for the Baidu Map SDK's Overlay (com.baidu.mapapi.map): something added to a BaiduMap,
 * with the Bundle the app attaches to it. remove() takes it off its map; again, or after clear(),
 * it does nothing.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {

    BaiduMap map;
    Bundle extraInfo;

    Overlay() {
    }

    public void remove() {
        if (map != null) {
            map.overlays.remove(this);
        }
        map = null;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle info) {
        extraInfo = info;
    }
}
