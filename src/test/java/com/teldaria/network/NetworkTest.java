package com.teldaria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teldaria.Platform;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The app's network classes against the platform server stand-in, logged in as demo (seed: stubs/server/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private final String dayAgo = DateUtils.formatMillis(now - 86400000L), rightNow = DateUtils.formatMillis(now);

    @Before
    public void setUp() throws Exception {
        Platform.start();
        Platform.login("demo");
    }

    @After
    public void tearDown() {
        Platform.stop();
    }

    /** A request body with the session's token, as the screens build it. */
    private static PathMap with(Object... keyValues) {
        PathMap map = new PathMap();
        map.put(keyValues);
        map.put("Token", SessionStore.loadUser().token);
        return map;
    }

    /** The session holds a token the server no longer knows (it answers with an empty Token). */
    private static void expireToken() {
        User user = SessionStore.loadUser();
        user.token = "expired";
        SessionStore.saveUser(user);
    }

    private static List<String> rows(PathMap reply, String... keys) {
        List<String> rows = new ArrayList<>();
        for (PathMap item : reply.getList("Item", PathMap.class)) {
            StringBuilder row = new StringBuilder();
            for (String key : keys) row.append(row.length() > 0 ? " " : "").append(item.getString(key));
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void deviceApiListsGetsAndSetsTheSeedDevicesAndTellsNotFoundAndTokenError() {
        DeviceApi api = new DeviceApi();
        List<String> rows = new ArrayList<>();
        for (PathMap group : Platform.call(cb -> api.getDevicesList(with("UserId", 1001), cb, "test", context)).getList("Item", PathMap.class)) {
            for (String device : rows(group, "Id", "Name", "Status")) rows.add(group.getString("GroupName") + ":" + device);
        }
        assertEquals("[Trucks:1 Truck 01 Move, Trucks:2 Truck 02 Stop, Vans:3 Van 01 Offline]", rows.toString());

        PathMap device = Platform.call(cb -> api.getDevice(with("DeviceID", 1), cb, "test")).getPathMap("Item");
        assertEquals("Truck 01 860000000000011 GPS-A1", device.getString("_DeviceName") + " " + device.getString("_SerialNumber") + " " + device.getString("_ModelName"));
        assertEquals(0, Platform.call(cb -> api.setDevice(with("DeviceID", 3, "CarNum", "B-301", "DeviceName", "Van 1", "Mileage", 0), cb, "test")).getInt("State"));
        device = Platform.call(cb -> api.getDevice(with("DeviceID", 3), cb, "test")).getPathMap("Item");
        assertEquals("Van 1 B-301", device.getString("_DeviceName") + " " + device.getString("_PhoneNum"));

        PathMap err = Platform.call(cb -> api.getDevice(with("DeviceID", 99), cb, "test"));
        assertEquals("404 not found", err.getInt("State") + " " + err.getString("msg"));
        expireToken();
        err = Platform.call(cb -> api.getDevicesList(with("UserId", 1001), cb, "test", context));
        assertEquals("998 token error", err.getInt("State") + " " + err.getString("msg"));
    }

    @Test
    public void dataRequestMonitorsTracksAndPagesTheHistory() {
        DataRequest api = new DataRequest();
        // every device below demo, with the status its seed track ends in
        TreeMap<Integer, String> status = new TreeMap<>();
        for (PathMap d : Platform.call(cb -> api.getMonitor(with("UserID", 1001), cb, "test", context)).getList("Item", PathMap.class)) {
            status.put(d.getInt("id"), d.getString("status"));
        }
        assertEquals("{1=Move, 2=Stop, 3=Offline, 4=Move, 5=Stop, 6=Offline}", status.toString());

        PathMap track = Platform.call(cb -> api.getTrack(with("DeviceID", 2), cb, "test", context)).getPathMap("Item");
        assertEquals("Truck 02 Stop 1 0", track.getString("deviceName") + " " + track.getString("status") + " " + track.getInt("dataType") + " " + track.getInt("speed"));
        assertTrue(track.get("baiduLat") instanceof Double);

        // the last day, page by page as the playback pages: the next page starts after the last time received
        PathMap query = with("ID", 1, "Start", dayAgo, "End", rightNow, "Lbs", 0, "Numer", 100, "pagenumber", 0);
        List<PathMap> page = Platform.call(cb -> api.getHistory(query, cb, "test", context)).getList("Item", PathMap.class);
        assertEquals(100, page.size());
        String last = page.get(99).getString("deviceUtcDate");
        query.put("pagenumber", 1, "Start", last);
        List<PathMap> next = Platform.call(cb -> api.getHistory(query, cb, "test", context)).getList("Item", PathMap.class);
        assertTrue(next.get(0).getString("deviceUtcDate").compareTo(last) > 0);
        assertTrue(next.get(0).getDouble("distance") >= page.get(99).getDouble("distance"));

        // Van 03 reported last two days ago: nothing in the last day
        query.put("ID", 6, "pagenumber", 0, "Start", dayAgo);
        assertEquals(404, Platform.call(cb -> api.getHistory(query, cb, "test", context)).getInt("State"));
    }

    @Test
    public void fenceApiCreatesListsReadsAndDeletesAFence() {
        FenceApi api = new FenceApi();
        assertEquals("[1 Depot 500]", rows(Platform.call(cb -> api.getGeofenceList(with("DeviceID", 2), cb, "test")), "_GeofenceID", "_GeofenceName", "_Radius").toString());
        assertEquals("[]", rows(Platform.call(cb -> api.getGeofenceList(with("DeviceID", 1), cb, "test"))).toString());

        PathMap fence = with("DeviceID", 1, "GeofenceID", 0, "GeofenceName", "Office", "GeofenceDesc", "Office",
                "GeofenceRadius", 300, "GeofenceLat", 22.5436, "GeofenceLng", 114.0596);
        assertEquals(0, Platform.call(cb -> api.setGeofence(fence, cb, "test")).getInt("State"));
        assertEquals("[2 Office 300]", rows(Platform.call(cb -> api.getGeofenceList(with("DeviceID", 1), cb, "test")), "_GeofenceID", "_GeofenceName", "_Radius").toString());
        PathMap read = Platform.call(cb -> api.getGeofence(with("GeofenceID", 2), cb, "test")).getPathMap("Item");
        assertEquals("300 22.5436 114.0596", read.getString("_Radius") + " " + Double.valueOf(read.getString("_Latitude")) + " " + Double.valueOf(read.getString("_Longitude")));

        assertEquals(0, Platform.call(cb -> api.deleteGeofence(with("GeofenceID", 2, "DeviceID", 1), cb, "test")).getInt("State"));
        assertEquals("[]", rows(Platform.call(cb -> api.getGeofenceList(with("DeviceID", 1), cb, "test"))).toString());
        assertEquals(404, Platform.call(cb -> api.getGeofence(with("GeofenceID", 2), cb, "test")).getInt("State"));
        expireToken();
        assertEquals(998, Platform.call(cb -> api.getGeofenceList(with("DeviceID", 2), cb, "test")).getInt("State"));
    }

    @Test
    public void alarmApiListsByUserAndByDeviceNewestFirstThenPastTheEnd() {
        AlarmApi api = new AlarmApi();
        // Van 03, futian's one device: its drive's ACC on and off, then the seed's offline alarm
        String van = "[Van 03 Offline, Van 03 ACC off, Van 03 ACC on]";
        assertEquals(van, rows(Platform.call(cb -> api.getAlarmListByUser(with("UserID", 1003, "PageNo", 1), cb, "test")), "DeviceName", "AlamText").toString());
        assertEquals(van, rows(Platform.call(cb -> api.getAlarmListByDevice(with("DeviceID", 6, "PageNo", 1), cb, "test")), "DeviceName", "AlamText").toString());
        assertEquals(404, Platform.call(cb -> api.getAlarmListByDevice(with("DeviceID", 6, "PageNo", 2), cb, "test")).getInt("State"));

        List<String> types = rows(Platform.call(cb -> api.getAlarmTypes(with("UserID", 1001, "Lan", "en"), cb, "test")), "TypeName");
        assertEquals("10 SOS Offline", types.size() + " " + types.get(0) + " " + types.get(9));
    }

    private static String pushSettings() {
        PathMap s = Platform.call(cb -> new ApiClient().getPushSetting(with("UserID", 1001), cb, "test")).getPathMap("Item");
        return s.getInt("PushSwitch") + " " + s.getInt("Voice") + " " + s.getInt("DayRemind") + " " + s.getString("DNDStart") + "-" + s.getString("DNDEnd") + " " + s.getString("MessageType");
    }

    @Test
    public void apiClientSavesPushSettingsAndReadsThemBack() {
        assertEquals("1 1 1 00:00-00:00 1,2,3,4,5,6,7,8,9,10", pushSettings());
        // as the settings screen sends them: Voice as a string, the types with spaces
        PathMap save = with("PushID", 0, "UserID", 1001, "PushSwitch", 1, "VoiceSwitch", 1, "Voice", "3", "DayRemind", 0,
                "DNDStart", "14:00", "DNDEnd", "00:00", "MessageType", "1, 5, 6");
        assertEquals(0, Platform.call(cb -> new ApiClient().setPushSetting(save, cb, "test")).getInt("State"));
        assertEquals("1 3 0 14:00-00:00 1,5,6", pushSettings());

        save.put("Voice", "14");
        assertEquals(1, Platform.call(cb -> new ApiClient().setPushSetting(save, cb, "test")).getInt("State"));
        assertEquals("1 3 0 14:00-00:00 1,5,6", pushSettings());
    }

    @Test
    public void reportRequestGivesADevicesStopsAndTheUserWideReport() {
        ReportRequest api = new ReportRequest();
        // Truck 02's stops in the last day: the depot, its four calls, the depot again
        List<Object> lats = new ArrayList<>();
        PathMap stops = Platform.call(cb -> api.sendReport(with("DeviceID", 2, "StartDate", dayAgo, "EndDate", rightNow), cb, "test", "StopReport"));
        for (PathMap row : stops.getList("Item", PathMap.class)) lats.add(row.get("_Latitude"));
        assertEquals("[22.5249, 22.5083, 22.6393, 22.5405, 22.5173, 22.5249]", lats.toString());
        assertEquals(Double.class, lats.get(0).getClass());

        PathMap report = Platform.call(cb -> api.sendReport(with("UserID", 1001, "StartDates", dayAgo, "EndDates", rightNow), cb, "test", "Report"));
        assertEquals("[Truck 01 8, Truck 02 6, Van 01 4, Truck 03 3, Van 02 2, Van 03 0]", rows(report, "_DeviceName", "_StopCount").toString());

        // a day with no positions: an empty report
        PathMap none = Platform.call(cb -> api.sendReport(with("DeviceID", 2, "StartDate", "2001/01/01 00:00:00", "EndDate", "2001/01/02 00:00:00"), cb, "test", "MileageReport"));
        assertEquals("0 []", none.getInt("State") + " " + rows(none));
    }
}
