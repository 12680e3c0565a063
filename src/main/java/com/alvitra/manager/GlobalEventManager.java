/*
 * Dispatches app-wide GlobalEvents by their type string, mostly to show dialogs or highlight
 * guides, and queues "in line" events so that only one of them runs at a time. A queued event goes
 * into mEventList, and startGlobalEvent takes the head only while mRunningState is false, clears
 * its in-line mark, sets the state and re-enters handleEvent to dispatch it. When a handler finds
 * nothing to show, or its request fails, it sends RESET_RUNNING_STATE and then
 * LAUNCH_A_GLOBAL_EVENT so the next queued event starts. A handler that shows a dialog leaves the
 * state running, so the queue only moves on once those two events arrive from elsewhere. Most
 * handlers use ge.getActivity() and its myHandler, so events need an activity attached.
 */
package com.alvitra.manager;

import android.graphics.RectF;
import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.AnnouncementsDialogFragment;
import com.alvitra.dialog.AuthSuccessDialogFragment;
import com.alvitra.dialog.GiftDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.LuckyMoneyDialogFragment;
import com.alvitra.dialog.MedalShareDialogFragment;
import com.alvitra.dialog.SignInDialogFragment;
import com.alvitra.event.AddPatientGuideDismissEvent;
import com.alvitra.event.GlobalEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateLuckyMoneyEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Announcement;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LuckyMoney;
import com.alvitra.model.SignInfo;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.highlight.HighLight;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalEventManager {

    public static final String SHOW_ANNOUNCEMENT = "show_announcement";
    //显示每日签到信息
    public static final String SHOW_SIGN_IN = "show_sign_in";
    //认证成功之后
    public static final String SHOW_AUTH_SUCCESS_DIALOG = "show_auth_success_dialog";
    //主动发起一次全局事件
    public static final String LAUNCH_A_GLOBAL_EVENT = "launch_a_global_event";
    //重置事件
    public static final String RESET_RUNNING_STATE = "reset_running_state";
    //更新添加病人的指引状态
    public static final String ADD_PATIENT_GUIDE_POP = "add_patient_guide_pop";
    //更新获得礼品
    public static final String OBTAIN_GIFT_DIALOG = "obtain_gift_dialog";
    //领取勋章分享卡
    public static final String MEDAL_CARD_SHARE_DIALOG = "medal_card_share_dialog";
    //领取红包
    public static final String REQUEST_LUCKY_MONEY = "request_lucky_money";
    //显示红包
    public static final String SHOW_LUCKY_MONEY = "show_lucky_money";

    //语音输入群聊引导
    public static final String GLOBAL_VOICE_GUIDE_GROUPCHAT = "global_voice_guide_groupchat";

    /**
     * Created lazily by getInstance on the first call and reused after that.
     */
    private static GlobalEventManager mInstance;

    /**
     * True from the moment an event is taken off the queue until RESET_RUNNING_STATE arrives;
     * startGlobalEvent does nothing while it is set.
     */
    private static boolean mRunningState = false;

    /**
     * FIFO queue: handleEvent appends and startGlobalEvent removes index 0.
     */
    List<GlobalEvent> mEventList = new ArrayList<>();

    private GlobalEventManager() {

    }

    public static GlobalEventManager getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalEventManager();
        }
        return mInstance;
    }

    /**
     * Synchronized, and re-entered from inside itself through startGlobalEvent and the fallback
     * paths; Java monitors are reentrant, so the nested calls on the same thread do not block.
     */
    public synchronized void handleEvent(GlobalEvent globalEvent) {
        // An in-line event is queued first and then a start is tried, so if another event is
        // running it simply waits in the list.
        if (globalEvent.isInLine()) {
            mEventList.add(globalEvent);
            startGlobalEvent();
        } else {
            String notificationType = globalEvent.getType();
            // A switch on a String throws NullPointerException for a null value, so every
            // out-of-line event must carry a non-null type.
            switch (notificationType) {
                case SHOW_ANNOUNCEMENT:
                    showAnnouncementDialog(globalEvent);
                    break;
                case SHOW_SIGN_IN:
                    showSignInDialog(globalEvent);
                    break;
                case LAUNCH_A_GLOBAL_EVENT:
                    startGlobalEvent();
                    break;
                case SHOW_AUTH_SUCCESS_DIALOG:
                    showAuthSuccessDialog(globalEvent, globalEvent.getBundle());
                    break;
                // Only clears the flag; the LAUNCH_A_GLOBAL_EVENT that usually follows is what
                // takes the next event off the queue.
                case RESET_RUNNING_STATE:
                    setRunningState(false);
                    break;
                case ADD_PATIENT_GUIDE_POP:
                    showGuideView(globalEvent);
                    break;
                case OBTAIN_GIFT_DIALOG:
                    obtainGiftsDialog(globalEvent);
                    break;
                case MEDAL_CARD_SHARE_DIALOG:
                    showMedalCardShareDialog(globalEvent);
                    break;
                case REQUEST_LUCKY_MONEY:
                    getLuckyMoney(globalEvent);
                    break;
                case GLOBAL_VOICE_GUIDE_GROUPCHAT:
                    showVoiceInputGroupchatGuideView(globalEvent);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 开始一次全局事件
     */
    private void startGlobalEvent() {
        // Example: the queue holds [A, B] and the state is false, so A is removed, the state
        // becomes true and A is dispatched; B stays queued until a reset and a launch arrive.
        if (!mRunningState) {
            if (mEventList != null) {
                if (mEventList.size() != 0) {
                    GlobalEvent newEvent = mEventList.remove(0);
                    // Clearing the in-line mark sends the re-entrant handleEvent call into the
                    // switch; with the mark still set, the event would be appended to the queue
                    // again instead of handled.
                    newEvent.setIsInLine(false);
                    // Set before dispatch so that any launch made while A is being handled cannot
                    // start B at the same time.
                    mRunningState = true;
                    handleEvent(newEvent);
                }
            }
        }
    }

    /**
     * 显示公告事件
     */
    private void showAnnouncementDialog(GlobalEvent ge) {
        // The session entry "ANNOUNCEMENTS" is expected to hold a JSONArray, and only its first
        // element is shown.
        JSONArray ja =
                (JSONArray) MyApplication.getInstance().session.get("ANNOUNCEMENTS");
        if (ja != null && ja.length() != 0) {
            // The entry is cleared before the dialog is built, so the announcement appears once,
            // and any further array elements are dropped with it.
            MyApplication.getInstance().session.put("ANNOUNCEMENTS", null);
            JSONObject jsonObject = ja.optJSONObject(0);
            // The same JSON object is parsed into an Announcement and also read field by field;
            // optString and optBoolean yield "" or false for missing keys.
            Announcement anouncement =
                    GsonUtils.parseObject(jsonObject.toString(), Announcement.class);
            AnnouncementsDialogFragment announcementsDialogFragment =
                    new AnnouncementsDialogFragment();
            announcementsDialogFragment.setPicUrl(jsonObject.optString("pic_url"));
            announcementsDialogFragment.setTitle(jsonObject.optString("title"));
            announcementsDialogFragment.setMessage(jsonObject.optString("detail"));
            announcementsDialogFragment.setClickEnable(jsonObject.optBoolean("click_enable"));
            announcementsDialogFragment.setIsImage(jsonObject.optBoolean("full_screen"));
            announcementsDialogFragment.setLinkUrl(jsonObject.optString("link_url"));
            announcementsDialogFragment.setAnnouncement(anouncement);

            MyHandlerManager.showDialog(ge.getActivity().myHandler, announcementsDialogFragment);
            Preference.setFlag("PREFERENCE_MY_WELFARE");
            EventBus.getDefault().post(new UpdateBadgeDotEvent(3, true));
        } else {
            // No announcements means nothing is shown, so the running state is released and the
            // next queued event is started.
            handleEvent(new GlobalEvent(RESET_RUNNING_STATE));
            handleEvent(new GlobalEvent(LAUNCH_A_GLOBAL_EVENT));
        }
    }

    /**
     * 显示每日签到事件
     */
    private void showSignInDialog(final GlobalEvent ge) {
        // Sign-in info is only fetched while the TAG_SIGN_IN flag is set.
        if (Preference.isFlag("TAG_SIGN_IN")) {
            KKHVolleyClient.newConnection("promotion/points/sign_info/")
                           .addParameter("doctor_pk", DoctorProfile.getPK())
                           .doGet(new KKHIOAgent() {
                               @Override
                               public void success(JSONObject json) {
                                   // The flag is cleared only on success, so after a failure it
                                   // stays set and a later event fetches again.
                                   Preference.clearFlag("TAG_SIGN_IN");
                                   SignInfo signInfo = new SignInfo(json);

                                   SignInDialogFragment dialog = new SignInDialogFragment();
                                   dialog.setSignInfo(signInfo);
                                   MyHandlerManager.showDialog(ge.getActivity().myHandler, dialog);
                               }

                               @Override
                               public void failure(boolean isTimeout, int errorCode,
                                                   String errorMsgToUser, JSONObject jsonObject
                               ) {
                                   super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                                   // After the base failure handling, the queue is advanced
                                   // because no dialog will be shown.
                                   handleEvent(new GlobalEvent(RESET_RUNNING_STATE));
                                   handleEvent(new GlobalEvent(LAUNCH_A_GLOBAL_EVENT));
                               }
                           });
        } else {
            handleEvent(new GlobalEvent(RESET_RUNNING_STATE));
            handleEvent(new GlobalEvent(LAUNCH_A_GLOBAL_EVENT));
        }
    }

    /**
     * 请求获取红包接口
     */
    private void getLuckyMoney(final GlobalEvent ge) {
        // The %d format needs an integral value, so DoctorProfile.getPK() must return an integer
        // type or String.format throws IllegalFormatConversionException.
        KKHVolleyClient.newConnection(
                String.format("promotion/doctors/%d/receivable_red_package/",
                        DoctorProfile.getPK())
        ).doGet(new KKHIOAgent(ge.getActivity().getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                // This flag is cleared on every successful response, whether or not a package is
                // found.
                Preference.clearFlag("lucky_money_dialog_should_show");
                if (json != null) {
                    EventBus.getDefault().post(new UpdateLuckyMoneyEvent(true));
                    LuckyMoney luckyMoney = new LuckyMoney(json);
                    // A package counts as present only when its pk is non-zero; the dialog then
                    // opens with has_lucky_money true, the click flag is cleared, and the method
                    // returns early.
                    if (luckyMoney != null && luckyMoney.getPk() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("lucky_money", luckyMoney);
                        bundle.putBoolean("has_lucky_money", true);
                        showLuckyMoneyDialog(ge, bundle);
                        if (Preference.isFlag("get_lucky_money_by_click")) {
                            Preference.clearFlag("get_lucky_money_by_click");
                        }
                        return;
                    }
                }

                // No package: a request marked by the get_lucky_money_by_click flag still opens
                // the dialog in its empty state, and otherwise the queue is advanced by posting
                // reset and launch through EventBus instead of calling handleEvent.
                if (Preference.isFlag("get_lucky_money_by_click")) {
                    Preference.clearFlag("get_lucky_money_by_click");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("has_lucky_money", false);
                    showLuckyMoneyDialog(ge, bundle);
                } else {
                    EventBus.getDefault().post(new GlobalEvent(RESET_RUNNING_STATE));
                    EventBus.getDefault().post(new GlobalEvent(LAUNCH_A_GLOBAL_EVENT));
                }
                // Reached only on the no-package path, so a non-null response whose pk is 0 posts
                // UpdateLuckyMoneyEvent(true) first and then UpdateLuckyMoneyEvent(false).
                EventBus.getDefault().post(new UpdateLuckyMoneyEvent(false));
            }

            @Override
            public void failure(boolean isTimeout, int errorCode,
                                String errorMsgToUser, JSONObject jsonObject
            ) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                handleEvent(new GlobalEvent(RESET_RUNNING_STATE));
                handleEvent(new GlobalEvent(LAUNCH_A_GLOBAL_EVENT));
            }
        });
    }

    /**
     * 显示获取红包事件
     */
    private void showLuckyMoneyDialog(GlobalEvent ge, Bundle bundle) {
        // On the empty-state path the bundle has no "lucky_money" key, so getParcelable returns
        // null and that null is passed on to the dialog.
        LuckyMoney luckyMoney = bundle.getParcelable("lucky_money");
        boolean hasLuckyMoney = bundle.getBoolean("has_lucky_money");

        LuckyMoneyDialogFragment dialog = new LuckyMoneyDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("lucky_money", luckyMoney);
        args.putBoolean("has_lucky_money", hasLuckyMoney);
        dialog.setArguments(args);
        MyHandlerManager.showDialog(ge.getActivity().myHandler, dialog);
    }

    /**
     * 认证成功事件
     */
    private void showAuthSuccessDialog(GlobalEvent ge, Bundle bundle) {
        // The event's bundle must be non-null, because getString and getBoolean are called on it
        // directly; missing keys give null and false.
        Preference.clearFlag("antu_pic_dialog_should_show");
        String membership_level = bundle.getString("membership_level");
        boolean is_first = bundle.getBoolean("is_first");
        Preference.clearFlag(
                "PREFERENCE_DOCTOR_UNAPPROVED");
        AuthSuccessDialogFragment dialog = new AuthSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("membership_level", membership_level);
        args.putBoolean("is_first", is_first);
        dialog.setArguments(args);
        MyHandlerManager.showDialog(ge.getActivity().myHandler, dialog);
    }

    /**
     * Writes the shared flag; setting it to false lets the next startGlobalEvent take an event off
     * the queue.
     */
    public void setRunningState(boolean state) {
        mRunningState = state;
    }

    /**
     * 添加病人引导页
     */
    private void showGuideView(GlobalEvent globalEvent) {
        // Anchors on the activity's decor view and highlights R.id.right_layout with the info_up
        // layout, placed at the left edge with its top at the target's bottom edge.
        new HighLight(globalEvent.getActivity())
                .anchor(globalEvent.getActivity().getWindow().getDecorView())
                .addHighLight(R.id.right_layout, R.layout.info_up,
                        new HighLight.OnPosCallback() {
                            @Override
                            public void getPos(float rightMargin, float bottomMargin,
                                               RectF rectF, HighLight.MarginInfo marginInfo) {
                                marginInfo.leftMargin = 0;
                                marginInfo.topMargin = rectF.bottom;
                            }
                        })
                .addDismissCallBack(new HighLight.OnDismissCallBack() {
                    @Override
                    public void onCallBack() {
                        // Dismissal only posts this event; it does not reset the running state.
                        EventBus.getDefault().post(new AddPatientGuideDismissEvent());
                    }
                })
                .show();
    }

    /**
     * 显示获取礼品弹窗
     */
    private void obtainGiftsDialog(GlobalEvent ge) {
        // Missing bundle keys give null for the strings and 0 for image_id, and a null bundle
        // throws.
        Bundle bundle = ge.getBundle();
        GiftDialogFragment dialog = new GiftDialogFragment();
        dialog.setTitle(bundle.getString("title"));
        dialog.setMessage(bundle.getString("message"));
        dialog.setImageId(bundle.getInt("image_id"));
        dialog.setPositiveText(bundle.getString("positive_btn_txt"));
        MyHandlerManager.showDialog(ge.getActivity().myHandler, dialog);
    }

    /**
     * 勋章分享卡片
     */
    private void showMedalCardShareDialog(GlobalEvent ge) {
        Bundle bundle = ge.getBundle();
        MedalShareDialogFragment dialogFragment = new MedalShareDialogFragment();
        // Level defaults to 0 when the bundle has no "level" key.
        dialogFragment.setMedalLevel(bundle.getInt("level"));
        MyHandlerManager.showDialog(ge.getActivity().myHandler, dialogFragment);
    }

    /**
     * 显示群聊语音输入的引导
     */
    private void showVoiceInputGroupchatGuideView(GlobalEvent globalEvent) {
        // Highlights R.id.voice_input with the guide_voice_input layout, setting leftMargin to 0
        // and taking bottomMargin from the target's top edge.
        new HighLight(globalEvent.getActivity())
                .anchor(globalEvent.getActivity().getWindow().getDecorView())
                .addHighLight(R.id.voice_input, R.layout.guide_voice_input,
                        new HighLight.OnPosCallback() {
                            @Override
                            public void getPos(float rightMargin, float bottomMargin,
                                               RectF rectF, HighLight.MarginInfo marginInfo) {
                                marginInfo.leftMargin = 0;
                                marginInfo.bottomMargin = rectF.top;
                            }
                        })
                .addDismissCallBack(new HighLight.OnDismissCallBack() {
                    @Override
                    public void onCallBack() {
                        // Posts the same AddPatientGuideDismissEvent type as the patient guide, so
                        // subscribers cannot tell from the type alone which guide was closed.
                        EventBus.getDefault().post(new AddPatientGuideDismissEvent());
                    }
                })
                .show();
    }
}
