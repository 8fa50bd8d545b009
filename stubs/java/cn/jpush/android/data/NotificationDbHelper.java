// Stand-in for the push SDK's local-notification store: plain, it keeps nothing (the app sets no local notifications).
package cn.jpush.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

public class NotificationDbHelper {
    public NotificationDbHelper(Context context) {
    }

    public void open(boolean writable) {
    }

    public void close() {
    }

    /**
     * Always returns an empty cursor with only an _id column. The SDK's store returns the rows it
     * has saved.
     */
    public Cursor queryByState(int status, long now) {
        return new MatrixCursor(new String[] {"_id"});
    }

    public Cursor queryById(long id, int status) {
        return queryByState(status, 0L);
    }

    public Cursor queryUpcoming(long now, long window) {
        return queryByState(1, now);
    }

    public void readRecord(Cursor cursor, NotificationRecord record) {
    }

    public void insert(long id, int status, int a, int b, String content, long broadcastTime, long addTime) {
    }

    public void update(long id, int status, int a, int b, String content, long broadcastTime, long addTime) {
    }

    public boolean deleteInvalid() {
        return false;
    }
}
