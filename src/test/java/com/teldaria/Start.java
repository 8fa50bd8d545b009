package com.teldaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The start command (not part of the test run): starts the platform server stand-in, launches the
 * app from its manifest's launcher activity under Robolectric and follows the screens it opens,
 * writing a screenshot of each to target/screens/ and printing which activity is showing.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Platform server stand-in: " + Platform.start());
        File dir = new File("target/screens");
        dir.mkdirs();
        int[] n = {0};
        Activity shown = launch(activity -> {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File(dir, ++n[0] + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.out.println("Showing " + activity.getClass().getName() + " (" + file + ")");
        });
        System.out.println("Showing now: " + shown.getClass().getName());
        Platform.stop();
    }

    /**
     * Launches the launcher activity and moves to each screen it opens, as the host does: it
     * answers the permission requests as a user who allows them, runs the clock, and starts the
     * next activity. Hands each screen to "shown" and returns the one left showing.
     */
    public static Activity launch(Consumer<Activity> shown) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = build(intent);
        while (true) {
            Activity activity = screen.get();
            shown.accept(activity);
            Intent next = null;
            for (int ms = 0; ms < 5000 && next == null; ms += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // the host's permission dialog, answered by a user who allows them all
                    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    next = null;
                }
            }
            if (next == null) {
                return activity;
            }
            screen.pause();
            ActivityController<? extends Activity> previous = screen;
            screen = build(next);
            previous.stop();
            if (activity.isFinishing()) {
                previous.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
