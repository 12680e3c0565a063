/*
 * Runs the launch screen. It asks for runtime permissions, starts the push SDK, starts New Relic
 * monitoring when a key is set, uploads client logs, and then checks the server for an app update.
 * The update check decides what comes next: an upgrade or error dialog, or loadingNext, which
 * posts first-open and account-status requests and then routes to login, message settings or the
 * main screen through MyHandlerManager and myHandler. updateInfo is set only by a successful
 * update response, and the new-version dialog, the upgrade screen and onNewVersionEvent all read
 * it, so they can only run after that response.
 */
package com.alvitra.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.igexin.sdk.PushManager;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KeyCodeBackListenerExecuteNavigationButtonDialogFragment;
import com.alvitra.fragment.MyLoginFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.FileService;
import com.alvitra.model.Constant;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.UpdateInfo;
import com.alvitra.receiver.GetuiIntentService;
import com.alvitra.receiver.GetuiPushService;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.UpdateAPK;
import com.newrelic.agent.android.NewRelic;

import java.io.File;

import org.json.JSONObject;

/**
 * Every screen change and dialog here goes through MyHandlerManager with the inherited myHandler,
 * using PauseData to carry the target class, bundle, finish flag and delay.
 */
public class SplashScreenActivity extends BaseActivity {
    /**
     * Stays null until getCheckUpdate succeeds. Only the paths that start from that success read
     * it.
     */
    private UpdateInfo updateInfo;
    /**
     * The account-failure toast uses this context from inside a network callback.
     */
    private Context mContext;
    /**
     * The same tag is used for the push SDK logs and the manifest metadata logs, so they can be
     * filtered together.
     */
    private static final String TAG = "GetuiSdk";
    /**
     * The request code that onRequestPermissionsResult matches to decide whether to initialize the
     * push SDK.
     */
    private static final int REQUEST_PERMISSION = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = SplashScreenActivity.this;

        setContentView(R.layout.activity_simple);
        findViewById(R.id.layout).setBackgroundResource(R.drawable.splash);

