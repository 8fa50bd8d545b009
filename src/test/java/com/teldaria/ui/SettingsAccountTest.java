/*
 * Tests the app settings list (SettingActivity2) and the account screens. Each settings row is
 * tapped, ticked or given a value, and the test checks both the stored PrefsHelper value and the
 * text the row shows. Reopening the list shows that the rows read their stored values back. The
 * account tests change the password through UpdatePwdActivity and switch accounts from
 * UserInfoActivity, then confirm the result with a real login call. The "stubs.playservices"
 * system property is cleared before and after every test, so a value set in one test cannot affect
 * another.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.config.account.SessionStore;
import com.teldaria.network.PathMap;
import com.teldaria.network.UserService;
import com.teldaria.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App settings; account info, change password, switch account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsAccountTest extends SessionTest {
    /**
     * Read directly for preference values and resource strings, which are compared against what
     * the screens show.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running as both setup and teardown clears the property even if a test fails halfway.
     */
    @Before
    @After
    public void withPlayServices() {
        System.clearProperty("stubs.playservices");
    }

    private String pref(String key) {
        // A null default lets a missing key show up as null rather than as a made-up value.
        return PrefsHelper.getString(app, key, null);
    }

    private static String shown(ListView rows, int row) {
        // Works only on rows laid out on screen, which the tall screen qualifier on the class
        // makes room for.
        return ((TextView) rows.getChildAt(row).findViewById(R.id.setting_text_content)).getText().toString();
    }

    private static void tap(ListView rows, int row) {
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    /** Taps a row and picks an entry of its list dialog. */
    private static void pick(ListView rows, int row, int entry) {
        // These rows open a custom dialog whose list has its own id, unlike the map row below.
        tap(rows, row);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, entry, entry);
    }

    private static void pickMap(ListView rows, int entry) {
        // Row 3, the map row, opens a plain AlertDialog, so its list is reached through
        // getListView().
        tap(rows, 3);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
    }

    @Test
    public void eachSettingsRowStoresWhatItSaysAndShowsIt() {
        ListView rows = Robolectric.buildActivity(SettingActivity2.class).setup().get().findViewById(R.id.setting_list);
        // Before any change, row 5 shows 3 followed by the minutes unit.
        assertEquals("3" + app.getString(R.string.text_time_unit_min), shown(rows, 5));
        pick(rows, 0, 2);
        assertEquals(OptionLists.refreshIntervals[2].value, pref("_KEY_MONITOR_REFRESH_TIMESPACE"));
        // The row shows the same string that it stores.
        assertEquals(OptionLists.refreshIntervals[2].value, shown(rows, 0));
        pick(rows, 1, 3);
        assertEquals(OptionLists.secondaryRefreshIntervals[3].value, pref("_KEY_STRACK_REFRESH_TIMESPACE"));
        rows.getChildAt(2).findViewById(R.id.setting_checkbox).performClick();
        assertEquals("1", pref("_KEY_FULL_SCREEN_MODEL"));

        // With the property set to "false", choosing entry 1 is refused and the row keeps the
        // Baidu map.
        System.setProperty("stubs.playservices", "false");
        pickMap(rows, 1);
        assertEquals(app.getString(R.string.text_baidu_map), shown(rows, 3));
        // Once the property is cleared, the same choice switches to the Google map, stores it and
        // sets the _IS_UPDATE_MAP flag.
        System.clearProperty("stubs.playservices");
        pickMap(rows, 1);
        assertEquals(1, OptionLists.mapTypeIndex);
        assertEquals(app.getString(R.string.text_google_map), pref("_KEY_MAP"));
        assertTrue(PrefsHelper.getBoolean(app, "_IS_UPDATE_MAP", false));
        assertEquals(app.getString(R.string.text_google_map), shown(rows, 3));

        pick(rows, 5, 1);
        // Entry 1 is stored as the int 300, while the row shows that entry's label instead.
        assertEquals(300, PrefsHelper.getInt(app, "_KEY_STOP_FLAG_FLAG_TIMESPACE", 0));
        assertEquals(OptionLists.trackingDurations[1].value, shown(rows, 5));
        rows.getChildAt(6).findViewById(R.id.setting_checkbox).performClick();
        assertEquals("1", pref("_KEY_INSTEREST_DOTS"));
        pick(rows, 7, 1);
        assertEquals(app.getString(R.string.text_car_list), pref("_KEY_SELECT_HOME_PAGE"));

        tap(rows, 8);
        Dialog radius = ShadowDialog.getLatestDialog();
        ((EditText) radius.findViewById(R.id.radius_editText)).setText("150");
        radius.findViewById(R.id.radius_sure_btn).performClick();
        assertEquals(app.getString(R.string.text_radius_of_200_5000_meters), ShadowToast.getTextOfLatestToast());
        assertTrue(radius.isShowing());
        ((EditText) radius.findViewById(R.id.radius_editText)).setText("800");
        radius.findViewById(R.id.radius_sure_btn).performClick();
        assertFalse(radius.isShowing());
        assertEquals("800", pref("_KEY_FENCE_RADIUS"));

        // opened again, the rows show the stored values
        rows = Robolectric.buildActivity(SettingActivity2.class).setup().get().findViewById(R.id.setting_list);
        assertEquals(OptionLists.trackingDurations[1].value, shown(rows, 5));
        assertTrue(((CheckBox) rows.getChildAt(6).findViewById(R.id.setting_checkbox)).isChecked());
        assertEquals(app.getString(R.string.text_car_list), shown(rows, 7));

        // the home screen opens on the vehicle list
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof DeviceListFragment);
    }

    @Test
    public void aRowViewShownAgainForAnotherRowDoesNotActForTheFirst() {
        ListView rows = Robolectric.buildActivity(SettingActivity2.class).setup().get().findViewById(R.id.setting_list);
        // Row 2 (full screen) is ticked first, so its preference becomes "1".
        android.view.View fullScreen = rows.getChildAt(2);
        fullScreen.findViewById(R.id.setting_checkbox).performClick();
        // scrolled, its view shows the points-of-interest row, which is off
        rows.getAdapter().getView(6, fullScreen, rows);
        assertEquals("1", pref("_KEY_FULL_SCREEN_MODEL"));
    }

    @Test
    public void accountInfoChangesThePasswordAfterCheckingTheOldOneAndSwitchesAccount() {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Demo Fleet", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("demo", ((TextView) info.findViewById(R.id.tv_account)).getText().toString());
        info.findViewById(R.id.ll_upd_pwd).performClick();
        // LaunchLoginTest.next returns the intent the info screen started, which opens the
        // password screen.
        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class, LaunchLoginTest.next(info)).setup().get();
        ((EditText) update.findViewById(R.id.et_oldpwd)).setText("654321");
        ((EditText) update.findViewById(R.id.et_newpwd)).setText("abc12345");
        ((EditText) update.findViewById(R.id.et_confirm_newpwd)).setText("abc12345");
        update.findViewById(R.id.btn_update).performClick();
        assertEquals(app.getString(R.string.hint_updpwd_oldpwd_error), ShadowToast.getTextOfLatestToast());
        ((EditText) update.findViewById(R.id.et_oldpwd)).setText("123456");
        update.findViewById(R.id.btn_update).performClick();
        // The change is asynchronous; the screen finishing marks it as done.
        Platform.waitFor(() -> update.isFinishing());
        assertEquals(app.getString(R.string.hint_updpwd_succ), ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.btn_change_account).performClick();
        assertEquals(LoginActivity.class.getName(), LaunchLoginTest.next(info).getComponent().getClassName());
        // Switching account drops the session token and opens the login screen.
        assertNull(SessionStore.loadUser().token);
        PathMap params = new PathMap();
        params.put("Name", "demo", "Pass", "abc12345");
        // Logging in with the new password returns State 0, which shows that the server holds the
        // change.
        assertEquals(0, Platform.call(cb -> new UserService().login(params, cb, "test")).getInt("State"));
    }

    @Test
    public void aChangedPasswordIsTheOldOneOfTheNextChangeAndSwitchingAccountLeavesNoScreenOfTheSession() {
        // Seeds the saved password, so that the screen's check of the old password can compare
        // against it.
        PrefsHelper.putString(app, "PASSWORD", "123456");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The second change uses the first's new password as its old one, so it only passes if the
        // saved password was updated after the first change.
        for (String[] change : new String[][] {{"123456", "abc12345"}, {"abc12345", "xyz98765"}}) {
            info.findViewById(R.id.ll_upd_pwd).performClick();
            UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class, LaunchLoginTest.next(info)).setup().get();
            ((EditText) update.findViewById(R.id.et_oldpwd)).setText(change[0]);
            ((EditText) update.findViewById(R.id.et_newpwd)).setText(change[1]);
            ((EditText) update.findViewById(R.id.et_confirm_newpwd)).setText(change[1]);
            update.findViewById(R.id.btn_update).performClick();
            Platform.waitFor(() -> update.isFinishing());
        }
        assertEquals("xyz98765", pref("PASSWORD"));
        info.findViewById(R.id.btn_change_account).performClick();
        // Switching account finishes the info screen and starts login with CLEAR_TASK, so no
        // screen of the old session stays on the back stack.
        assertTrue(info.isFinishing());
        assertTrue((LaunchLoginTest.next(info).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
