/*
 * Robolectric tests of the app's API classes against the stub server, each request handed a
 * ResponseCallback whose calls the test records. with builds request bodies carrying the current
 * session's token. told flattens an error map to "State msg". tells collects every State a
 * callback received once Platform.settle returns, using 0 for onSuccess. One test drives the
 * server into a 404, a passed-on refusal and the 998 token error; another checks that each success
 * is told once with nothing after it; the last stops the server so every request ends as 999, then
 * answers a geocode request with ZERO_RESULTS, which ends as 404.
 */
package com.teldaria.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.teldaria.Platform;
import com.teldaria.SessionTest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the app's network classes tell a request's end: once, and a reply that is no success or a request that fails as an error (the screens' tests take the successes). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SessionTest {

    /** A request body with the session's token, as the screens build it. */
    private static PathMap with(Object... keyValues) {
        // The token is read from SessionStore on every call, so a token changed later in a test,
        // such as "expired" below, goes into the next body built inside a request lambda.
        PathMap map = new PathMap();
        map.put(keyValues);
        map.put("Token", SessionStore.loadUser().token);
        return map;
    }

    /**
     * For example, State 404 with msg "not found" gives "404 not found".
     */
    private static String told(PathMap err) {
        return err.getInt("State") + " " + err.getString("msg");
    }

    @Test
    public void aReplyIsJudgedByItsTokenThenItsState() {
        // DeviceID 99 and GeofenceID 99 name records the stub server does not hold, so both
        // replies reach onError as State 404 with the server's msg.
        assertEquals("404 not found", told(Platform.call(cb -> new DeviceApi().getDevice(with("DeviceID", 99), cb, "test"))));
        assertEquals("404 not found", told(Platform.call(cb -> new FenceApi().getGeofence(with("GeofenceID", 99), cb, "test"))));
        // any other State is handed on: the server refuses a sound id past 13
        PathMap save = with("PushID", 0, "UserID", 1001, "PushSwitch", 1, "VoiceSwitch", 1, "Voice", "14", "DayRemind", 0,
                "DNDStart", "14:00", "DNDEnd", "00:00", "MessageType", "1, 5, 6");
        // The refusal's State 1 and its msg "else exception" reach the callback as they are, not
        // mapped to a fixed code.
        assertEquals("1 else exception", told(Platform.call(cb -> new ApiClient().setPushSetting(save, cb, "test"))));

        // the session holds a token the server no longer knows (it answers with an empty Token)
        User user = SessionStore.loadUser();
        // The stored session itself is changed, not a local copy, because with() rereads
        // SessionStore each time a body is built.
        user.token = "expired";
        SessionStore.saveUser(user);
        // The empty Token is judged before State, so the device list ends as 998 "token error"
        // whatever State the reply carries.
        assertEquals("998 token error", told(Platform.call(cb -> new DeviceApi().getDevicesList(with("UserId", 1001), cb, "test",
                RuntimeEnvironment.getApplication()))));
        // The geofence list, which takes no Context, must end in the same State 998.
        assertEquals(998, Platform.call(cb -> new FenceApi().getGeofenceList(with("DeviceID", 2), cb, "test")).getInt("State"));
    }

    /** Every State the callback is told for one request once it has ended, in order (0 for a success). */
    private static List<Integer> tells(Consumer<ResponseCallback> request) {
        // A synchronized list, so calls made on whichever thread runs the callback are seen by the
        // test thread.
        List<Integer> told = Collections.synchronizedList(new ArrayList<>());
        request.accept(new ResponseCallback() {
            @Override
            public void onSuccess(PathMap data) {
                told.add(0);
            }

            @Override
            public void onError(PathMap err) {
                told.add(err.getInt("State"));
            }
        });
        // Waits for pending work before the list is returned, so a late second call, such as an
        // error after a success, shows up as a second entry.
        Platform.settle();
        return told;
    }

    @Test
    public void aSuccessIsToldOnceAndNoErrorFollowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // One request from each API class that the stub server answers with a success; each must
        // be told exactly [0].
        List<Consumer<ResponseCallback>> requests = List.of(
                cb -> new AlarmApi().getAlarmTypes(with(), cb, "test"),
                cb -> new ApiClient().getPushSetting(with("UserID", 1001), cb, "test"),
                cb -> new DataRequest().getMonitor(with("UserID", 1001), cb, "test", app),
                cb -> new DeviceApi().getDevice(with("DeviceID", 1), cb, "test"),
                cb -> new FenceApi().getGeofence(with("GeofenceID", 1), cb, "test"),
                cb -> new ReportRequest().sendReport(with("UserID", 1001, "StartDates", "2020-01-01 00:00:00",
                        "EndDates", "2020-01-02 00:00:00"), cb, "test", "Report"),
                cb -> new UserService().getUserTree(with("UserId", 1001, "LoginID", 1001), cb, "test"));
        for (Consumer<ResponseCallback> request : requests) {
            assertEquals(List.of(0), tells(request));
        }
    }

    @Test
    public void aRequestThatFailsIsToldAsNoConnection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PathMap any = with("UserID", 1001);
        Platform.stop(); // the server's port now refuses the connection
        // serverUrl still names the stopped server, so the geocode URL built from it is refused as
        // well.
        String geocode = TeldariaApplicaiton.getInstance().serverUrl + "geocode/json";
        // Every request method of the API classes with the same body; its content does not matter
        // because no request reaches a server.
        List<Consumer<ResponseCallback>> requests = List.of(
                cb -> new AlarmApi().getAlarmListByUser(any, cb, "test"),
                cb -> new AlarmApi().getAlarmListByDevice(any, cb, "test"),
                cb -> new AlarmApi().getAlarmTypes(any, cb, "test"),
                cb -> new ApiClient().setPushSetting(any, cb, "test"),
                cb -> new ApiClient().getPushSetting(any, cb, "test"),
                cb -> new DataRequest().getHistory(any, cb, "test", app),
                cb -> new DataRequest().getTrack(any, cb, "test", app),
                cb -> new DataRequest().getMonitor(any, cb, "test", app),
                cb -> new DeviceApi().getDevice(any, cb, "test"),
                cb -> new DeviceApi().getDevicesList(any, cb, "test", app),
                cb -> new DeviceApi().setDevice(any, cb, "test"),
                cb -> new FenceApi().getGeofenceList(any, cb, "test"),
                cb -> new FenceApi().getGeofence(any, cb, "test"),
                cb -> new FenceApi().deleteGeofence(any, cb, "test"),
                cb -> new FenceApi().setGeofence(any, cb, "test"),
                cb -> new ReportRequest().sendReport(any, cb, "test", "Report"),
                cb -> new UserService().login(any, cb, "test"),
                cb -> new UserService().changePassword(any, cb, "test"),
                cb -> new UserService().getUserTree(any, cb, "test"),
                cb -> new HttpClient().requestGeocode(geocode, cb, "test"));
        for (Consumer<ResponseCallback> request : requests) {
            // Each failure must be told once, as State 999, with no success before it.
            assertEquals(List.of(999), tells(request));
        }

        // a geocoder that answers without a result
        String url = Platform.answering("{\"status\":\"ZERO_RESULTS\",\"results\":[]}") + "geocode/json";
        // A geocode reply that arrives but holds no results ends as an error with State 404, not
        // as a success with an empty list.
        assertEquals(List.of(404), tells(cb -> new HttpClient().requestGeocode(url, cb, "test")));
    }
}
