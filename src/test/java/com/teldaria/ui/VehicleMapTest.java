/*
 * Tests live tracking, find car, history playback and report locations on both the Baidu and the
 * Google map screens. Trackers report fixes to the local server through report(). advance() moves
 * the main looper's clock and then lets pending requests be answered, while idle() only moves the
 * clock. With the Volley request queue stopped, idle() holds pages back, so a test can choose when
 * they arrive. Results are read from the map's overlays: line() gives the first polyline, marks()
 * the positions of alarm_marker icons, and key() rounds coordinates to six decimals so points from
 * different sources compare as strings.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.RequestQueue;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.util.DateUtils;
import com.teldaria.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Live tracking, find car, history playback and where a report event happened, on both maps. */
@RunWith(RobolectricTestRunner.class)
public class VehicleMapTest extends SessionTest {
    /**
     * Used for preferences and the location service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void clearLocation() {
        // The Baidu find-car test sets this phone position; clearing it after every test keeps it
        // from leaking into the next one.
        System.clearProperty("stubs.location");
    }

    @Test
    public void baiduTrackingGrowsTheTrailWithPopupNearbyPlacesAndFullScreen() throws Exception {
        // Nearby places and full screen are both turned on before the screen opens, since it reads
        // them when it starts.
        PrefsHelper.putString(app, "_KEY_INSTEREST_DOTS", "1");
        PrefsHelper.putString(app, "_KEY_FULL_SCREEN_MODEL", "1");
        TrackingBmapActivity a = open(TrackingBmapActivity.class, monitorRecord(2));
        // the car parked at the depot, and the gas station, car park and repair shop around it
        Platform.waitFor(() -> icons(a.bMap).containsAll(Arrays.asList(R.drawable.icons_gz4, R.drawable.ic_gas,
                R.drawable.interestpoint_park, R.drawable.ic_car_fix)));
        assertEquals("Truck 02", text(a.bMap.getInfoWindow().getView(), R.id.tv_device_name));
        // Each pass reports a fix 0.001 degree further north (22.5269, then 22.5279), and 10 s
        // lets the next poll run. The trail grows by one point per poll, to 2 and then 3, and its
        // newest point is the screen's current position in Baidu coordinates.
        for (int n = 2; n <= 3; n++) {
            report(2, 22.5249 + n * 0.001, 113.9316, 30, null);
            advance(10000);
            List<LatLng> trail = line(a.bMap);
            assertEquals(n, trail.size());
            assertEquals(a.markInfo.getDouble("baiduLat"), trail.get(n - 1).latitude, 1e-9);
        }
        // In full screen the title starts hidden, and a long press on the map shows it.
        toggleTitle(a, () -> a.bMap.performMapLongClick(new LatLng(0, 0)));

        // With nearby places turned off ("2"), only the car icon is placed.
        PrefsHelper.putString(app, "_KEY_INSTEREST_DOTS", "2");
        TrackingBmapActivity b = open(TrackingBmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> b.markInfo.size() > 0);
        assertEquals(Arrays.asList(R.drawable.icons_gz4), icons(b.bMap));
    }

    @Test
    public void baiduTrackingGoesOnAfterAPollTheServerRefuses() throws Exception {
        TrackingBmapActivity a = open(TrackingBmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> a.markInfo.size() > 0);
        // An unknown token makes the next poll fail; the real token is restored before the
        // following poll.
        User user = SessionStore.loadUser();
        String token = user.token;
        user.token = "expired";
        SessionStore.saveUser(user);
        advance(10000);
        user.token = token;
        SessionStore.saveUser(user);
        report(2, 22.5279, 113.9316, 30, null);
        advance(10000);
        // The failed poll adds no point but does not stop polling, so the next fix makes a trail
        // of 2.
        assertEquals(2, line(a.bMap).size());
    }

    @Test
    public void googleTrackingGrowsTheTrailWithPopupAndFullScreen() throws Exception {
        PrefsHelper.putString(app, "_KEY_FULL_SCREEN_MODEL", "1");
        TrackingGmapActivity a = open(TrackingGmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> a.markInfo.size() > 0);
        // The popup opens on the car's own marker at load.
        assertEquals(a.mGoogleMap.getMarkers().get(0), a.mGoogleMap.getInfoWindowMarker());
        assertEquals("Truck 02", text(a.getWindow().getDecorView(), R.id.tv_device_name));
        for (int n = 2; n <= 3; n++) {
            report(2, 22.5249 + n * 0.001, 113.9316, 30, null);
            advance(10000);
            List<com.google.android.gms.maps.model.LatLng> trail = a.mGoogleMap.getPolylines().get(0).getPoints();
            assertEquals(n, trail.size());
            // On this screen the trail uses the device's unconverted coordinates (oLat) rather
            // than the Baidu ones.
            assertEquals(a.markInfo.getDouble("oLat"), trail.get(n - 1).latitude, 1e-9);
        }
        toggleTitle(a, () -> a.mGoogleMap.performMapLongClick(new com.google.android.gms.maps.model.LatLng(0, 0)));
    }

    @Test
    public void googleTrackingPollsOnAfterAFailedPoll() throws Exception {
        TrackingGmapActivity a = open(TrackingGmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> a.markInfo.size() > 0);
        // the server restarts without the session, so the next poll fails (State 401); then the user logs in again
        Platform.start();
        advance(10000);
        Platform.login("demo");
        advance(10000);
        // Polling survived the 401, so after logging in again the next poll extends the trail to 2
        // points.
        assertEquals(2, a.mGoogleMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void baiduFindCarPlansTheRouteFromThePhoneToTheCar() {
        // This property supplies the phone position that the Baidu find-car screen reads.
        System.setProperty("stubs.location", "22.530000,113.940000");
        TrackingBmapActivity t = open(TrackingBmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> t.markInfo.size() > 0);
        t.findViewById(R.id.xunche).performClick();
        XunCheBMapActivity a = Robolectric.buildActivity(XunCheBMapActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
        Platform.waitFor(() -> line(a.bMap) != null);
        List<LatLng> route = line(a.bMap);
        // The route starts at the phone and ends at the car's Baidu position.
        assertEquals(key(22.53, 113.94), key(route.get(0).latitude, route.get(0).longitude));
        LatLng end = route.get(route.size() - 1);
        assertEquals(key(t.markInfo.getDouble("baiduLat"), t.markInfo.getDouble("baiduLng")), key(end.latitude, end.longitude));
    }

    @Test
    public void googleFindCarDrawsTheWayFromThePhoneToTheCar() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.53);
        here.setLongitude(113.94);
        // The Google screen reads the phone's last known GPS fix from LocationManager, which the
        // shadow provides.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TrackingGmapActivity t = open(TrackingGmapActivity.class, monitorRecord(2));
        Platform.waitFor(() -> t.markInfo.size() > 0);
        t.findViewById(R.id.xunche).performClick();
        XunCheGMapActivity a = Robolectric.buildActivity(XunCheGMapActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
        Platform.waitFor(() -> a.mGoogleMap != null);
        List<com.google.android.gms.maps.model.LatLng> way = a.mGoogleMap.getPolylines().get(0).getPoints();
        assertEquals(key(22.53, 113.94), key(way.get(0).latitude, way.get(0).longitude));
        // The way has the phone as its first point and the car's unconverted position as its
        // second.
        assertEquals(key(t.markInfo.getDouble("oLat"), t.markInfo.getDouble("oLng")), key(way.get(1).latitude, way.get(1).longitude));
    }

    @Test
    public void baiduHistoryPlaysAChosenRangePageByPageWithSpeedPauseStopsAndMileage() throws Exception {
        HistoryTrajectoryBmapActivity a = open(HistoryTrajectoryBmapActivity.class, monitorRecord(1));
        a.findViewById(R.id.custom).performClick();
        // Custom range: from 9 hours ago at :30 to midnight at the start of tomorrow.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, -9);
        from.set(Calendar.MINUTE, 30);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 1);
        to.set(Calendar.HOUR_OF_DAY, 0);
        to.set(Calendar.MINUTE, 0);
        pick(a, R.id.edit_start_datetime, from);
        pick(a, R.id.edit_end_datetime, to);
        String start = text(a.getWindow().getDecorView(), R.id.edit_start_datetime), end = text(a.getWindow().getDecorView(), R.id.edit_end_datetime);
        // The whole range is fetched in one page with the times the fields show, as the list of
        // expected points; more than 100 fixes means playback must load further pages.
        List<PathMap> all = history(1, DateUtils.formatMillis(DateUtils.parseToMillis(start, "yyyy-MM-dd HH:mm:ss")),
                DateUtils.formatMillis(DateUtils.parseToMillis(end, "yyyy-MM-dd HH:mm:ss")), 0);
        assertTrue(all.size() > 100);
        a.findViewById(R.id.text_date_sure).performClick();
        Platform.settle();
        advance(1000);
        assertEquals(View.GONE, a.findViewById(R.id.history_date_select).getVisibility());
        // One second after confirming, the date panel is hidden and 4 points are drawn.
        assertEquals(4, line(a.bMap).size());
        speed(a, R.id.history_fast);
        // The first tap on this button pauses, so a second of time adds nothing.
        a.findViewById(R.id.imag_title_right2).performClick();
        advance(1000);
        assertEquals(4, line(a.bMap).size());
        // The second tap resumes; at fast speed each step draws three points, once at once and
        // again after 100 ms: 4 to 7, then 10.
        a.findViewById(R.id.imag_title_right2).performClick();
        advance(0);
        assertEquals(7, line(a.bMap).size());
        advance(100);
        assertEquals(10, line(a.bMap).size());
        // Playback runs to the end of the data, which the "No data" toast marks.
        play(() -> "No data".equals(ShadowToast.getTextOfLatestToast()));
        advance(1000);

        List<String> expected = new ArrayList<>(), played = new ArrayList<>();
        Set<String> stops = new HashSet<>();
        for (PathMap r : all) {
            expected.add(key(r.getDouble("baiduLat"), r.getDouble("baiduLng")));
            // Only stops of at least 180 s count as stop candidates.
            if (r.getInt("isStop") == 1 && r.getInt("stopDuration") >= 180) stops.add(key(r.getDouble("baiduLat"), r.getDouble("baiduLng")));
        }
        for (LatLng p : line(a.bMap)) played.add(key(p.latitude, p.longitude));
        // The played track must equal every fix in the range, in order, with none dropped or
        // repeated across pages.
        assertEquals(expected, played);
        Set<String> marks = marks(a.bMap);
        assertFalse(marks.isEmpty());
        // At least one stop is marked, and each mark falls on a stop candidate.
        assertTrue(stops.containsAll(marks));
        String trip = text(a.bMap.getInfoWindow().getView(), R.id.tv_device_titme);
        // The trip shown is the last cumulative distance minus the first; the digits are taken out
        // of the label and compared to within 0.01.
        double km = all.get(all.size() - 1).getDouble("distance") - all.get(0).getDouble("distance");
        assertEquals(km, Double.parseDouble(trip.replaceAll("[^0-9.]", "")), 0.01);
    }

    @Test
    public void googleHistoryPlaysTheLast24HoursWithoutCellTowerFixes() {
        long now = System.currentTimeMillis();
        Set<String> lbs = new HashSet<>();
        // Positions returned with Lbs 0 but not with Lbs 1 are the cell tower fixes; the set must
        // be non-empty for the filter to be tested at all.
        for (PathMap r : history(1, DateUtils.formatMillis(now - 2 * 86400000L), DateUtils.formatMillis(now + 3600000), 0)) lbs.add(key(r.getDouble("oLat"), r.getDouble("oLng")));
        for (PathMap r : history(1, DateUtils.formatMillis(now - 2 * 86400000L), DateUtils.formatMillis(now + 3600000), 1)) lbs.remove(key(r.getDouble("oLat"), r.getDouble("oLng")));
        assertFalse(lbs.isEmpty());
        PathMap car = monitorRecord(1);
        HistoryTrajectoryGmapActivity a = open(HistoryTrajectoryGmapActivity.class, car);
        // The filter is ticked before the default range is confirmed.
        a.findViewById(R.id.filter_lbs).performClick();
        assertTrue(((CheckedTextView) a.findViewById(R.id.filter_lbs)).isChecked());
        a.findViewById(R.id.text_date_sure).performClick();
        speed(a, R.id.history_fast);
        play(() -> "No data".equals(ShadowToast.getTextOfLatestToast()));
        advance(1000);
        List<com.google.android.gms.maps.model.LatLng> played = a.mGoogleMap.getPolylines().get(0).getPoints();
        assertTrue(played.size() > 100);
        for (com.google.android.gms.maps.model.LatLng p : played) assertFalse(lbs.contains(key(p.latitude, p.longitude)));
        com.google.android.gms.maps.model.LatLng last = played.get(played.size() - 1);
        // The last played point is the car's current unconverted position, so the default range
        // reaches up to now.
        assertEquals(key(car.getDouble("oLat"), car.getDouble("oLng")), key(last.latitude, last.longitude));
    }

    @Test
    public void historyMarksOnlyStopsOfAtLeastTheChosenStopTime() throws Exception {
        // Stop time of 600 s, so only stops of 10 minutes or more are marked.
        PrefsHelper.putInt(app, "_KEY_STOP_FLAG_FLAG_TIMESPACE", 600);
        // The start is 180 minutes before now, rounded down to a whole minute, so the whole track
        // lies in the default range.
        long t0 = (System.currentTimeMillis() / 60000 - 180) * 60000;
        // {minute, place, speed}: stops of 38, 3 and 43 minutes
        int[][] track = {{0, 0, 40}, {1, 1, 40}, {2, 2, 0}, {7, 2, 0}, {12, 2, 0}, {40, 3, 40}, {41, 4, 40}, {42, 5, 0}, {43, 5, 0},
                {44, 5, 0}, {45, 6, 40}, {46, 7, 40}, {47, 8, 0}, {60, 8, 0}, {80, 8, 0}, {90, 9, 40}, {91, 10, 40}};
        for (int[] f : track) report(6, 22.50 + f[1] * 0.01, 114.0, f[2], DateUtils.formatMillis(t0 + f[0] * 60000L));
        HistoryTrajectoryBmapActivity a = open(HistoryTrajectoryBmapActivity.class, monitorRecord(6));
        a.findViewById(R.id.text_date_sure).performClick();
        play(() -> "No data".equals(ShadowToast.getTextOfLatestToast()));
        advance(3000);
        List<LatLng> played = line(a.bMap);
        // Every fix becomes one played point.
        assertEquals(track.length, played.size());
        assertEquals(new HashSet<>(Arrays.asList(key(played.get(2).latitude, played.get(2).longitude),
                key(played.get(12).latitude, played.get(12).longitude))), marks(a.bMap));
    }

    /** Both history screens: a page held back while playback runs past the loaded points, and one that comes while paused. */
    @Test
    public void historyGoesOnWithALatePageAndStaysPausedWhenAPageComesWhilePaused() {
        // The shared Volley queue; stopping it holds every request, including the next history
        // page.
        RequestQueue queue = TeldariaApplicaiton.getInstance().getRequestQueue();
        for (Class<? extends Activity> screen : Arrays.asList(HistoryTrajectoryBmapActivity.class, HistoryTrajectoryGmapActivity.class)) {
            Activity a = open(screen, monitorRecord(1));
            a.findViewById(R.id.text_date_sure).performClick();
            Platform.settle();
            speed(a, R.id.history_fast);
            queue.stop();
            untilAsked(a);
            // With the next page held, 6 more seconds leave exactly the first page of 100 points.
            idle(6000);
            assertEquals(100, drawn(a));
            // Once the queue restarts and the page arrives, playback carries on past 100.
            queue.start();
            Platform.settle();
            idle(1000);
            assertTrue(drawn(a) > 100);

            queue.stop();
            int paused = untilAsked(a);
            // Paused while the page is pending, so the page that arrives must not restart
            // playback.
            a.findViewById(R.id.imag_title_right2).performClick();
            queue.start();
            Platform.settle();
            idle(2000);
            assertEquals(paused, drawn(a));
            a.findViewById(R.id.imag_title_right2).performClick();
            // After resuming, two steps of three points add 6.
            advance(0);
            advance(100);
            assertEquals(paused + 6, drawn(a));
            a.findViewById(R.id.imag_title_right2).performClick(); // paused, so it asks for no page while the next screen plays
        }
    }

