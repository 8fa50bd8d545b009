/*
 * Checks that the push download worker reports a single failure code through its listener: 2 for a
 * string that is not a URL, and 3 for a server that answers 404. The helper reads the codes right
 * after it builds the worker, so the assertions hold only if the worker reports before its
 * constructor returns.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import cn.jpush.android.data.PushDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The push client's download worker: a download that cannot be opened, or is not found, ends at once. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    @Test
    public void aDownloadThatCannotBeOpenedOrIsNotFoundFailsOnce() throws Exception {
        // This is a static field, so it stays set for any later test in the same JVM.
        DownloadWorker.ready = true;
        assertEquals(List.of(2), download("not a url"));

        // a server that answers every request 404, whatever its headers
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection only: one read takes up to 4096 bytes of the request, then it
            // writes a 404 with an empty body and closes the socket, so a second connection would
            // get no answer.
            new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            assertEquals(List.of(3), download("http://127.0.0.1:" + server.getLocalPort() + "/push"));
        }
    }

    /** Runs a push-file download of the url; returns the failure codes it reported. */
    private static List<Integer> download(String url) {
        PushDownloadInfo record = new PushDownloadInfo();
        record.id = "m1";
        record.url = url;
        List<Integer> failed = new ArrayList<>();
        new DownloadWorker(RuntimeEnvironment.getApplication(), record, new Bundle(), new DownloadListener() {
            public void onProgress(long done, long total) {
            }

            public void onFailed(int code) {
                failed.add(code);
            }

            public void onDownloaded(String path, boolean damaged) {
            }
        }, 0);
        return failed;
    }
}
