/*
 * Shows the confirmation screen for applying for a doctor card: an embedded web view previews the
 * card, and below it are the recipient's name, phone, region and address from the ApplyDocCard
 * passed in the arguments. The promotion type chooses the card category (1 for the name card, 2
 * otherwise), the success message and the preview URL. The apply button stays disabled until the
 * recipient form is complete and the card status is not INP. Tapping it opens a bottom confirm
 * popup, and confirming posts the recipient details; on success the screen locks into the applied
 * state and shows a success dialog. The recipient row opens an address-editing fragment, and the
 * right action-bar item opens ApplyCardEditFragment.
 */
package com.alvitra.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.ModifyAddressEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ApplyDocCard;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 确认通讯信息
 */
public class ApplyCardFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the recipient fields and status; onCreate substitutes an empty card when the
     * doc_card_detail argument is missing.
     */
    ApplyDocCard mApplyDocCard;

    Button mApplyBtn;
    TextView mRecipientsName;
    TextView mRecipientsPhoneNum;
    TextView mRecipientsAddress;
    PopupWindow mPop;

    String mApplyingSuccessTips;
    String mPromotionType;

    View mRecipientsDetailLayout;
    View mRecipientsDetailInnerLayout;
    View tipsInfoEmpty;

    TextView mRightView;

    /**
     * Cleared when the card status is INP or a submit succeeds; while false, setRecipientDetail
     * keeps both the apply button and the recipient row disabled.
     */
    boolean isEnable = true;
    /**
     * Set in initCardDetailView (1 for the name card, 2 otherwise), sent as the category parameter
     * and used to pick the submit analytics event.
     */
    int category;
    /**
     * String resource id for the apply button label; 0 leaves the label from the layout untouched.
     */
    int applyBtnText= 0; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPromotionType = getArguments().getString("PROMOTION_TYPE");
        mApplyDocCard = getArguments().getParcelable(
                "doc_card_detail");
        if (mApplyDocCard == null) {
            mApplyDocCard = new ApplyDocCard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_profile_confirm, null);
        mRecipientsName = (TextView) view
                .findViewById(R.id.recipients_name_show);
        mRecipientsPhoneNum = (TextView) view
                .findViewById(R.id.recipients_phone_num_show);
        mRecipientsAddress = (TextView) view
                .findViewById(R.id.recipients_address_show);
        mApplyBtn = (Button) view.findViewById(R.id.apply_for_free_btn);
        mRecipientsDetailInnerLayout = view.findViewById(R.id.recipients_detail_ll);
        tipsInfoEmpty=view.findViewById(R.id.tips_info_empty);
        view.findViewById(R.id.apply_for_free_btn).setOnClickListener(this);
        mRecipientsDetailLayout = view.findViewById(R.id.recipients_detail_layout);
        mRecipientsDetailLayout.setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initCardDetailView must run before initRecipientsView, because it sets the category that
        // getDoctorCardDetail sends.
        initActionBar();
        initCardDetailView();
        initRecipientsView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The right view belongs to the activity's action bar, so it is hidden here so that it
        // does not linger on the next screen.
        mRightView.setVisibility(View.INVISIBLE);
    }

    private void initRecipientsView() {
        // The button starts disabled and is only enabled later by setRecipientDetail once the form
        // is known to be complete.
        mApplyBtn.setEnabled(false);
        if (mApplyDocCard == null) {
            getDoctorCardDetail();
        } else {
            setApplyBtn();
        }
    }

    private void initCardDetailView() {
        // The URL is formatted from a string resource with the app's host, port and the doctor's
        // PK. The preview fragment then replaces whatever is in web_view_layout.
        String url;
        if ("apply_name_card_promotion"
                .equals(mPromotionType)) {
            category = 1;
            mApplyingSuccessTips = ResUtil
                    .getStringRes(R.string.name_card_applying_success_tips);
            url = String.format(
                    ResUtil.getStringRes(R.string.doc_name_card_uri), MyApplication
                            .getInstance().getUrlhost(), MyApplication
                            .getInstance().getUrlPort(), DoctorProfile.getPK());
        } else {
            category = 2;
            mApplyingSuccessTips = ResUtil
                    .getStringRes(R.string.table_card_applying_success_tips);
            url = String.format(
                    ResUtil.getStringRes(R.string.doc_table_card_uri),
                    MyApplication.getInstance().getUrlhost(), MyApplication
                            .getInstance().getUrlPort(), DoctorProfile.getPK());
        }
        Fragment fragment = new BaseWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WEB_VIEW_URL", url);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.web_view_layout, fragment).commit();
    }

    private void setApplyBtn() {
        // INP gives the applied label and clears isEnable; NEW gives the submit label. Any other
        // status keeps the layout's label and leaves isEnable as it was.
        if (ApplyDocCard.Status.INP.name().equals(mApplyDocCard.getStatus())) {
            isEnable = false;
            applyBtnText = R.string.applied;
        } else if (ApplyDocCard.Status.NEW.name().equals(mApplyDocCard.getStatus())) {
        	applyBtnText = R.string.submit;
        }
        setRecipientDetail();
    }

    private void setRecipientDetail() {
        // Example: name, phone and address filled, region blank and isAllowSubmit true gives
        // complete, so details show and the button can be enabled. With isAllowSubmit false the
        // same card is incomplete, so the empty tips show and the button stays disabled.
        boolean isShowRecipientsDetail = formCompleted();
        mRecipientsName.setText(mApplyDocCard.getName());
        mRecipientsPhoneNum.setText(mApplyDocCard.getPhone());
        mRecipientsAddress.setText(mApplyDocCard.getRegion() + " "
                + mApplyDocCard.getAddress());
        if (applyBtnText != 0) {
        	mApplyBtn.setText(applyBtnText);
        }
        if (isShowRecipientsDetail) {
            mRecipientsDetailInnerLayout.setVisibility(View.VISIBLE);
            tipsInfoEmpty.setVisibility(View.GONE);
        } else {
            mRecipientsDetailInnerLayout.setVisibility(View.GONE);
            tipsInfoEmpty.setVisibility(View.VISIBLE);
        }
        // When the card is locked, the recipient row is disabled too, so the address can no longer
        // be edited.
        if (isEnable) {
            if (isShowRecipientsDetail) {
                mApplyBtn.setEnabled(true);
            } else {
                mApplyBtn.setEnabled(false);
            }
        } else {
            mRecipientsDetailLayout.setEnabled(false);
            mApplyBtn.setEnabled(false);
        }
    }

    private boolean formCompleted() {
        // Name, phone and address are always required; the region may be blank only when the card
        // allows submitting without it.
        return StringUtil.isNotBlank(mApplyDocCard.getName()) &&
                StringUtil.isNotBlank(mApplyDocCard.getPhone()) &&
                ((StringUtil.isNotBlank(mApplyDocCard.getRegion()) ||
                        mApplyDocCard.isAllowSubmit()) &&
                        StringUtil.isNotBlank(mApplyDocCard.getAddress()));
    }

    // 进入确认界面的时候调用
    private void getDoctorCardDetail() {
        // On success the card is rebuilt from the response and the label and enabled state are
        // reapplied. On failure, after the base handling, the button just shows the submit label.
        KKHVolleyClient
                .newConnection(
                        String.format("doctors/%d/applycard/detail/",
                                DoctorProfile.getPK()))
                .addParameter("category", category)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        mApplyDocCard = new ApplyDocCard(json);
                        setApplyBtn();
                    }

                    @Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						mApplyBtn.setText(ResUtil.getStringRes(R.string.submit));
					}
                });
    }

    private void postDocCard() {
        // This analytics event is chosen by promotion type rather than by category.
        if ("apply_table_card_promotion"
                .equals(mPromotionType)) {
            MobclickAgent.onEvent(myHandler.activity, "Apply_Table_Card_Submit");
        } else if ("apply_name_card_promotion"
                .equals(mPromotionType)) {
            MobclickAgent.onEvent(myHandler.activity, "Apply_Name_Card_Submit");
        }
        // Sends the recipient fields under the keys the endpoint expects; the phone goes as
        // phone_num and the region separately from the address.
        KKHVolleyClient.newConnection(String.format("doctors/%d/applycard/detail/",
                DoctorProfile.getPK()))
                .addParameter("category", category)
                .addParameter("name", mApplyDocCard.getName())
                .addParameter("phone_num", mApplyDocCard.getPhone())
                .addParameter("region", mApplyDocCard.getRegion())
                .addParameter("address", mApplyDocCard.getAddress())
                .doPost(new KKHIOAgent(){

                    @Override
                    public void success(JSONObject json) {
                        // Storing applyBtnText and isEnable keeps the applied, locked state if
                        // setRecipientDetail runs again, for example after returning to this
                        // fragment.
                        applyBtnText = R.string.applied;
                        isEnable = false;
                        mApplyBtn.setText(R.string.applied);
                        mApplyBtn.setEnabled(false);
                        mRecipientsDetailLayout.setEnabled(false);
                        showApplyingSuccessDialog();
                        DoctorProfile doctorProfile = DoctorProfile.getInstance();
                        // When the cached profile has no name, the profile is fetched first, and
                        // launchMission then runs from that request's success instead of here.
                        if (doctorProfile.getName() == null) {
                            getDoctorProfile(null);
                        } else {
                            launchMission();
                        }
                    }
                    
                    @Override
                    public void failure(boolean isTimeout, int errorCode,
                            String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // After the base failure handling, the server's user-facing message is
                        // shown in an alert. Its positive button has an empty listener, and
                        // setSupportCancel(false) is passed.
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(errorMsgToUser);
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                
                            }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler,
                                alert);
                    }
                });
    }

    private void showApplyingSuccessDialog() {
        // Uses the success tips chosen in initCardDetailView, so the message matches the card
        // category.
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setTitle(ResUtil.getStringRes(R.string.applying_success));
        alert.setImageId(R.drawable.overlay_success);
        alert.setMessage(mApplyingSuccessTips);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.finish));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        alert.setSupportCancel(false);
        alert.setLayoutId(R.layout.frag_alert_custom_image);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * The dialog class is passed through to KKHIOAgent with the fragment manager; postDocCard
     * passes null. On success the profile singleton is updated from the response before
     * launchMission reads it.
     */
    void getDoctorProfile(final Class<? extends DialogFragment> dialogFragment) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(
                new KKHIOAgent(getFragmentManager(), dialogFragment) {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        launchMission();
                    }
                });
    }

    private void launchMission() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        List<String> completedMission = doctor.getMissionCompletionList();
        // The APPLY_CARD request object is built only when the doctor's completed-mission list
        // does not already contain APPLY_CARD.
        if (!completedMission.contains("APPLY_CARD")) {
            final String APPLY_CARD = "APPLY_CARD";
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put(APPLY_CARD, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recipients_detail_layout:
                MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Address");
                Fragment fragment = new ApplyCardAddressFragment();
                Bundle bundle = new Bundle();
                // The bundle's address key carries the region and address_detail carries the
                // street address, matching how onEvent maps them back.
                bundle.putString("name", mApplyDocCard.getName());
                bundle.putString("phone_num", mApplyDocCard.getPhone());
                bundle.putString("address", mApplyDocCard.getRegion());
                bundle.putString("address_detail", mApplyDocCard.getAddress());
                bundle.putBoolean("TAG_RECIPIENT_ALLOW_SUBMIT",
                        mApplyDocCard.isAllowSubmit());
                fragment.setArguments(bundle);
                // Added to the back stack so that going back restores this fragment. Its view is
                // then rebuilt and onActivityCreated re-renders from mApplyDocCard.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main, fragment)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.apply_for_free_btn:
                if (category == 1) {
                    MobclickAgent.onEvent(myHandler.activity, "Apply_Name_Card_Submit");
                } else if (category == 2) {
                    MobclickAgent.onEvent(myHandler.activity, "Apply_Table_Card_Submit");
                }
                View layout = SystemServiceUtil.getLayoutInflater().inflate(
                        R.layout.pop_confirm, null);
                ThemeUtil.applyTheme(layout);
                Button sureBtn = (Button) layout.findViewById(R.id.sure);
                Button cancelBtn = (Button) layout.findViewById(R.id.cancel);
                // The popup is focusable, and its OnDismissListener clears mPop whenever it
                // closes.
                mPop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPop.setBackgroundDrawable(new ColorDrawable());
                mPop.setOutsideTouchable(false);
                mPop.showAtLocation(mRecipientsDetailLayout, Gravity.BOTTOM, 0, 0);
                mPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mPop = null;
                    }
                });
                sureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing first runs the dismiss listener, which nulls mPop, so mPop
                        // must not be used after this call in this handler.
                        mPop.dismiss();
                        postDocCard();
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPop.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * The card is updated only when the event carries a non-blank name. The event's address
     * becomes the region and its address detail becomes the street address, mirroring the bundle
     * keys sent to the address fragment.
     */
    public void onEvent(ModifyAddressEvent sEvent) {
        if (StringUtil.isNotBlank(sEvent.getName())) {
            mApplyDocCard.setName(sEvent.getName());
            mApplyDocCard.setPhone(sEvent.getPhoneNum());
            mApplyDocCard.setRegion(sEvent.getAddress());
            mApplyDocCard.setAddress(sEvent.getAddressDetail());
        }
    }

    private void initActionBar() {
        // The left view pops back through MyHandlerManager. The right view opens the edit screen
        // with the same promotion type, so that screen shows the clinic-time row for the same card
        // type.
        getActivity().setTitle(R.string.profile_confirm);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.my_modify_info);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setEnabled(true);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyHandlerManager.fragmentPopBackStack(myHandler);
            }
        });
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Info");
                Fragment fragment = new ApplyCardEditFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PROMOTION_TYPE", mPromotionType);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

}
