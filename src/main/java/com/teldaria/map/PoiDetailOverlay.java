/*
 * Turns a tap on a POI marker into a detail search, by uid, on the PoiSearch passed to the
 * constructor, and reports the tap as handled.
 */
package com.teldaria.map;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiSearch;

public class PoiDetailOverlay extends PoiOverlay {
	private PoiSearch poiSearch;
	public PoiDetailOverlay(BaiduMap bm, PoiSearch mSearch) {
		super(bm);
		poiSearch = mSearch;
	}
	@Override
	public boolean onItemSelected(int index){		
		super.onItemSelected(index);
		// The index is the position in the full POI list stored in the marker's bundle, so it
		// matches getAllPoi directly.
		PoiInfo poi = getResult().getAllPoi().get(index);
		this.poiSearch.searchPoiDetail(new PoiDetailSearchOption()
		.poiUid(poi.uid));
		return true;	
	}

}
