/*
 * Tests the vehicle info screen, CarInfoActivity, which opens from the home map's popup and loads
 * a device's details from the server. An edit made in UpdateDeviceInfoActivity is handed back as
 * an activity result, and the info screen reloads and shows it. A separate test uses an unknown
 * session token to check the failure path, and another checks where the track screen centres its
 * map. Loading is asynchronous, so each test waits through Platform until the expected view or
 * text appears.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleInfoTest extends SessionTest {
    @Test
    public void vehicleInfoFromThePopupShowsTheDeviceAndAnEditShowsAfterReload() {
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // The car_info view exists only once the home screen has loaded devices and shown the
        // popup.
        Platform.waitFor(() -> home.findViewById(R.id.car_info) != null);
        home.findViewById(R.id.car_info).performClick();
        ActivityController<CarInfoActivity> controller = Robolectric.buildActivity(CarInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        CarInfoActivity info = controller.get();
        // The other fields are checked only after the name appears, because that marks the end of
        // the asynchronous load.
        Platform.waitFor(() -> text(info, R.id.device_name).equals("Truck 01"));
        assertEquals("粤B10001", text(info, R.id.device_car_num));
        assertEquals("860000000000011", text(info, R.id.imei_num));
        assertEquals("GPS-A1", text(info, R.id.device_type));
        assertEquals("深圳市福田区红荔路6030号", text(info, R.id.device_add));

        info.findViewById(R.id.edit_depart).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        UpdateDeviceInfoActivity update = Robolectric.buildActivity(UpdateDeviceInfoActivity.class, edit).setup().get();
        ((EditText) update.findViewById(R.id.device_name)).setText("Truck 01A");
        update.findViewById(R.id.imag_title_right).performClick();
        // A changed name with no plate number is refused with a toast, and the screen stays open.
        assertEquals(update.getString(R.string.please_input_plate_number), ShadowToast.getTextOfLatestToast());
        ((EditText) update.findViewById(R.id.license_plate_num)).setText("粤B10009");
        update.findViewById(R.id.imag_title_right).performClick();
        Platform.waitFor(update::isFinishing);
        // On success the edit screen finishes with result code 102, which the info screen receives
        // below.
        assertEquals(102, shadowOf(update).getResultCode());

        // As on a device, the result is delivered while the info screen is paused, and the screen
        // resumes afterwards.
        controller.pause();
        shadowOf(info).receiveResult(edit, 102, shadowOf(update).getResultIntent());
        controller.resume();
        // The reload after the result shows both edited fields.
        Platform.waitFor(() -> text(info, R.id.device_name).equals("Truck 01A"));
        assertEquals("粤B10009", text(info, R.id.device_car_num));
    }

    @Test
    public void vehicleInfoThatFailsToLoadClosesItsProgressAndSaysSo() {
        User user = SessionStore.loadUser();
        user.token = "expired"; // the server no longer knows the session
        SessionStore.saveUser(user);
        HashMap<String, Object> markInfo = new HashMap<>();
        // Only the device id is given, which is enough for the screen to send its request.
        markInfo.put("id", 1);
        CarInfoActivity info = Robolectric.buildActivity(CarInfoActivity.class, new Intent().putExtra("markInfo", markInfo)).setup().get();
        // Lets the refused request finish, so the progress dialog has been closed and the toast
        // shown.
        Platform.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(info.getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carTrackScreenShowsAMapAtAPoint() {
        CarThackActivityB track = Robolectric.buildActivity(CarThackActivityB.class, new Intent()).setup().get();
        MapView map = track.findViewById(R.id.map);
        // Moving to a point centres the map there at zoom level 15.
        track.locationLLLocation(22.5436, 114.0596);
        assertEquals(22.5436, map.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(15f, map.getMap().getMapStatus().zoom, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
