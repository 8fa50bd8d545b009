/*
 * Stand-in for the push SDK's public API (JPushInterface). It keeps the alias and the push time the app
 * sets and, while an alias is set, pulls every few seconds the messages that the platform server
 * stand-in queues for it: POST <serverUrl>Push/Pull {"Alias":".."} -> {"State":0,"Item":[{"Title",
 * "Content","Extras"}]}, serverUrl being the one the app holds (TeldariaApplicaiton.serverUrl). On the
 * main looper each message is sent to the app's receiver as ACTION_MESSAGE_RECEIVED, posted as a
 * notification and sent as ACTION_NOTIFICATION_RECEIVED; tapping the notification sends
 * ACTION_NOTIFICATION_OPENED. A message that arrives outside the push time is dropped, not shown.
 * Alias and push time are kept in memory: init starts afresh.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teldaria.TeldariaApplicaiton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String TAG = "JPush";
    private static final ScheduledExecutorService puller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "jpush-pull");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean pulling;
    private static volatile Context context;
    private static volatile String alias;
    private static volatile Set<Integer> pushDays;
    private static volatile int pushStartHour, pushEndHour;
    private static int lastNotificationId;

    /**
     * Empty in this stub, so the flag has no effect. The SDK's setDebugMode switches its debug
     * logging.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        alias = null;
        pushDays = null;
        if (!pulling) {
            pulling = true;
            puller.scheduleWithFixedDelay(JPushInterface::pull, 3, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Empty here. The SDK uses onResume and onPause to report activity use for its statistics.
     */
    public static void onResume(Context ctx) {
    }

    public static void onPause(Context ctx) {
    }

    /** A null alias leaves the alias as it is; "" clears it. */
    public static void setAliasAndTags(Context ctx, final String newAlias, final Set<String> tags, final TagAliasCallback callback) {
        // Tags are ignored here and the callback always gets code 0. The SDK also sets the tags
        // and passes back its own result code, which is nonzero on failure.
        if (newAlias != null) {
            alias = newAlias;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, newAlias, tags));
        }
    }

    /** Days 0 (Sunday) to 6 and hours 0 to 23 in local time; a window whose start is after its end runs over midnight. */
    public static void setPushTime(Context ctx, Set<Integer> days, int startHour, int endHour) {
        pushStartHour = startHour;
        pushEndHour = endHour;
        pushDays = days;
    }

    /** For tests: pulls once now and returns when the messages are posted to the main looper. */
    public static void pollNow() throws Exception {
        // Not part of the SDK's API. Because it runs on the single puller thread, it waits behind
        // any pull already in progress.
        puller.submit(JPushInterface::pull).get();
    }

    private static void pull() {
        final Context ctx = context;
        String who = alias;
        TeldariaApplicaiton app = TeldariaApplicaiton.getInstance();
        if (ctx == null || who == null || who.trim().isEmpty() || app == null || app.serverUrl == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(app.serverUrl + "Push/Pull").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("Alias", who).toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                final JSONArray items = new JSONObject(in.hasNext() ? in.next() : "{}").optJSONArray("Item");
                if (items != null && items.length() > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> deliver(ctx, items));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "pull failed: " + e);
        }
    }

    private static boolean inPushTime() {
        Set<Integer> days = pushDays;
        if (days == null) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        boolean inHours = pushStartHour <= pushEndHour ? hour >= pushStartHour && hour <= pushEndHour
                : hour >= pushStartHour || hour <= pushEndHour;
        return inHours && days.contains(now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }

    private static void deliver(Context ctx, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !inPushTime()) {
                continue;
            }
            String title = item.optString("Title");
            String alert = item.optString("Content");
            String extra = item.optString("Extras", "{}");
            Bundle message = new Bundle();
            message.putString(EXTRA_MESSAGE, alert);
            message.putString(EXTRA_EXTRA, extra);
            send(ctx, ACTION_MESSAGE_RECEIVED, message);

            Bundle notification = new Bundle();
            notification.putInt(EXTRA_NOTIFICATION_ID, ++lastNotificationId);
            notification.putString(EXTRA_NOTIFICATION_TITLE, title);
            notification.putString(EXTRA_ALERT, alert);
            notification.putString(EXTRA_EXTRA, extra);
            notify(ctx, lastNotificationId, title, alert, notification);
            send(ctx, ACTION_NOTIFICATION_RECEIVED, notification);
        }
    }

    private static void send(Context ctx, String action, Bundle extras) {
        ctx.sendBroadcast(new Intent(action).setPackage(ctx.getPackageName()).putExtras(extras));
    }

    private static void notify(Context ctx, int id, String title, String alert, Bundle extras) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, TAG);
        } else {
            builder = new Notification.Builder(ctx);
        }
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(ctx.getPackageName()).putExtras(extras);
        int icon = ctx.getApplicationInfo().icon;
        manager.notify(id, builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(alert).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(ctx, id, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
