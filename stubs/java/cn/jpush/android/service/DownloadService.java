// Stand-in for the push SDK's DownloadService: plain; the app never starts it.
package cn.jpush.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cn.jpush.android.data.CacheRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
    public static final List<CacheRecord> runningDownloads = new CopyOnWriteArrayList<CacheRecord>();
    CacheRecord downloadEntity;
    NotificationManager notificationManager;
    Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void updateProgressNotification(CacheRecord entity, int taskId, long done, long total) {
    }

    void handleDownloadFailure(int taskId, CacheRecord entity, int code) {
    }

    void handleDownloadSuccess(CacheRecord entity) {
    }
}
