/*
 * Covers the splash screen, logging in and the server address. Unlike the other tests it has no
 * session base class: each test starts the Platform server in setUp and stops it in tearDown.
 * stubs.playservices is cleared on both sides so every test begins with the default. The launch
 * helper answers the splash's permission request, and next waits for and pops an activity start.
 * The tall h1200dp screen gives the settings list room, since getChildAt only returns rows that
 * are laid out.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.config.account.SessionStore;
import com.teldaria.util.PrefsHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, log in, server address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LaunchLoginTest {
    private String url;

    @Before
    public void setUp() throws Exception {
        // The server's base URL; one test uses it as the valid address.
        url = Platform.start();
        System.clearProperty("stubs.playservices");
    }

    @After
    public void tearDown() {
        Platform.stop();
        System.clearProperty("stubs.playservices");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String pref(String key) {
        return PrefsHelper.getString(RuntimeEnvironment.getApplication(), key, null);
    }

    /**
     * Activity starts can be queued asynchronously after a server reply, so this polls with peek
     * before popping the intent.
     */
    static Intent next(Activity activity) {
        Platform.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the splash until it moves on; the user allows all but the last permission asked. */
    static Intent launch() {
        ActivityController<LanucherActivity> controller = Robolectric.buildActivity(LanucherActivity.class).setup();
        LanucherActivity splash = controller.get();
        // Half a second lets the splash reach its permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED; only the last entry is
        // set to denied.
        int[] results = new int[asked.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // One more second lets the splash move on after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        return shadowOf(splash).getNextStartedActivity();
    }

    static void login(LoginActivity login, String name, String pass) {
        ((EditText) login.findViewById(R.id.et_account)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void launchPicksTheMapAsksPermissionsAndOpensLogin() {
        // Starts from Baidu so the launch can be seen switching to Google and saving that choice
        // under "_KEY_MAP".
        OptionLists.mapTypeIndex = 0;
        Intent intent = launch();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, OptionLists.mapTypeIndex);
        assertEquals(text(R.string.text_google_map), pref("_KEY_MAP"));
    }

    @Test
    public void mapTypeComesFromTheSavedChoiceElseLanguageThenPlayServices() {
        // Play services are reported missing, so the splash picks Baidu even though the index was
        // 1.
        System.setProperty("stubs.playservices", "false");
        OptionLists.mapTypeIndex = 1;
        Robolectric.buildActivity(LanucherActivity.class).create();
        assertEquals(0, OptionLists.mapTypeIndex);
        assertEquals(text(R.string.text_baidu_map), pref("_KEY_MAP"));

        // a choice made in settings wins over language and Play services
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "_IS_UPDATE_MAP", true);
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "_KEY_MAP", text(R.string.text_google_map));
        Robolectric.buildActivity(LanucherActivity.class).create();
        assertEquals(1, OptionLists.mapTypeIndex);

        System.clearProperty("stubs.playservices");
        // With no saved choice and a "zh" locale, the splash picks Baidu while Play services are
        // available.
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "_IS_UPDATE_MAP", false);
        RuntimeEnvironment.setQualifiers("zh");
        Robolectric.buildActivity(LanucherActivity.class).create();
        assertEquals(0, OptionLists.mapTypeIndex);
    }

    @Test
    public void logInReachesHomeRemembersThePasswordAndLogsInAutomatically() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An account of one space is rejected as empty, the same as no account.
        login(login, " ", "");
        assertEquals(text(R.string.hint_login_account), ShadowToast.getTextOfLatestToast());
        login(login, "demo", "");
        assertEquals(text(R.string.hint_login_password), ShadowToast.getTextOfLatestToast());
        // A wrong password shows login_failed, and the screen stays open.
        login(login, "demo", "wrong");
        Platform.waitFor(() -> text(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        login.findViewById(R.id.automatic_login).performClick();
        login(login, "demo", "123456");
        Intent home = next(login);
        assertEquals(HomeActivity2.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // After this login, the password is stored, and the user's id is 1001 with login name
        // "demo".
        assertEquals("123456", pref("PASSWORD"));
        assertEquals(1001, SessionStore.loadUser().userId);
        assertEquals("demo", SessionStore.loadUser().loginName);
        // Opens home with the intent the login produced.
        Robolectric.buildActivity(HomeActivity2.class, home).setup();

        // the next start fills in the account and logs in by itself
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The account is filled in, and with automatic login on, the screen starts home by itself.
        assertEquals("demo", ((EditText) again.findViewById(R.id.et_account)).getText().toString());
        assertEquals(HomeActivity2.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void aPasswordNoLongerToBeSavedIsForgotten() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After one click on save_pass, the next start fills in the password. A second click
        // followed by a login leaves the field empty on the start after.
        login.findViewById(R.id.save_pass).performClick();
        login(login, "demo", "123456");
        next(login);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("123456", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        again.findViewById(R.id.save_pass).performClick();
        login(again, "demo", "123456");
        next(again);
        again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void serverAddressIsSetFromTheLoginDialogAndFromSettings() {
        // A known address, so the dialog's prefilled field can be checked against it.
        TeldariaApplicaiton.getInstance().serverUrl = "http://127.0.0.1:8080/";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.seting_img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.dialog_input);
        assertEquals("http://127.0.0.1:8080/", address.getText().toString());
        // no scheme, no closing "/" (the app adds its paths right after it)
        for (String invalid : new String[] {"127.0.0.1", url.substring(0, url.length() - 1)}) {
            address.setText(invalid);
            dialog.findViewById(R.id.dialog_button2).performClick();
            assertEquals(text(R.string.text_server_url_error), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        address.setText(url);
        dialog.findViewById(R.id.dialog_button2).performClick();
        assertFalse(dialog.isShowing());
        // A valid address closes the dialog and is saved under "SERVERURL".
        assertEquals(url, pref("SERVERURL"));
        login(login, "demo", "123456");
        assertEquals(HomeActivity2.class.getName(), next(login).getComponent().getClassName());

        // settings, last row: the centre address screen
        SettingActivity2 settings = Robolectric.buildActivity(SettingActivity2.class).setup().get();
        ListView rows = settings.findViewById(R.id.setting_list);
        // Row 10 is the settings list's last row.
        rows.performItemClick(rows.getChildAt(10), 10, 10);
        SetServerActivity server = Robolectric.buildActivity(SetServerActivity.class, next(settings)).setup().get();
        EditText edit = server.findViewById(R.id.edit_server);
        // The confirm button starts disabled, before any text is typed.
        assertFalse(server.findViewById(R.id.sure_server_btn).isEnabled());
        // An ftp scheme is refused with the same error toast.
        edit.setText("ftp://127.0.0.1/");
        server.findViewById(R.id.sure_server_btn).performClick();
        assertEquals(text(R.string.text_server_url_error), ShadowToast.getTextOfLatestToast());
        edit.setText("http://127.0.0.1:9090/");
        server.findViewById(R.id.sure_server_btn).performClick();
        // An http address closes the screen and is both saved and applied to serverUrl.
        assertTrue(server.isFinishing());
        assertEquals("http://127.0.0.1:9090/", pref("SERVERURL"));
        assertEquals("http://127.0.0.1:9090/", TeldariaApplicaiton.getInstance().serverUrl);
    }
}
