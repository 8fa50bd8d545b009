// Stand-in for the push SDK's push-file download record.
package cn.jpush.android.data;

public class PushDownloadInfo extends CacheRecord {
    public String md5;
    public String filePath;
}
