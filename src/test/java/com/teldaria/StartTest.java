package com.teldaria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherActivityMovesOnToTheLoginScreen() throws Exception {
        List<String> shown = new ArrayList<>();
        Start.launch(activity -> shown.add(activity.getClass().getName()));
        assertEquals(Arrays.asList("com.teldaria.ui.LanucherActivity", "com.teldaria.ui.LoginActivity"), shown);
    }
}
