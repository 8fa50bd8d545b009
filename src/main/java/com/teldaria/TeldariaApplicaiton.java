/*
 * Sets up process-wide services when the app starts, then watches every activity start and stop so
 * it can show a lock screen when the app returns to the foreground. onCreate stores the singleton
 * and initialises push, session prefs, the map SDK, analytics and the crash handler. It also picks
 * the server URL and preloads thirteen sounds into one shared SoundPool. Volley requests from
 * anywhere go through addToRequestQueue into a single lazily built queue. The two counters updated
 * by onActivityStarted and onActivityStopped, and whether the last stop was for a configuration
 * change, are the only state the lock check reads.
 */
package com.teldaria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.teldaria.config.account.SessionStore;
import com.teldaria.util.ApiUrlReader;
import com.teldaria.util.PrefsHelper;
import com.teldaria.network.CrashHandler;
import com.teldaria.ui.LocusActivity;
import com.umeng.analytics.MobclickAgent;

public class TeldariaApplicaiton extends Application implements Application.ActivityLifecycleCallbacks {
    private RequestQueue requestQueue;
    /**
     * Set in onCreate and null before it runs; getInstance is synchronized but only reads it.
     */
    private  static TeldariaApplicaiton instance;
    public String serverUrl = null;
    /**
     * Total number of activity starts since the process began; never decremented, so it is 0 only
     * before the first activity starts.
     */
    public int activitiesStarted = 0;
    /**
     * Activities currently started: it goes up on each start and down on each stop, so 0 means
     * none is visible.
     */
    private int startedActivityCount;
    /**
     * Whether the last activity to stop did so to be recreated (a turn of the screen); the new one
     * starting then is no return to the foreground.
     */
    private boolean stoppedForConfigChange;

    public static synchronized TeldariaApplicaiton getInstance() {
        return instance;
    }
    private static SoundPool soundPool = null;
    /**
     * Lazily builds one pool shared by the whole process, playing at most one stream at a time on
     * the system stream; synchronized so two threads cannot each create one.
     */
    public static synchronized SoundPool getSoundPool() {
        if (soundPool==null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        }
        return soundPool;
    }
    /**
     * Needs soundPool to exist, so onCreate calls getSoundPool first; the sound IDs that load
     * returns are discarded.
     */
    private void loadVoices(){
        soundPool.load(getApplicationContext(), R.raw.one_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.two_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.three_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.four_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.five_voive, 1);
        soundPool.load(getApplicationContext(), R.raw.six_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.seven_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.eight_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.nine_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.ten_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.eleven_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.twelve_voice, 1);
        soundPool.load(getApplicationContext(), R.raw.thirteen_voice, 1);
    }
    /**********
     * volley methods
     *******/
    public void addToRequestQueue(Request<?> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? "VolleyPatterns" : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request has been queued yet, since the queue is then still null.
     */
    public void cancelAll(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Created on first use with the application context; not synchronized, unlike getSoundPool.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code run by the later initialisers can already reach getInstance.
        instance=this;

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        SessionStore.initCommonPrefs(this);
        // init baidu sdk
        SDKInitializer.initialize(getApplicationContext());

        // A non-empty SERVERURL preference wins; otherwise the URL comes from ApiUrlReader.
        String url = PrefsHelper.getString(this,"SERVERURL","");
        if (!TextUtils.isEmpty(url)){
            serverUrl = url;
        }else {
            serverUrl = ApiUrlReader.getApiUrl(getApplicationContext());
        }

        registerActivityLifecycleCallbacks(this);

        getSoundPool();
        loadVoices();
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(getApplicationContext(), "YOUR_UMENG_APP_KEY", "DEFAULT", MobclickAgent.EScenarioType.E_UM_NORMAL, true));
        MobclickAgent.a(true);
        CrashHandler.getInstance().init(getApplicationContext());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        String isOpenLock =  PrefsHelper.getString(getApplicationContext(),"_KEY_PHOTO_LOCK","2");
        // The lock shows only when an activity has started before, none is started now, and the
        // preference is "1" (the default "2" leaves it off). Example: on first launch the check
        // sees 0 and 0, so no lock. Pressing Home stops the activity and the count drops to 0. On
        // return the check sees 1 and 0 and opens LocusActivity with ISOPENLOCK "3". Switching
        // between activities does not trigger it, because the new one starts before the old one
        // stops; nor does turning the screen, whose old activity stops before the new one starts.
        if (activitiesStarted!=0&&startedActivityCount==0&&!stoppedForConfigChange&&isOpenLock.equals("1")) {//app回到foreground
            Intent intent = new Intent(activity, LocusActivity.class);
            intent.putExtra("ISOPENLOCK","3");
            activity.startActivity(intent);
        }
        // Counted after the check so the check sees the state before this start; LocusActivity's
        // own start then sees a count of 1 and does not reopen itself.
        startedActivityCount++;
        activitiesStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedForConfigChange = activity.isChangingConfigurations();
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
