/*
 * Shows the results of a Baidu POI search as markers and routes taps back to subclasses by result
 * position. setResult stores the PoiResult, and drawOverlays in OverlayManager then calls
 * createOverlayOptions to build the markers. onMarkerClick and onPolylineClick read the index from
 * the clicked item's bundle and pass it to onItemSelected, which returns false here.
 */
package com.teldaria.map;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.poi.PoiResult;
import com.teldaria.R;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager{
	private PoiResult result = null;
    private BitmapDescriptor markerIcon;
	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);		
	}

    @Override
    public final List<OverlayOptions> createOverlayOptions(){
        // With no result, drawOverlays adds nothing.
        if (this.result == null  || this.result.getAllPoi() == null) {
            return null;
        }else {
            List<OverlayOptions> markers = new ArrayList<OverlayOptions>();
            Bundle bundle;
            int counts = 0;
            // At most 10 POIs with a location are counted. The bundle keeps i, the position in the
            // full list, so when POI 0 lacks a location the first marker carries index 1.
            for (int i = 0; i < this.result.getAllPoi().size()&&counts<10; i++){
                if (this.result.getAllPoi().get(i).location!=null){//放兴趣点,如果有location就添加marker
                    counts++;
                    bundle = new Bundle();
                    bundle.putInt("index", i);
                    // The icon is picked from substrings of the POI name. Because markerIcon is a
                    // field, a name matching none reuses the last icon. Before any match, the POI
                    // is counted but gets no marker.
                    if(this.result.getAllPoi().get(i).name.contains("加油站")){
                        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_gas);
                    } else if(this.result.getAllPoi().get(i).name.contains("停车场")) {
                        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_park);
                    }else if (this.result.getAllPoi().get(i).name.contains("维修")){
                        markerIcon  = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_fix);
                    }
                    if(markerIcon!=null){
                        markers.add(new MarkerOptions().icon(markerIcon).extraInfo(bundle).position(this.result.getAllPoi().get(i).location));
                    }

                }
            }
            return markers;
        }
    }
	public void setResult(PoiResult res) {
		this.result = res;
	}
	
	public boolean onItemSelected(int index){
		return false;}
	
	public PoiResult getResult() {
		return this.result;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Overlay> getOverlays(){
		return this.overlays;
	}
	@Override
	public final boolean onMarkerClick(Marker marker) {
        // A marker from another overlay, or one without a bundle, returns false.
        if (this.overlays.contains(marker) && marker.getExtraInfo()!=null) {
            return onItemSelected(marker.getExtraInfo().getInt("index"));
		}
		return false;
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
        if(polyline.getExtraInfo()!=null){
            return onItemSelected(polyline.getExtraInfo().getInt("index"));
        }
		return false;
	}
}