    /** Both history screens: a track of one fix is drawn, and a stop between the three-point steps is marked. */
    @Test
    public void historyDrawsAOneFixTrackAndMarksAStopBetweenItsSteps() throws Exception {
        // The start is 60 minutes before now, rounded down to a whole minute; a single fix makes a
        // track of one point.
        long t0 = (System.currentTimeMillis() / 60000 - 60) * 60000;
        report(6, 22.50, 114.0, 40, DateUtils.formatMillis(t0));
        List<Class<? extends Activity>> screens = Arrays.asList(HistoryTrajectoryBmapActivity.class, HistoryTrajectoryGmapActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Activity a = open(screen, monitorRecord(6));
            a.findViewById(R.id.text_date_sure).performClick();
            Platform.settle();
            advance(1000);
            assertEquals(1, drawn(a));
        }
        // {minute, place, speed}: an 11-minute stop at fixes 1 and 2, which the steps (fixes 3 and 4) pass over
        int[][] track = {{1, 1, 0}, {11, 1, 0}, {12, 2, 40}, {13, 3, 40}};
        // These four fixes and the first make 5 points in all.
        for (int[] f : track) report(6, 22.50 + f[1] * 0.01, 114.0, f[2], DateUtils.formatMillis(t0 + f[0] * 60000L));
        for (Class<? extends Activity> screen : screens) {
            Activity a = open(screen, monitorRecord(6));
            a.findViewById(R.id.text_date_sure).performClick();
            Platform.settle();
            advance(3000);
            assertEquals(5, drawn(a));
            Set<String> marks = new HashSet<>();
            // The Google screen has no overlay list, so its alarm markers are found by icon
            // resource.
            if (a instanceof HistoryTrajectoryBmapActivity) marks = marks(((HistoryTrajectoryBmapActivity) a).bMap);
            else for (com.google.android.gms.maps.model.Marker m : ((HistoryTrajectoryGmapActivity) a).mGoogleMap.getMarkers()) {
                if (m.getIcon().getResId() == R.drawable.alarm_marker) marks.add(key(m.getPosition().latitude, m.getPosition().longitude));
            }
            // Exactly one stop is marked, even though the stop falls between playback steps.
            assertEquals(1, marks.size());
        }
    }

