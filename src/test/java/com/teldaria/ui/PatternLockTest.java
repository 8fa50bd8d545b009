/*
 * Tests the pattern lock screen, LocusActivity, under Robolectric. They cover when the lock is
 * launched at login and on return to the foreground, how drawn patterns are checked, and how the
 * settings list turns the lock on and off. Each test seeds shared preferences through PrefsHelper
 * and reads the next started intent from the application shadow. The "ISOPENLOCK" extra on that
 * intent gives the requested mode. The test then builds the activity from that intent and traces
 * patterns on its view with synthetic touch events. Preferences and pending started intents carry
 * over between steps of a test, so the order of steps matters.
 */
package com.teldaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pattern lock at start, on return to the foreground, set and removed in settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PatternLockTest {
    /**
     * The application under test; started() reads from its shadow, which also receives the intents
     * that the lock and login activities start.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Removes and returns the oldest recorded started intent, or null when none is pending; the
     * tests assert null to show that no lock was requested.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails unless the intent targets LocusActivity, then returns its mode; in these tests "4" is
     * the lock at start, "3" the lock on return, "1" setting a pattern and "2" removing it.
     */
    private static String lockMode(Intent intent) {
        assertEquals(LocusActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("ISOPENLOCK");
    }

    /**
     * One pointer at (x, y) with zero down and event times, dispatched straight to the view;
     * recycle() returns the event to the pool once the view has handled it.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Traces the dots (digits 0-8, row by row) across the lock view with one finger. */
    private static void draw(Activity lock, String dots) {
        View view = lock.findViewById(R.id.locusview);
        // Rendering once into an offscreen bitmap runs the view's drawing code before any touch is
        // dispatched to it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float w = view.getWidth();
        float h = view.getHeight();
        // Each digit is the centre of a cell in a 3x3 grid, with column dot % 3 and row dot / 3;
        // on a 300x300 view, dot 5 gives column 2 and row 1, so x = 50 + 200 = 250 and y = 50 +
        // 100 = 150.
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '0';
            // The first dot presses the finger down and every later dot moves it, so the whole
            // string is one continuous stroke.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    w / 6 + w / 3 * (dot % 3), h / 6 + h / 3 * (dot / 3));
        }
        // Lifting the finger ends the stroke, and its position is not used; the assertions expect
        // the pattern to be judged at this point.
        touch(view, MotionEvent.ACTION_UP, 0, 0);
    }

    @Test
    public void lockAtStartAndOnReturnOpensWithThePatternAndForgettingItLeadsToLogin() {
        // Lock on ("1") with the left column 0-3-6 as the stored pattern and a remembered user
        // name, so that the launch asks for the lock in start mode.
        PrefsHelper.putString(app, "_KEY_PHOTO_LOCK", "1");
        PrefsHelper.putString(app, "_KEY_GRAPHICS_PASSWORD", "036");
        PrefsHelper.putString(app, "USERNAME", "demo");
        Intent lock = LaunchLoginTest.launch();
        assertEquals("4", lockMode(lock));
        ActivityController<LocusActivity> locus = Robolectric.buildActivity(LocusActivity.class, lock).setup();
        // A wrong pattern shows the error toast and keeps the lock open for another try.
        draw(locus.get(), "012");
        assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(locus.get().isFinishing());
        // The stored pattern passes the lock on to the login screen and finishes the lock.
        draw(locus.get(), "036");
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(locus.get().isFinishing());
        locus.pause().stop().destroy();

        // Home pressed, then back to the app
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Stopping and restarting the only screen counts as leaving the app and coming back, which
        // requests the lock in mode "3".
        login.pause().stop().restart();
        lock = started();
        assertEquals("3", lockMode(lock));
        LocusActivity relock = Robolectric.buildActivity(LocusActivity.class, lock).setup().get();
        draw(relock, "036");
        assertTrue(relock.isFinishing());

        // forgotten at start: log in again
        LocusActivity start = Robolectric.buildActivity(LocusActivity.class, new Intent().putExtra("ISOPENLOCK", "4")).setup().get();
        // Forgetting the pattern at start asks for confirmation; the positive button restarts
        // login in a fresh task.
        start.findViewById(R.id.forget_pass).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Intent relogin = started();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertTrue((relogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The default "2" means the assertion also passes if the key was removed rather than set
        // to "2"; the user name must survive.
        assertEquals("2", PrefsHelper.getString(app, "_KEY_PHOTO_LOCK", "2"));
        assertEquals("demo", PrefsHelper.getString(app, "USERNAME", ""));
    }

    @Test
    public void lockOnReturnNeedsAnEarlierStartNoneStartedNowAndTheLockOn() {
        PrefsHelper.putString(app, "_KEY_PHOTO_LOCK", "1");
        // The first screen to start has no earlier start to return from, so no lock is requested.
        ActivityController<SettingActivity2> first = Robolectric.buildActivity(SettingActivity2.class).setup();
        assertNull(started());
        // a screen opened over another starts before the other stops
        ActivityController<SetServerActivity> second = Robolectric.buildActivity(SetServerActivity.class).setup();
        first.pause().stop();
        assertNull(started());
        // With the lock turned off ("2"), even a real stop and restart must not request the lock.
        PrefsHelper.putString(app, "_KEY_PHOTO_LOCK", "2");
        second.pause().stop().restart();
        assertNull(started());
    }

    @Test
    public void turningTheScreenDoesNotLockButLeavingAfterwardsDoes() {
        PrefsHelper.putString(app, "_KEY_PHOTO_LOCK", "1");
        ActivityController<SettingActivity2> settings = Robolectric.buildActivity(SettingActivity2.class).setup();
        // The current configuration is copied with only the orientation flipped, so the change is
        // a rotation and nothing else.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        settings.configurationChange(turned);
        assertNull(started());
        // A real leave and return after the rotation still requests the lock on return.
        settings.pause().stop().restart();
        assertEquals("3", lockMode(started()));
    }

    @Test
    public void patternIsSetAndRemovedFromSettings() {
        SettingActivity2 settings = Robolectric.buildActivity(SettingActivity2.class).setup().get();
        // Row 4 is the lock row; getChildAt reaches only rows laid out on screen, and the tall
        // screen qualifier on the class leaves room for them.
        CheckBox lockBox = ((ListView) settings.findViewById(R.id.setting_list)).getChildAt(4)
                .findViewById(R.id.setting_checkbox);
        // Ticking the box stores "1" at once and opens the lock in mode "1" to set a pattern.
        lockBox.performClick();
        Intent intent = started();
        assertEquals("1", lockMode(intent));
        assertEquals("1", PrefsHelper.getString(app, "_KEY_PHOTO_LOCK", ""));
        LocusActivity locus = Robolectric.buildActivity(LocusActivity.class, intent).setup().get();
        // The first stroke is taken as the new pattern, and the prompt then asks for confirmation.
        draw(locus, "0125");
        assertEquals(app.getString(R.string.please_confirm_password),
                ((TextView) locus.findViewById(R.id.prompt_lock_text)).getText().toString());
        // A second stroke that differs shows the error toast; a matching third stroke stores
        // "0125" and closes the lock.
        draw(locus, "0124");
        assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        draw(locus, "0125");
        assertTrue(locus.isFinishing());
        assertEquals("0125", PrefsHelper.getString(app, "_KEY_GRAPHICS_PASSWORD", ""));

        // Unticking stores "2" and opens the lock in mode "2"; drawing the stored pattern empties
        // it.
        lockBox.performClick();
        intent = started();
        assertEquals("2", lockMode(intent));
        assertEquals("2", PrefsHelper.getString(app, "_KEY_PHOTO_LOCK", ""));
        locus = Robolectric.buildActivity(LocusActivity.class, intent).setup().get();
        draw(locus, "0125");
        assertTrue(locus.isFinishing());
        // With a null default, the assertion fails if the key was removed instead of set to the
        // empty string.
        assertEquals("", PrefsHelper.getString(app, "_KEY_GRAPHICS_PASSWORD", null));
    }
}
