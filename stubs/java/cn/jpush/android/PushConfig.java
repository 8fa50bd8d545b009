// Stand-in for the push SDK's PushConfig: the registration and wake-up state the push service reads.
package cn.jpush.android;

public final class PushConfig {
    private static long lastWakeupTime = -1L;

    public static boolean isRegistered() {
        return true;
    }

    public static int getRegisterResult() {
        return 0;
    }

    public static long getLastWakeupTime() {
        return lastWakeupTime;
    }

    public static void setLastWakeupTime(long seconds) {
        lastWakeupTime = seconds;
    }
}
