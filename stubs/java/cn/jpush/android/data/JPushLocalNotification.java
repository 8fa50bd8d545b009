// Stand-in for the push SDK's local notification (the app sets none).
package cn.jpush.android.data;

public class JPushLocalNotification {
    public long getNotificationId() {
        return 0L;
    }

    public long getBroadcastTime() {
        return 0L;
    }

    public String toJSON() {
        return "{}";
    }
}
