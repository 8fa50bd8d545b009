// Stand-in for the push SDK's local-notification row.
package cn.jpush.android.data;

public class NotificationRecord {
    public long getId() {
        return -1L;
    }

    public int getStatus() {
        return 0;
    }

    public String getContent() {
        return null;
    }

    public long getBroadcastTime() {
        return 0L;
    }

    public long getAddTime() {
        return 0L;
    }
}
