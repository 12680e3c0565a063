/*
 * Sets up process-wide state for the app. On creation it stores itself as the singleton and loads
 * server and SDK parameters from string resources. It then configures logging, the image loader, a
 * ten-minute log upload loop, analytics and the voice-call message handler, and opens a per-doctor
 * greenDAO database keyed by the current doctor key. For multidex startup, a process whose name
 * contains ":mini" counts as a quick start, and waitForDexopt launches LoadResActivity and polls
 * until the stored classes2.dex SHA1 matches the APK manifest or a timeout ends. logoff posts a
 * logout, wipes preference flags except a chosen few, forgets the doctor key and empties the
 * session map.
 */
package com.alvitra;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.iflytek.cloud.SpeechUtility;
import com.alvitra.activity.BaseEngineEventHandlerActivity;
import com.alvitra.activity.LoadResActivity;
import com.alvitra.greenDao.DaoMaster;
import com.alvitra.greenDao.DaoSession;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.TableRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.FileService;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.MessageHandler;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyCrashHandler;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MyApplication extends Application {
    /**
     * Preference key under which installFinish records the classes2.dex digest and which needWait
     * compares against.
     */
    public static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";

    /**
     * Static, so shared across the process; addActivity keeps each activity at most once, and
     * onTerminate finishes every entry.
     */
    static List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * Filled only in onCreate, so getInstance returns null before the application object has been
     * created.
     */
    private static AtomicReference<MyApplication> _instance = new AtomicReference<MyApplication>();
    public LogWrapper logWrapper;
    /**
     * Free-form store for the logged-in session; clearSession swaps in a new map rather than
     * emptying this one, so holders of the old reference keep its contents.
     */
    public HashMap<String, Object> session;
    public String CURRENT_FRAGMENT_NAME;
    private DaoSession daoSession;
    /**
     * Holds only the last resume or pause call, not a count of visible activities.
     */
    private static boolean activityVisible;
    private String secretKey, urlhost, shareSDKKey, shareSDKSecret, urlhostAsk;
    public String appIdMinProgram, urlhostShop, umengKey;
    private int versionCode;
    public String version, mobileType, deviceid, osVersion, channelCode;
    private int urlPort;
    private String protocol;
    private MessageHandler messageHandler;
    private RtcEngine rtcEngine;

    public static MyApplication getInstance() {
        return _instance.get();
    }

    /**
     * Created while the application object is constructed, so it binds to the main thread's looper
     * and the log upload runnable runs there.
     */
    private Handler mTimeCountHandler = new Handler();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before any class in them is used; it follows
        // super.attachBaseContext because it needs the base context.
        MultiDex.install(this);
    }

    public boolean quickStart() {
        String currentProcName = getCurProcessName(this);
        // StringUtils.contains returns false for a null name, so when getCurProcessName fails the
        // process counts as a normal start.
        boolean quick = StringUtils.contains(currentProcName, ":mini") ? true : false;
        if (quick) {
            MLog.d("loadDex: mini start!");
        }

        return quick;
    }

    /**
     * check is there the same dex2-sha1 in Preferences
     * 将当前的2thDex sha1值与安装结束是存储的sha1值进行比较
     */
    private boolean needWait(Context context) {
        // If the manifest cannot be read this is null, while the stored default is "", so the two
        // never match and waitForDexopt polls until its timeout.
        String flag = get2thDexSHA1(context);
        MLog.d("loadDex: dex2-sha1 " + flag);
        // The preferences file is named by versionName, so each app version starts with no stored
        // digest; MODE_MULTI_PROCESS makes the file re-read so a value written by another process
        // of the app is seen.
        SharedPreferences sp = context.getSharedPreferences(SystemServiceUtil.getPackageInfo(context).versionName, MODE_MULTI_PROCESS);
        String saveValue = sp.getString(KEY_DEX2_SHA1, "");
        return !StringUtils.equals(flag, saveValue);
    }

    /**
     * get second dex— sha1.
     *
     * @return 获取classes2.dex的SHA1值
     */
    private String get2thDexSHA1(Context context) {
        // The signed APK's manifest holds a per-entry SHA1-Digest attribute, which stands in as a
        // fingerprint of classes2.dex for this build.
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        String sha1 = null;
        try {
            JarFile jar = new JarFile(source);

            java.util.jar.Manifest mf = jar.getManifest();
            java.util.Map<String, Attributes> map = mf.getEntries();
            // With no classes2.dex entry, attributes is null and the next line throws; the catch
            // turns any such failure into a null result.
            Attributes attributes = map.get("classes2.dex");
            sha1 = attributes.getValue("SHA1-Digest");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sha1;
    }


    /**
     * 安装完成后将对应dex的sha1值存储起来
     */
    public void installFinish(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SystemServiceUtil.getPackageInfo(context).versionName, MODE_MULTI_PROCESS);
        // commit writes synchronously, so the digest is stored when this returns and the next
        // needWait poll can see it.
        sp.edit().putString(KEY_DEX2_SHA1, get2thDexSHA1(context)).commit();
    }

    /**
     * 获取当前的进程名
     */
    public static String getCurProcessName(Context context) {

        try {
            // Matches this process's pid against the running process list; returns null when no
            // entry matches or the lookup throws.
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * start LoadResActivity waitting for dex optimize finished.
     */
    public void waitForDexopt(Context base) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(
                "com.alvitra", LoadResActivity.class.getName());
        intent.setComponent(componentName);
        // FLAG_ACTIVITY_NEW_TASK is needed because base may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(intent);

        long startWait = System.currentTimeMillis();
        // The limit is 10 000 ms, or 20 000 ms below API 12; with 200 ms sleeps that is roughly 50
        // or 100 polls before giving up.
        long waitTime = 10 * 1000;
        if (Build.VERSION.SDK_INT < 12) {
            //for 2.x
            waitTime = 20 * 1000;//20s
        }

        /**
         * We have to wait for the dex optimize ready.
         * However, in any case, we can't wait for ever.
         */
        while (needWait(base)) {
            // The loop ends only when the digests match or the elapsed time reaches the limit; an
            // interrupt is printed and polling continues.
            try {
                long nowWait = System.currentTimeMillis() - startWait;
                MLog.d("loadDex: wait ms :" + nowWait);
                if (nowWait >= waitTime) {
                    return;
                }

                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because initUmeng reaches the instance through getInstance.
        _instance.set(this);
        this.initData();
        // Opens the database of the doctor key stored now; for example, key 42 opens doctor_42.db.
        this.setupDatabase(DoctorProfile.getPK());

        //科大讯飞语音初始化
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APPID");

        //捕获未捕获异常
        Thread.setDefaultUncaughtExceptionHandler(MyCrashHandler.instance());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Finishes every tracked activity so none outlives the application object.
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }

    public void initData() {
        // initAppParams must precede initUmeng, which reads umengKey; initAgora creates
        // messageHandler, which setRtcEngine and setEngineEventHandlerActivity depend on.
        initAppParams();
        initLogLevel();
        initImageLoader();
        initLogTimeCount();
        initUmeng();
        initAgora();
    }

    private void initAgora() {
        messageHandler = new MessageHandler();
    }

    public void setRtcEngine(String vendorKey) {
        // The engine is created once; later calls with another vendorKey keep the first engine.
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(getApplicationContext(),
                    vendorKey, messageHandler);
        }
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity engineEventHandlerActivity) {
        // Routes engine events through the shared messageHandler to the given activity;
        // messageHandler exists only after initData has run.
        messageHandler.setActivity(engineEventHandlerActivity);
    }

    private void initTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    private void initAppParams() {
        // Each call replaces the session map with an empty one.
        session = new HashMap<String, Object>();
        SystemServiceUtil.initSystemParams();
        secretKey = getString(R.string.secret_key_debug);
        protocol = getString(R.string.protocol_https);
        // Integer.valueOf throws NumberFormatException if the port string is not a plain integer,
        // which would abort onCreate.
        urlPort = Integer.valueOf(getString(R.string.port_release_https));
        umengKey = getString(R.string.umeng_key_release);
        urlhost = getString(R.string.base_url_release);
        shareSDKKey = getString(R.string.share_sdk_app_key_release);
        shareSDKSecret = getString(R.string.share_sdk_app_secret_release);
        urlhostAsk = getString(R.string.ask_url_release);
        appIdMinProgram = getString(R.string.wechat_appid_release_minprogram);
        urlhostShop = getString(R.string.service_host_release_shop);
    }

    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .build();
        ImageLoader.getInstance().init(config);
        if (!Preference.isFlag("PREFERENCE_IS_CLEAN_CACHE")) {
        }
    }

    public void initLogLevel() {
        logWrapper = LogWrapper.getInstance();
        // Set on the shared LogWrapper instance, so every holder of that instance sees the new
        // level.
        logWrapper.LOG_LEVEL = 2;
    }

    public void setupDatabase(long locum_pk) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
                String.format("doctor_%d.db", locum_pk), null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // daoSession is set here, before the repository calls that follow.
        this.initDaoMaster(db);
        ConversationRepository.insertQPGMM();
        TableRepository.getAllTableData();
    }

    public void initDaoMaster(SQLiteDatabase db) {
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    private void initLogTimeCount() {
        // 600000 ms is 10 minutes, so the first upload comes ten minutes after start, not at
        // start.
        mTimeCountHandler.postDelayed(runnable, 600000); //每10分钟上传一次日志
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            postClientLogs();
            // Reposts itself after each upload, giving a repeating 10-minute cycle; nothing in
            // this class removes the callback.
            mTimeCountHandler.postDelayed(this, 600000);
        }
    };

    private void initUmeng() {
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(MyApplication.getInstance(), umengKey, channelCode));
        MobclickAgent.enableEncrypt(true);
    }

    public DaoSession getDaoSession() {
        // Rebuilds lazily after resetDaoSession using the doctor key current at that moment, so a
        // reset followed by a new login opens that doctor's file.
        if (daoSession == null) {
            this.setupDatabase(DoctorProfile.getPK());
        }
        return daoSession;
    }

    public void resetDaoSession() {
        daoSession = null;
    }

    private void postClientLogs() {
        // A new FileService is built for each upload cycle.
        FileService fileService = new FileService(this);
        fileService.sendClientLogs();
    }


    public boolean isDebug() {
        return false;
    }


    public String getPublicKey() {
        // Reads and converts the raw resource on every call; nothing is cached.
        return StringUtil.convertStreamToString(ResUtil.getResources().openRawResource(
                R.raw.public_key_release));
    }

    public void showVersion() {
    }

    public String getNewRelicKey() {
        return getString(R.string.new_relic_key_release);
    }

    public long getKKHServicePK() {
        // Long.valueOf throws NumberFormatException if the resource string is not numeric.
        return Long.valueOf(getString(R.string.kkh_service_pk_release));
    }

    /**
     * judge whether the Activity has been added in the List
     *
     * @param activity the Activity to look for, compared with equals()
     * @return true with added
     */
    public boolean hasActivity(Activity activity) {
        // Stops at the first equals() match.
        boolean result = false;
        for (Activity a : mActivities) {
            if (a.equals(activity)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void addActivity(Activity activity) {

        // Removing then adding moves an existing activity to the end, so the list stays free of
        // duplicates and ordered by the latest add.
        if (mActivities.contains(activity)) {
            mActivities.remove(activity);

        }
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {

        // Does nothing when the activity is not in the list.
        mActivities.remove(activity);

    }

    public void logoff() {

        // postLogout and clearPreferenceFlag both build values from DoctorProfile.getPK, so they
        // must run before forgetPK clears it.
        this.postLogout();

        clearPreferenceFlag();

        DoctorProfile.forgetPK();

        this.clearSession();
    }

    private void clearPreferenceFlag() {
        // These values are read before clearAllFlag wipes them; only the listed flags and the
        // announcement timestamp are restored afterwards.
        long lastTimestamp = DoctorProfile.getAnnouncementsTs();
        boolean isShow = Preference.isFlag("NEED_TO_SHOW_GUIDE_PAGES");
        // Per-doctor keys are the doctor key followed by a suffix, so key 42 gives "42COPPER".
        boolean isCopper = Preference.isFlag(DoctorProfile.getPK() + "COPPER");
        boolean isSilver = Preference.isFlag(DoctorProfile.getPK() + "SILVER");
        boolean isGold = Preference.isFlag(DoctorProfile.getPK() + "GOLD");
        boolean isFirstTime = Preference.isFlag("FIRST_TIME_OPEN_APP");
        boolean isAddPatientGuide = Preference.isFlag("add_patient_guide_dialog");
        boolean isAddPatientRedDot = Preference.isFlag("add_patient_little_red_dot");
        boolean isMessageSettings = Preference.isFlag("message_settings");
        boolean isDialogMessageSettings = Preference.isFlag("DIALOG_MESSAGE_CHARGE_SETTINGS");
        // Every flag not captured above is lost here.
        Preference.clearAllFlag();
        if (isShow)
            Preference.setFlag("NEED_TO_SHOW_GUIDE_PAGES");
        if (isCopper)
            Preference.setFlag(DoctorProfile.getPK() + "COPPER");
        if (isSilver)
            Preference.setFlag(DoctorProfile.getPK() + "SILVER");
        if (isGold)
            Preference.setFlag(DoctorProfile.getPK() + "GOLD");
        if (isFirstTime)
            Preference.setFlag("FIRST_TIME_OPEN_APP");
        if (isAddPatientGuide)
            Preference.setFlag("add_patient_guide_dialog");
        if (isAddPatientRedDot)
            Preference.setFlag("add_patient_little_red_dot");
        if (isMessageSettings)
            Preference.setFlag("message_settings");
        if (isDialogMessageSettings)
            Preference.setFlag("DIALOG_MESSAGE_CHARGE_SETTINGS");
        // Writes back the announcement timestamp read before the wipe.
        Preference.putLong("TAG_ANNOUNCEMENTS_TS", lastTimestamp);
    }

    public void clearSession() {
        this.session = new HashMap<String, Object>();
    }

    public void postLogout() {
        // A key of 0 means no doctor, so no request is sent; key 42 posts to "doctors/42/logout/".
        if (0L != DoctorProfile.getPK()) {
            KKHVolleyClient.newConnection(
                    String.format("doctors/%d/logout/", DoctorProfile.getPK()))
                    .doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            // Only the success callback is handled; the log line carries no doctor
                            // key.
                            MLog.i("doctor logout %s updated successfully.");
                        }
                    });
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        // Set by activities when they resume and cleared when they pause.
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public String getShareSDKKey() {
        return shareSDKKey;
    }

    public String getShareSDKSecret() {
        return shareSDKSecret;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getUrlPort() {
        return urlPort;
    }

    public String getUrlhost() {
        return urlhost;
    }

    public String getUrlProtocol() {
        return protocol;
    }

    public String getUrlhostAsk() {
        return urlhostAsk;
    }

    public void setUrlhost(String urlhost) {
        // Overwrites the host loaded by initAppParams for all later readers of getUrlhost.
        this.urlhost = urlhost;
    }

    public void setUrlPort(int urlPort) {
        // Overwrites the port parsed from resources in initAppParams.
        this.urlPort = urlPort;
    }

    public void setVersionCode(int versionCode) {
        // versionCode stays 0 until this is called, since no other code here assigns it.
        this.versionCode = versionCode;
    }
}
