/*
 * Runs phone-number login with a one-time SMS code. A valid number enables the send button, which
 * asks the server for a code. On success it watches incoming SMS to fill the code field and starts
 * a 30-second countdown that keeps the button disabled. A four-character code enables login, which
 * posts phone and code, stores the returned doctor pk, kkid and token, then fires the
 * account-status, last-week-messages and push-token requests. The status reply decides where
 * gotoNext sends the user. mIsCountingDown gates the phone watcher, content holds the registered
 * SMS observer, and mGetPasswordCount counts code requests to decide when the help icon appears.
 */
package com.alvitra.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MessageSettingsStudyActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.MyRegisterActivity;
import com.alvitra.activity.UserAgreementActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.LoginVerdifyDialogFragment;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KKHNotificationManager;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SmsContent;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.PauseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLoginFragment extends BaseFragment {
    /**
     * Push client id read once in onCreate; postDoctorTokenAndStatus sends the token update only
     * when this is not blank, so an empty id skips that request entirely.
     */
    private String mClientId;
    EditText mPhoneEdit;
    EditText mPasswordEdit;
    ImageView mPhoneIcon;
    ImageView mPasswordIcon;
    Button mSendButton;
    Button btnLogin;
    /**
     * Observer on the SMS content provider, kept in a field so askForPassword can unregister the
     * previous one before registering a new one, and onDestroy can unregister the last one.
     */
    SmsContent content;
    ImageView mHelpImageView;

    CountDownTimer mCountDownTimer;
    /**
     * True from launchCountdown until onFinish; while set, the phone watcher leaves the send
     * button alone, so editing the number cannot re-enable it mid-countdown.
     */
    boolean mIsCountingDown = false;

    private LoginVerdifyDialogFragment captchaDialog;

    /**
     * Counts code requests made through this fragment; launchCountdown reveals the help icon only
     * once this exceeds 1, that is on the second request or later.
     */
    int mGetPasswordCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientId = PushManager.getInstance().getClientid(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root parameters from a container are not
        // applied; ThemeUtil then styles the whole tree before any view is looked up.
        View mView = inflater.inflate(R.layout.frag_login, null);
        ThemeUtil.applyTheme(mView);

        mPhoneIcon = (ImageView) mView.findViewById(R.id.login_mobile_img);
        mPasswordIcon = (ImageView) mView.findViewById(R.id.login_password_img);

        mPhoneEdit = (EditText) mView.findViewById(R.id.phone_num);
        mPasswordEdit = (EditText) mView.findViewById(R.id.pwd);

        mHelpImageView = (ImageView) mView.findViewById(R.id.help);

        TextView userAgree = (TextView) mView.findViewById(R.id.user_agree);
        userAgree.setText(Html.fromHtml("<u>用户协议</u>"));
        userAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserAgreementActivity.class);
                startActivity(intent);
            }
        });

        mSendButton = (Button) mView.findViewById(R.id.btnSend);
        if (mSendButton != null) {
            // Starts disabled; the phone watcher enables it once a matching number is present,
            // including when onActivityCreated sets the saved number, since setText also fires
            // onTextChanged.
            mSendButton.setEnabled(false);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(myHandler.activity, "Login_Password_Button");

                    // Disabled before the request so a quick second tap cannot send a duplicate;
                    // success keeps it disabled through the countdown, while failure re-enables
                    // it.
                    mSendButton.setEnabled(false);

                    mGetPasswordCount++;

                    askForPassword();
                }
            });
        }
        btnLogin = (Button) mView.findViewById(R.id.btnLogin);
        if (btnLogin != null) {
            // Starts disabled and is enabled only by the code watcher below when exactly four
            // characters are present.
            btnLogin.setEnabled(false);
            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(myHandler.activity, "Login_Login_Button");

                    verifyPassword();
                }
            });
        }

        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pattern requires the whole text to be 11 characters: a 1, one character from
                // the bracket set, then nine digits. A 10- or 12-digit entry greys the button
                // again.
                if (!mIsCountingDown) {
                    Pattern PHONE_PATTERN = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                    Matcher matcher = PHONE_PATTERN.matcher(s);
                    if (matcher.matches())
                        setSendBtnGreen();
                    else
                        setSendBtnGrey();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly four characters enable login; typing a fifth, deleting one or clearing
                // the field disables it again, and the icon follows the same state.
                setLoginBtnActiveOrNot(s.toString().length() == 4);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mHelpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Login_Contact_Support");
                // Asks for confirmation before dialing; the positive button builds a phone-call
                // intent, the negative button only dismisses, and the dialog can also be
                // cancelled.
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.confirm_call_customer_service));
                alert.setPositiveButtonText("拨打");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(IntentUtil.createIntentPhoneCall("4000000000"));
                    }
                });
                alert.setNegativeButtonText("取消");
                alert.setSupportCancel(true);
                MyHandlerManager.showDialog(myHandler, alert);
            }
        });
        new LoginVerdifyDialogFragment(getActivity(),new LoginVerdifyDialogFragment.ValidateCallBack() {
            @Override
            public void onValidateSuccess() {
                Toast.makeText(getActivity(),"恭喜你啊 验证成功 可以搞事情了",Toast.LENGTH_SHORT).show();
                mSendButton.setEnabled(false);
                mGetPasswordCount++;
                askForPassword();
            }

            @Override
            public void onValidateFailue() {
                Toast.makeText(getActivity(),"你有80%的可能是机器人，现在走还来得及",Toast.LENGTH_SHORT).show();
            }
        });
        return mView;

    }

    private void showGuideDialog() {
        LoginVerdifyDialogFragment captchaDialog = new LoginVerdifyDialogFragment(getActivity(),new LoginVerdifyDialogFragment.ValidateCallBack() {
            @Override
            public void onValidateSuccess() {
                mSendButton.setEnabled(false);
                mGetPasswordCount++;
                askForPassword();
            }

            @Override
            public void onValidateFailue() {
                Toast.makeText(getActivity(),"你有80%的可能是机器人，现在走还来得及",Toast.LENGTH_SHORT).show();
            }
        });
        MyHandlerManager.showDialog(myHandler, captchaDialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has created mSendButton, which is passed to
        // KeyboardHideManager together with the keyboard-hide registration.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
        KeyboardHideManager.addClickableView(mSendButton, true);
    }

    /**
     * Keeps the code icon in step with the login button, so the active icon shows only while login
     * is possible.
     */
    private void setLoginBtnActiveOrNot(boolean value) {
        btnLogin.setEnabled(value);
        if (value) {
            mPasswordIcon.setImageResource(R.drawable.login_pword);
        } else {
            mPasswordIcon.setImageResource(R.drawable.login_pword_inactive);
        }
    }

    /**
     * Routes by account status after the status post succeeds. DCL drops only the stored pk and
     * shows the rejection screen. NEW goes to registration. A VRF or LNK status, when the
     * message_settings flag is unset, opens the settings walkthrough and finishes this activity.
     * Every other case opens the main activity after a 300 ms delay and finishes.
     */
    private void gotoNext() {
        if (DoctorProfile.AccountStatus.DCL.name().equals(DoctorProfile.getStatus())) {
            // 进入审核失败界面
            DoctorProfile.forgetPkOnly();
            MyHandlerManager.gotoFragment(myHandler, R.id.main, new MyRegisterFailFragment());
        } else if (DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())) {
            // 注册状态需要完善信息
            MyHandlerManager.gotoActivity(myHandler, MyRegisterActivity.class);
        } else if (!Preference.isFlag("message_settings") && (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus()))) {
            Intent intent = new Intent(getActivity(), MessageSettingsStudyActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so pressing back from the walkthrough does not return
            // to login.
            getActivity().finish();
        } else {
            // goto common main
            PauseData pauseData = new PauseData();
            // PauseData bundles the 300 ms delay, the target activity and the finish flag so
            // MyHandlerManager can perform the switch later through myHandler.
            pauseData.setDelay(300L);
            pauseData.setClassName(MainActivity.class);
            pauseData.setFinish(true);
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        }
    }

    /**
     * Reports app, device, channel and stored phone data to the status endpoint for the stored pk.
     * On success the reply is written into DoctorProfile before gotoNext reads the status, so
     * those two calls must stay in this order.
     */
    public void postDoctorStatus() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/accountstatus/", DoctorProfile.getPK()))
                .addParameter("app_version", MyApplication.getInstance().version)
                .addParameter("device_type", MyApplication.getInstance().mobileType)
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", MyApplication.getInstance().osVersion)
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs())
                .addParameter("phone_num", Preference.getString("phone_num", ""))
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        MLog.i("doctor accountstatus %s updated successfully.");
                        DoctorProfile.getInstance().setAccount(json);
                        gotoNext();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject
                            jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Base failure handling runs first; the unbound-number dialog then appears
                        // only if errorCode is 4041, otherwise nothing more happens.
                        MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(myHandler.activity,
                                myHandler,
                                errorCode,
                                errorMsgToUser);
                    }
                });
    }

    /**
     * Does nothing unless errorCode is 4041; in that case it shows the server's message in a
     * dialog whose single button logs the user off and reopens the login screen.
     */
    public static void showCurrentPhoneNumHasBeenUnboundDialog(final Context context, PauseHandler myHandler, int
            errorCode, String errorMsgToUser) {
        if (4041 == errorCode) {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(errorMsgToUser);
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToLoginActivity(context);
                }
            });
            // Cannot be cancelled, so the only way out is the button that goes through logoff and
            // back to login.
            alert.setSupportCancel(false);
            MyHandlerManager.showDialog(myHandler, alert);
        }
    }

    /**
     * Clears notifications and logs off before launching the login screen, then calls onTerminate.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an activity.
     */
    private static void goToLoginActivity(final Context context) {
        KKHNotificationManager.getInstance().cancelAll();
        MyApplication.getInstance().logoff();
        Intent intent = new Intent(context, MyLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        MyApplication.getInstance().onTerminate();
    }

    /**
     * Starts up to three requests without waiting on each other: the status post, whose reply
     * drives navigation, the last-week message fetch, and the push-token update when a client id
     * exists.
     */
    public void postDoctorTokenAndStatus() {
        postDoctorStatus();

        getLastWeekMessages();

        if (StringUtil.isNotBlank(mClientId)) {
            KKHVolleyClient.newConnection(String.format("doctors/%d/updatetoken/", DoctorProfile.getPK()))
                    .addParameter("token", "")
                    .addParameter("push_user_id", "")
                    .addParameter("push_channel_id", "")
                    .addParameter("push_method", "getui")
                    .addParameter("push_client_id", mClientId)
                    .doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            LogWrapper.getInstance().v("user token %s updated successfully.");
                        }
                    });
        }
    }

    private void getLastWeekMessages() {
        // Fetches last week's messages for the current doctor pk and passes the reply's "objects"
        // array to MessageRepository; optJSONArray yields null when that key is missing.
        KKHVolleyClient.newConnection(String.format("messages/last_week/"))
                .addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray messages = json.optJSONArray("objects");
                        MessageRepository.saveMessages(messages, true, true);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.login);

        // setText fires the phone watcher, so a valid saved number enables the send button at
        // once; focus then goes to the code field if a number was filled in, otherwise to the
        // phone field.
        mPhoneEdit.setText(Preference.getString("phone_num", ""));
        if (StringUtil.isNotBlank(mPhoneEdit.getText().toString())) {
            mPasswordEdit.requestFocus();
        } else {
            mPhoneEdit.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // content is set only after a successful code request, so null here means no observer was
        // ever registered.
        if (content != null) {
            getActivity().getContentResolver().unregisterContentObserver(content);
        }
    }

    private void askForPassword() {
        KKHVolleyClient.newConnection("doctors/add/").addParameter("phone_num", mPhoneEdit.getText().toString())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The host activity may be gone when the reply arrives; then no observer
                        // is registered, but the toast, countdown and focus change below still
                        // run.
                        if (null != myHandler.activity) {
                            // watch incoming SMS so the code can be filled into the password field
                            if (content != null) {
                                myHandler.activity.getContentResolver().unregisterContentObserver(content);
                            }
                            // SmsContent receives the code field so it can write the received code
                            // into it; unregistering the old observer first keeps at most one
                            // observer registered.
                            content = new SmsContent(myHandler.activity, new Handler(), mPasswordEdit);
                            myHandler.activity.getContentResolver().registerContentObserver(Uri
                                    .parse("content://sms/"), true, content);
                        }

                        ToastUtil.showMidShort(getActivity(), R.string.tips_captcha);

                        launchCountdown();
                        mPasswordEdit.requestFocus();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject
                            jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                        mSendButton.setEnabled(true);

                        ToastUtil.showShort(myHandler.activity, "总有几次获取验证码失败，请重新获取吧");
                    }
                });
    }

    private void launchCountdown() {
        // Runs 30 seconds with one-second ticks. Example: a tick with 19 500 ms left gives second
        // = 19; on the second request or later, with the icon still hidden, the help icon fades
        // in. After that it is visible, so the check fails on later ticks and the fade plays once.
        mCountDownTimer = new CountDownTimer(30 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                mSendButton.setText(String.format(ResUtil.getStringRes(R.string.verification_countdown), millisUntilFinished / 1000));

                if (mGetPasswordCount > 1 && second <= 20 && mHelpImageView.getVisibility() == View.GONE
                        && getActivity() != null) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);
                    mHelpImageView.startAnimation(animation);
                    mHelpImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // Restores the button label, re-enables the send button through setSendBtnGreen
                // without rechecking the phone field, and clears the flag so the phone watcher
                // works again.
                mSendButton.setText(R.string.send_validation_code);
                setSendBtnGreen();
                mIsCountingDown = false;
            }
        };
        // Greys the button and sets the flag before starting, so the phone watcher cannot
        // re-enable the button during the first tick.
        setSendBtnGrey();
        mIsCountingDown = true;
        mCountDownTimer.start();
    }

    private void setSendBtnGrey() {
        mSendButton.setEnabled(false);
        mPhoneIcon.setImageResource(R.drawable.login_mobile_inactive);
    }

    private void setSendBtnGreen() {
        mSendButton.setEnabled(true);
        mPhoneIcon.setImageResource(R.drawable.login_mobile);
    }

    public void verifyPassword() {
        // Sends the typed phone, the four-character code and the install channel; the agent is
        // built with the fragment manager and LoadingDialog, the same way as the status post.
        KKHVolleyClient.newConnection("doctors/verpwd/")
                .addParameter("phone_num", mPhoneEdit.getText().toString())
                .addParameter("pwd", mPasswordEdit.getText().toString())
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The phone number is saved only after a successful login, so
                        // onActivityCreated later pre-fills the last number that actually logged
                        // in.
                        Preference.putString("phone_num", mPhoneEdit.getText().toString());
                        // PK, kkid and token are stored before reset and before
                        // postDoctorTokenAndStatus, whose request URLs are built from
                        // DoctorProfile.getPK().
                        DoctorProfile.putPK(json.optJSONObject("doctor").optLong("pk"));
                        DoctorProfile.putKKID(json.optJSONObject("doctor").optString("kkid"));
                        DoctorProfile.putUserToken(json.optJSONObject("doctor").optString("user_token"));
                        DoctorProfile.reset();
                        postDoctorTokenAndStatus();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject
                            jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                        // A server message is kept when present; if it is blank, 400 or 401 show
                        // verification_failed and 404 shows mobile_not_found. Any other code with
                        // a blank message falls through to params_error below. Example: a 500 with
                        // an empty message shows params_error, while a 404 that carries text shows
                        // that text.
                        switch (errorCode) {
                            case 401:
                            case 400:
                                if (StringUtil.isBlank(errorMsgToUser)) {
                                    errorMsgToUser = ResUtil.getStringRes(R.string.verification_failed);
                                }
                                break;
                            case 404:
                                if (StringUtil.isBlank(errorMsgToUser)) {
                                    errorMsgToUser = ResUtil.getStringRes(R.string.mobile_not_found);
                                }
                                break;
                        }

                        if (StringUtil.isBlank(errorMsgToUser)) {
                            errorMsgToUser = ResUtil.getStringRes(R.string.params_error);
                        }

                        ToastUtil.showLong(myHandler.activity, errorMsgToUser);
                    }
                });
    }
}
