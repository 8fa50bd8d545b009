/*
 * Replaces the process-wide default uncaught-exception handler so that a crash writes a report and
 * sends the error to Umeng before the process ends. init stores the Context and the previous
 * handler, then installs this one. It must run before any crash, because the report reads package
 * and build details through that Context. On a crash, handleException writes device info and stack
 * traces to a file on external storage and starts a thread that reports to MobclickAgent; the
 * handler then waits and kills the process.
 */
package com.teldaria.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类，当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Lazily created single instance returned to every caller of getInstance.
     */
    private static CrashHandler instance; //CrashHandler实例
    private Context context;
    /**
     * The handler that was installed before init; it is used only when handleException returns
     * false.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Returns false only for a null throwable; otherwise the log is written synchronously and the
     * report runs on its own thread.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        } else {
            saveCrashLog(ex);
        }

        //上报错误信息：友盟日志
        new Thread() {
            public void run() {
                MobclickAgent.reportError(context, ex);
            }
        }.start();

        return true;
    }

    @SuppressLint("SdCardPath")
    private String saveCrashLog(Throwable ex) {
        Map<String, String> infos = collectDeviceInfo(context);
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        // Later set to the pattern crash-yyyy-MM-dd-HH-mm-ss.txt and returned. It becomes null
        // if writing fails, and it is still returned when external storage is not mounted even
        // though nothing was written.
        String fileName = "";
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the main trace, the trace of each cause in the chain is appended in turn.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        try {
            fileName = String.format("crash-%s.txt", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory() + File.separator + "Crash";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path
                        + File.separator + fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        } catch (Exception e) {
            fileName = null;
        }
        return fileName;
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public Map<String, String> collectDeviceInfo(Context ctx) {
        Map<String, String> infos = new HashMap<String, String>();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Adds every static field of Build by its name; any field whose read fails or whose value
        // is null throws inside the loop and is left out.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
        return infos;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The three-second pause gives the reporting thread started in handleException
                // time to run before the process is killed.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