    /**
     * Both history screens: the end field, opened after a start was picked and confirmed unchanged,
     * takes the time its picker shows (now); a reply with no records is told as no data.
     */
    @Test
    public void historyEndFieldTakesItsOwnPickerAndAnEmptyReplyIsNoData() throws Exception {
        // Returns a server address whose replies hold no records.
        String empty = Platform.answering(Platform.NO_ITEMS);
        for (Class<? extends Activity> screen : Arrays.asList(HistoryTrajectoryBmapActivity.class, HistoryTrajectoryGmapActivity.class)) {
            Activity a = open(screen, monitorRecord(1));
            a.findViewById(R.id.custom).performClick();
            Calendar from = Calendar.getInstance();
            from.add(Calendar.DAY_OF_MONTH, -2);
            pick(a, R.id.edit_start_datetime, from);
            // The end field is opened and confirmed unchanged, so it must take its picker's time
            // (now), not the start that was just picked.
            a.findViewById(R.id.edit_end_datetime).performClick();
            a.findViewById(R.id.text_sure).performClick();
            String end = text(a.getWindow().getDecorView(), R.id.edit_end_datetime);
            assertEquals(System.currentTimeMillis(), DateUtils.parseToMillis(end, "yyyy-MM-dd HH:mm:ss"), 60000);

            // The empty server is used only for this request; the local server's address is put
            // back below.
            TeldariaApplicaiton.getInstance().serverUrl = empty;
            a.findViewById(R.id.text_date_sure).performClick();
            Platform.settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, a.findViewById(R.id.history_date_select).getVisibility());
            assertEquals("No data", ShadowToast.getTextOfLatestToast());
            TeldariaApplicaiton.getInstance().serverUrl = "http://127.0.0.1:" + Platform.server.port() + "/";
            // Without a reset, the next screen's "No data" check could pass on this screen's
            // toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void reportRowsShowWhereTheCarStoppedOrSpedOnTheChosenMap() {
        // Index 0 selects the Baidu location screen and index 1 the Google one.
        OptionLists.mapTypeIndex = 0;
        Intent stop = reportRow(3, 1);
        assertEquals(StatisticsLocationBMapActivity.class.getName(), stop.getComponent().getClassName());
        StatisticsLocationBMapActivity b = Robolectric.buildActivity(StatisticsLocationBMapActivity.class, stop).setup().get();
        LatLng m = ((Marker) b.bMap.getOverlays().get(0)).getPosition(), c = b.bMap.getMapStatus().target;
        // Both the marker and the map's centre sit where the stop row took place.
        assertEquals(Arrays.asList(at(stop), at(stop)), Arrays.asList(key(m.latitude, m.longitude), key(c.latitude, c.longitude)));

        OptionLists.mapTypeIndex = 1;
        Intent speeding = reportRow(2, 2);
        assertEquals(StatisticsLocationGMapActivity.class.getName(), speeding.getComponent().getClassName());
        StatisticsLocationGMapActivity g = Robolectric.buildActivity(StatisticsLocationGMapActivity.class, speeding).setup().get();
        Platform.waitFor(() -> g.mGoogleMap != null);
        com.google.android.gms.maps.model.LatLng gm = g.mGoogleMap.getMarkers().get(0).getPosition(), gc = g.mGoogleMap.getCameraPosition().target;
        // The Google screen also puts its marker and camera on the row's position.
        assertEquals(Arrays.asList(at(speeding), at(speeding)), Arrays.asList(key(gm.latitude, gm.longitude), key(gc.latitude, gc.longitude)));
    }

