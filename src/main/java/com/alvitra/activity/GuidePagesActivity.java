/*
 * Shows the guide pages fragment and, when the screen is destroyed, decides where the app goes
 * next. With no stored doctor pk it opens login. Otherwise it posts app and device details to the
 * account status endpoint, stores the returned account and routes by pk and status through
 * gotoNext. Failures of that post are counted in preferences, and once enough have built up the
 * stored pk is dropped and login opens.
 */
package com.alvitra.activity;

import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.GuidePagesFragment;
import com.alvitra.fragment.MyLoginFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class GuidePagesActivity extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initData();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Routing starts from onDestroy, after the guide has closed; a pk of 0 means no doctor is
        // signed in.
        if (DoctorProfile.getPK() != 0) {
            postDoctorStatus();
        } else {
            gotoActivity(MyLoginActivity.class);
        }
    }

    private void gotoActivity(Class className) {
        // Every jump waits 300 ms and finishes the current activity, run through myHandler.
        PauseData pauseData = new PauseData();
        pauseData.setClassName(className);
        pauseData.setDelay(300L);
        pauseData.setFinish(true);
        MyHandlerManager.gotoActivity(this.myHandler, pauseData);
    }

    private void initData() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main, new GuidePagesFragment()).commit();
    }

    private void postDoctorStatus() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/accountstatus/", new Object[]{Long.valueOf(DoctorProfile.getPK())})).addParameter("app_version", MyApplication.getInstance().version).addParameter("device_type", MyApplication.getInstance().mobileType).addParameter("device_id", MyApplication.getInstance().deviceid).addParameter("os", "android").addParameter("os_version", MyApplication.getInstance().osVersion).addParameter("channel", MyApplication.getInstance().channelCode).addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs()).addParameter("phone_num", Preference.getString("phone_num", "")).doPost(new KKHIOAgent() {
            public void success(JSONObject json) {
                MLog.i("doctor accountstatus %s updated successfully.");
                // The response replaces the cached account before gotoNext reads pk and status
                // from DoctorProfile.
                DoctorProfile.getInstance().setAccount(json);
                GuidePagesActivity.this.gotoNext();
            }

            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // The unbound-number dialog helper gets the code and message of every failure
                // before the count is checked.
                MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(GuidePagesActivity.this.myHandler.getActivity(), GuidePagesActivity.this.myHandler, errorCode, errorMsgToUser);
                // Counter trace: stored counts 0, 1 and 2 become 1, 2 and 3, each with a toast and
                // the screen finished after 5000 ms; a failure that reads 3 forgets the pk, resets
                // the count to 0 and opens login.
                if (Preference.getInt("account_status_failed", 0) >= 3) {
                    DoctorProfile.forgetPK();
                    Preference.putInt("account_status_failed", 0);
                    GuidePagesActivity.this.gotoActivity(MyLoginActivity.class);
                    return;
                }
                Preference.putInt("account_status_failed", Preference.getInt("account_status_failed", 0) + 1);
                ToastUtil.showLong(R.string.toast_account_failed);
                PauseData pauseData = new PauseData();
                pauseData.setDelay(5000L);
                MyHandlerManager.finishActivity(GuidePagesActivity.this.myHandler, pauseData);
            }
        });
    }

    private void gotoNext() {
        // A pk of 0 here, or a status of DCL or NEW, sends the doctor to login; any other status
        // reaches MainActivity.
        if (DoctorProfile.getPK() == 0) {
            gotoActivity(MyLoginActivity.class);
        } else if (DoctorProfile.AccountStatus.DCL.name().equals(DoctorProfile.getStatus()) || DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())) {
            gotoActivity(MyLoginActivity.class);
        } else {
            gotoActivity(MainActivity.class);
        }
    }
}
