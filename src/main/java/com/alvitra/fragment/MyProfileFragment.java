/*
 * Shows the signed-in doctor's profile tab and routes taps to the matching screens. onCreateView
 * inflates the tab's own views, and onActivityCreated then rewrites the shared action bar owned by
 * the host activity. onResume fetches the doctor record from the server, stores the JSON in the
 * DoctorProfile singleton, and calls bindData to render it. Badge and red-dot state lives in
 * Preference flags and counters: setRedDot reads them, click handlers clear them, and onEvent
 * handlers set them. The singleton and the Preference keys are the state shared with the rest of
 * the app.
 */
package com.alvitra.fragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AddPatientActivity;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.activity.DoctorDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyArticlesListActivity;
import com.alvitra.activity.MyConsultationActivity;
import com.alvitra.activity.MyLevelActivity;
import com.alvitra.activity.MyPatientActivity;
import com.alvitra.activity.MyRateActivity;
import com.alvitra.activity.MyTaskActivity;
import com.alvitra.activity.MyWelfareActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.activity.applepage.AppleMinePageActivity;
import com.alvitra.dialog.SubmitSuccessDialogFragment;
import com.alvitra.event.AddPatientGuideDismissEvent;
import com.alvitra.event.BindDataProfileEvent;
import com.alvitra.event.GlobalEvent;
import com.alvitra.event.UpdateAddPatientRedDotEvent;
import com.alvitra.event.UpdateArticleNotificationRedDotEvent;
import com.alvitra.event.UpdateLuckyMoneyEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.event.UpdateProfileRedDotEvent;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One onClick method serves two kinds of views: the views inside this fragment and the action-bar
 * views that belong to the host activity. It dispatches on the view id.
 */
public class MyProfileFragment extends BaseFragmentV4 implements View.OnClickListener {

    /**
     * The views below are bound in onCreateView from the fragment's layout. The exceptions are
     * mLuckyMoneyImg and mDotView, which belong to the host activity's action bar and are assigned
     * only in initActionBarView.
     */
    ImageView mAvatarImage;
    ImageView mApprovedImg;
    TextView mDoctorNameText;
    TextView mDepartmentAndTitleText;
    TextView mHospitalText;
    TextView mMyReviewCount;
    TextView mMyPatientsCount;
    ImageView mMyLevelImageView;
    ImageView mDotView;
    ImageView mLuckyMoneyImg;
    View mAuthLayout;
    TextView mVerifyStatus;
    TextView mOperateStatus;
    ImageView mOperateStatusImage;
    ImageView mEarningDot;
    TextView mArticleDesc;
    ImageView mArticlesRedDot;
    View mExchangeTipsView;
    ImageView mTaskBadgeDot;
    ImageView mTransferBadgeDot;
    ImageView mPointsLevelBadgeDot;
    TextView mPatientsBadgeNum;
    ImageView mWelfareDot;

