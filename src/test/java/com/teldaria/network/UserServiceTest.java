package com.teldaria.network;

import static org.junit.Assert.assertEquals;

import com.teldaria.Platform;
import com.teldaria.config.account.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    @After
    public void tearDown() {
        Platform.stop();
    }

    @Test
    public void loginSavesTheSessionAndAWrongPasswordIsRefused() {
        assertEquals(0, Platform.login("demo").getInt("State"));
        assertEquals(1001, SessionStore.loadUser().userId);
        assertEquals("demo", SessionStore.loadUser().loginName);

        PathMap params = new PathMap();
        params.put("Name", "demo", "Pass", "wrong");
        assertEquals(2, Platform.call(cb -> new UserService().login(params, cb, "test")).getInt("State"));
    }

    @Test
    public void theUserTreeGivesTheAccountOrItsSubAccountsWithTheirDeviceCounts() {
        Platform.login("demo");
        PathMap self = new PathMap();
        self.put("UserId", 1001, "LoginID", 1001, "Token", SessionStore.loadUser().token);
        assertEquals("[Demo Fleet 0 2 2/3]", tree(self).toString());
        PathMap children = new PathMap();
        children.put("UserId", 1001, "LoginID", "demo", "Token", SessionStore.loadUser().token);
        assertEquals("[Nanshan Branch 1001 0 2/2, Futian Branch 1001 0 0/1]", tree(children).toString());
    }

    private static List<String> tree(PathMap params) {
        List<String> users = new ArrayList<>();
        for (PathMap u : Platform.call(cb -> new UserService().getUserTree(params, cb, "test")).getList("Item", PathMap.class)) {
            users.add(u.getString("UserName") + " " + u.getInt("ParentID") + " " + u.getString("UserCount") + " " + u.getString("DeviceCount") + "/" + u.getString("AllDeviceCount"));
        }
        return users;
    }

    @Test
    public void aPasswordChangeWantsTheOldPassword() {
        Platform.login("nanshan");
        PathMap params = new PathMap();
        params.put("UserID", 1002, "OldPass", "wrong", "NewPass", "abc12345", "Token", SessionStore.loadUser().token);
        assertEquals(2, Platform.call(cb -> new UserService().changePassword(params, cb, "test")).getInt("State"));
        params.put("OldPass", "123456");
        assertEquals(0, Platform.call(cb -> new UserService().changePassword(params, cb, "test")).getInt("State"));

        PathMap login = new PathMap();
        login.put("Name", "nanshan", "Pass", "abc12345");
        assertEquals(0, Platform.call(cb -> new UserService().login(login, cb, "test")).getInt("State"));
    }
}
