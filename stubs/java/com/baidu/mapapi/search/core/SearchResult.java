/*
 * Stand-in for the Baidu Search SDK's SearchResult (com.baidu.mapapi.search.core): the base of
 * every search result, with its error code.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
    }

    public ERRORNO error;
}
