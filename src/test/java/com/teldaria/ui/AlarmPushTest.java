/*
 * Robolectric tests of the alarm screens and of pushed alarms, run against a stub server that
 * Platform.start brings up before each test and Platform.stop ends after it. The list tests open
 * MessageCenterActivity from the home screen or from a vehicle's info screen, then read its
 * RefreshAndReadMoreListView through rows and row, which step over the header and footer
 * positions. The push tests log in on the login screen and post an alarm to the server. deliver
 * then fetches the alarm and idles the main looper, and the shadow SoundPool and
 * NotificationManager show what followed. pickTime drives the time pickers of SetMsgTimeActivity.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.widget.RefreshAndReadMoreListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** Alarm messages, the daily push window and a pushed alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSoundPool sounds;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        // mapTypeIndex is a static that other tests change, so it is reset to 0 to give the home
        // screen the same map each time.
        OptionLists.mapTypeIndex = 0;
        // The SoundPool is held by the application and outlives a test, so sounds played earlier
        // are cleared before each test.
        sounds = shadowOf(TeldariaApplicaiton.getSoundPool());
        sounds.clearPlayed();
    }

    @After
    public void tearDown() {
        Platform.stop();
    }

    @Test
    public void alarmsOfAllVehiclesRefreshAndPageToTheEnd() throws Exception {
        Platform.login("demo");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        home.findViewById(R.id.alert).performClick();
        // open builds the alarm screen from the intent the home screen started. Its list is empty
        // until the first page arrives, which holds 20 rows.
        RefreshAndReadMoreListView list = open(shadowOf(home).getNextStartedActivity());
        Platform.waitFor(() -> rows(list) == 20);

        // A new SOS alarm for device 2 is posted. The tap on position 0, the header, refreshes the
        // list, which must stay at 20 rows with the new alarm on top.
        Platform.post("Device/Alarm", "{\"DeviceID\":2,\"AlarmType\":1}");
        list.performItemClick(null, 0, 0);
        Platform.waitFor(() -> rows(list) == 20 && "SOS".equals(row(list, 0, R.id.tv_alarm_text)));
        assertEquals("Truck 02", row(list, 0, R.id.tv_device_name));

        int total = 0;
        // Taps the footer to load the next page until a tap adds no rows. Each round waits for the
        // footer to read load_more again, which marks the page as finished.
        while (rows(list) > total) {
            total = rows(list);
            list.performItemClick(null, list.getCount() - 1, 0);
            Platform.waitFor(() -> app.getString(R.string.load_more).equals(row(list, -1, 0)));
        }
        // Paging stops partway through a third page of 20, so the total lies between 40 and 60.
        assertTrue(total > 40 && total < 60);
        // Rows run newest first: each date string compares no lower than the one below it.
        for (int i = 1; i < total; i++) {
            assertTrue(row(list, i - 1, R.id.tv_alarm_date).compareTo(row(list, i, R.id.tv_alarm_date)) >= 0);
        }
    }

    @Test
    public void alarmsOfOneVehicleFromItsInfoScreen() throws Exception {
        Platform.login("demo");
        // markInfo is the map the info screen reads from its intent, here id 5 and the name Van
        // 02.
        HashMap<String, Object> markInfo = new HashMap<>();
        markInfo.put("id", 5);
        markInfo.put("deviceName", "Van 02");
        CarInfoActivity info = Robolectric.buildActivity(CarInfoActivity.class,
                new Intent(app, CarInfoActivity.class).putExtra("markInfo", markInfo)).setup().get();
        info.findViewById(R.id.layout_message).performClick();
        RefreshAndReadMoreListView list = open(shadowOf(info).getNextStartedActivity());
        // This vehicle has three alarms, and each is shown under the name passed in.
        Platform.waitFor(() -> rows(list) == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("Van 02", row(list, i, R.id.tv_device_name));
        }

        // a vehicle without alarms, answered as a success with none: loading ends on the empty view
        TeldariaApplicaiton.getInstance().serverUrl = Platform.answering(Platform.NO_ITEMS);
        info.findViewById(R.id.layout_message).performClick();
        RefreshAndReadMoreListView none = open(shadowOf(info).getNextStartedActivity());
        Platform.settle();
        // Loading has ended: the loading dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(android.view.View.GONE, none.getVisibility());
    }

    @Test
    public void pushedAlarmPlaysItsVoiceAndItsNotificationOpensTheAlarms() throws Exception {
        loginOnScreen();
        // Voice 3 in the posted alarm must make the receiver play R.raw.three_voice.
        Platform.post("Device/Alarm", "{\"DeviceID\":1,\"AlarmType\":1,\"Voice\":3}");
        deliver();
        assertTrue(sounds.wasResourcePlayed(R.raw.three_voice));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's title is the name of the alarm's device.
        assertEquals("Truck 01", shadowOf(shown.get(0)).getContentTitle());

        // Sending the notification's PendingIntent and idling the main looper starts the alarm
        // screen.
        shown.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageCenterActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is opened with ISREQUEST 1, and its list fills with the pushed SOS on top.
        assertEquals(1, opened.getIntExtra("ISREQUEST", 0));
        RefreshAndReadMoreListView list = open(opened);
        Platform.waitFor(() -> rows(list) > 0);
        assertEquals("SOS", row(list, 0, R.id.tv_alarm_text));

        // TestActivity shows the same extras as text in its only content view, starting with the
        // title and content.
        TestActivity test = Robolectric.buildActivity(TestActivity.class,
                new Intent(app, TestActivity.class).putExtras(opened.getExtras())).setup().get();
        TextView text = (TextView) ((android.view.ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Title : Truck 01  Content : SOS"));
        // started by an intent without extras, it shows its placeholder
        Robolectric.buildActivity(TestActivity.class).setup();
    }

    @Test
    public void theReceiverPlaysNothingWithoutAVoice() throws Exception {
        // The broadcast's extra holds only a DeviceID and no Voice. After idling, none of the
        // sounds in R.raw may have played; every R.raw field is checked through reflection.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1).putExtra(JPushInterface.EXTRA_EXTRA, "{\"DeviceID\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        for (java.lang.reflect.Field voice : R.raw.class.getFields()) {
            assertTrue(!sounds.wasResourcePlayed(voice.getInt(null)));
        }
    }

    @Test
    public void pushWindowSetOnLeavingDropsAlarmsOutsideIt() throws Exception {
        loginOnScreen();
        // A window 1 to 2 hours ahead leaves out now (an hour earlier, it would hold now).
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hour of now from Calendar. % 24 wraps past midnight: at 23:40 the window runs from 00:15
        // to 01:00.
        SetMsgTimeActivity screen = Robolectric.buildActivity(SetMsgTimeActivity.class).setup().get();
        // This click leaves the whole-day box unticked, as the reopened screen confirms below, so
        // the time rows apply.
        screen.findViewById(R.id.cb_set_whole_day_alarm).performClick();
        pickTime(screen, R.id.ll_set_start_time, (hour + 1) % 24, 15);
        pickTime(screen, R.id.ll_set_end_time, (hour + 2) % 24, 0);
        // Leaving through the title's back image is what saves the window.
        screen.imagTitleLeft.performClick();
        Platform.post("Device/Alarm", "{\"DeviceID\":1,\"AlarmType\":1}");
        deliver();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The alarm falls outside the window, so no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        // opened again, it shows the window; ticking the whole day back lets alarms through
        screen = Robolectric.buildActivity(SetMsgTimeActivity.class).setup().get();
        // The start time is shown as HH:15, for example 09:15 when the hour is 8.
        assertEquals(String.format("%02d:15", (hour + 1) % 24), ((TextView) screen.findViewById(R.id.tv_start_time)).getText());
        android.widget.CheckBox wholeDay = screen.findViewById(R.id.cb_set_whole_day_alarm);
        assertFalse(wholeDay.isChecked());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.ll_set_time).getVisibility());
        wholeDay.performClick();
        screen.imagTitleLeft.performClick();
        Platform.post("Device/Alarm", "{\"DeviceID\":1,\"AlarmType\":1}");
        deliver();
        // With the whole day ticked again, the same alarm now gives one notification.
        assertEquals(1, shadowOf(notifications).size());
    }

    /** Taps a time row and sets the time in the picker it opens. */
    static void pickTime(android.app.Activity screen, int row, int hour, int minute) {
        // Tapping the row opens a TimePickerDialog, read back as the latest dialog. OK is then
        // pressed and the main looper idled, so the screen's listener has run before the next
        // step.
        screen.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen, which sets the push alias to the user id. */
    private void loginOnScreen() {
        // Logs in as demo with 123456, then waits until the login screen starts its next screen,
        // which shows the login reply was handled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_account)).setText("demo");
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        Platform.waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver() throws Exception {
        // Asks the push client to poll at once, then idles the main looper so the receiver's
        // main-thread work is done before any assertion.
        JPushInterface.pollNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RefreshAndReadMoreListView open(Intent intent) {
        return Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().get().findViewById(R.id.lv_list);
    }

    private static int rows(RefreshAndReadMoreListView list) {
        // Adapter count minus the header and footer rows; 0 while no adapter is set, as before the
        // first page arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
    }

    /** Text of a view in alarm row i (-1: the footer row). */
    private static String row(RefreshAndReadMoreListView list, int i, int id) {
        // Row i sits at adapter position i + 1, past the header; -1 maps to rows + 1, the footer,
        // so with 20 rows it is position 21. Id 0 reads the row view itself as a TextView, as the
        // footer is read.
        android.view.View v = list.getAdapter().getView(i < 0 ? rows(list) + 1 : i + 1, null, list);
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }
}
