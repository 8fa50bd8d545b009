// Stand-in for the push SDK's local-notification task: when due, the scheduler sends what is pending.
package cn.jpush.android.service;

final class ScheduleRunnable implements Runnable {
    private final NotificationScheduler scheduler;

    ScheduleRunnable(NotificationScheduler scheduler, long notificationId) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.sendPendingBroadcasts(scheduler.context);
    }
}
