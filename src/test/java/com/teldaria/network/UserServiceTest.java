package com.teldaria.network;

import static org.junit.Assert.assertEquals;

import com.teldaria.Platform;
import com.teldaria.config.account.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
