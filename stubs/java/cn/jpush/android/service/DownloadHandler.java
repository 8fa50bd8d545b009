// Stand-in for the push SDK's download handler: every 2 s while the worker runs, it reports progress.
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DownloadHandler extends Handler {
    private final DownloadWorker worker;
    private final DownloadListener listener;

    DownloadHandler(DownloadWorker worker, Looper looper, DownloadListener listener) {
        super(looper);
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 0 && !worker.finished) {
            listener.onProgress(worker.downloadedBytes, worker.totalBytes);
            sendEmptyMessageDelayed(0, 2000L);
        }
    }
}
