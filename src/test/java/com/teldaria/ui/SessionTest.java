package com.teldaria.ui;

import com.teldaria.OptionLists;
import com.teldaria.Platform;

import org.junit.After;
import org.junit.Before;

/** A fresh platform server and the session of "demo" logged in, as the login screen leaves it; Baidu maps unless a test chooses. */
abstract class SessionTest {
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
}
