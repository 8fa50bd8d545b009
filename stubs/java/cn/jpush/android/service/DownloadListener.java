// Stand-in for the push SDK's download callback. DownloadWorker calls onFailed/onDownloaded,
// ServiceDownloadListener implements onFinish/onComplete: the first pair passes to the second.
package cn.jpush.android.service;

interface DownloadListener {
    void onProgress(long done, long total);

    void onFinish(int code);

    void onComplete(String path, boolean damaged);

    default void onFailed(int code) {
        onFinish(code);
    }

    default void onDownloaded(String path, boolean damaged) {
        onComplete(path, damaged);
    }
}
