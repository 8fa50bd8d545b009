/*
 * Tests the push settings screen, ReceiveDataSettingActivity, and the alarm type picker,
 * SetMsgTypeActivity, opened from the settings list. The tests check what the server keeps and
 * what the screens show when reopened. The screens work through static state in OptionLists.
 * open() resets trackingIndex and waits for the screen to move it to 2 as its sign that loading is
 * done. selectedIndexes carries the chosen alarm types out of the picker, and both are reset
 * before every test. The JVM default time zone is pinned to UTC-5 and restored afterwards, so
 * local times convert to fixed server times.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.config.account.SessionStore;
import com.teldaria.network.ApiClient;
import com.teldaria.network.PathMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

/** Push settings and the alarm types to receive, in a fixed zone of UTC-5. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest extends SessionTest {
    /**
     * Holds the default zone found before the test; it is JVM wide, so leaving it at UTC-5 would
     * shift times in later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // With a fixed UTC-5 zone, 19:30 local is stored as 00:30 and 06:00 as 11:00, as the
        // read-back below checks.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // These static fields outlive each activity, so stale values from an earlier test would
        // otherwise leak in.
        OptionLists.trackingIndex = 1;
        OptionLists.selectedIndexes.clear();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void pushSettingsAreSavedOnTheServerAndReadBack() {
        ReceiveDataSettingActivity screen = open();
        // The defaults are voice on and whole-day alarm on, with the start and end time fields
        // hidden.
        assertTrue(box(screen, R.id.cb_voice).isChecked());
        assertTrue(box(screen, R.id.cb_set_whole_day_alarm).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_set_time).getVisibility());

        screen.findViewById(R.id.text_use_custom_voice).performClick();
        AlertDialog voices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing list position 4 plays that voice as a preview; the positive button then keeps
        // it.
        shadowOf(voices).clickOnItem(4);
        assertTrue(shadowOf(TeldariaApplicaiton.getSoundPool()).wasResourcePlayed(R.raw.five_voive));
        voices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        box(screen, R.id.cb_voice).performClick();
        // Turning whole-day alarm off is what makes the start and end times apply.
        box(screen, R.id.cb_set_whole_day_alarm).performClick();
        AlarmPushTest.pickTime(screen, R.id.ll_set_start_time, 19, 30);
        AlarmPushTest.pickTime(screen, R.id.ll_set_end_time, 6, 0);
        save(screen);

        // The server is queried directly, so the assertion checks what was saved and not what the
        // screen cached.
        PathMap params = new PathMap();
        params.put("UserID", 1001, "Token", SessionStore.loadUser().token);
        PathMap stored = Platform.call(cb -> new ApiClient().getPushSetting(params, cb, "test")).get("Item", PathMap.class);
        // Times come back in UTC and the voice is stored one above its list position (position 4
        // becomes 5); a switch value of 0 records the voice as off.
        assertEquals("00:30 11:00 5 0", stored.getString("DNDStart") + " " + stored.getString("DNDEnd") + " "
                + stored.getInt("Voice") + " " + stored.getInt("VoiceSwitch"));

        // A fresh screen must convert the stored UTC times back to local ones and restore the
        // voice list position.
        screen = open();
        assertTrue(box(screen, R.id.cb_receiver_new_msg_confirm).isChecked());
        assertFalse(box(screen, R.id.cb_voice).isChecked());
        assertFalse(box(screen, R.id.cb_set_whole_day_alarm).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_set_time).getVisibility());
        assertEquals("19:30", text(screen, R.id.tv_start_time));
        assertEquals("06:00", text(screen, R.id.tv_end_time));
        screen.findViewById(R.id.text_use_custom_voice).performClick();
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        assertEquals(0, OptionLists.mapTypeIndex);
    }

    @Test
    public void chosenAlarmTypesComeBackAndAreSaved() {
        ReceiveDataSettingActivity screen = open();
        ActivityController<SetMsgTypeActivity> types = openTypes(screen);
        ListView list = types.get().findViewById(R.id.msg_type);
        // With no choice made, all 10 types start checked.
        for (int i = 0; i < 10; i++) {
            assertTrue(row(list, i).isChecked());
        }
        // Rows are 0-based and types 1-based, so unchecking rows 1 and 4 drops types 2 and 5 and
        // leaves 1, 3, 4, 6, 7, 8, 9, 10.
        row(list, 1).performClick();
        row(list, 4).performClick();
        // Leaving through the title bar's left image is what copies the choice into
        // selectedIndexes.
        types.get().imagTitleLeft.performClick();
        types.pause().stop().destroy();
        assertEquals(Arrays.asList(1, 3, 4, 6, 7, 8, 9, 10), OptionLists.selectedIndexes);
        save(screen);

        // Clearing the static list makes the reopened picker rebuild its checks from what the
        // server saved.
        OptionLists.selectedIndexes.clear();
        list = openTypes(open()).get().findViewById(R.id.msg_type);
        for (int i = 0; i < 10; i++) {
            assertEquals(i != 1 && i != 4, row(list, i).isChecked());
        }
    }

    @Test
    public void typesLeftBeforeTheyCameKeepTheChoice() {
        // With the server stopped, the type list never loads; leaving the picker must not
        // overwrite the choice it was given.
        OptionLists.selectedIndexes.addAll(Arrays.asList(2, 5));
        Platform.stop();
        Robolectric.buildActivity(SetMsgTypeActivity.class).setup().pause().stop().destroy();
        assertEquals(Arrays.asList(2, 5), OptionLists.selectedIndexes);
    }

    /** Opens the push settings from the settings list (row 9) and waits for them to load. */
    private static ReceiveDataSettingActivity open() {
        // Reset first so that the wait below only passes once this screen has loaded.
        OptionLists.trackingIndex = 1;
        SettingActivity2 settings = Robolectric.buildActivity(SettingActivity2.class).setup().get();
        ListView rows = settings.findViewById(R.id.setting_list);
        // The row view comes from the adapter rather than getChildAt, because this class has no
        // tall screen and row 9 may not be laid out.
        rows.performItemClick(rows.getAdapter().getView(9, null, rows), 9, 9);
        ReceiveDataSettingActivity screen = Robolectric.buildActivity(ReceiveDataSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Platform.waitFor(() -> OptionLists.trackingIndex == 2);
        return screen;
    }

    private static ActivityController<SetMsgTypeActivity> openTypes(ReceiveDataSettingActivity screen) {
        screen.findViewById(R.id.set_alarm_type).performClick();
        ActivityController<SetMsgTypeActivity> types = Robolectric.buildActivity(SetMsgTypeActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        ListView list = types.get().findViewById(R.id.msg_type);
        // The picker counts as ready only once its adapter holds all 10 types.
        Platform.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        return types;
    }

    private static void save(ReceiveDataSettingActivity screen) {
        screen.textTitleRight.performClick();
        // The save is asynchronous, and the only sign of success watched here is the "Saved"
        // toast.
        Platform.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static CheckBox row(ListView list, int i) {
        // Each call builds a new row view, so its checked state reflects the adapter's current
        // data.
        return (CheckBox) list.getAdapter().getView(i, null, list);
    }

    private static CheckBox box(ReceiveDataSettingActivity screen, int id) {
        return screen.findViewById(id);
    }

    private static String text(ReceiveDataSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
