// Stand-in for the push SDK's APK download record.
package cn.jpush.android.data;

public class ApkDownloadInfo extends CacheRecord {
    public String md5;
    public String title;
    public String filePath;
    public String packageName;
    public String packageVersion;
    public boolean checkFailed;
}
