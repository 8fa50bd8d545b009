/*
 * Stand-in for the Baidu Map SDK's MapPoi (com.baidu.mapapi.map): a point of interest printed on
 * the map tiles; with no tiles none is ever tapped.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