    /**
     * Returns null when the fragment has no activity. In that case no view field is assigned, so
     * later code that touches these fields needs the attached path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        if (getActivity() != null) {

            // The layout is inflated without a parent container. The caller attaches the returned
            // view.
            view = inflater.inflate(R.layout.frag_my_profile, null);

            mTaskBadgeDot = (ImageView) view.findViewById(R.id.tasks_badge_dot);
            mWelfareDot = (ImageView) view.findViewById(R.id.welfare_badge_dot);
            mArticlesRedDot = (ImageView) view.findViewById(R.id.articles_red_dot);
            mArticleDesc = (TextView) view.findViewById(R.id.article_desc);
            mEarningDot = (ImageView) view.findViewById(R.id.earning_badge_dot);
            mPatientsBadgeNum = (TextView) view.findViewById(R.id.my_patients_badge_num);
            mExchangeTipsView = view.findViewById(R.id.exchange_tips_tv);
            mTransferBadgeDot = (ImageView) view.findViewById(R.id.transfer_badge_dot);

            mAvatarImage = (ImageView) view.findViewById(R.id.avatar_profile);
            mApprovedImg = (ImageView) view.findViewById(R.id.approved_img);
            mDoctorNameText = (TextView) view.findViewById(R.id.name);
            mDepartmentAndTitleText = (TextView) view.findViewById(R.id.department_and_title_show);
            mHospitalText = (TextView) view.findViewById(R.id.hospital_show);
            mMyReviewCount = (TextView) view.findViewById(R.id.my_review_count_show);
            mMyPatientsCount = (TextView) view.findViewById(R.id.my_patients_count_show);
            mMyLevelImageView = (ImageView) view.findViewById(R.id.points_level_img);
            mPointsLevelBadgeDot = (ImageView) view.findViewById(R.id.points_level_badge_dot);
            mVerifyStatus = (TextView) view.findViewById(R.id.verify_status);
            mOperateStatus = (TextView) view.findViewById(R.id.operate_status);
            mOperateStatusImage = (ImageView) view.findViewById(R.id.operate_status_image);
            mAuthLayout = view.findViewById(R.id.verify_status_layout);

            // Every listener set here sends taps to onClick, which tells the views apart by id.
            view.findViewById(R.id.my_tasks_layout).setOnClickListener(this);
            view.findViewById(R.id.my_articles_layout).setOnClickListener(this);
            view.findViewById(R.id.doctor_header_layout).setOnClickListener(this);
            view.findViewById(R.id.my_earning_layout).setOnClickListener(this);
            view.findViewById(R.id.my_welfare_layout).setOnClickListener(this);
            view.findViewById(R.id.my_rate_rl).setOnClickListener(this);
            view.findViewById(R.id.my_patients_rl).setOnClickListener(this);
            view.findViewById(R.id.my_level_rl).setOnClickListener(this);
            view.findViewById(R.id.my_consultation_layout).setOnClickListener(this);
            mAuthLayout.setOnClickListener(this);
            ThemeUtil.applyTheme(view);
        }
        return view;
    }

    /**
     * The action-bar views are looked up through getActivity(). They are configured here, after
     * the activity exists, instead of in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBarView();
    }

    /**
     * Refetches the profile on every resume, so values changed on other screens show up on return.
     * bindData runs only later, from the network callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDoctorProfile();
        eventBus.post(new UpdateProfileRedDotEvent());
    }

    /**
     * The action bar is shared with the other tabs. The method first hides all of its children,
     * then shows only the ones this tab uses. The order matters: a child shown before the hide
     * block would be hidden again.
     */
    private void initActionBarView() {
        getActivity().findViewById(R.id.search_btn).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);
        getActivity().findViewById(R.id.left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.conversataionFragment_add_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.lucky_money_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_badge_dot).setVisibility(View.GONE);
        getActivity().findViewById(R.id.remind_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment).setVisibility(View.GONE);
        getActivity().setTitle(R.string.myself);
        mLuckyMoneyImg = (ImageView) getActivity().findViewById(R.id.lucky_money_img);
        mLuckyMoneyImg.setOnClickListener(this);

        DoctorProfile profile = DoctorProfile.getInstance();
        // With pending red packets, luckyMoneyAnimation(true) makes the image visible itself
        // before the slide-in starts.
        if (profile.isHasRedPackages()) {
            luckyMoneyAnimation(true);
        } else {
            mLuckyMoneyImg.setVisibility(View.GONE);
        }

        getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.VISIBLE);
        TextView textView = (TextView) getActivity().findViewById(R.id.right);
        textView.setText(R.string.patients);
        textView.setVisibility(View.VISIBLE);

        TextView leftView = (TextView) getActivity().findViewById(R.id.left);
        // The left button gets a fixed label and opens the referral-code web page in onClick.
        leftView.setText("推荐码");
        leftView.setVisibility(View.VISIBLE);
        leftView.setOnClickListener(this);

        // Hides the lucky money image again only when there is no pending red packet, so the
        // slide-in started above stays visible.
        if (!profile.isHasRedPackages()) {
            mLuckyMoneyImg.setVisibility(View.GONE);
        }

        // The right text and its containing layout are both handled by the same case in onClick,
        // which opens AddPatientActivity.
        textView.setOnClickListener(this);
        getActivity().findViewById(R.id.right_layout).setOnClickListener(this);

        mDotView = (ImageView) getActivity().findViewById(R.id.main_badge_dot);
        // Decides the main badge dot. If the little-red-dot flag is set, the dot is hidden. If the
        // account status is VRF, the dot is shown. Otherwise it is shown only once the
        // guide-dialog flag exists. For example, an unverified account on first entry has no guide
        // flag, so the dot is hidden; the block below then sets that flag, and the next call shows
        // the dot.
        if (Preference.isFlag("add_patient_little_red_dot")) {
            mDotView.setVisibility(View.GONE);
        } else {
            if (!DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())) {
                if (!Preference.isFlag("add_patient_guide_dialog")) {
                    mDotView.setVisibility(View.GONE);
                } else {
                    mDotView.setVisibility(View.VISIBLE);
                }
            } else {
                mDotView.setVisibility(View.VISIBLE);
            }
        }
        // Unlike the GONE set earlier, INVISIBLE keeps the image's layout space while still not
        // drawing it.
        getActivity().findViewById(R.id.right_img).setVisibility(View.INVISIBLE);

        // Posts the add-patient guide once for non-VRF accounts. The flag is set before the
        // one-second delayed post, so later calls skip this block while the flag persists.
        if (!DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                && !Preference.isFlag("add_patient_guide_dialog")) {
            Preference.setFlag("add_patient_guide_dialog");
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eventBus.post(new GlobalEvent("add_patient_guide_pop", true));
                }
            }, 1000);
        }

    }

    /**
     * Renders the tab entirely from the DoctorProfile singleton. It is called after a successful
     * fetch and on BindDataProfileEvent, so it must not trigger another fetch.
     */
    private void bindData() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        if (doctor.isHasExchangeCommodity()) {
            mExchangeTipsView.setVisibility(View.VISIBLE);
        } else {
            mExchangeTipsView.setVisibility(View.GONE);
        }
        // The approved badge appears for either VRF or LNK account status. Any other status,
        // including one not yet set, hides it.
        if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus())
                || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
            mApprovedImg.setVisibility(View.VISIBLE);
        } else {
            mApprovedImg.setVisibility(View.GONE);
        }
        // A count of zero or less is shown as "0". For example, -1 from the profile displays "0".
        if (doctor.getReviewCount() > 0) {
            mMyReviewCount.setText("" + doctor.getReviewCount());
        } else {
            mMyReviewCount.setText(String.valueOf(0));
        }
        // The patient count comes from the local repository, not from the fetched JSON.
        mMyPatientsCount.setText(String.valueOf(FollowerRepository.getAllPatientsCount()));

        mMyLevelImageView.setImageResource(DoctorProfile.getPointsLevelImage(doctor.getPointsLevel()));

        // Badges are refreshed on every bind, so preference changes made on other screens appear
        // after the next fetch.
        setRedDot();
        // For example, 3 drafts shows the drafts label followed by (3). Zero drafts clears the
        // text.
        if (doctor.getBroadcastDraftCount() > 0) {
            mArticleDesc.setText(String.format("草稿箱(%d)", doctor.getBroadcastDraftCount()));
        } else {
            mArticleDesc.setText("");
        }

        // The fallback name feeds only the generated circular placeholder. The name text below
        // still shows the raw, possibly blank, name.
        String doctorName = doctor.getName();
        if (StringUtil.isBlank(doctorName)) {
            doctorName = ResUtil.getStringRes(R.string.default_doctor_name);
        }

        // The third argument is a circular image generated from the name, built before the remote
        // picture loads.
        ImageManager.imageLoader(doctor.getPicUrl(), mAvatarImage, BitmapUtil.createCircularImageByName(doctorName,
                mAvatarImage));
        mDoctorNameText.setText(doctor.getName());
        // The medal image goes in the right-hand slot of the name's compound drawables. The other
        // three slots stay empty.
        mDoctorNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                DoctorProfile.getMedalLevelImageId(doctor.getMedalLevel(), true), 0);
        mDepartmentAndTitleText.setText(String.format("%s %s", doctor.getDepartment(), doctor.getTitle()));
        mHospitalText.setText(doctor.getHospital());

        // The medal dialog check runs before the verification section is updated; both read the
        // same doctor object.
        needToShowGetMedalDialog(doctor);

        checkDoctorStatus(doctor);
    }

    /**
     * Picks the verification row's state from the advanced status first and the general status
     * second. Advanced VRF hides the row entirely. If the advanced status matches none of VRF,
     * UPL, DCL or NOU, nothing here changes and the views keep their previous state.
     */
    private void checkDoctorStatus(DoctorProfile doctor) {
        if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getAdvancedAuthPicStatus())) {
            mAuthLayout.setVisibility(View.GONE);
        } else if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getAdvancedAuthPicStatus())) {
            // UPL: the advanced review text is always shown. The normal-verified label appears
            // only when the general status is VRF.
            mAuthLayout.setVisibility(View.VISIBLE);
            mOperateStatus.setVisibility(View.VISIBLE);
            mOperateStatusImage.setVisibility(View.GONE);
            if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getGeneralAuthPicStatus())) {
                mVerifyStatus.setVisibility(View.VISIBLE);
                mVerifyStatus.setText(getResources().getString(R.string.normal_verified));
                mOperateStatus.setText(getResources().getString(R.string.advanced_verifying));
            } else {
                mVerifyStatus.setVisibility(View.GONE);
                mOperateStatus.setText(getResources().getString(R.string.advanced_verifying));
            }
        } else if (DoctorProfile.AuthPicStatus.DCL.equals(doctor.getAdvancedAuthPicStatus())) {
            mAuthLayout.setVisibility(View.VISIBLE);
            mOperateStatus.setVisibility(View.VISIBLE);
            mOperateStatusImage.setVisibility(View.GONE);
            if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getGeneralAuthPicStatus())) {
                mVerifyStatus.setVisibility(View.GONE);
                mOperateStatus.setText(getResources().getString(R.string.normal_verifying));
            } else {
                if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getGeneralAuthPicStatus())) {
                    mVerifyStatus.setVisibility(View.VISIBLE);
                    mVerifyStatus.setText(getResources().getString(R.string.normal_verified));
                    mOperateStatus.setText(getResources().getString(R.string.upload_again_4_4));
                } else {
                    mVerifyStatus.setVisibility(View.GONE);
                    mOperateStatus.setText(getResources().getString(R.string.upload_again_4_4));
                }
            }

        } else if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getAdvancedAuthPicStatus())) {
            mAuthLayout.setVisibility(View.VISIBLE);
            mOperateStatus.setVisibility(View.VISIBLE);
            // The image is hidden by default in this branch and reshown only in the NOU and NOU
            // case just below.
            mOperateStatusImage.setVisibility(View.GONE);
            if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getGeneralAuthPicStatus())) {
                mVerifyStatus.setVisibility(View.GONE);
                mOperateStatusImage.setVisibility(View.VISIBLE);
                mOperateStatus.setText(getResources().getString(R.string.never_verify));
            } else if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getGeneralAuthPicStatus())) {
                mVerifyStatus.setVisibility(View.GONE);
                mOperateStatus.setText(getResources().getString(R.string.normal_verifying));
            } else if (DoctorProfile.AuthPicStatus.DCL.equals(doctor.getGeneralAuthPicStatus())) {
                mVerifyStatus.setVisibility(View.GONE);
                mOperateStatus.setText(getResources().getString(R.string.upload_again_4_4));
            } else {
                mVerifyStatus.setVisibility(View.VISIBLE);
                mVerifyStatus.setText(getResources().getString(R.string.normal_verified));
                mOperateStatus.setText(getResources().getString(R.string.open_advanced_verify));
            }
        }
    }

    /**
     * loadAnimator returns a new set on each call, so the target must be set every time. Only the
     * "in" path sets visibility explicitly; the "out" path leaves the image's final state to the
     * animator resource.
     */
    private void luckyMoneyAnimation(boolean state) {
        if (state) {
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.lucky_money_in);
            set.setTarget(mLuckyMoneyImg);
            mLuckyMoneyImg.setVisibility(View.VISIBLE);
            set.start();
        } else {
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.lucky_money_out);
            set.setTarget(mLuckyMoneyImg);
            set.start();
        }
    }

    void getDoctorProfile() {
        long todo_last_ts = Preference.getLong("TODO_LAST_TS");
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .addParameter("todo_last_ts", todo_last_ts)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        bindData();
                    }

                });
    }

    /**
     * Runs only when the session's current tab id equals the PROFILE ordinal. Builds a per-doctor,
     * per-level key. For example, pk 42 with medal level 2 gives "42SILVER", and a level above 3
     * gives just "42".
     */
    private void needToShowGetMedalDialog(DoctorProfile doctor) {
        if (MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID") != null) {
            if (TabHostManager.TabHostType.PROFILE.ordinal() == ((Integer) MyApplication.getInstance().session.get(
                    "TAG_CURRENT_TAB_ID"))) {
                int medalLevel = doctor.getMedalLevel();
                if (medalLevel > 0) {
                    String medalDesc = DoctorProfile.getPK() + "";
                    if (medalLevel == 1) {
                        medalDesc = medalDesc + "COPPER";
                    } else if (medalLevel == 2) {
                        medalDesc = medalDesc + "SILVER";
                    } else if (medalLevel == 3) {
                        medalDesc = medalDesc + "GOLD";
                    }
                    // The flag is set before posting, so each doctor sees the dialog for a given
                    // level at most once while the flag persists. The dialog also needs the
                    // profile to ask for it.
                    if (!Preference.isFlag(medalDesc) && doctor.isNeedToPopMedal()) {
                        Preference.setFlag(medalDesc);
                        Bundle arguments = new Bundle();
                        arguments.putInt("level", medalLevel);
                        eventBus.post(new GlobalEvent("medal_card_share_dialog", arguments, true));
                    }
                }
            }
        }
    }

    /**
     * A list row backed by a map. The map must contain iconId, text, desc and hasAction, because
     * each value is converted with toString.
     */
    public static class ListItem extends GenericListItem<Map<String, Object>> {
        static final int LINE_LAYOUT = R.layout.profile_line;

        public ListItem(Map<String, Object> obj) {
            super(obj, LINE_LAYOUT, true);
        }

        /**
         * Rows are always interactive, regardless of the hasAction value.
         */
        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Map<String, Object> item = (Map<String, Object>) getData();

            ImageView icon = (ImageView) view.findViewById(R.id.image);
            // iconId is stored as any object and parsed back to an int resource id. For example,
            // both Integer 2131 and the string "2131" work.
            icon.setImageResource(Integer.parseInt(item.get("iconId").toString()));

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(item.get("text").toString());

            TextView descView = (TextView) view.findViewById(R.id.desc);
            descView.setText(item.get("desc").toString());

            ImageView indicatorView = (ImageView) view.findViewById(R.id.indicator);
            // Boolean.valueOf(String) is true only for "true" in any letter case, so any other
            // text hides the indicator arrow.
            indicatorView.setVisibility(Boolean.valueOf(item.get("hasAction").toString()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each badge follows its Preference flag. The transfer and task dots use INVISIBLE, which
     * keeps their space; the others use GONE.
     */
    private void setRedDot() {
        if (Preference.isFlag("TAG_MY_TRANSFER_BADGE_DOT")) {
            mTransferBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeDot.setVisibility(View.INVISIBLE);
        }

        if (Preference.isFlag("MY_TASK_BADGE_DOT")) {
            mTaskBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mTaskBadgeDot.setVisibility(View.INVISIBLE);
        }

        // The earning dot shows if either of two flags is set. The earning click clears both.
        if (Preference.isFlag("PREFERENCE_MY_EARNING") || Preference.isFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT")) {
            mEarningDot.setVisibility(View.VISIBLE);
        } else {
            mEarningDot.setVisibility(View.GONE);
        }

        // Caps the displayed count. For example, 150 shows "99+", 7 shows "7", and 0 or less hides
        // the badge.
        int patientsCount = Preference.getInt("PREFERENCE_NEW_PATIENTS_COUNT", 0);
        if (patientsCount > 99) {
            mPatientsBadgeNum.setText("99+");
            mPatientsBadgeNum.setVisibility(View.VISIBLE);
        } else if (patientsCount > 0) {
            mPatientsBadgeNum.setText("" + patientsCount);
            mPatientsBadgeNum.setVisibility(View.VISIBLE);
        } else {
            mPatientsBadgeNum.setVisibility(View.GONE);
        }

        // -1 means no level has been recorded yet: the current level is stored and no dot appears.
        // For example, stored 2 and current 3 shows the dot and keeps 2 stored until the level row
        // is tapped. A current level at or below the stored one overwrites the stored value.
        int previousPointsLevel = Preference.getInt("PREFERENCE_DOCTOR_POINTS_LEVEL", -1);
        if (previousPointsLevel != -1 && DoctorProfile.getInstance().getPointsLevel() > previousPointsLevel) {
            mPointsLevelBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mPointsLevelBadgeDot.setVisibility(View.GONE);
            Preference.putInt("PREFERENCE_DOCTOR_POINTS_LEVEL", DoctorProfile.getInstance().getPointsLevel());
        }

        // welfare red dot
        if (Preference.isFlag("PREFERENCE_MY_WELFARE")) {
            mWelfareDot.setVisibility(View.VISIBLE);
        } else {
            mWelfareDot.setVisibility(View.GONE);
        }

        if (Preference.isFlag("article_notification_red_dot")) {
            mArticlesRedDot.setVisibility(View.VISIBLE);
        } else {
            mArticlesRedDot.setVisibility(View.GONE);
        }

    }

    /**
     * Each case records an analytics event where present, clears that entry's badge state, then
     * starts the target activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                // The referral page URL is built from the application's configured host and port
                // plus the doctor's pk.
                intent.putExtra("arg_url", String.format("https://%s:%s/wap/doctors/%d/referral_code/", MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK()));
                startActivity(intent);
                break;
            case R.id.right:
            case R.id.right_layout:
                Intent intent2 = new Intent(getActivity(), AddPatientActivity.class);
                startActivity(intent2);
                break;
            // This case only sets the click flag and posts a request event. Hiding the image is
            // left to a later UpdateLuckyMoneyEvent.
            case R.id.lucky_money_img:
                MobclickAgent.onEvent(myHandler.activity, "Lucky_Money_Click");
                Preference.setFlag("get_lucky_money_by_click");
                eventBus.post(new GlobalEvent("request_lucky_money", true));
                break;
            case R.id.doctor_header_layout:
                MobclickAgent.onEvent(myHandler.activity, "Profile_Change_Profile");
                Intent intent3 = new Intent(getActivity(), DoctorDetailActivity.class);
                intent3.putExtra("DOCTOR_ID", DoctorProfile.getPK());
                startActivity(intent3);
                break;
            case R.id.verify_status_layout:
                Map<String, String> map = new HashMap<String, String>();
                // The event carries both verification status names. Both getters must return
                // non-null values here, since name() is called on them.
                map.put("general_verify_status", DoctorProfile.getInstance().getGeneralAuthPicStatus().name());
                map.put("senior_verify_status", DoctorProfile.getInstance().getAdvancedAuthPicStatus().name());
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Register_Verify", map);
                Intent intent4 = new Intent(getActivity(), UploadVerifyDataActivity.class);
                startActivity(intent4);
                break;
            case R.id.my_rate_rl:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Rates");
                Intent intent5 = new Intent(getActivity(), MyRateActivity.class);
                startActivity(intent5);
                break;
            case R.id.my_patients_rl:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Patients");
                // The badge is hidden right away because setRedDot would not run again until the
                // next bind.
                Preference.putInt("PREFERENCE_NEW_PATIENTS_COUNT", 0);
                mPatientsBadgeNum.setVisibility(View.GONE);
                Intent intent6 = new Intent(getActivity(), MyPatientActivity.class);
                startActivity(intent6);
                break;
            case R.id.my_level_rl:
                MobclickAgent.onEvent(getActivity(), "Profile_My_Point_Level");
                // Storing the current level makes setRedDot hide the level dot on its next run.
                Preference.putInt("PREFERENCE_DOCTOR_POINTS_LEVEL", DoctorProfile.getInstance().getPointsLevel());
                Intent intent7 = new Intent(getActivity(), MyLevelActivity.class);
                startActivity(intent7);
                break;
            case R.id.my_earning_layout:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Income");
                // The two earning flags are cleared but the dot is not hidden here. It disappears
                // when the returning resume triggers bindData.
                Preference.putInt("PREFERENCE_MY_APPLE_COUNT", DoctorProfile.getInstance().getGiftBalance());
                Intent intent13 = new Intent(getActivity(), AppleMinePageActivity.class);
                Preference.clearFlag("PREFERENCE_MY_EARNING");
                Preference.clearFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT");
                startActivity(intent13);
                break;
            case R.id.my_welfare_layout:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Benefits");
                Preference.clearFlag("PREFERENCE_MY_WELFARE");
                mWelfareDot.setVisibility(View.GONE);
                Intent intent14 = new Intent(getActivity(), MyWelfareActivity.class);
                startActivity(intent14);
                break;
            case R.id.my_consultation_layout:
                Intent intent15 = new Intent(getActivity(), MyConsultationActivity.class);
                startActivity(intent15);
                break;
            case R.id.my_tasks_layout:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Todos");
                Preference.clearFlag("MY_TASK_BADGE_DOT");
                // Clears the task dot and records the new-feature flag in one step before opening
                // the task screen.
                Preference.setFlag("TAG_MY_TASK_NEW_FEATURE");
                mTaskBadgeDot.setVisibility(View.INVISIBLE);
                Intent intent11 = new Intent(getActivity(), MyTaskActivity.class);
                startActivity(intent11);
                break;
            case R.id.my_articles_layout:
                MobclickAgent.onEvent(myHandler.activity, "Profile_Historic_Article");
                Intent intent12 = new Intent(getActivity(), MyArticlesListActivity.class);
                startActivity(intent12);
                break;
        }
    }

    /**
     * Shows the submit-success dialog through the handler manager, using this fragment's handler.
     */
    private void showDoctorApprovedDialog() {
        SubmitSuccessDialogFragment dialogFragment = new SubmitSuccessDialogFragment();
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Refetches the profile in every case. The action bar is reapplied only when the profile tab
     * is current, so another tab's bar is not overwritten.
     */
    public void onEvent(UpdateProfileEvent event) {
        if (MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID") != null) {
            // MainActivity.TAG_PROFILE_POSITION (3) is the tab id this code treats as the profile tab.
            // needToShowGetMedalDialog compares against the PROFILE ordinal instead.
            if (MainActivity.TAG_PROFILE_POSITION == ((Integer) MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID"))) {
                initActionBarView();
            }
        }

        getDoctorProfile();
    }

    /**
     * Re-renders from the singleton without a network request.
     */
    public void onEvent(BindDataProfileEvent event) {
        bindData();
    }

    /**
     * The red-packet state is written to the singleton in both branches, so a later
     * initActionBarView reflects it. Only the "in" animation depends on the profile tab being
     * current.
     */
    public void onEvent(UpdateLuckyMoneyEvent event) {
        if (event.isHasLuckyMoney()) {
            // Compares the session value without unboxing, so a missing tab id counts as not
            // current.
            if (Integer.valueOf(MainActivity.TAG_PROFILE_POSITION).equals(MyApplication.getInstance().session.get("TAG_CURRENT_TAB_ID"))) {
                luckyMoneyAnimation(true);
            }
            DoctorProfile.getInstance().setHasRedPackages(true);
        } else {
            luckyMoneyAnimation(false);
            DoctorProfile.getInstance().setHasRedPackages(false);
        }
    }

    /**
     * mDotView is assigned only in initActionBarView, so it can still be null when this event
     * arrives.
     */
    public void onEvent(UpdateAddPatientRedDotEvent event) {
        if (mDotView != null) {
            mDotView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the main badge dot once the add-patient guide is dismissed.
     */
    public void onEvent(AddPatientGuideDismissEvent event) {
        mDotView.setVisibility(View.VISIBLE);
    }

    /**
     * The state is persisted as well as shown, so setRedDot restores the same dot on later binds.
     */
    public void onEvent(UpdateArticleNotificationRedDotEvent event) {
        if (event.getState()) {
            Preference.setFlag("article_notification_red_dot");
            mArticlesRedDot.setVisibility(View.VISIBLE);
        } else {
            Preference.clearFlag("article_notification_red_dot");
            mArticlesRedDot.setVisibility(View.GONE);
        }
    }

}
