/*
 * Stand-in for the Baidu Map SDK's UiSettings (com.baidu.mapapi.map): the map's gesture switches;
 * the app only keeps a reference to it.
 */
package com.baidu.mapapi.map;

public class UiSettings {
}
