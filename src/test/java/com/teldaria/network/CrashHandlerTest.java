package com.teldaria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Process;

import com.teldaria.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * The handler the app installs at start writes the report and hands the error to analytics, then
     * kills the process: Robolectric's ShadowProcess only records the kill, and the test thread is
     * interrupted first so the handler's 3 s pause before the kill returns at once.
     */
    @Test
    public void uncaughtExceptionWritesTheReportAndHandsItToAnalytics() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("the cause"));

        Thread.currentThread().interrupt();
        handler.uncaughtException(Thread.currentThread(), crash);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        File[] reports = new File(Environment.getExternalStorageDirectory(), "Crash").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("crash-\\d{4}(-\\d\\d){5}\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("versionName=") && report.contains("boom") && report.contains("the cause"));
        Platform.waitFor(() -> ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.throwable == crash));
    }
}
