/*
 * Fixed addresses. cmdUrl is the device web page on the server (the web fence page); callers add
 * "?UserID=..&DeviceID=..&Language=..&TimeZone=..&Bak=0". It points at the default server address
 * of assets/config.properties plus the page path; a run can point it elsewhere.
 */
package com.teldaria.util;

public class ApiConstants {

    public static String cmdUrl = "http://127.0.0.1:8080/Web/Fence";
}
