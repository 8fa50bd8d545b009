/*
 * Drives the per-vehicle menu activity under Robolectric and follows each of its rows into the
 * screen that row starts. Each test builds the menu from a device's monitor record, taps a row,
 * then builds the started activity from the captured intent, so data flows menu intent → screen →
 * server reply → list rows. Fence tests set the static OptionLists.mapTypeIndex before building
 * the menu, and the shared helpers re-read lists, popups and dialogs through Robolectric shadows.
 * The assertions expect device 2 to be "Truck 02" with one 500 m fence named "Depot", and device 1
 * to start with no fences.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.android.gms.maps.model.CameraPosition;
import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.network.PathMap;
import com.teldaria.util.ApiConstants;
import com.teldaria.util.DateUtils;
import com.teldaria.widget.MapCenterFence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;

/**
 * The per-vehicle menu (the home popup's "setting") and what it opens: the fence list, the fence
 * editors on both maps, the device's web page and the reports (the user-wide one from the drawer).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleMenuTest extends SessionTest {
    /** The menu as the home popup's "setting" button opens it: markInfo = the device's Monitor record. */
    private static CarAlarmSettingActivity menu(int device) {
        // setup() runs create, start and resume, so the menu list exists before any row is tapped.
        return Robolectric.buildActivity(CarAlarmSettingActivity.class,
                new Intent().putExtra("markInfo", monitorRecord(device))).setup().get();
    }

    /** Taps a row of the menu and returns the screen it starts. */
    private static Intent row(CarAlarmSettingActivity menu, int position) {
        shadowOf((ListView) menu.findViewById(R.id.car_info_list)).performItemClick(position);
        // Takes the intent off the shadow's queue of started activities, so each tap's intent is
        // read exactly once.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static ListView fenceList(Activity screen) {
        return (ListView) screen.findViewById(R.id.electonic_fence_list);
    }

    @Test
    public void menuRowsOpenFencesWebPageAndTheFourReports() {
        CarAlarmSettingActivity menu = menu(2);
        assertEquals("Truck 02", ((TextView) menu.findViewById(R.id.text_title_center)).getText().toString());
        Class<?>[] screens = {ElectronicFenceActivity.class, WebElectronicFence.class};
        // Positions 0 and 1 open the fence list and the web page; positions 2 to 5 all open the
        // report screen.
        for (int position = 0; position < 6; position++) {
            Intent intent = row(menu, position);
            assertEquals(position < 2 ? screens[position].getName() : DeviceStatisticalInfoActivity.class.getName(),
                    intent.getComponent().getClassName());
            // The report flag is position - 1, so position 2 gives flag 1 and position 5 gives
            // flag 4; the first two rows carry no flag and read the default -1.
            assertEquals(position < 2 ? -1 : position - 1, intent.getIntExtra("PAGEFLAG", -1));
            // Every row forwards the same markInfo record, so each screen sees device id 2.
            assertEquals(2, ((PathMap) intent.getSerializableExtra("markInfo")).getInt("id"));
        }
    }

    /** Back on the fence list: it reloads from the server. */
    private static ListView reload(ActivityController<ElectronicFenceActivity> fences) {
        // Pausing and resuming makes the list load again; the wait then holds until the latest
        // dialog, the load's progress dialog, has closed.
        fences.pause().resume();
        Platform.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return fenceList(fences.get());
    }

    @Test
    public void fenceListShowsDepotAndALongPressDeletesIt() {
        ActivityController<ElectronicFenceActivity> fences =
                Robolectric.buildActivity(ElectronicFenceActivity.class, row(menu(2), 0)).setup();
        ListView list = fenceList(fences.get());
        // The load is asynchronous, so the test polls until the one expected row arrives.
        Platform.waitFor(() -> list.getCount() == 1);
        assertEquals("Depot", line(list, 0, R.id.tv_line_title));
        assertEquals("Radius: 500 m", line(list, 0, R.id.tv_line_detail));

        // The listener is called directly with a null view; the positive button of the confirm
        // dialog then sends the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Platform.waitFor(() -> list.getCount() == 0);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // Reloading shows the delete reached the server rather than only the adapter.
        assertEquals(0, reload(fences).getCount());
    }

    /** Saves the fence in the editor under a name typed into the name dialog. */
    private static void save(Activity screen, String name) {
        // Save opens a name dialog; dialog_button2 confirms it, and the editor finishes once the
        // save succeeds.
        screen.findViewById(R.id.setelectronic_fence).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(name);
        dialog.findViewById(R.id.dialog_button2).performClick();
        Platform.waitFor(screen::isFinishing);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * "+" in the fence list adds a fence at the vehicle on the chosen map; tapping the listed fence
     * loads its centre and radius, and saving updates it.
     */
    private void addAndEditFence(int mapType, Class<? extends Activity> editor) {
        // A static field, so it outlives the test; each fence test sets it before anything reads
        // it.
        OptionLists.mapTypeIndex = mapType;
        CarAlarmSettingActivity menu = menu(1);
        PathMap device = new PathMap(menu.getIntent().getSerializableExtra("markInfo"));
        ActivityController<ElectronicFenceActivity> fences =
                Robolectric.buildActivity(ElectronicFenceActivity.class, row(menu, 0)).setup();
        // Reloading first proves device 1 has no fence before one is added.
        ListView list = reload(fences);
        assertEquals(0, list.getCount());
        fences.get().findViewById(R.id.imag_title_right).performClick();
        // A new fence opens at 200 m.
        Activity screen = editor(editor, shadowOf(fences.get()).getNextStartedActivity(), 200);
        // Three 100 m steps take the radius from 200 to 500, which the list then shows as "Radius:
        // 500 m".
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.image_increase).performClick();
        }
        save(screen, "Gate");
        assertEquals(1, reload(fences).getCount());
        assertEquals("Gate", line(list, 0, R.id.tv_line_title));
        assertEquals("Radius: 500 m", line(list, 0, R.id.tv_line_detail));

        shadowOf(list).performItemClick(0);
        // Tapping the listed fence opens the editor at its stored 500 m.
        screen = editor(editor, shadowOf(fences.get()).getNextStartedActivity(), 500);
        double[] centre = mapType == 0
                ? new double[] {((SetElectronicFenceBMapActivtiy) screen).bMap.getMapStatus().target.latitude,
                        ((SetElectronicFenceBMapActivtiy) screen).bMap.getMapStatus().target.longitude}
                : new double[] {((SetElectronicFenceGMapActivtiy) screen).mGoogleMap.getCameraPosition().target.latitude,
                        ((SetElectronicFenceGMapActivtiy) screen).mGoogleMap.getCameraPosition().target.longitude};
        // The record holds one coordinate pair per map type: baiduLat/baiduLng for type 0,
        // oLat/oLng otherwise.
        String key = mapType == 0 ? "baidu" : "o";
        assertEquals(device.getDouble(key + "Lat"), centre[0], 3e-4); // within a pixel of the map
        assertEquals(device.getDouble(key + "Lng"), centre[1], 3e-4);
        // One step down, from 500 to 400 m.
        screen.findViewById(R.id.image_reduce).performClick();
        save(screen, "Gate 2");
        assertEquals(1, reload(fences).getCount());
        assertEquals("Gate 2", line(list, 0, R.id.tv_line_title));
        assertEquals("Radius: 400 m", line(list, 0, R.id.tv_line_detail));
    }

    /** Opens a fence editor and waits until its load has set the seek bar to the expected radius. */
    private static Activity editor(Class<? extends Activity> editor, Intent intent, int radius) {
        // Checks the intent targets the expected editor before building it.
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(editor, intent).setup().get();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The editor's load sets the seek bar; polling here keeps later clicks from racing that
        // load.
        Platform.waitFor(() -> seekBar.getProgress() == radius);
        return screen;
    }

    @Test
    public void fenceAddedAndEditedOnTheBaiduMap() {
        addAndEditFence(0, SetElectronicFenceBMapActivtiy.class);
    }

    @Test
    public void fenceAddedAndEditedOnTheGoogleMap() {
        addAndEditFence(1, SetElectronicFenceGMapActivtiy.class);
    }

    @Test
    public void fenceRadiusStaysWithin200And5000MetresInHundredsAndTheBoundsAreTold() {
        // The same message is shown for both bounds.
        String told = "Radius must be 200 to 5000 m";
        for (Class<? extends Activity> editor : Arrays.asList(SetElectronicFenceBMapActivtiy.class,
                SetElectronicFenceGMapActivtiy.class)) {
            // An add intent for device 1 opens a fresh fence at 200 m without going through the
            // menu.
            Activity screen = editor(editor, new Intent(RuntimeEnvironment.getApplication(), editor)
                    .putExtra("DEVICEID", 1).putExtra("ISADD", true), 200);
            MapCenterFence shadow = (MapCenterFence) screen.findViewById(R.id.center_shadow);
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // Toast counts add up over the whole test, so later checks are relative to this
            // baseline.
            int toasts = ShadowToast.shownToastCount();
            // Reducing at the 200 m floor shows the message and leaves the radius unchanged.
            screen.findViewById(R.id.image_reduce).performClick();
            assertEquals(told, ShadowToast.getTextOfLatestToast());
            assertEquals(200, shadow.getParcelArea());
            // Progress rounds to the nearest hundred, with .5 going up (1249 gives 1200, 1250
            // gives 1300), and is raised to 200 at the low end (50 gives 200).
            int[][] progressToRadius = {{50, 200}, {1249, 1200}, {1250, 1300}, {4900, 4900}};
            for (int[] pair : progressToRadius) {
                seekBar.setProgress(pair[0]);
                assertEquals(pair[1], shadow.getParcelArea());
            }
            // From 4900 one step reaches exactly 5000.
            screen.findViewById(R.id.image_increase).performClick();
            assertEquals(5000, shadow.getParcelArea());
            // Reaching 5000 is in range and adds no toast; the one counted is the earlier
            // reduce's.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            screen.findViewById(R.id.image_increase).performClick();
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertEquals(told, ShadowToast.getTextOfLatestToast());
            assertEquals(5000, shadow.getParcelArea());
        }
    }

    /** The Google fence editor's shadow spans the fence's radius on the map, and its circle takes the shadow's fill colour. */
    @Test
    public void googleFenceShadowSpansTheRadiusOnTheMapInItsFillColour() {
        SetElectronicFenceGMapActivtiy screen = (SetElectronicFenceGMapActivtiy) editor(SetElectronicFenceGMapActivtiy.class,
                new Intent(RuntimeEnvironment.getApplication(), SetElectronicFenceGMapActivtiy.class).putExtra("DEVICEID", 1).putExtra("ISADD", true), 200);
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(4900);
        // The expected pixel span depends on the camera's latitude and zoom after the radius
        // change.
        CameraPosition camera = screen.mGoogleMap.getCameraPosition();
        // Web Mercator with 256-pixel tiles: metres per pixel at the camera's latitude and zoom
        double pixels = 4900 / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(camera.target.latitude)) / (256 * Math.pow(2, camera.zoom)));
        MapCenterFence shadow = (MapCenterFence) screen.findViewById(R.id.center_shadow);
        // A 2% tolerance absorbs rounding in the view's own conversion.
        assertEquals(pixels, shadow.getShadowRadius(), pixels * 0.02);
        // A one-element array lets the anonymous Canvas hand back the colour it sees.
        int[] circle = {0};
        // Only drawCircle is intercepted; every other draw goes to the 1×1 bitmap.
        shadow.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Masking off the alpha byte compares RGB only, so a translucent fill still
                // matches.
                circle[0] = paint.getColor() & 0xFFFFFF;
            }
        });
        // The resource colour gets the same mask.
        assertEquals(screen.getResources().getColor(R.color.color_808a87) & 0xFFFFFF, circle[0]);
    }

    @Test
    public void webPageOfTheDeviceLoadsWithUserDeviceLanguageAndTimeZone() throws Exception {
        WebElectronicFence page = Robolectric.buildActivity(WebElectronicFence.class, row(menu(2), 1)).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // UserID 1001 comes from the test session; the language value itself is not checked.
        assertTrue(url, url.startsWith(ApiConstants.cmdUrl + "?UserID=1001&DeviceID=2&Language="));
        assertTrue(url, url.contains("&TimeZone=" + DateUtils.getTimeZoneOffsetHours() + "&Bak=0"));
        // Fetches the page for real; the \A delimiter reads the whole stream as one token.
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("<title>Truck 02") && html.contains("Depot: 500 m"));
    }

    /** The date popup shows 100 ms after the report screen opens; its query button runs the report. */
    private static ListView query(DeviceStatisticalInfoActivity report) {
        // The date popup is posted with a 100 ms delay, so the main looper is advanced that far
        // before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        popup().getContentView().findViewById(R.id.query_statistical).performClick();
        // Waits for the query's progress dialog to close, so the list holds the new rows.
        Platform.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return (ListView) report.findViewById(R.id.statistical_list);
    }

    private static PopupWindow popup() {
        // The application shadow tracks the most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String line(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, so this works even when the ListView has not
        // laid out its children.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void reportsFromTheVehicleMenuAndTheUserReportFromTheDrawerListTheirRows() {
        CarAlarmSettingActivity menu = menu(2);
        int[] titles = {R.string.mileage_statistics, R.string.speeding_statistics, R.string.stop_statistics,
                R.string.ignition_statistics};
        int[] labels = {R.string.car_single_mileage, R.string.stat_max_speed, R.string.stat_duration, R.string.acc_status};
        // Flag n sits at menu row n + 1, matching the PAGEFLAG mapping checked above.
        for (int flag = 1; flag <= 4; flag++) {
            DeviceStatisticalInfoActivity report =
                    Robolectric.buildActivity(DeviceStatisticalInfoActivity.class, row(menu, flag + 1)).setup().get();
            assertEquals(report.getString(titles[flag - 1]),
                    ((TextView) report.findViewById(R.id.text_title_center)).getText().toString());
            ListView list = query(report);
            assertTrue(list.getAdapter().getCount() > 0);
            // Each report's first row begins with its own label followed by ": ".
            assertTrue(line(list, 0, R.id.tv_line_detail).startsWith(report.getString(labels[flag - 1]) + ": "));
        }

        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // Row 1 of the drawer's first menu opens the user-wide report, built from the intent
        // HomeActivity2 starts.
        shadowOf((ListView) home.findViewById(R.id.lv_menu1)).performItemClick(1);
        DeviceStatisticalInfoActivity report = Robolectric.buildActivity(DeviceStatisticalInfoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = query(report);
        // The user-wide report lists six rows, and row 1 belongs to Truck 02.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Truck 02", line(list, 1, R.id.tv_line_title));
    }

    /** Picks a date and time in the date picker that the start or end field opens. */
    private static void pick(int field, int year, int month, int day, int hour) {
        // Tapping the start or end field opens a date and time dialog; idling lets it show.
        popup().getContentView().findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dpPicker)).updateDate(year, month, day);
        ((TimePicker) dialog.findViewById(R.id.tpPicker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.tpPicker)).setMinute(0);
        // text_sure confirms the dialog, and idling lets the chosen value reach the popup's field.
        dialog.findViewById(R.id.text_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportRangeStartingAfterItsEndIsToldAndEachQueryShowsItsOwnRows() {
        DeviceStatisticalInfoActivity report =
                Robolectric.buildActivity(DeviceStatisticalInfoActivity.class, row(menu(2), 4)).setup().get();
        ListView list = query(report);
        int rows = list.getCount();
        assertTrue(rows > 1);
        // the second tap on the title opens the date popup again
        report.findViewById(R.id.text_title_center).performClick();
        report.findViewById(R.id.text_title_center).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Kept so its text can be checked after later picks.
        TextView start = (TextView) popup().getContentView().findViewById(R.id.text_start_time);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Midnight tomorrow is later than the end the popup holds, which is the case the query
        // must reject.
        pick(R.id.text_start_time, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH), 0);
        popup().getContentView().findViewById(R.id.query_statistical).performClick();
        // The rejected query shows this message, keeps the popup open and leaves the rows from the
        // first query in place.
        assertEquals(report.getString(R.string.starttime_no_big_endtime), ShadowToast.getTextOfLatestToast());
        assertTrue(popup().isShowing());
        assertEquals(rows, list.getCount());

        // Calendar months start at 0, so (2000, 0, 1) is 1 January 2000.
        pick(R.id.text_start_time, 2000, 0, 1, 0);
        pick(R.id.text_end_time, 2000, 0, 2, 0);
        // The field prints hour and minute without zero padding, so midnight shows as 0:0.
        assertEquals("2000-01-01 0:0", start.getText().toString());
        query(report);
        // A range with no data shows this toast and empties the list.
        assertEquals(report.getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }
}