    // ---- helpers

    private static <T extends Activity> T open(Class<T> screen, PathMap markInfo) {
        // Every screen here reads its device from the "markInfo" extra.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("markInfo", markInfo)).setup().get();
    }

    /** One page of Location/History holding the whole range. */
    private List<PathMap> history(int id, String start, String end, int lbs) {
        PathMap params = new PathMap();
        params.put("ID", id, "Start", start, "End", end);
        // Lbs picks whether cell tower fixes are included: 0 includes them and 1 leaves them out,
        // as the Google history test compares.
        params.put("Lbs", lbs, "Numer", 10000, "pagenumber", 0);
        params.put("Token", SessionStore.loadUser().token);
        return Platform.call(cb -> new DataRequest().getHistory(params, cb, "test", app)).getList("Item", PathMap.class);
    }

    /** A tracker reports a fix (WGS-84) through the server's device stand-in; time null = now. */
    private static void report(int id, double lat, double lng, int speed, String time) throws Exception {
        // The JSON is built by hand; when time is null the "Time" field is left out.
        Platform.post("Device/Report", "{\"DeviceID\":" + id + ",\"Lat\":" + lat + ",\"Lng\":" + lng + ",\"Speed\":" + speed
                + (time == null ? "" : ",\"Time\":\"" + time + "\"") + "}");
    }

