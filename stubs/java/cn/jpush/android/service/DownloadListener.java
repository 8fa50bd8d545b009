// Stand-in for the push SDK's download callback: DownloadWorker calls it, ServiceDownloadListener implements it.
package cn.jpush.android.service;

interface DownloadListener {
    void onProgress(long done, long total);

    void onFailed(int code);

    void onDownloaded(String path, boolean damaged);
}
