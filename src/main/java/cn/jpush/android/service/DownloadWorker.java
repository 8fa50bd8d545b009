/*
 * Downloads one record's file over HTTP into app storage, resuming partial files and retrying
 * until it succeeds or its attempts run out. The constructor runs the whole retry loop on the
 * calling thread, calling download once per attempt. download chooses a save path from the record
 * type and picks one of three paths: resume a partial file when prefs holds a length for the URL,
 * start fresh when no file exists, or check an existing file. It returns a status code that the
 * loop maps to a sleep, another try, a success return or an onFailed code. The finished flag is
 * shared by the loop and the read loops, so setting it stops an attempt between 1 KiB chunks.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.CacheRecord;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.util.ConnectionUtils;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.JLogger;
import cn.jpush.android.util.StorageUtils;
import cn.jpush.android.util.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public final class DownloadWorker {
    /**
     * Lookup table filled by the static initializer and read only by index; its entries serve as
     * header names and values, exception messages and the APK file suffix.
     */
    private static String[] strings;

    /**
     * Progress counters written on every chunk read, so code holding this worker can read bytes
     * written so far against the expected total.
     */
    long downloadedBytes = 0;
    long totalBytes = 0;

    DownloadHandler handler = null;

    /**
     * Maps each URL to the total content length seen when its download began. An entry above zero
     * is what sends download down the resume path.
     */
    private Bundle prefs;
    /**
     * Checked at the top of every loop pass and after every chunk read; when true, a running
     * transfer throws a DownloadException and the loop reports onFailed(1).
     */
    public boolean finished = false;
    /**
     * Gates the constructor's retry loop; the static initializer sets it only after the string
     * table is assigned.
     */
    public static boolean ready = false;

    /**
     * Sets the attempt budget from the file size in 10 MiB blocks, clamped to between 1 and 5
     * blocks, then scaled by 10 and by 1.1. Examples: length 0 or 5 MiB gives 0 blocks, so 10,
     * then 11; 25 MiB gives 2 blocks, 20, then 22; 100 MiB gives 10 blocks, clamped to 50, then
     * 55.
     */
    private static int chunkCount(long contentLength) {
        long contentBlock = contentLength/(1024 * 1024 * 10);

        if(contentBlock < 1) {
            contentBlock = 10;
        } else if(contentBlock > 5) {
            contentBlock = 50;
        } else {
            contentBlock *= 10;
        }

        return (int) (contentBlock*1.1);
    }

    private static long getContentLength(HttpURLConnection conn) throws DownloadException {
        // Long.valueOf on a missing header throws NumberFormatException, which callers turn into
        // status -2. A zero or negative length throws DownloadException, which callers also turn
        // into -2.
        long contentLength = Long.valueOf(conn.getHeaderField(strings[1]));
        if(contentLength <= 0) {
            throw new DownloadException(strings[0]);
        }

        return contentLength;
    }

    /**
     * Builds a GET connection with one fixed header. A startPos of 0 or more also adds a second
     * header whose value is a prefix followed by that byte offset, for resuming; passing -1 leaves
     * it off.
     */
    private static HttpURLConnection openConnection(String url, long startPos) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty(strings[16], strings[18]);
            if(startPos >= 0) {
                conn.setRequestProperty(strings[17], strings[15] + startPos + "");
            }

            ConnectionUtils.configure(conn, false);
        } catch (IOException e) {
            // If opening the URL fails, conn stays null and the caller returns -2.
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * The constructor does the whole download before returning, sleeping between retries, so it
     * blocks its thread. Two counters limit the work: rcd.remainingAttempts counts every attempt,
     * and linearAttempt counts only attempts whose file failed verification.
     */
    public DownloadWorker(Context cxt, CacheRecord rcd, Bundle prefs, DownloadListener callback, final int listenerDelay) {
        JLogger.verbose();
        finished = false;
        this.prefs = prefs;

        handler = new DownloadHandler(this, cxt.getMainLooper(), callback);

        // This message is delivered on the main looper, so it can run alongside this loop only
        // when the constructor is called off the main thread. Every exit path below removes it
        // again.
        handler.sendEmptyMessageDelayed(0, 2000L);

        int linearAttempt = 0;
        while (ready) {
            if(finished) {
                JLogger.debug();
                handler.removeCallbacksAndMessages(null);
                callback.onFailed(1);
                return;
            }

            // Zero means the budget from chunkCount is used up. Until the first call to download,
            // the value may still be -1, which lets the first attempt through.
            if(rcd.remainingAttempts == 0) {
                JLogger.warn();
                if(callback != null) {
                    finished = true;
                    DownloadService.runningDownloads.remove(rcd);
                    handler.removeCallbacksAndMessages(null);
                    callback.onFailed(2);
                }

                return;
            } else {
                // Three attempts in a row whose file was deleted after failing the length or md5
                // check end the download with onFailed(2).
                if(linearAttempt >= 3) /* 重试太多次 */ {
                    JLogger.warn();
                    if(callback != null) {
                        finished = true;
                        DownloadService.runningDownloads.remove(rcd);
                        handler.removeCallbacksAndMessages(null);
                        callback.onFailed(2);
                    }

                    return;
                }
            }

            int status = download(cxt, callback, rcd);

            // A value still at -1 means no attempt learned the file size. It then gets the
            // small-file budget: chunkCount(0) is 11, so 10 attempts remain after the decrement.
            if(rcd.remainingAttempts == -1) /* 长度未知时按小文件的次数重试 */ {
                rcd.remainingAttempts = chunkCount(0);
            }
            // Each attempt costs one, whatever its result. For a fresh 25 MiB download, download
            // sets the budget to 22, and this leaves 21.
            --rcd.remainingAttempts;

            // Status -1 is an IOException during the transfer and 0 is a server response that
            // forces a restart. Both wait 3 s and retry, while the paths below end or count the
            // attempt.
            if(status == -1) {
                JLogger.info();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }

            } else if(status == 0) {
                JLogger.info();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            } else if(status == 1) {
                // download has already called onDownloaded before returning 1, so the only work
                // left is clearing the handler and marking the worker finished.
                JLogger.info();
                handler.removeCallbacksAndMessages(null);
                finished = true;
                return;
            } else if(status == 2) {
                JLogger.info();

                // Status 2 means the file was deleted after a failed length or md5 check. The next
                // pass retries at once, with no sleep.
                linearAttempt += 1;
            } else {
                // Status -3 comes only from an HTTP 404 and maps to onFailed(3). Every other code,
                // such as -2, maps to onFailed(2).
                if(status == -3) {
                    finished = true;
                    DownloadService.runningDownloads.remove(rcd);
                    handler.removeCallbacksAndMessages(null);
                    callback.onFailed(3);

                } else {
                    JLogger.info();
                    finished = true;
                    DownloadService.runningDownloads.remove(rcd);
                    handler.removeCallbacksAndMessages(null);
                    callback.onFailed(2);
                }

                return;
            }
        }

        // Reached when ready is false at a loop check, and reported the same way as a cancel, as
        // onFailed(1).
        JLogger.debug();
        handler.removeCallbacksAndMessages(null);
        finished = true;
        callback.onFailed(1);
    }

    /**
     * Runs one attempt and returns its status: 1 for success, 0 to restart the download, -1 for an
     * I/O error, 2 when a failed file was deleted, -3 for a 404, and -2 for any other failure. The
     * catch order matters: FileNotFoundException must stay ahead of IOException, since it is a
     * subclass and would otherwise become a retryable -1.
     */
    private int download(Context ctx, DownloadListener callback, CacheRecord rcd) {
        HttpURLConnection conn = null;
        InputStream ins = null;

        BufferedInputStream bufIns = null;
        BufferedOutputStream bufOutS = null;
        FileOutputStream sFos = null;

        String url = rcd.getDownloadUrl();
        String md5 = "";

        // A blank md5 becomes null and any other value is trimmed. Resource downloads skip both
        // branches and keep the empty string.
        if(rcd.isApkDownload()) {
            md5 = ((ApkDownloadInfo)rcd).md5;
            if (md5 != null && !"".equals(md5)) {
                md5 = md5.trim();
            } else {
                md5 = null;
            }
        } else if(rcd.isPushDownload()) {
            md5 = ((PushDownloadInfo)rcd).md5;
            if (md5 != null && !"".equals(md5)) {
                md5 = md5.trim();
            } else {
                md5 = null;
            }
        }

        String saveFolder = "";
        String saveFileName = "";
        // APK files get the record id plus a fixed suffix, push files the bare id, and resource
        // files the id plus the suffix taken from the URL. Any other record type leaves the name
        // empty and returns -2 below.
        if(rcd.isApkDownload()) {
            saveFolder = StorageUtils.getApkFolder(ctx);
            saveFileName = rcd.id + strings[11];
        } else if(rcd.isPushDownload()) {
            saveFolder = StorageUtils.getPushFolder(ctx);
            saveFileName = rcd.id;
        } else if(rcd.isResourceDownload()) {
            saveFolder = StorageUtils.getResourceFolder(ctx, rcd.id);
            saveFileName = rcd.id + UrlUtils.getFileSuffix(rcd.getDownloadUrl());
        }


        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(saveFolder) && !TextUtils.isEmpty(saveFileName)) {
            JLogger.debug();
        } else {
            JLogger.error();
            return -2;
        }

        File folderFile = new File(saveFolder);

        if(!folderFile.isDirectory()) {
            folderFile.mkdirs();
        }

        // The stored total length, or -1 if none exists, decides the path. A positive value means
        // an earlier attempt started, so the file is resumed from its current size.
        long contentLength = prefs.getLong(url, -1);
        long downloadedBytes = 0;
        byte[] buffer = new byte[1024];

        if (contentLength > 0) /* 断点续传 */ {
            JLogger.debug();

            File tempFile = new File(saveFolder, saveFileName);

            if(tempFile.exists()) {
                JLogger.verbose();
                // An existing partial file sets the resume offset. A missing file is created
                // empty, which makes the offset 0.
                downloadedBytes = tempFile.length();
            } else {
                JLogger.verbose();
                try {
                    tempFile.createNewFile();
                } catch (IOException e1) {
                    JLogger.logFailure();
                    return -2;
                }
            }

            JLogger.debug();

            if(rcd.remainingAttempts == -1) {
                JLogger.info();
                rcd.remainingAttempts = chunkCount(contentLength);
            }

            conn = openConnection(url, downloadedBytes);
            if(conn == null) {
                return -2;
            }

            try {
                int statusCode = conn.getResponseCode();

                if(statusCode != -1) {
                    if(statusCode == 200 || statusCode == 206) {
                        ins = conn.getInputStream();
                        long chunkedContentLength = getContentLength(conn);
                        // The bytes the server reports must equal the stored total minus the bytes
                        // already on disk. Example: total 1000 and 400 on disk need a reported
                        // length of 600. A server that ignores the range and sends the full 1000
                        // gives 1400, so the entry and the file are removed and status 0 restarts
                        // from scratch.
                        if(chunkedContentLength + downloadedBytes != contentLength){
                            JLogger.error();
                            prefs.remove(url);

                            if(!tempFile.delete()) {
                                JLogger.error();
                            }

                            return 0;
                        }

                        bufIns = new BufferedInputStream(ins);
                        // The file is opened in append mode, so new bytes follow the bytes already
                        // kept.
                        sFos = new FileOutputStream(tempFile, true);
                        bufOutS = new BufferedOutputStream(sFos);

                        int hasRead = 0;
                        while ((hasRead = bufIns.read(buffer)) != -1) {
                            if(finished) {
                                JLogger.warn();
                                throw new DownloadException(strings[6]);
                            }

                            bufOutS.write(buffer, 0, hasRead);
                            downloadedBytes += hasRead;
                            this.downloadedBytes = downloadedBytes;
                            totalBytes = contentLength;
                        }

                        bufOutS.flush();

                        JLogger.info();

                        // 校验文件
                        if(tempFile != null && tempFile.length() == contentLength && FileVerifier.verify(md5, tempFile)) {
                            prefs.remove(url);

                            if(callback != null) {
                                callback.onDownloaded(tempFile.getAbsolutePath(), false);
                            }

                            return 1;
                        }

                        JLogger.warn();
                        if (tempFile.delete()) {
                            return 2;
                        }
                        JLogger.error();
                        return -2;

                    } else if(statusCode == 416) {
                        JLogger.error();

                        prefs.remove(url);

                        if(!tempFile.delete()) {
                            JLogger.error();
                        }

                        return 0;
                    } else if(statusCode == 404){
                        JLogger.info();
                        return -3;
                    } else {
                        JLogger.warn();
                        return -2;
                    }
                } else {
                    JLogger.warn();
                    return 0;
                }
            } catch (NumberFormatException e) {
                JLogger.logFailure();
                return -2;
            } catch(ProtocolException e) {
                JLogger.logFailure();
                return -2;
            }catch (IllegalStateException e) {
                JLogger.logFailure();
                return -2;
            } catch (FileNotFoundException e) {
                JLogger.logFailure();
                return -2;
            } catch (IOException e) {
                JLogger.logIoError();
                return -1;
            } catch (DownloadException e) {
                JLogger.logDownloadError();
                return -2;
            } finally {
                if(ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        // ignore it.
                    }
                }
                // ins may be closed twice here, which the ignored exceptions in closeAll absorb.
                closeAll(ins, bufIns, sFos, bufOutS, conn);
            }
        } else /* 第一次下载或者旧下载 */ {
            File tempFile = new File(saveFolder, saveFileName);
            // With no stored length, a missing or empty file means a fresh download. A non-empty
            // file is checked as a possibly finished one.
            if(!tempFile.exists() || tempFile.length() <= 0) {
                JLogger.verbose();
                conn = openConnection(url, -1);
                if(conn == null) {
                    return -2;
                }

                try {
                    int statusCode = conn.getResponseCode();

                    if(statusCode != -1) {
                        // Only a full 200 response is accepted here, since no range was requested.
                        if(statusCode == 200) {
                            ins = conn.getInputStream();
                            long currChunkContentLength = getContentLength(conn);
                            // The total is stored before any bytes are written, so an interrupted
                            // transfer leaves both the entry and the partial file for the resume
                            // path to continue.
                            prefs.putLong(url, currChunkContentLength);
                            rcd.remainingAttempts = chunkCount(currChunkContentLength);

                            // start download

                            bufIns = new BufferedInputStream(ins);

                            // Deleting and recreating the file, then opening it without append,
                            // ensures the write starts from an empty file.
                            tempFile.delete();

                            tempFile.createNewFile();

                            sFos = new FileOutputStream(tempFile);
                            bufOutS = new BufferedOutputStream(sFos);

                            int hasRead = 0;
                            while ((hasRead = bufIns.read(buffer)) != -1) {
                                if(finished) {
                                    JLogger.warn();
                                    throw new DownloadException(strings[6]);
                                }

                                bufOutS.write(buffer, 0, hasRead);
                                downloadedBytes += hasRead;
                                this.downloadedBytes = downloadedBytes;
                                totalBytes = currChunkContentLength;
                            }

                            bufOutS.flush();

                            // verify file
                            if(tempFile != null && tempFile.length() == currChunkContentLength && FileVerifier.verify(md5, tempFile)) {
                                prefs.remove(url);

                                if(callback != null) {
                                    callback.onDownloaded(tempFile.getAbsolutePath(), false);
                                }

                                return 1;
                            }

                            JLogger.warn();
                            if (tempFile.delete()) {
                                return 2;
                            }
                            JLogger.error();
                            return -2;

                        } else if (statusCode == 404){
                            JLogger.info();
                            return -3;
                        } else {
                            JLogger.warn();
                            return -2;
                        }
                    } else {
                        JLogger.warn();
                        return 0;
                    }
                } catch (NumberFormatException e) {
                    JLogger.logFailure();
                    return -2;
                } catch(ProtocolException e) {
                    JLogger.logFailure();
                    return -2;
                }catch (IllegalStateException e) {
                    JLogger.logFailure();
                    return -2;
                } catch (FileNotFoundException e) {
                    JLogger.logFailure();
                    return -2;
                } catch (IOException e) {
                    JLogger.logIoError();
                    return -1;
                } catch (DownloadException e) {
                    JLogger.logDownloadError();
                    return -2;
                } finally {
                    if(ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            // ignore it.
                        }
                    }
                    closeAll(ins, bufIns, sFos, bufOutS, conn);
                }
            } else if(tempFile.length() > 0){
                conn = openConnection(url, -1);
                if(conn == null) {
                    return -2;
                }

                try {
                    ins = conn.getInputStream();

                    long currChunkContentLength = getContentLength(conn);

                    // This path only reads the Content-Length header, not the body. A file
                    // matching that length and the md5 is reported with true as the second
                    // argument, marking it as an existing file rather than a new download.
                    if (tempFile.length() == currChunkContentLength && FileVerifier.verify(md5, tempFile)) {
                        JLogger.info();
                        if (callback != null) {
                            callback.onDownloaded(tempFile.getAbsolutePath(), true);
                        }
                        return 1;
                    } else {
                        JLogger.debug();
                        if(tempFile.delete()) {
                            return 2;
                        } else {
                            JLogger.error();
                            return -2;
                        }
                    }
                } catch (NumberFormatException e) {
                    JLogger.logFailure();
                    return -2;
                } catch (ProtocolException e) {
                    JLogger.logFailure();
                    return -2;
                } catch (IOException e) {
                    JLogger.logIoError();
                    return -1;
                } catch (DownloadException e) {
                    JLogger.logDownloadError();
                    return -2;
                }finally {
                    if(ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            // ignore it.
                        }
                    }
                    // Only the raw stream and the connection were opened on this path, so the
                    // wrapper arguments are null.
                    closeAll(ins, bufIns, null, null, conn);
                }
            } else {
                JLogger.error();
                return -2;
            }
        }
    }

    /**
     * The buffered writer is closed before its FileOutputStream, so buffered bytes are flushed
     * into a file stream that is still open. Close errors are ignored so every resource gets its
     * close call, and the connection is disconnected last.
     */
    private static void closeAll(InputStream ins, BufferedInputStream bufIns, FileOutputStream fw, BufferedOutputStream bufW, HttpURLConnection conn) {
        if(bufW != null) {
            try {
                bufW.close();
            } catch (IOException e1) {
                // ignore it.
            }
        }

        if(fw != null) {
            try {
                fw.close();
            } catch (IOException e1) {
                // ignore it.
            }
        }

        if(bufIns != null) {
            try {
                bufIns.close();
            } catch (IOException e) {
                // ignore it.
            }
        }

        if(ins != null) {
            try {
                ins.close();
            } catch (IOException e) {
                // ignore it.
            }
        }
        if(conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Returns true only for 2 and 3, the values the constructor passes to onFailed when retries
     * run out or the server answers 404. Code 1, for a cancel or a cleared ready flag, gives
     * false.
     */
    public static boolean isStopped(int status) {
        return 2 == status || 3 == status;
    }

    static {
        // Decodes the string table: every character is XOR-ed with a key that repeats every five positions
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        // The output table has the same 22 slots as the input. The class reads indices up to 18.
        String[] strings = new String[22];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c1;
                switch(i % 5) {
                    case 0:
                        c1 = 36;
                        break;
                    case 1:
                        c1 = 68;
                        break;
                    case 2:
                        c1 = 46;
                        break;
                    case 3:
                        c1 = 126;
                        break;
                    default:
                        c1 = 18;
                }

                chars[i] = (char)(chars[i] ^ c1);
            }
            // Interning makes equal entries share one instance.
            strings[index] = new String(chars).intern();
        }
        DownloadWorker.strings = strings;
        // ready is set only after the table is assigned, so the constructor's loop never runs
        // against an empty table.
        DownloadWorker.ready = true;
    }
}
