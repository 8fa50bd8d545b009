/*
 * Drives the home map on both the Baidu and the Google map SDKs through Robolectric, against the
 * Platform test server. Each test builds a screen and polls with Platform.waitFor until the
 * markers appear. It then steps the info window with the arrow buttons and checks the window's
 * text fields. Refresh cycles are driven by idling the main looper for 10 seconds. Replies are
 * changed by pointing serverUrl at Platform.answering(NO_ITEMS) and back, or by logging in as an
 * account with fewer vehicles. OptionLists.mapTypeIndex is static, so a Google test sets it to 1
 * before any screen is built. The marker lookups, googleMap and tapPopup are reused by
 * HomeScreenTest.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.network.PathMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest extends SessionTest {
    /**
     * Uses the demo account's six vehicles, checks each vehicle's status icon, and steps the popup
     * both ways. It fetches an address on demand, tries the traffic, map type and centre buttons,
     * and then sees a tracker report move a marker.
     */
    @Test
    public void baiduHomeMapShowsVehiclesByStatusAndFollowsTheTracker() throws Exception {
        // a server without places gives no address, so the popup offers "get address"
        Platform.stop();
        // An empty places file, so the restarted server has no address to give for any position.
        File none = File.createTempFile("places", ".tsv");
        none.deleteOnExit();
        // Set before start and cleared straight after, so only this server start sees the empty
        // file and later restarts get the default places.
        System.setProperty("stubs.places", none.getPath());
        Platform.start();
        System.clearProperty("stubs.places");
        Platform.login("demo");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        HomeBaiduMapFragment f = (HomeBaiduMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        BaiduMap map = f.bMap;
        // Polls until the demo account's six overlays are on the map; the reply arrives
        // asynchronously, so a plain assertion here could run before it.
        Platform.waitFor(() -> map.getOverlays().size() == 6);
        // The icon comes from each vehicle's status. Later steps show that a report with Speed 0
        // turns vehicle 1 from car_green to car_blue.
        assertEquals(R.drawable.car_green, marker(map, 1).getIcon().getResId());
        assertEquals(R.drawable.car_blue, marker(map, 2).getIcon().getResId());
        assertEquals(R.drawable.car_gray, marker(map, 3).getIcon().getResId());

        assertEquals("Truck 01", popup(home, R.id.tv_device_name));
        home.findViewById(R.id.map_btnright).performClick();
        assertEquals("Truck 02", popup(home, R.id.tv_device_name));
        View left = home.findViewById(R.id.map_btnleft);
        // The left arrow gets a real DOWN and UP pair at (5,5) inside the button rather than
        // performClick, so it is handled the way a finger press would be.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Truck 01", popup(home, R.id.tv_device_name));

        assertEquals(home.getString(R.string.get_address), popup(home, R.id.tv_device_addr));
        // With no address known, the popup shows the get_address prompt. Clicking that field
        // starts a lookup, and the field is polled until the fetched text replaces the prompt.
        map.getInfoWindow().getView().findViewById(R.id.tv_device_addr).performClick();
        Platform.waitFor(() -> popup(home, R.id.tv_device_addr).equals("深圳市福田区红荔路6030号"));

        home.findViewById(R.id.img_traffic).performClick();
        assertTrue(map.isTrafficEnabled());
        home.findViewById(R.id.img_more2).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The centre button moves the camera; the test expects latitude 22.54 to within 1e-6.
        home.findViewById(R.id.show_monitor_list_device).performClick();
        assertEquals(22.54, map.getMapStatus().target.latitude, 1e-6);

        // the tracker reports Truck 01 stopped elsewhere; the next refresh moves its marker
        Platform.post("Device/Report", "{\"DeviceID\":1,\"Lat\":22.5331,\"Lng\":114.0308,\"Speed\":0,\"Course\":0}");
        // Runs the clock through the 10-second refresh interval so the timed reload fires and
        // picks up the new report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Platform.waitFor(() -> marker(map, 1).getIcon().getResId() == R.drawable.car_blue);
        // The tolerance of 0.01 accepts any latitude from 22.5231 to 22.5431 for the reported
        // 22.5331.
        assertEquals(22.5331, marker(map, 1).getPosition().latitude, 0.01);
    }

    /**
     * The Google counterpart of the Baidu test. Here the server has places, so addresses appear
     * directly, and tapping the popup opens the vehicle's details.
     */
    @Test
    public void googleHomeMapShowsVehiclesByStatusAndFollowsTheTracker() throws Exception {
        // Index 1 selects the Google map; it must be set before the activity is built, because the
        // home screen picks its map fragment then.
        OptionLists.mapTypeIndex = 1;
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.6);
        phone.setLongitude(114.1);
        // The phone fix is simulated before the screen opens, so the centre button later moves the
        // camera to latitude 22.6.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        GoogleMap map = googleMap(home);
        Platform.waitFor(() -> map.getMarkers().size() == 6);
        assertEquals(R.drawable.car_green, marker(map, 1).getIcon().getResId());
        assertEquals(R.drawable.car_blue, marker(map, 2).getIcon().getResId());
        assertEquals(R.drawable.car_gray, marker(map, 3).getIcon().getResId());

        home.findViewById(R.id.map_btnright).performClick();
        assertEquals("Truck 02", popup(home, R.id.tv_device_name));
        assertEquals("深圳市南山区南海大道2000号", popup(home, R.id.tv_device_addr));
        View left = home.findViewById(R.id.map_btnleft);
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Truck 01", popup(home, R.id.tv_device_name));
        // Taps at five sixths of the window's width and a quarter of its height, which is where
        // the car info icon sits. The started intent must carry vehicle 1's PathMap under
        // "markInfo".
        tapPopup(home, map, 5 / 6f, 1 / 4f);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CarInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, ((PathMap) started.getSerializableExtra("markInfo")).getInt("id"));

        home.findViewById(R.id.img_more2).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        home.findViewById(R.id.show_monitor_list_device).performClick();
        assertEquals(22.6, map.getCameraPosition().target.latitude, 1e-6);

        Platform.post("Device/Report", "{\"DeviceID\":1,\"Lat\":22.5331,\"Lng\":114.0308,\"Speed\":0,\"Course\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Platform.waitFor(() -> marker(map, 1).getIcon().getResId() == R.drawable.car_blue);
        assertEquals(22.5331, marker(map, 1).getPosition().latitude, 0.01);
    }

    /** The Baidu vehicle screen: a reply with no vehicles, then fewer vehicles than the one shown; it goes on refreshing and stepping. */
    @Test
    public void baiduVehicleScreenFollowsRepliesWithNoneOrFewerVehicles() throws Exception {
        // Kept so the real server can be restored once the empty reply has been handled.
        String platform = TeldariaApplicaiton.getInstance().serverUrl;
        TeldariaApplicaiton.getInstance().serverUrl = Platform.answering(Platform.NO_ITEMS);
        HomeBaiduMapActivity a = Robolectric.buildActivity(HomeBaiduMapActivity.class, new Intent()).setup().get();
        // Lets the empty reply finish so the "no data" toast is already shown when it is checked.
        Platform.settle();
        assertEquals(a.getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());
        TeldariaApplicaiton.getInstance().serverUrl = platform;
        reload(() -> a.bMap.getOverlays().size() == 6);
        // Four steps right from vehicle 1 land on the fifth vehicle, Van 02.
        for (int i = 0; i < 4; i++) a.findViewById(R.id.map_btnright).performClick();
        assertEquals("Van 02", popup(a, R.id.tv_device_name));
        Platform.login("nanshan"); // the branch account: Truck 03 and Van 02
        // nanshan has two vehicles, so the list shrinks under a popup that shows Van 02.
        reload(() -> a.bMap.getOverlays().size() == 2);
        // One step right from Van 02 in the two-vehicle list gives Truck 03, so stepping keeps
        // working after the shrink.
        a.findViewById(R.id.map_btnright).performClick();
        assertEquals("Truck 03", popup(a, R.id.tv_device_name));
    }

    /** The Baidu home map: a reply with no vehicles, then more, then fewer; and the page destroyed before its map was made. */
    @Test
    public void baiduHomeMapFollowsRepliesWithNoneMoreOrFewerVehicles() throws Exception {
        String platform = TeldariaApplicaiton.getInstance().serverUrl;
        TeldariaApplicaiton.getInstance().serverUrl = Platform.answering(Platform.NO_ITEMS);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        Platform.settle();
        // After the empty reply, no loading dialog may be left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TeldariaApplicaiton.getInstance().serverUrl = platform;
        BaiduMap map = ((HomeBaiduMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_content)).bMap;
        Platform.login("nanshan");
        reload(() -> map.getOverlays().size() == 2);
        Platform.login("demo");
        reload(() -> map.getOverlays().size() == 6);
        // Three steps right from vehicle 1 show the fourth, Truck 03, which the two-vehicle list
        // also holds.
        for (int i = 0; i < 3; i++) home.findViewById(R.id.map_btnright).performClick();
        assertEquals("Truck 03", popup(home, R.id.tv_device_name));
        Platform.login("nanshan");
        reload(() -> map.getOverlays().size() == 2);
        View left = home.findViewById(R.id.map_btnleft);
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Van 02", popup(home, R.id.tv_device_name));

        // The activity is only created, never started, and gets its map fragment through
        // commitNow. Destroying it then tears the fragment down before the fragment's map was
        // made; the test passes if nothing throws.
        ActivityController<HomeActivity2> restored = Robolectric.buildActivity(HomeActivity2.class).create();
        restored.get().getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new HomeBaiduMapFragment()).commitNow();
        restored.destroy();
    }

    /** Runs the clock to the next refresh (10 s) and waits for its reply to be shown. */
    private static void reload(BooleanSupplier shown) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Platform.waitFor(shown);
    }


    /** The Google home map and vehicle screen: a reply with no vehicles, then fewer than the one shown; and no tap beside the popup. */
    @Test
    public void googleHomeMapsFollowRepliesWithNoneOrFewerVehiclesAndTakeNoTapBesideThePopup() throws Exception {
        OptionLists.mapTypeIndex = 1;
        String platform = TeldariaApplicaiton.getInstance().serverUrl;
        TeldariaApplicaiton.getInstance().serverUrl = Platform.answering(Platform.NO_ITEMS);
        // Both Google screens are built while the server answers with no items, so each one
        // handles the empty reply.
        Activity[] screens = {Robolectric.buildActivity(HomeActivity2.class).setup().get(), Robolectric.buildActivity(HomeGoogleMapActivity.class).setup().get()};
        Platform.settle();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        // Unlike the Baidu screens, the message is compared as a literal string.
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        // the next refresh, due as after any failure, finds the vehicles
        TeldariaApplicaiton.getInstance().serverUrl = platform;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (Activity a : screens) {
            GoogleMap map = googleMap(a);
            Platform.waitFor(() -> map.getMarkers().size() == 6);
            // Five steps right put each screen on the sixth and last vehicle before the list
            // shrinks.
            for (int i = 0; i < 5; i++) a.findViewById(R.id.map_btnright).performClick();
        }
        // the list shrinks: the session becomes sub-account nanshan's, which has 2 vehicles
        Platform.login("nanshan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (Activity a : screens) {
            Platform.waitFor(() -> googleMap(a).getMarkers().size() == 2);
            // From the sixth vehicle, one step in the two-vehicle list must land on Truck 03.
            a.findViewById(R.id.map_btnright).performClick();
            assertEquals("Truck 03", ((TextView) a.findViewById(R.id.tv_device_name)).getText().toString());
            // beside the window, level with its car info icon
            tapPopup(a, googleMap(a), 1.5f, 1 / 4f);
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void googleMapsFollowThePhoneAndLetTheGpsGoWhenStoppedOrClosed() {
        OptionLists.mapTypeIndex = 1;
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        ActivityController<HomeActivity2> home = Robolectric.buildActivity(HomeActivity2.class).setup();
        Fragment f = home.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(gps.getLocationUpdateListeners().contains(f));
        home.pause().stop();
        assertFalse(gps.getLocationUpdateListeners().contains(f));
        home.restart().start().resume();
        assertTrue(gps.getLocationUpdateListeners().contains(f));

        // the phone has no fix when the map opens, then gets one
        ActivityController<HomeGoogleMapActivity> single = Robolectric.buildActivity(HomeGoogleMapActivity.class).setup();
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.6);
        phone.setLongitude(114.1);
        gps.simulateLocation(phone);
        shadowOf(Looper.getMainLooper()).idle();
        single.get().findViewById(R.id.show_monitor_list_device).performClick();
        assertEquals(22.6, googleMap(single.get()).getCameraPosition().target.latitude, 1e-6);
        single.pause().stop().destroy();
        assertFalse(gps.getLocationUpdateListeners().contains(single.get()));
    }

    /** Taps the open info window at a fraction of its width and height, through the map's wrapper as a finger would. */
    static void tapPopup(android.app.Activity a, GoogleMap map, float fx, float fy) {
        // Idling first runs pending layout, so the window has a real width and height before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The info window's root is taken as the grandparent of its name field.
        View window = (View) a.findViewById(R.id.tv_device_name).getParent().getParent();
        Point p = map.getProjection().toScreenLocation(map.getInfoWindowMarker().getPosition());
        // The window is centred on the marker's screen point, with its bottom a further 60 pixels
        // up. For a point (240,400) and a 300×100 window, fx 5/6 and fy 1/4 give x 340 and y 265.
        float x = p.x - window.getWidth() / 2f + fx * window.getWidth(), y = p.y - window.getHeight() - 60 + fy * window.getHeight();
        // Events go to the map's wrapper layout, not to the window, so they reach the window only
        // if the wrapper passes them on.
        View wrapper = a.findViewById(R.id.map_relative_layout);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Finds a marker by the id in the PathMap parsed from its snippet; returns null when no marker
     * has that id.
     */
    private static com.google.android.gms.maps.model.Marker marker(GoogleMap map, int id) {
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
            if (new PathMap(m.getSnippet()).getInt("id") == id) return m;
        }
        return null;
    }

    /**
     * getMapAsync answers through a callback. Idling the main looper runs it, and the one-slot
     * array lets the lambda hand the map out; the result is null if the callback never ran.
     */
    static GoogleMap googleMap(android.app.Activity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Finds the Baidu marker whose extra info holds a PathMap under "data" with the given id,
     * reading that bundle from every overlay; returns null when none matches.
     */
    private static Marker marker(BaiduMap map, int id) {
        for (Overlay o : map.getOverlays()) {
            if (((PathMap) o.getExtraInfo().getSerializable("data")).getInt("id") == id) return (Marker) o;
        }
        return null;
    }

    private static String popup(android.app.Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