        // Asks for every manifest permission on Marshmallow and later. Both result callbacks are
        // empty, so startup carries on without waiting for the user's answer.
        if (SystemServiceUtil.isGreaterThanLevelM()) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,
                    new PermissionsResultAction() {
                        // Defines the behaviour after the result of a permissions request by the user
                        @Override
                        public void onGranted() {

                        }

                        @Override
                        public void onDenied(String permission) {
                        }
                    });
        }

        // Order matters here: checkVersion runs last because its asynchronous result drives all
        // navigation away from this screen.
        parseManifests();
        initGeTui();

        // Monitoring starts only when the application holds a non-blank key. Otherwise it is
        // skipped without any message.
        if (StringUtil.isNotBlank(MyApplication.getInstance().getNewRelicKey())) {
            NewRelic.withApplicationToken(MyApplication.getInstance().getNewRelicKey()).start(this.getApplication());
        }
        sendClientLogs();
        MyApplication.getInstance().showVersion();

        checkVersion();
    }

    //初始化个推
    void initGeTui() {
        //判断读写权限和 手机权限是否可用
        PackageManager pkgManager = getPackageManager();
        // 读写 sd card 权限非常重要, android6.0默认禁止的, 建议初始化之前就弹窗让用户赋予该权限
        boolean sdCardWritePermission =
                pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // read phone state用于获取 imei 设备信息
        boolean phoneSatePermission =
                pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Because && binds tighter than ||, the explicit request fires when storage write is
        // denied on API 23 and up, or when phone state is denied at any API level. Otherwise the
        // SDK is initialized right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sdCardWritePermission || !phoneSatePermission) {
            requestPermission();
        } else {

            // On the request path, onRequestPermissionsResult initializes the SDK instead. The
            // intent service below is registered on both paths.
            PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
        }

        // 注册消息接收服务
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GetuiIntentService.class);

        // Before Lollipop, only the single CPU_ABI field exists. From Lollipop on, the first entry
        // of SUPPORTED_ABIS is the preferred ABI.
        Log.d(TAG, "cpu arch = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]));
        // Logs whether the push extension's native library was unpacked into the app's native
        // library directory.
        File file = new File(getApplicationInfo().nativeLibraryDir + File.separator + "libgetuiext2.so");
        Log.e(TAG, "libgetuiext2.so exist = " + file.exists());
    }

    // 动态权限申请方法
    private void requestPermission() {
        // The two permissions are in this order, and onRequestPermissionsResult checks
        // grantResults[0] and [1] against the same order.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
    }

    // 从mainfest中获取appID, appSecret,appKey
    private void parseManifests() {
        // GET_META_DATA is needed for metaData to be filled in. If the lookup throws, appInfo
        // stays null and nothing is logged.
        String packageName = this.getApplicationContext().getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            if (appInfo.metaData != null) {
                // Any of these keys that is absent from the manifest metadata reads as null.
                String appid = appInfo.metaData.getString("PUSH_APPID");
                String appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
                String appkey = appInfo.metaData.getString("PUSH_APPKEY");

                Log.e(TAG, "SplashScreenActivity -> " + "appid = " + appid);
                // credentials are not written to the log, only whether they are present
                Log.e(TAG, "SplashScreenActivity -> " + "appsecret present = " + (appsecret != null));
                Log.e(TAG, "SplashScreenActivity -> " + "appkey present = " + (appkey != null));
            }
        }
    }

    /**
     * Shows the push client id as a long toast and writes it to the log.
     */
    private void getCid() {
        String cid = PushManager.getInstance().getClientid(this);
        Toast.makeText(this, "cid=" + cid, Toast.LENGTH_LONG).show();
        Log.d("GetuiSdk==Splash", "cid===" + cid);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // The length check of 2 matches the two permissions asked for in
                // requestPermission. Both branches initialize the SDK, so a denial only adds a
                // warning to the log.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    //允许权限初始化个推
                    PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
                } else {
                    Log.e(TAG, "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                            + "functions will not work");
                    //初始化个推
                    PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
                }
                break;
            }
            default:
                // Any other request code goes to the base class. This includes codes used by the
                // PermissionsManager request made in onCreate.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the context each time the screen comes back to the foreground.
        mContext = SplashScreenActivity.this;
    }

    private void loadingNext() {
        // The flag is set only when the first-open post succeeds, so a failed post is sent again
        // on the next launch. It runs alongside navigation and never blocks it.
        if (!Preference.isFlag("FIRST_TIME_OPEN_APP")) {
            postFirstTimeOpenAppStatus();
        }

        // A primary key of 0 means no doctor is stored, so the user goes straight to login. Any
        // other value first needs a fresh account status from the server.
        if (DoctorProfile.getPK() != 0L) {
            postDoctorStatus();
        } else {
            gotoActivity(MyLoginActivity.class);
        }
    }

    private void gotoActivity(Class className) {
        PauseData pauseData = new PauseData();
        pauseData.setClassName(className);
        pauseData.setFinish(true);
        // A short delay before switching. The finish flag closes the splash so that back does not
        // return to it.
        pauseData.setDelay(300);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    private void postFirstTimeOpenAppStatus() {
        // Each parameter comes from device data cached on the application object.
        KKHVolleyClient.newConnection("applog/first_open/")
                .addParameter("app_type", "DOC")
                .addParameter("app_version", MyApplication.getInstance().version)
                .addParameter("device_type", MyApplication.getInstance().mobileType)
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", MyApplication.getInstance().osVersion)
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        Preference.setFlag("FIRST_TIME_OPEN_APP");
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    private void sendClientLogs() {
        FileService fileService = new FileService(this);
        fileService.sendClientLogs();
    }

    private void postDoctorStatus() {
        // The stored primary key fills the %d in the path. phone_num is sent as an empty string
        // when no number is saved.
        KKHVolleyClient.newConnection(String.format("doctors/%d/accountstatus/", DoctorProfile.getPK()))
                .addParameter("app_version", MyApplication.getInstance().version)
                .addParameter("device_type", MyApplication.getInstance().mobileType)
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", MyApplication.getInstance().osVersion)
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs())
                .addParameter("phone_num", Preference.getString("phone_num", ""))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        MLog.i("doctor accountstatus %s updated successfully.");
                        // The profile is updated from the response before gotoNext reads its
                        // status, so routing uses the server's latest account state.
                        DoctorProfile.getInstance().setAccount(json);
                        gotoNext();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                        // The unbound-number dialog is given the error on every failure, before
                        // the retry counting below.
                        MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(myHandler.getActivity(), myHandler, errorCode, errorMsgToUser);
                        // Counts consecutive failures in preferences, and the count is reset only
                        // in this branch. For example, failures one to three read 0, 1 and 2,
                        // store 1, 2 and 3, and each time show a toast and close the app after 5 *
                        // 1000. The fourth failure reads 3, forgets the key, resets the count to 0
                        // and opens login.
                        if (Preference.getInt("account_status_failed", 0) >= 3) {
                            DoctorProfile.forgetPK();
                            Preference.putInt("account_status_failed", 0);
                            gotoActivity(MyLoginActivity.class);
                        } else {
                            Preference.putInt("account_status_failed", Preference.getInt("account_status_failed", 0) + 1);
                            ToastUtil.showLong(mContext, R.string.toast_account_failed);
                            PauseData pauseData = new PauseData();
                            pauseData.setDelay(5 * 1000);
                            MyHandlerManager.finishActivity(myHandler, pauseData);
                        }
                    }
                });
    }

    /**
     * Passes the update details to the upgrade screen as bundle extras and finishes the splash,
     * without a delay.
     */
    private void gotoUpgradeActivity() {
        Bundle args = new Bundle();
        args.putBoolean("forceUpgrade", updateInfo.isForceUpgrade());
        args.putString("latestVersion", updateInfo.getLatestVersion());
        args.putString("whatsNew", updateInfo.getWhatsNew());
        args.putString("url", updateInfo.getDownloadUrl());

        PauseData pauseData = new PauseData();
        pauseData.setBundle(args);
        pauseData.setClassName(UpgradeActivity.class);
        pauseData.setFinish(true);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    private void gotoNext() {
        // Routing order: no key, or status DCL or NEW, goes to login. VRF or LNK without the
        // message_settings flag goes to the message-settings tutorial. Anything else goes to the
        // main screen.
        if (DoctorProfile.getPK() == 0) {
            gotoActivity(MyLoginActivity.class);
        } else if (DoctorProfile.AccountStatus.DCL.name().equals(DoctorProfile.getStatus())
                || DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())) {
            gotoActivity(MyLoginActivity.class);
        } else if (!Preference.isFlag("message_settings")
                && (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus()))) {
            // Unlike gotoActivity, no delay is set on this path.
            PauseData pauseData = new PauseData();
            pauseData.setClassName(MessageSettingsStudyActivity.class);
            pauseData.setFinish(true);
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        } else {
            gotoActivity(MainActivity.class);
        }
    }


    private void updateApp() {
        try {
            // The dialog shows only when UpdateAPK reports false. A NumberFormatException from the
            // version check is only logged, and loadingNext is not called on that path.
            if (!UpdateAPK.isUpdate()) {
                showUpgradeDialog(Constant.MSG_SHOW_NEW_VERSION_DIALOG);
            }
        } catch (NumberFormatException e) {
            MLog.i("Server version code is not correct.");
        }

    }

    // 601: new version, 602: network error, 603: service error
    public void showUpgradeDialog(int id) {
        switch (id) {
            case Constant.MSG_SHOW_NEW_VERSION_DIALOG:
                showNewVersionDialog();
                break;

            case Constant.MSG_SHOW_NETWORK_ERROR_DIALOG:
                showNetworkErrorDialog();
                break;

            case Constant.MSG_SHOW_SERVICE_ERROR_DIALOG:
                showServiceErrorDialog();
                break;

            default:
                break;
        }
    }

    /**
     * The catch covers exceptions thrown while the request is built or sent. Failures reported by
     * the server or network come through the failure callback in getCheckUpdate instead.
     */
    private void checkVersion() {
        try {
            //请求服务器
            getCheckUpdate();
        } catch (Exception e) {
            showUpgradeDialog(Constant.MSG_SHOW_SERVICE_ERROR_DIALOG);
            MLog.e(e);
        }
    }

    private void showNewVersionDialog() {
        KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment =
                new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();

        // The latest version number is formatted into the title resource.
        dialogFragment.setTitle(String.format(ResUtil.getStringRes(R.string.new_version_title), updateInfo.getLatestVersion()));
        dialogFragment.setMessage(updateInfo.getWhatsNew());
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoUpgradeActivity();
            }
        });
        // A forced upgrade labels this button as exit and an optional one as cancel. Both go
        // through onNewVersionEvent, which decides whether to finish or continue.
        dialogFragment.setNegativeButtonText(updateInfo.isForceUpgrade() ? ResUtil.getStringRes(R.string.exit_app) : ResUtil.getStringRes(R.string.cancel));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNewVersionEvent(Constant.MSG_SHOW_NEW_VERSION_DIALOG);
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    private void showNetworkErrorDialog() {
        KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment =
                new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();
        // Exit closes the app. Retry calls checkVersion again, which sends a new request and may
        // show a new dialog.
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.app_name));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.network_error_message));
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNewVersionEvent(Constant.MSG_SHOW_NETWORK_ERROR_DIALOG);
            }
        });
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkVersion();
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    private void showServiceErrorDialog() {
        KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment =
                new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();
        // Same layout as the network dialog but with the service error message. It is reached when
        // checkVersion catches an exception.
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.app_name));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.service_error_message));
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNewVersionEvent(Constant.MSG_SHOW_SERVICE_ERROR_DIALOG);
            }
        });
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkVersion();
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }


    private void getCheckUpdate() {
        // The installed version goes to the server, which answers with an update_info object.
        KKHVolleyClient.newConnection("apps/green_doctor/android/checkupdate/")
                .addParameter("installed_version", SystemServiceUtil.getVersion())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        updateInfo = new UpdateInfo(json.optJSONObject("update_info"));
                        // A blank download URL is taken to mean there is no update, and startup
                        // goes on to loadingNext.
                        if (StringUtil.isNotBlank(updateInfo.getDownloadUrl())) {
                            long lastTs = Preference.getLong("last_show_upgrade_dialog_time", 0);
                            long nowTs = DateTimeUtil.getNowTS();
                            // Optional updates come at most once per more-than-two-day window,
                            // while a forced one shows on every launch: the
                            // timestamp is saved before the dialog shows, so cancelling it does
                            // not bring it back on the next launch inside that window. A first run
                            // reads 0 as the last time, so the gap is large and the dialog can
                            // show at once.
                            if (updateInfo.isForceUpgrade() || DateTimeUtil.getIntervalDays(lastTs, nowTs) > 2) {
                                Preference.putLong("last_show_upgrade_dialog_time", nowTs);
                                updateApp();
                                // Returning here skips loadingNext, so navigation waits for a
                                // dialog button.
                                return;
                            }
                        }
                        loadingNext();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // When the device is online, a failed check does not block startup. Only a
                        // missing connection shows the network dialog, whose retry button runs the
                        // check again.
                        if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
                            loadingNext();
                        } else {
                            showUpgradeDialog(Constant.MSG_SHOW_NETWORK_ERROR_DIALOG);
                        }
                    }
                });
    }

    /**
     * Handles the negative buttons. A forced update, a network error or a service error closes the
     * screen. Cancelling an optional update sets two UpdateAPK flags and then continues startup.
     */
    public void onNewVersionEvent(int type) {
        switch (type) {
            case Constant.MSG_SHOW_NEW_VERSION_DIALOG:
                if (updateInfo.isForceUpgrade()) {
                    finish();
                } else {
                    UpdateAPK.setIsClose(true);
                    UpdateAPK.setIsUpdate(false);
                    loadingNext();
                }
                break;

            case Constant.MSG_SHOW_NETWORK_ERROR_DIALOG:
                finish();
                break;

            case Constant.MSG_SHOW_SERVICE_ERROR_DIALOG:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment from the back stack when there is one. Otherwise the default back
        // behaviour runs.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
