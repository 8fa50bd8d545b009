// Stand-in for the push SDK's DownloadException: a bad length or a cancelled download.
package cn.jpush.android;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
