/*
 * Base for map layers that turn a subclass's list of OverlayOptions into overlays on a BaiduMap
 * and later remove them together. drawOverlays clears what is drawn, asks createOverlayOptions for
 * a new list, adds each option to the map and records the resulting Overlay. clearOverlays and
 * zoomToFit then work on that record. Every method does nothing when the map is null.
 */
package com.teldaria.map;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener{
	BaiduMap map = null;
	private List<OverlayOptions> overlayOptions = null;
	List<Overlay> overlays = null;
	public OverlayManager(BaiduMap baiduMap){
		this.map = baiduMap;
		if (this.overlayOptions == null){
			this.overlayOptions = new ArrayList<OverlayOptions>();
		}
		if (this.overlays == null){
			this.overlays = new ArrayList<Overlay>();
		}
	}
	public abstract List<OverlayOptions> createOverlayOptions();
	public final void drawOverlays(){
		if(this.map != null){
			clearOverlays();
			// createOverlayOptions runs twice here, once for the null test and again for the list
			// that is added; a null result leaves the map empty.
			if (this.createOverlayOptions() !=null) {
				this.overlayOptions.addAll(this.createOverlayOptions());
			}
			for(OverlayOptions o : this.overlayOptions){
				Overlay overlay = this.map.addOverlay(o);
				this.overlays.add(overlay);
			}
		}
	}
	public final void clearOverlays(){
		if(this.map != null){
			// Removes each overlay from the map, then empties both lists so the next draw starts
			// fresh.
			for (Overlay overlay : overlays) {
				overlay.remove();
			}
			this.overlayOptions.clear();
			this.overlays.clear();
		}
	}
	
	public void zoomToFit(){
		if(this.map != null){
			if (this.overlays.size()>0){				
				LatLngBounds.Builder b = new LatLngBounds.Builder();
				// Only markers set the bounds; polylines and other overlays are left out.
				for (Overlay overlay : overlays) {
                    if(overlay instanceof Marker){
                        LatLng position = ((Marker)overlay).getPosition();
                        b.include(position);
                    }
                }
				
				this.map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build()));
			}
		}
		
	}
}