    /** Opens a report (PAGEFLAG 2 or 3) of a device for its default range and taps the first row. */
    private static Intent reportRow(int pageFlag, int device) {
        PathMap car = new PathMap();
        car.put("id", device);
        DeviceStatisticalInfoActivity a = Robolectric.buildActivity(DeviceStatisticalInfoActivity.class, new Intent()
                .putExtra("PAGEFLAG", pageFlag).putExtra("markInfo", car)).setup().get();
        // 100 ms lets the range popup appear before its query button is tapped.
        advance(100);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.query_statistical).performClick();
        ListView rows = a.findViewById(R.id.statistical_list);
        Platform.waitFor(() -> rows.getAdapter() != null);
        // The row is tapped by position, and the intent it starts is returned for the caller to
        // open.
        rows.performItemClick(null, 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Where the report row handed on in the intent happened. */
    private static String at(Intent row) {
        PathMap r = (PathMap) row.getSerializableExtra("markInfo");
        // Row positions use _Latitude and _Longitude rather than the keys the live records use.
        return key(r.getDouble("_Latitude"), r.getDouble("_Longitude"));
    }

    /** Moves the clock on, then lets the requests this started be answered. */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Answering the requests can schedule further work, which the next advance runs.
        Platform.settle();
    }

    /** Runs the clock on without waiting for the requests (a stopped queue holds them). */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays on until the screen asks for its next page (held by the stopped queue); returns the points drawn then. */
    private static int untilAsked(Activity a) {
        // Up to 200 steps of 100 ms, or 20 s of playback.
        for (int i = 0; i < 200; i++) {
            int[] open = {0};
            // The filter counts queued history requests and never returns true, because a count
            // above zero is never below zero, so cancelAll only looks into the queue and cancels
            // nothing.
            TeldariaApplicaiton.getInstance().getRequestQueue().cancelAll(r -> r.getUrl().endsWith("History") && ++open[0] < 0);
            if (open[0] > 0) return drawn(a);
            idle(100);
        }
        throw new AssertionError("no next page asked for");
    }

