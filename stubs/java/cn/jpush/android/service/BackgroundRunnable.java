// Stand-in for the push SDK's local-notification upkeep: schedules what falls due soon.
package cn.jpush.android.service;

import android.content.Context;

final class BackgroundRunnable implements Runnable {
    private final NotificationScheduler scheduler;
    private final Context context;

    BackgroundRunnable(NotificationScheduler scheduler, Context context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public void run() {
        scheduler.scheduleUpcoming(context);
    }
}
