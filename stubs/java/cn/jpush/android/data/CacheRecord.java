// Stand-in for the push SDK's download record: an APK, a push file or (neither) a resource.
package cn.jpush.android.data;

public class CacheRecord {
    public String id;
    public String messageId;
    public String url;
    public String localPath;
    public int remainingAttempts = -1;
    public boolean stopped;
    public boolean finished;
    public boolean completed;

    public String getDownloadUrl() {
        return url;
    }

    public boolean isApkDownload() {
        return this instanceof ApkDownloadInfo;
    }

    public boolean isPushDownload() {
        return this instanceof PushDownloadInfo;
    }

    public boolean isResourceDownload() {
        return !isApkDownload() && !isPushDownload();
    }
}
