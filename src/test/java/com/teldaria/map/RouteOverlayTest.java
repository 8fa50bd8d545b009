/*
 * Checks DrivingRouteOverlay on the first route line of a driving search between two fixed points.
 * It must add one polyline and two end markers even when drawn twice, and put the chosen icon on
 * the end marker, and zoomToFit must leave both ends inside the 480 by 800 view. The overlay is
 * built in the search callback, and idling the main looper runs posted work before the assertions
 * read the map.
 */
package com.teldaria.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteOverlayTest {

    /**
     * These points are 0.02 degrees of latitude apart (about 2.2 km) and 0.05 degrees of longitude
     * apart (about 5.1 km at latitude 22.5), which is the span the zoom and corner checks must
     * frame.
     */
    private static final LatLng PHONE = new LatLng(22.54, 114.05);
    private static final LatLng CAR = new LatLng(22.56, 114.10);

    @Test
    public void drivingRouteDrawsItsLineAndEndMarkersOnceAndFitsTheMapToThem() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        // Gives the view a 480 by 800 size, the same corners that are projected for the bounds
        // checks below.
        mapView.layout(0, 0, 480, 800);
        final BaiduMap map = mapView.getMap();
        RoutePlanSearch search = RoutePlanSearch.newInstance();
        search.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult result) {
                DrivingRouteOverlay overlay = new DrivingRouteOverlay(map);
                overlay.setMarkerIcon(android.R.drawable.star_on);
                overlay.setData(result.getRouteLines().get(0));
                overlay.drawOverlays();
                // The second draw must replace the first set of overlays rather than add to it, or
                // the count of 3 below fails.
                overlay.drawOverlays();
                overlay.zoomToFit();
            }

            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult result) {
            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult result) {
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult result) {
            }
        });
        search.drivingSearch(new DrivingRoutePlanOption().from(PlanNode.withLocation(PHONE)).to(PlanNode.withLocation(CAR)));
        shadowOf(Looper.getMainLooper()).idle();

        List<Overlay> overlays = map.getOverlays();
        assertEquals(3, overlays.size());
        List<LatLng> line = ((Polyline) overlays.get(0)).getPoints();
        assertEquals(PHONE, line.get(0));
        assertEquals(CAR, line.get(line.size() - 1));
        // These asserts rely on the overlay order: the line at index 0 and the end marker at index
        // 2.
        assertEquals(CAR, ((Marker) overlays.get(2)).getPosition());
        assertEquals(android.R.drawable.star_on, ((Marker) overlays.get(2)).getIcon().getResId());
        // the whole route lies between the map view's corners, at a street-level zoom
        assertTrue(map.getMapStatus().zoom > 12);
        // Screen y grows downward, so the top-left corner has the highest latitude and the lowest
        // longitude, and that sets the direction of each comparison below.
        LatLng topLeft = map.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = map.getProjection().fromScreenLocation(new Point(480, 800));
        for (LatLng end : new LatLng[] {PHONE, CAR}) {
            assertTrue(end.latitude <= topLeft.latitude && end.latitude >= bottomRight.latitude);
            assertTrue(end.longitude >= topLeft.longitude && end.longitude <= bottomRight.longitude);
        }
    }
}
