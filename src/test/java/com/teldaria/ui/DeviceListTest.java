/*
 * Robolectric tests of the vehicle list, both as DeviceListActivity and as the list home page
 * inside HomeActivity2, run on SessionTest's logged-in session against the stub server. rows reads
 * the account tree, a ListView of OutlineElement rows. shown and laidOut read the grouped device
 * list, an ExpandableListView: shown reads the adapter's data, while laidOut lays the list out and
 * reads only the views it creates. segments and segment read and tap the three tabs.
 * OutlineAdapter keeps the picked account in statics, so clearSelection runs before and after
 * every test.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaria.OptionLists;
import com.teldaria.Platform;
import com.teldaria.R;
import com.teldaria.SessionTest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.bean.OutlineElement;
import com.teldaria.network.PathMap;
import com.teldaria.ui.adapter.OutlineAdapter;
import com.teldaria.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends SessionTest {
    /** The account picked in the tree outlives the screen (statics): start and end with none. */
    @Before
    @After
    public void clearSelection() {
        OutlineAdapter.clearSelection();
    }

    @Test
    public void vehicleListShowsTheAccountTreeGroupsTabsAndSearch() throws Exception {
        // Adds a Shekou team under Nanshan so the tree has a third level to open.
        startWithATeamUnderNanshan();
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        home.findViewById(R.id.devices).performClick();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView tree = list.findViewById(R.id.user_list);
        ExpandableListView devices = list.findViewById(R.id.device_lv_list);
        // Both adapters fill from server replies, so the test waits for the tree's three rows and
        // for the device adapter.
        Platform.waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3 && devices.getExpandableListAdapter() != null);
        assertEquals(list.getString(R.string.text_car_list), text(list, R.id.text_title_center));
        // the root is the user's own record (LoginID = UserId), then its direct children
        assertEquals("[0:Demo Fleet(2/3), 1:Futian Branch(0/1), 1:Nanshan Branch(2/2)]", rows(tree).toString());
        // Each row reads Name(online/total): Demo Fleet(2/3) has two of its three vehicles online,
        // matching the All(3) and Online(2) tabs.
        assertEquals("Account:Demo Fleet(2/3)", ((TextView) list.findViewById(R.id.this_text)).getText().toString());
        // Two groups, online then offline: the Online tab keeps only the first, the Offline tab
        // only the second.
        assertEquals("[[Truck 01, Truck 02], [Van 01]]", shown(devices));
        assertEquals("All(3),Online(2),Offline(1)", segments(list));
        segment(list, 1);
        assertEquals("[[Truck 01, Truck 02], []]", shown(devices));
        segment(list, 2);
        assertEquals("[[], [Van 01]]", shown(devices));
        ((EditText) list.findViewById(R.id.et_search)).setText("Van");
        // Search filters within the current tab: on Offline, "Van" still leaves Van 01.
        assertEquals("[[], [Van 01]]", shown(devices));
        segment(list, 0);
        ((EditText) list.findViewById(R.id.et_search)).setText("02");
        // A match on any part of the name: "02" leaves only Truck 02.
        assertEquals("[[Truck 02], []]", shown(devices));
        ((EditText) list.findViewById(R.id.et_search)).setText("");
        assertEquals("[[Truck 01, Truck 02], [Van 01]]", shown(devices));
        segment(list, 1);

        // a branch opens below its row with its own children, and shows its vehicles under the tab
        tree.performItemClick(null, 2, 2);
        // Clicking Nanshan at position 2 adds its child row below it and loads Nanshan's vehicles,
        // among them Truck 03.
        Platform.waitFor(() -> tree.getAdapter().getCount() == 4 && shown(devices).contains("Truck 03"));
        assertEquals("[0:Demo Fleet(2/3), 1:Futian Branch(0/1), 1:Nanshan Branch(2/2), 2:Shekou Team(0/0)]", rows(tree).toString());
        // Nanshan's online Truck 03 and offline Van 02 both lay out here, although the Online tab
        // was tapped before the click.
        assertEquals("[[Truck 03], [Van 02]]", laidOut(devices));
        // the team has no vehicles: none show
        tree.performItemClick(null, 3, 3);
        // Shekou has no vehicles, so all three counts drop to 0, and not even a group header lays
        // out.
        Platform.waitFor(() -> "All(0),Online(0),Offline(0)".equals(segments(list)));
        assertEquals("[]", laidOut(devices));
        // Clicking Nanshan again folds its child row away, leaving three rows.
        tree.performItemClick(null, 2, 2);
        assertEquals(3, tree.getAdapter().getCount());
    }

    @Test
    public void vehiclePickedFromTheListShowsOnTheHomeMap() {
        // Runs once for each map type, 0 and 1, with mapTypeIndex set before the home screen is
        // built.
        for (int mapType = 0; mapType < 2; mapType++) {
            OptionLists.mapTypeIndex = mapType;
            HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
            Fragment map = home.getSupportFragmentManager().findFragmentById(R.id.fl_content);
            // For type 0 the fragment is a HomeBaiduMapFragment whose vehicle list must fill
            // first; for any other fragment the wait passes at once.
            Platform.waitFor(() -> !(map instanceof HomeBaiduMapFragment) || !((HomeBaiduMapFragment) map).list.isEmpty());
            home.findViewById(R.id.devices).performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
            ExpandableListView devices = list.findViewById(R.id.device_lv_list);
            Platform.waitFor(() -> devices.getExpandableListAdapter() != null);
            ((EditText) list.findViewById(R.id.et_search)).setText("02");
            // After the "02" search, Truck 02 is the only child of group 0.
            tapDevice(devices, 0, 0);
            // The list returns the picked vehicle's id as a String extra, "2".
            assertEquals("2", shadowOf(list).getResultIntent().getStringExtra("ID"));
            // The list's result is handed to home with the intent that opened the list, and home
            // must then show Truck 02.
            shadowOf(home).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            Platform.waitFor(() -> home.findViewById(R.id.tv_device_name) != null && "Truck 02".equals(text(home, R.id.tv_device_name)));
        }
    }

    @Test
    public void listHomePageOpensTheMapOnThePickedVehicle() {
        // Sets the home-page preference to the vehicle list, so HomeActivity2 holds the list
        // itself.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "_KEY_SELECT_HOME_PAGE", "Vehicle list");
        for (int mapType = 0; mapType < 2; mapType++) {
            OptionLists.mapTypeIndex = mapType;
            HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
            ExpandableListView devices = home.findViewById(R.id.device_lv_list);
            Platform.waitFor(() -> devices.getExpandableListAdapter() != null);
            // Type 0 opens the Baidu map screen and type 1 the Google one.
            Class<? extends android.app.Activity> screen = mapType == 0 ? HomeBaiduMapActivity.class : HomeGoogleMapActivity.class;
            home.findViewById(R.id.devices).performClick();
            // On this home page, the devices button opens the map screen instead of the list.
            assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            ((EditText) home.findViewById(R.id.et_search)).setText("02");
            tapDevice(devices, 0, 0);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(screen.getName(), open.getComponent().getClassName());
            android.app.Activity map = Robolectric.buildActivity(screen, open).setup().get();
            Platform.waitFor(() -> map.findViewById(R.id.tv_device_name) != null && "Truck 02".equals(text(map, R.id.tv_device_name)));
            map.findViewById(R.id.img_more2).performClick();
            // After img_more2 is tapped, the map must report type 2, read from bMap for Baidu and
            // through HomeMapTest.googleMap for Google.
            assertEquals(2, mapType == 0 ? ((HomeBaiduMapActivity) map).bMap.getMapType() : HomeMapTest.googleMap(map).getMapType());
        }
    }

    @Test
    public void listHomePageShowsThePickedAccountUnderTheTabAndForgetsItWithTheSession() {
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "_KEY_SELECT_HOME_PAGE", "Vehicle list");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        ListView tree = home.findViewById(R.id.user_list);
        ExpandableListView devices = home.findViewById(R.id.device_lv_list);
        Platform.waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3 && devices.getExpandableListAdapter() != null);
        ((EditText) home.findViewById(R.id.et_search)).setText("Van");
        ((EditText) home.findViewById(R.id.et_search)).setText("");
        // A search typed and then cleared leaves the full list.
        assertEquals("[[Truck 01, Truck 02], [Van 01]]", shown(devices));
        segment(home, 1);
        // Picking Nanshan replaces the account's vehicles with Nanshan's.
        tree.performItemClick(null, 2, 2);
        Platform.waitFor(() -> shown(devices).contains("Truck 03"));
        assertEquals("[[Truck 03], [Van 02]]", laidOut(devices));

        // the pick of demo's session is not nanshan's
        tree.performItemClick(null, 1, 1);
        // Futian is now the pick left in demo's session when it ends.
        Platform.waitFor(() -> !shown(devices).contains("Truck 03"));
        // Exit, confirmed in its dialog, leads back to the login screen.
        home.findViewById(R.id.linear_exit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // After the login as nanshan, the list must start from nanshan's own account, not from
        // Futian, demo's last pick.
        LaunchLoginTest.login(login, "nanshan", "123456");
        LaunchLoginTest.next(login);
        HomeActivity2 again = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        again.findViewById(R.id.devices).performClick();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        ExpandableListView nanshan = list.findViewById(R.id.device_lv_list);
        Platform.waitFor(() -> nanshan.getExpandableListAdapter() != null);
        // Nanshan's own totals: two vehicles, both online.
        assertEquals("All(2),Online(2),Offline(0)", segments(list));
        assertEquals("[[Truck 03], [Van 02]]", laidOut(nanshan));
    }

    @Test
    public void anAccountWithoutVehiclesShowsNoneOnTheListHomePage() throws Exception {
        startWithATeamUnderNanshan();
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "_KEY_SELECT_HOME_PAGE", "Vehicle list");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        ListView tree = home.findViewById(R.id.user_list);
        ExpandableListView devices = home.findViewById(R.id.device_lv_list);
        Platform.waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3 && devices.getExpandableListAdapter() != null);
        // Opens Nanshan, waits for Shekou's row to appear, then picks Shekou.
        tree.performItemClick(null, 2, 2);
        Platform.waitFor(() -> tree.getAdapter().getCount() == 4);
        tree.performItemClick(null, 3, 3);
        Platform.waitFor(() -> "All(0),Online(0),Offline(0)".equals(segments(home)));
        assertEquals("[]", laidOut(devices));
    }

    @Test
    public void theTreeWaitsForTheAccountsOwnRecordWhenItsSubAccountsComeFirst() throws Exception {
        // The expected tree is the same one the first test sees when the replies come in order.
        String tree = "[0:Demo Fleet(2/3), 1:Futian Branch(0/1), 1:Nanshan Branch(2/2)]";
        ActivityController<DeviceListActivity> screen = Robolectric.buildActivity(DeviceListActivity.class);
        // The handler is replaced before setup, so the screen's own requests answer through
        // rootAfterUsers, with the activity itself as the Handler.Callback.
        screen.get().handler = rootAfterUsers(screen.get());
        ListView rows = screen.setup().get().findViewById(R.id.user_list);
        Platform.waitFor(() -> rows.getAdapter() != null);
        assertEquals(tree, rows(rows).toString());

        // the list as the home page
        DeviceListFragment page = new DeviceListFragment();
        // The fragment's handler is private, so it is swapped through reflection, and the original
        // handler's handleMessage is wrapped as the callback.
        Field handler = DeviceListFragment.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Handler own = (Handler) handler.get(page);
        handler.set(page, rootAfterUsers(m -> {
            own.handleMessage(m);
            return true;
        }));
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the page at once, so its view exists on the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ListView pageRows = page.getView().findViewById(R.id.user_list);
        Platform.waitFor(() -> pageRows.getAdapter() != null);
        assertEquals(tree, rows(pageRows).toString());
    }

    /** Passes the screen its replies, holding back the account's own record until the sub-accounts have come. */
    private static Handler rootAfterUsers(Handler.Callback screen) {
        // Replies holding the account's own record, kept back until the first child list has been
        // handled.
        List<Message> held = new ArrayList<>();
        // Single-element arrays let the lambda change the flag and refer to its own handler.
        boolean[] usersCame = {false};
        Handler[] handler = {null};
        handler[0] = new Handler(Looper.getMainLooper(), m -> {
            if (m.what == DeviceListActivity.GET_PARENT_USER_LIST_SUCC && !usersCame[0]) {
                // The message is copied with Message.obtain because the original is recycled once
                // its dispatch returns.
                held.add(Message.obtain(m));
                return true;
            }
            screen.handleMessage(m);
            // After the first child list reaches the screen, the flag is set before the held
            // messages are sent again, so they now pass straight to the screen.
            if (m.what == DeviceListActivity.GET_CHILD_USER_LIST_SUCC && !usersCame[0]) {
                usersCame[0] = true;
                held.forEach(handler[0]::sendMessage);
            }
            return true;
        });
        return handler[0];
    }

    /** The seed's server with a third level in the account tree: a team, without vehicles, under Nanshan. */
    private static void startWithATeamUnderNanshan() throws Exception {
        // A temporary copy of stubs/server/seed.json with Shekou (id 1004, parent 1002) added as
        // the first user, inserted by text replacement that needs the exact "\"users\": ["
        // spelling.
        Path seed = Files.createTempFile("seed", ".json");
        seed.toFile().deleteOnExit();
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8).replace("\"users\": [",
                "\"users\": [{\"id\": 1004, \"login\": \"shekou\", \"pass\": \"123456\", \"name\": \"Shekou Team\", \"parent\": 1002},")
                .getBytes(StandardCharsets.UTF_8));
        // The running server is stopped and a new one is started on port 0, so the system picks a
        // free port. serverUrl is pointed at it and demo logs in again.
        Platform.stop();
        Platform.server = PlatformServer.start(0, seed.toString());
        TeldariaApplicaiton.getInstance().serverUrl = "http://127.0.0.1:" + Platform.server.port() + "/";
        Platform.login("demo");
    }

    static void tapDevice(ExpandableListView list, int group, int child) {
        // Converts group and child to the list's flat position, which counts group headers and the
        // children of expanded groups: group 0, child 0 is position 1 when group 0 is expanded.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The click is given a newly built child view and the child index as its id.
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), position, child);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> rows(ListView tree) {
        List<String> rows = new ArrayList<>();
        // Each row as level:text, for example 1:Nanshan Branch(2/2); the text comes from a new
        // view the adapter builds, not from laid-out rows.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            OutlineElement e = (OutlineElement) tree.getAdapter().getItem(i);
            rows.add(e.getLevel() + ":" + ((TextView) tree.getAdapter().getView(i, null, tree).findViewById(R.id.text)).getText());
        }
        return rows;
    }

    static String shown(ExpandableListView list) {
        // Reads device names group by group from the adapter's data, without laying anything out.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<List<String>> groups = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < a.getChildrenCount(g); c++) names.add(((PathMap) a.getChild(g, c)).getString("Name"));
            groups.add(names);
        }
        return groups.toString();
    }

    /** The rows the list lays out, by group, as a user sees them. */
    static String laidOut(ExpandableListView list) {
        // Lays the list out in a 480 by 2000 box, tall enough for these short lists, so the child
        // views are the rows a user would see.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<List<String>> groups = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child view is mapped back to a packed position: a group header starts a new
            // inner list, and a child row adds its device name to the last one.
            long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                groups.add(new ArrayList<>());
            } else {
                groups.get(groups.size() - 1).add(((TextView) list.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString());
            }
        }
        return groups.toString();
    }

    static String segments(android.app.Activity a) {
        // The three tab views in order, read as one string such as "All(3),Online(2),Offline(1)".
        ViewGroup s = a.findViewById(R.id.segmentview);
        return ((TextView) s.getChildAt(0)).getText() + "," + ((TextView) s.getChildAt(1)).getText() + "," + ((TextView) s.getChildAt(2)).getText();
    }

    /**
     * Taps tab i: 0 is All, 1 is Online and 2 is Offline, in the order segments reads them.
     */
    static void segment(android.app.Activity a, int i) {
        ((ViewGroup) a.findViewById(R.id.segmentview)).getChildAt(i).performClick();
    }
}
