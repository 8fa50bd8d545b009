/*
 * Keeps one process-wide scheduler for local notifications stored through NotificationDbHelper.
 * saveNotification writes the row and, when the broadcast time is less than 300000 ms away, posts
 * a ScheduleRunnable on a main-looper handler; scheduleUpcoming posts one for each row the
 * upcoming query returns inside that same window. sendPendingBroadcasts sends each row matched by
 * the state-1 query as an ordered broadcast and rewrites it with zeros. The helper and a single
 * NotificationRecord are static and shared, so the database methods are synchronized and read each
 * row into that record before using it. runInBackground queues work on a single-thread executor,
 * so background jobs run one after another.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationDbHelper;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.util.JLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler {

    /**
     * Fourteen strings filled by the static block: slot 0 is the first argument of every
     * JLogger.debug/warn call, 8 is the intent action, 9 to 12 are extra keys, 7 is the permission
     * suffix, and the rest are log text.
     */
    private static final String[] STRINGS;
    /**
     * Created lazily in getInstance under lock; stays null until the first call.
     */
    private static NotificationScheduler instance;
    /**
     * Single worker thread, so runnables handed to runInBackground run strictly in submission
     * order.
     */
    private static ExecutorService executor;
    /**
     * Created by whichever method first finds it null; each method opens it before use and closes
     * it at the end of its try block.
     */
    static NotificationDbHelper dbHelper;
    /**
     * One record reused for every row; each readRecord overwrites it, so values must be taken out
     * before the next read.
     */
    static NotificationRecord record;
    /**
     * Monitor for getInstance; set in the static block so it exists before any call.
     */
    private static Object lock;
    Context context = null;
    /**
     * Filled in the constructor; used as the broadcast category and as the prefix of the broadcast
     * permission.
     */
    String packageName = "";
    /**
     * Bound to the main looper, so every scheduled runnable runs on the main thread.
     */
    private Handler handler = null;

    static {
        // Each pass of the outer loop turns one encoded string into text and stores it in the next
        // slot; state -1 fills slot 0, states 0 to 11 fill slots 1 to 12, and state 12 fills slot
        // 13 and publishes the array.
        String[] strings = new String[14];
        String encoded = "";
        int state = -1;
        int slot = 0;
        String[] target = strings;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int stage;
            // Either way the first character is transformed next: a longer string first fails the
            // length check at pos 0, which sets stage back to 0.
            if (length <= 1) {
                pos = 0;
                stage = 0;
            } else {
                pos = 0;
                stage = 1;
            }
            while (true) {
                if (stage == 0) {
                    int at = pos;
                    char[] original = chars;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        // The key cycles with pos modulo 5 through five fixed values and is XORed
                        // into the character; for example pos 7 gives 7 % 5 = 2, so key 59.
                        switch (pos % 5) {
                            case 0:
                                key = 79;
                                break;
                            case 1:
                                key = 7;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 54;
                                break;
                            default:
                                key = 28;
                                break;
                        }
                        chars[at] = (char) (key ^ ch);
                        pos++;
                        // With a non-empty array the inner loop stops after one character, so each
                        // visit to stage 0 transforms one character and returns to the length
                        // check.
                        if (length != 0) {
                            break;
                        }
                        at = length;
                        chars = original;
                    }
                    chars = original;
                    stage = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been transformed; the result is
                // interned and stored in the current slot.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (state) {
                        case 0:
                            strings[slot] = decoded;
                            encoded = "";
                            state = 1;
                            slot = 2;
                            strings = target;
                            continue decode;
                        case 1:
                            strings[slot] = decoded;
                            encoded = "";
                            state = 2;
                            slot = 3;
                            strings = target;
                            continue decode;
                        case 2:
                            strings[slot] = decoded;
                            slot = 4;
                            encoded = "";
                            state = 3;
                            strings = target;
                            continue decode;
                        case 3:
                            strings[slot] = decoded;
                            slot = 5;
                            encoded = "";
                            state = 4;
                            strings = target;
                            continue decode;
                        case 4:
                            strings[slot] = decoded;
                            slot = 6;
                            encoded = "";
                            state = 5;
                            strings = target;
                            continue decode;
                        case 5:
                            strings[slot] = decoded;
                            encoded = "";
                            state = 6;
                            slot = 7;
                            strings = target;
                            continue decode;
                        case 6:
                            strings[slot] = decoded;
                            slot = 8;
                            encoded = "";
                            state = 7;
                            strings = target;
                            continue decode;
                        case 7:
                            strings[slot] = decoded;
                            slot = 9;
                            encoded = "";
                            state = 8;
                            strings = target;
                            continue decode;
                        case 8:
                            strings[slot] = decoded;
                            slot = 10;
                            encoded = "";
                            state = 9;
                            strings = target;
                            continue decode;
                        case 9:
                            strings[slot] = decoded;
                            slot = 11;
                            encoded = "";
                            state = 10;
                            strings = target;
                            continue decode;
                        case 10:
                            strings[slot] = decoded;
                            slot = 12;
                            encoded = "";
                            state = 11;
                            strings = target;
                            continue decode;
                        case 11:
                            strings[slot] = decoded;
                            slot = 13;
                            encoded = "";
                            state = 12;
                            strings = target;
                            continue decode;
                        case 12:
                            strings[slot] = decoded;
                            // The remaining statics are set only after slot 13 is filled, so none
                            // of them is assigned before STRINGS is complete.
                            STRINGS = target;
                            instance = null;
                            executor = Executors.newSingleThreadExecutor();
                            dbHelper = null;
                            record = new NotificationRecord();
                            lock = new Object();
                            break decode;
                        default:
                            strings[slot] = decoded;
                            encoded = "";
                            state = 0;
                            slot = 1;
                            strings = target;
                            continue decode;
                    }
                }
                stage = 0;
            }
        }
    }

    /**
     * Whatever thread builds the instance, the handler always uses the main looper.
     */
    private NotificationScheduler(Context context) {
        JLogger.trace();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        packageName = this.context.getPackageName();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument. The null check and the creation share one lock, so concurrent first calls create a
     * single instance.
     */
    public static NotificationScheduler getInstance(Context context) {
        JLogger.trace();

        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationScheduler(context);
            }
        }

        return instance;
    }

    // 调度任务
    private synchronized void scheduleTask(long notificationId, long delayMillis) {
        JLogger.trace();

        if (notificationId < 0) {
            JLogger.error();
            return;
        }

        if (handler != null) {
            ScheduleRunnable scheduleRunnable = new ScheduleRunnable(this, notificationId);

            if (delayMillis <= 0) {
                JLogger.trace();
                handler.post(scheduleRunnable);
            } else {
                new StringBuilder(STRINGS[4]).append(delayMillis);
                JLogger.trace();
                handler.postDelayed(scheduleRunnable, delayMillis);
            }
        }
    }

    /**
     * 发送已到期的本地通知广播
     */
    final synchronized void sendPendingBroadcasts(Context context) {
        // Walks every row returned by queryByState(1, now), broadcasts its content with
        // packageName as category, then rewrites it with 0 in the three status arguments where
        // saveNotification writes 1, 0, 0, keeping content and both times.
        JLogger.trace();
        Cursor cursor = null;

        try {

            if (NotificationScheduler.dbHelper == null) {
                NotificationScheduler.dbHelper = new NotificationDbHelper(context);
            }

            NotificationScheduler.dbHelper.open(true);
            long now = System.currentTimeMillis();
            cursor = NotificationScheduler.dbHelper.queryByState(1, now);

            if (cursor.moveToFirst()) {
                do {
                    // readRecord overwrites the shared record, so content and id are taken from it
                    // within the same step.
                    NotificationScheduler.dbHelper.readRecord(cursor, NotificationScheduler.record);
                    sendNotificationBroadcast(context, NotificationScheduler.record.getContent(), packageName, "");
                    NotificationScheduler.dbHelper.update(NotificationScheduler.record.getId(), 0, 0, 0,
                            NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(),
                            NotificationScheduler.record.getAddTime());
                } while (cursor.moveToNext());
            }

            // Reached only when nothing threw; on an exception the method logs and returns, and
            // the finally block closes the cursor on both paths.
            NotificationScheduler.dbHelper.close();
        } catch (Exception e) {
            JLogger.warn(STRINGS[0], STRINGS[13] + e.getMessage());
            e.printStackTrace();
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 更新指定通知的状态
     */
    public final synchronized boolean updateNotificationStatus(Context context, long notificationId) {
        // Loads the row for notificationId into the shared record and, when its status is above
        // zero, rewrites it with status arguments 0, 1, 0, keeping content and times. The method
        // returns true on every path, including when an exception is caught.
        JLogger.debug(STRINGS[0], STRINGS[3]);

        if (dbHelper == null) {
            dbHelper = new NotificationDbHelper(context);
        }

        Cursor cursor = null;

        try {
            dbHelper.open(true);
            cursor = dbHelper.queryById(notificationId, 0);
            dbHelper.readRecord(cursor, record);

            if (record.getStatus() > 0) {
                new StringBuilder(STRINGS[2]).append(record.getStatus());
                JLogger.trace();
                dbHelper.update(notificationId, 0, 1, 0, record.getContent(), record.getBroadcastTime(),
                        record.getAddTime());
            }

            dbHelper.close();
        } catch (Exception e) {
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * 保存本地通知
     */
    public final synchronized boolean saveNotification(Context context,
            JPushLocalNotification notification) {
        // broadTime is the time left until the broadcast; a time already past gives a negative
        // value.
        JLogger.debug(STRINGS[0], STRINGS[5]);
        long now = System.currentTimeMillis();
        long broadTime = notification.getBroadcastTime() - now;

        if (ServiceInterface.e(context)) {
            JLogger.trace();
        }

        if (dbHelper == null) {
            dbHelper = new NotificationDbHelper(context);
        }

        Cursor cursor = null;

        try {
            dbHelper.open(true);
            cursor = dbHelper.queryById(notification.getNotificationId(), 0);
            dbHelper.readRecord(cursor, record);

            // Inserts when the row read back has a different id, otherwise updates; both write
            // status arguments 1, 0, 0, the JSON form and now as the add time.
            if(record.getId() != notification.getNotificationId()) {
                dbHelper.insert(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(),
                        now);
            } else {
                dbHelper.update(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(),
                        now);
            }


            dbHelper.close();
        } catch (Exception e) {

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // Only notifications due within 300000 ms are posted here, the same window
        // scheduleUpcoming uses. For example, one due in 120000 ms is posted now, one due in
        // 600000 ms is not, and one already past has a negative delay and is posted at once.
        if (broadTime < 300000) {
            scheduleTask(notification.getNotificationId(), broadTime);
        }

        return true;
    }

    /**
     * 检查数据是否有效
     */
    public final synchronized void checkDatabase(Context context) {
        // Not wrapped in try, so any exception from opening, deleteInvalid or closing reaches the
        // caller.
        JLogger.debug(STRINGS[0], STRINGS[1]);

        if (dbHelper == null) {
            dbHelper = new NotificationDbHelper(context);
        }

        dbHelper.open(true);

        if (dbHelper.deleteInvalid()) {
            JLogger.trace();
        }

        dbHelper.close();
    }

    /**
     * 调度即将到期的本地通知
     */
    public final synchronized void scheduleUpcoming(Context context) {
        // Opens the helper with false, where the other methods pass true, then posts every row
        // returned by queryUpcoming(now, 300000) with delay broadcastTime - now; a row already due
        // gets a delay of zero or less and is posted at once.
        JLogger.trace();

        try {
            if (dbHelper == null) {
                dbHelper = new NotificationDbHelper(context);
            }

            Cursor cursor = null;

            try {
                dbHelper.open(false);
                long now = System.currentTimeMillis();
                cursor = dbHelper.queryUpcoming(now, 300000L);

                if (cursor.moveToFirst()) {
                    do {
                        dbHelper.readRecord(cursor, record);
                        scheduleTask(record.getId(), record.getBroadcastTime() - now);
                    } while (cursor.moveToNext());
                }

                dbHelper.close();
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            new StringBuilder(STRINGS[6]).append(e);
            JLogger.trace();
            e.printStackTrace();
        }
    }

    /**
     * Returns right away; the BackgroundRunnable runs later on the shared single worker thread.
     */
    public final void runInBackground(Context context) {
        JLogger.trace();
        executor.execute(new BackgroundRunnable(this, context));
    }

    // 发送广播
    final void sendNotificationBroadcast(Context context, String content, String category,
            String notificationReceiver) {

        // Builds an intent with action slot 8, the receiver, category and content under extra keys
        // 12, 11 and 10, and 1 under key 9. The category is also added to the intent, and the
        // ordered broadcast requires the permission category plus slot 7, so only receivers
        // holding that permission get it.
        JLogger.trace();

        Intent local = new Intent(STRINGS[8]);
        local.putExtra(STRINGS[12], notificationReceiver);
        local.putExtra(STRINGS[11], category);
        local.putExtra(STRINGS[10], content);
        local.putExtra(STRINGS[9], 1);
        local.addCategory(category);
        context.sendOrderedBroadcast(local, category + STRINGS[7]);
        JLogger.trace();
    }
}
