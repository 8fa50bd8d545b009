/*
 * Receives progress, failure and completion callbacks for one download task and applies them to
 * the owning DownloadService and its current downloadEntity, which it updates in place. Progress
 * refreshes the progress notification only when showProgress is set. Failure cancels the task's
 * notification, reports stop codes, marks the entity finished and hands it back to the service.
 * Completion stores the file path by download kind, picks a report code and hands off to
 * handleDownloadSuccess. taskId serves as both the notification id and the handler message code.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.helpers.ApkChecker;
import cn.jpush.android.helpers.ReportHelper;
import cn.jpush.android.util.AppInfoUtil;
import cn.jpush.android.util.JLogger;

final class ServiceDownloadListener implements DownloadListener {
    /**
     * Three strings filled by the static block, joined with the progress numbers in onProgress.
     */
    private static final String[] STRINGS;

    final DownloadService service;
    final boolean showProgress;
    final int taskId;

    static {
        // Same decoding loop with three slots: state -1 fills slot 0, state 0 fills slot 1, and
        // state 1 fills slot 2 and publishes the array.
        String[] strings = new String[3];
        String encoded = "";
        int state = -1;
        int slot = 0;
        String[] target = strings;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int stage;
            if (length <= 1) {
                pos = 0;
                stage = 0;
            } else {
                pos = 0;
                stage = 1;
            }
            while (true) {
                if (stage == 0) {
                    int at = pos;
                    char[] original = chars;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        // The key cycles through five values by pos modulo 5; for example pos 3
                        // gives key 114, XORed into that character.
                        switch (pos % 5) {
                            case 0:
                                key = 15;
                                break;
                            case 1:
                                key = 75;
                                break;
                            case 2:
                                key = 90;
                                break;
                            case 3:
                                key = 114;
                                break;
                            default:
                                key = 68;
                                break;
                        }
                        chars[at] = (char) (key ^ ch);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                        chars = original;
                    }
                    chars = original;
                    stage = 1;
                    continue;
                }
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (state) {
                        case 0:
                            strings[slot] = decoded;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            strings = target;
                            continue decode;
                        case 1:
                            strings[slot] = decoded;
                            STRINGS = target;
                            break decode;
                        default:
                            strings[slot] = decoded;
                            encoded = "";
                            state = 0;
                            slot = 1;
                            strings = target;
                            continue decode;
                    }
                }
                stage = 0;
            }
        }
    }

    ServiceDownloadListener(DownloadService service, boolean showProgress, int taskId) {
        this.service = service;
        this.showProgress = showProgress;
        this.taskId = taskId;
    }

    @Override
    public final void onProgress(long done, long total) {
        // The percentage is computed in float and truncated, e.g. 250 of 1000 gives 25; with total
        // 0 the float result is Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
        // or 0.
        new StringBuilder(STRINGS[0]).append((int) ((float) done / total * 100.0F)).append(STRINGS[2]).append(done)
                .append(STRINGS[1]).append(total);
        JLogger.trace();
        if (showProgress)
            service.updateProgressNotification(service.downloadEntity, taskId, done, total);
    }

    @Override
    public final void onFailed(int res_code) {
        // The task's notification is cancelled first, whatever the result code.
        service.notificationManager.cancel(taskId);


        // 下载停止，发送通知
        if (DownloadWorker.isStopped(res_code)) {
            // For a stop code the entity is marked stopped and reported with 1011, then with 1022
            // plus app info. The title stays empty when the entity is not an ApkDownloadInfo,
            // because the failed cast is caught.
            service.downloadEntity.stopped = true;
            ReportHelper.reportAction(service.downloadEntity.messageId, 1011, service);
            String title = "";
            try {
                title = ((ApkDownloadInfo) service.downloadEntity).title;
            } catch (Exception e) {
                // ignore
            }
            ReportHelper.reportActionWithData(service.downloadEntity.messageId, 1022,
                    AppInfoUtil.getAppInfo(service, title), service);
        }

        // finished is set before the handoff, so handleDownloadFailure sees the final state.
        service.downloadEntity.finished = true;
        service.handleDownloadFailure(taskId, service.downloadEntity, res_code);
    }

    @Override
    public final void onDownloaded(String fullPath, boolean fileDamaged) {
        // Marked completed and removed from runningDownloads before any check or report.
        service.downloadEntity.completed = true;

        // 删除下载缓存
        DownloadService.runningDownloads.remove(service.downloadEntity);

        // The report code defaults to 1001, for a resource or an APK that passes the check. An APK
        // that fails ApkChecker gets 1003 and checkFailed true; a push download gets 1004. A
        // damaged file overrides all of these with 1013, e.g. a damaged APK that failed the check
        // reports 1013 but keeps checkFailed true.
        int callbackCode = 1001;

        // 判断文件
        if (service.downloadEntity.isApkDownload()) {
            ApkDownloadInfo info = (ApkDownloadInfo) service.downloadEntity;
            info.filePath = fullPath;
            info.checkFailed = false;

            // 检查包头
            if (ApkChecker.failsCheck(info.packageName, info.packageVersion, service)) {
                callbackCode = 1003;
                info.checkFailed = true;
            }
        } else if (service.downloadEntity.isPushDownload()) {
            ((PushDownloadInfo) service.downloadEntity).filePath = fullPath;
            callbackCode = 1004;
        } else if (service.downloadEntity.isResourceDownload()) {
            service.downloadEntity.localPath = fullPath;
        }

        // 文件损坏的时候，callback code要修改
        if (fileDamaged) {
            callbackCode = 1013;
        }

        ReportHelper.reportAction(service.downloadEntity.messageId, callbackCode, service);

        if (!service.downloadEntity.isResourceDownload()) {
            // Except for resource downloads, an empty message whose what is taskId goes to the
            // service handler after 500 ms.
            service.handler.sendEmptyMessageDelayed(taskId, 500L);
        }

        service.downloadEntity.finished = true;
        service.handleDownloadSuccess(service.downloadEntity);
    }
}
