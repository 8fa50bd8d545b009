package com.teldaria;

import com.teldaria.config.account.SessionStore;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A fresh platform server and the session of "demo" logged in, as the login screen leaves it; Baidu maps unless a test chooses. */
public abstract class SessionTest {
    @Before
    public void logIn() throws Exception {
        Platform.start();
        Platform.login("demo");
        OptionLists.mapTypeIndex = 0;
    }

    @After
    public void stopServer() {
        Platform.stop();
    }

    /** A device's record from Location/Monitor, as the home map's popup hands it on. */
    public static PathMap monitorRecord(int id) {
        PathMap params = new PathMap();
        params.put("UserID", SessionStore.loadUser().userId, "Token", SessionStore.loadUser().token);
        for (PathMap m : Platform.call(cb -> new DataRequest().getMonitor(params, cb, "test", RuntimeEnvironment.getApplication())).getList("Item", PathMap.class)) {
            if (m.getInt("id") == id) return m;
        }
        throw new AssertionError("no device " + id);
    }
}
