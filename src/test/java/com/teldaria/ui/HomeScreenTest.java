/*
 * Drives HomeActivity2 around its map: the drawer menu and buttons that open other screens, a
 * manual refresh, the double-back exit and logging out. A second test switches the saved home page
 * to the list and back for both map types, and checks that the map fragment is only hidden and
 * keeps refreshing. Marker icons are read from whichever map fragment comes first, using
 * HomeMapTest.googleMap for Google.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.config.account.SessionStore;
import com.teldaria.network.PathMap;
import com.teldaria.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends SessionTest {
    @Test
    public void homeScreenOpensItsPagesRefreshesAndExits() throws Exception {
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // Vehicle 1's green icon shows the first reply has been drawn before any button is
        // pressed.
        Platform.waitFor(() -> icon(home, 1) == R.drawable.car_green);

        home.findViewById(R.id.ll_title_back).performClick();
        // The drawer only counts as open once its slide has been drawn through.
        drawFrames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals("Account:demo", ((TextView) home.findViewById(R.id.tv_account)).getText().toString());
        ListView menu = home.findViewById(R.id.lv_menu1);
        // Drawer row 0 opens the message centre with ISREQUEST 1, and row 1 opens statistics with
        // PAGEFLAG 5.
        menu.performItemClick(null, 0, 0);
        assertEquals(1, started(home, MessageCenterActivity.class).getIntExtra("ISREQUEST", 0));
        menu.performItemClick(null, 1, 1);
        assertEquals(5, started(home, DeviceStatisticalInfoActivity.class).getIntExtra("PAGEFLAG", 0));
        home.findViewById(R.id.alert).performClick();
        assertEquals(1, started(home, MessageCenterActivity.class).getIntExtra("ISREQUEST", 0));
        home.findViewById(R.id.linear_set_text).performClick();
        started(home, SettingActivity2.class);

        // refresh shows a newly reported position at once
        Platform.post("Device/Report", "{\"DeviceID\":1,\"Lat\":22.5331,\"Lng\":114.0308,\"Speed\":0,\"Course\":0}");
        // The refresh button reloads at once, without the 10-second wait.
        home.findViewById(R.id.fresh).performClick();
        Platform.waitFor(() -> icon(home, 1) == R.drawable.car_blue);

        // The first back press only shows a toast; a second one finishes the screen.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.info_double_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());

        HomeActivity2 again = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        again.findViewById(R.id.linear_exit_text).performClick();
        // Logging out asks for confirmation. Confirming opens login, clears the stored token and
        // finishes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        started(again, LoginActivity.class);
        assertNull(SessionStore.loadUser().token);
        assertTrue(again.isFinishing());
    }

    @Test
    public void mapPageGoesOnRefreshingAfterTheListWasTheHomePage() throws Exception {
        // Runs once with Baidu (index 0) and once with Google (index 1).
        for (int mapType = 0; mapType < 2; mapType++) {
            OptionLists.mapTypeIndex = mapType;
            // Posted before the screen is built, so vehicle 1 starts with the stopped icon,
            // car_blue.
            Platform.post("Device/Report", "{\"DeviceID\":1,\"Lat\":22.5331,\"Lng\":114.0308,\"Speed\":0,\"Course\":0}");
            ActivityController<HomeActivity2> controller = Robolectric.buildActivity(HomeActivity2.class).setup();
            HomeActivity2 home = controller.get();
            Fragment map = home.getSupportFragmentManager().findFragmentById(R.id.fl_content);
            Platform.waitFor(() -> icon(home, 1) == R.drawable.car_blue);
            PrefsHelper.putString(home, "_KEY_SELECT_HOME_PAGE", home.getString(R.string.text_car_list));
            // The saved home page takes effect only on the next resume. The whole lifecycle is
            // cycled so the list becomes the page and the map fragment is only hidden.
            controller.pause().stop().restart().start().resume();
            assertTrue(map.isHidden());
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof DeviceListFragment);
            PrefsHelper.putString(home, "_KEY_SELECT_HOME_PAGE", home.getString(R.string.text_monitoring_page));
            controller.pause().stop().restart().start().resume();
            assertFalse(map.isHidden());
            Platform.settle(); // the reload of the resume, which sets the next one going
            // A moving report, Speed 40; vehicle 1 turning car_green after the 10-second wait
            // proves the timed refresh is running again.
            Platform.post("Device/Report", "{\"DeviceID\":1,\"Lat\":22.5379,\"Lng\":114.0567,\"Speed\":40,\"Course\":90}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Platform.waitFor(() -> icon(home, 1) == R.drawable.car_green);
        }
    }

    /** The icon of a vehicle's marker on the home map, Baidu or Google. */
    private static int icon(HomeActivity2 home, int id) {
        // Takes the first fragment in the manager as the home map.
        Fragment map = home.getSupportFragmentManager().getFragments().get(0);
        if (map instanceof HomeBaiduMapFragment) {
            for (Overlay o : ((HomeBaiduMapFragment) map).bMap.getOverlays()) {
                if (((PathMap) o.getExtraInfo().getSerializable("data")).getInt("id") == id) return ((Marker) o).getIcon().getResId();
            }
        } else {
            for (com.google.android.gms.maps.model.Marker m : HomeMapTest.googleMap(home).getMarkers()) {
                if (new PathMap(m.getSnippet()).getInt("id") == id) return m.getIcon().getResId();
            }
        }
        // 0 is never a valid resource id, so a waitFor comparing against a drawable keeps polling
        // until the marker exists.
        return 0;
    }

    /** Draws the screen for half a second: the drawer slides as frames are drawn. */
    private static void drawFrames(android.app.Activity a) {
        // 25 frames, 20 ms apart, cover 500 ms on a 480×800 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Pops the next queued activity start and checks its target class; each call takes one intent,
     * so successive calls walk the starts in order.
     */
    private static Intent started(android.app.Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

}