    /** Points of the played track on either history screen. */
    private static int drawn(Activity a) {
        if (a instanceof HistoryTrajectoryBmapActivity) {
            List<LatLng> l = line(((HistoryTrajectoryBmapActivity) a).bMap);
            // Before the track's line exists, the count is 0.
            return l == null ? 0 : l.size();
        }
        List<com.google.android.gms.maps.model.Polyline> p = ((HistoryTrajectoryGmapActivity) a).mGoogleMap.getPolylines();
        return p.isEmpty() ? 0 : p.get(0).getPoints().size();
    }

    private static void play(BooleanSupplier done) {
        // Up to 3000 steps of 100 ms (300 s of playback), then a final check so that running out
        // of steps fails the test.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) advance(100);
        assertTrue(done.getAsBoolean());
    }

    private static void pick(Activity a, int field, Calendar c) {
        a.findViewById(field).performClick();
        ((DatePicker) a.findViewById(R.id.dpPicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = a.findViewById(R.id.tpPicker);
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        a.findViewById(R.id.text_sure).performClick();
    }

    private static void speed(Activity a, int choice) {
        a.findViewById(R.id.imag_title_right1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(choice).performClick();
        // Choosing a speed must also close the popup.
        assertFalse(popup.isShowing());
    }

    /** Full screen: the title bar starts hidden, a long press shows it for five seconds. */
    private static void toggleTitle(Activity a, Runnable longPress) {
        View title = a.findViewById(R.id.title);
        assertEquals(View.GONE, title.getVisibility());
        longPress.run();
        assertEquals(View.VISIBLE, title.getVisibility());
        // After five seconds the title hides again by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, title.getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String key(double lat, double lng) {
        // Six decimals, so 22.53 becomes "22.530000", and points read from different sources
        // compare equal as strings.
        return String.format("%.6f,%.6f", lat, lng);
    }

    private static List<Integer> icons(BaiduMap map) {
        List<Integer> icons = new ArrayList<>();
        // Icon resource ids of the markers, in overlay order.
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) icons.add(((Marker) o).getIcon().getResId());
        return icons;
    }

    private static Set<String> marks(BaiduMap map) {
        Set<String> marks = new HashSet<>();
        for (Overlay o : map.getOverlays()) {
            // Only markers with the alarm_marker icon count as stop marks.
            if (o instanceof Marker && ((Marker) o).getIcon().getResId() == R.drawable.alarm_marker) {
                marks.add(key(((Marker) o).getPosition().latitude, ((Marker) o).getPosition().longitude));
            }
        }
        return marks;
    }

    private static List<LatLng> line(BaiduMap map) {
        // Returns the first polyline's points, or null when there is none; callers use null to
        // mean that nothing is drawn yet.
        for (Overlay o : map.getOverlays()) if (o instanceof Polyline) return ((Polyline) o).getPoints();
        return null;
    }
}
