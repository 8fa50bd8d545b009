/*
 * Stand-in for the Baidu Map SDK's OverlayOptions (com.baidu.mapapi.map): the base of the option
 * builders; each makes the overlay BaiduMap.addOverlay adds.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay newOverlay();
}
