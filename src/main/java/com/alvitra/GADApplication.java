/*
 * Acts as the process-wide application object: onCreate stores a static instance, reads
 * configuration values from resources, initialises the shared image loader and installs
 * MyCrashHandler as the default uncaught-exception handler. Other code reads the public fields and
 * the session map through getInstance. Registered activities are kept in a static list and
 * finished in onTerminate. Logout posts a request for the current doctor and then forgets the
 * doctor's PK. Push ids are written to Preference and read back when they are missing.
 */
package com.alvitra;

import android.app.Activity;

import com.baidu.frontia.FrontiaApplication;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyCrashHandler;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GADApplication extends FrontiaApplication {

    public String CURRENT_FRAGMENT_NAME;
    public String version;
    public String osVersion;
    public String mobileType;
    public String deviceid;
    public String secretKey;
    public int urlPort;
    public String flurryKey;
    public String urlhost;
    public String channelCode;
    public String shareSDKKey;
    public String pushUserId;
    public String pushChannelId;

    /**
     * Per-login key/value store; clearSession swaps in a new empty map rather than emptying this
     * one.
     */
    public HashMap<String, Object> session;
    public int versionCode;
    /**
     * Assigned in onCreate, so getInstance returns null until that has run.
     */
    private static GADApplication _instance;
    Thread.UncaughtExceptionHandler mDefaultHandler;

    public static GADApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init steps so getInstance already returns this object while they run.
        _instance = this;

        initData();
        initImageLoader();

        // The previous default handler is kept before MyCrashHandler replaces it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(MyCrashHandler.instance());
    }

    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
    }

    public void initData() {
        session = new HashMap<String, Object>();
        SystemServiceUtil.initSystemParams();

        secretKey = getString(R.string.secret_key_debug);
        // Integer.valueOf throws NumberFormatException if the resource text is not a decimal
        // integer.
        urlPort = Integer.valueOf(getString(R.string.port_release));
        flurryKey = getString(R.string.flurry_key_release);
        urlhost = getString(R.string.base_url_release);
        shareSDKKey = getString(R.string.share_sdk_app_key_release);
    }

    public String getPublicKey() {
        InputStream is = ResUtil.getResources().openRawResource(R.raw.public_key_release);
        return StringUtil.convertStreamToString(is);
    }

    public String getBaiduPushKey() {
        return getString(R.string.baidu_push_key_release);
    }

    public void showVersion() {
    }

    public String getNewRelicKey() {
        return getString(R.string.new_relic_key_release);
    }

    public int getKKHServicePK() {
        return Integer.valueOf(getString(R.string.kkh_service_pk_release));
    }

    /**
     * Static, so it holds every activity passed to addActivity for the life of the process.
     */
    static List<Activity> mActivities = new ArrayList<Activity>();

    public void addActivity(Activity act) {
        mActivities.add(act);
    }

    public void logoff() {
        // postLogout reads DoctorProfile.getPK to build its URL, so it must run before forgetPK.
        postLogout();
        DoctorProfile.forgetPK();
    }

    public void clearSession() {
        session = new HashMap<String, Object>();
    }

    public void restoreFlag() {
        Preference.put("pushUserId", GADApplication.getInstance().pushUserId);
        Preference.put("pushChannelId", GADApplication.getInstance().pushChannelId);
    }

    /**
     * Both ids are reloaded if either is null; a missing preference yields an empty string, not
     * null.
     */
    public void getPushInfo() {
        if (pushUserId == null || pushChannelId == null) {
            pushUserId = Preference.get("pushUserId", "");
            pushChannelId = Preference.get("pushChannelId", "");
        }
    }

    public void postLogout() {
        // A PK of 0 sends no request; PK 42 posts to "doctors/42/logout/".
        if (DoctorProfile.getPK() != 0) {
            String relativeUrl = String.format("doctors/%d/logout/", DoctorProfile.getPK());
            KKHHttpClient.newConnection(relativeUrl).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    MLog.i("doctor logout %s updated successfully.");
                }

                @Override
                public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
                    MLog.i("doctor logout update failed.");
                }
            });
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Each registered activity is finished before System.exit(0) ends the process.
        for (Activity act : mActivities) {
            act.finish();
        }
        System.exit(0);
    }

}
