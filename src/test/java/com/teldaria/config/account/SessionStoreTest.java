package com.teldaria.config.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teldaria.model.User;
import com.teldaria.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void savedUserLoadsBackAndHoldsTheValidToken() {
        Application app = RuntimeEnvironment.getApplication();
        SessionStore.initCommonPrefs(app);
        assertFalse(SessionStore.isTokenValid(null));

        User user = new User();
        user.userId = 1001;
        user.username = "Demo Fleet";
        user.password = "123456";
        user.loginName = "demo";
        user.loginDate = "2024-01-05 09:05:00";
        user.token = "t1";
        user.status = 1001;
        SessionStore.saveUser(user);
        PrefsHelper.putString2(app, "USERNAME", "demo");

        User loaded = SessionStore.loadUser();
        assertEquals(user.toString(), loaded.toString());
        assertEquals(1001, loaded.status);
        assertTrue(SessionStore.isTokenValid("t1"));
        assertFalse(SessionStore.isTokenValid("t2"));

        // settings and session share one file: clear2 wipes both
        PrefsHelper.clear2();
        assertEquals("", PrefsHelper.getString(app, "USERNAME", ""));
        assertNull(SessionStore.loadUser().token);
        assertFalse(SessionStore.isTokenValid("t1"));
    }
}
