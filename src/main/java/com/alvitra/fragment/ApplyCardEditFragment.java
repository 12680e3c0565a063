/*
 * Lets the doctor edit the feature text and clinic-time text of an applied card. The current
 * values are loaded from the card-info endpoint once the activity exists, and both fields are
 * posted back when the action bar's right-hand finish view is tapped; the back stack pops on
 * success. The clinic-time row appears only for the name-card promotion type passed in the
 * arguments. The contact view opens a chat with the service account. If that follower is not
 * cached it is fetched and saved first, and if no local conversation exists one is created on the
 * server before the chat opens.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class ApplyCardEditFragment extends BaseFragment {
    EditText mFeature;
    EditText mOutCallTime;
    LinearLayout mOutCallTimeLayout;
    TextView    mRightView;
    /**
     * Each of these two flags is set by the first text change of its field, so each analytics
     * event is sent at most once per fragment instance.
     */
    boolean isFeatureChanged;
    boolean isClinicTimeChanged;
    TextView mContact;

    /**
     * Read from the PROMOTION_TYPE argument, defaulting to empty so the name-card check in
     * onActivityCreated is false when the key is absent.
     */
    String mPromotionType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set on this fragment; getArguments() is dereferenced without a
        // check.
        mPromotionType = getArguments().getString("PROMOTION_TYPE", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_apply_card_edit, null);
        mFeature = (EditText) view.findViewById(R.id.feature_edit);
        mOutCallTime = (EditText) view.findViewById(R.id.out_call_time_edit);
        mOutCallTimeLayout = (LinearLayout) view.findViewById(R.id.out_call_time_layout);
        mContact = (TextView) view.findViewById(R.id.contact);
        mFeature.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs on any text change, including the setText calls made in
                // getCardInfo when the server values arrive.
                if (!isFeatureChanged) {
                    MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Info_Edit_Feature");
                    isFeatureChanged = true;
                }
            }
        });
        mOutCallTime.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                if (!isClinicTimeChanged) {
                    MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Info_Edit_Clinic");
                    isClinicTimeChanged = true;
                }
            }
        });
        mContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Info_Contact");
				// The service PK identifies the follower whose chat is opened, and it is also used
				// to derive the chat id.
				long servicePK = MyApplication.getInstance().getKKHServicePK();
				Follower patient = FollowerRepository.getFollowerForId(servicePK);
                if (patient != null) {
                	// A null local conversation means it must first be created on the server, so
                	// gotoConversationDetail is told to add it.
                	Conversation cons = ConversationRepository.getConversationByChatId(Message.combinationPatientType(servicePK));
                	 gotoConversationDetail(servicePK, cons == null);
                } else {
                	 getPatientDetail(servicePK);
                }
			}
		});
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the name-card promotion shows the clinic-time row; for other types it keeps its
        // layout visibility.
        if ("apply_name_card_promotion".equals(mPromotionType)) {
            mOutCallTimeLayout.setVisibility(View.VISIBLE);
        }
        // initActionBar assigns mRightView here, which must happen before onResume hands it to
        // KeyboardHideManager.
        initActionBar();
        getCardInfo();      
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(this.getActivity(), 10);
        KeyboardHideManager.addClickableView(this.mRightView, true);
        KeyboardHideManager.addClickableView(this.mContact, true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses mFeature's window token to dismiss any soft keyboard still open when the fragment
        // is destroyed.
        SystemServiceUtil.hideKeyBoard(mFeature.getWindowToken());
    }

    /**
     * Posts the patient and doctor keys to conversations/add/. Only the success path continues to
     * the chat.
     */
    private void postAddConversation(final long servicePK) {
        KKHVolleyClient.newConnection("conversations/add/").addParameter("patient_pk",
                MyApplication.getInstance().getKKHServicePK()).addParameter(
                "doctor_pk", DoctorProfile.getPK()).doPost(new KKHIOAgent(){
            @Override
            public void success(JSONObject json) {
            	// The conversation now exists on the server, so this call opens the chat.
            	gotoConversationDetail(servicePK, false);
            }
        });
    }

    /**
     * A two-pass path: with isAddConversation true it only creates the conversation, and that
     * request's success re-enters here with false, so the chat opens at most once per tap.
     */
    private void gotoConversationDetail(long servicePK, boolean isAddConversation) {
		if (isAddConversation) {
			postAddConversation(servicePK);
		} else {
			// conversation already exists, open it
	    	PauseData pauseData = new PauseData();
	    	// PauseData carries the target activity class and a bundle built from the chat id, and
	    	// MyHandlerManager starts it.
	    	pauseData.setClassName(ConversationDetailActivity.class);    
	    	pauseData.setBundle(ConversationListFragment.getConversationBundle(Message.combinationPatientType(servicePK)));
	    	MyHandlerManager.gotoActivity(myHandler, pauseData);
		}
	}

    private void getPatientDetail(final long patientPk) {
        // The fetched follower is saved locally, so a later contact tap takes the cached branch;
        // after saving, it proceeds exactly as the cached branch does.
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/", patientPk))
                .addParameter("doctor_pk", DoctorProfile.getPK()).doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        Follower patient = new Follower(json);
                        FollowerRepository.saveFollower(patient);
                    	Conversation cons = ConversationRepository.getConversationByChatId(Message.combinationPatientType(patientPk));
                    	gotoConversationDetail(patientPk, cons == null);
                    }
                });
    }

    private void getCardInfo() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/applycard/detail/cardinfo/", 
                DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // optString yields an empty string for a missing key, and any value
                // StringUtil.isNotBlank rejects is also replaced by an empty string before
                // display.
                mFeature.setText(StringUtil.isNotBlank(json.optString("feature")) ? json.optString("feature") : "");
                mOutCallTime.setText(StringUtil.isNotBlank(json.optString("clinic_time")) ? json.optString("clinic_time") : "");
            }
        });
    }

    private void postModifiedInfo() {
        MobclickAgent.onEvent(myHandler.activity, "Apply_Edit_Info_Done");
        // Both fields are sent as they are typed. The agent receives the fragment manager and the
        // LoadingDialog class, and on success a toast is shown and the back stack is popped.
        KKHVolleyClient.newConnection(String.format("doctors/%d/applycard/detail/cardinfo/", 
                DoctorProfile.getPK())).addParameter("feature", mFeature.getText().toString())
                .addParameter("clinic_time", mOutCallTime.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        ToastUtil.showMidLong(myHandler.activity, "修改成功");
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                    }
                });
    }

    private void initActionBar() {
        // The left and right views come from the activity's layout, not this fragment's view. The
        // left view pops the back stack without posting any edits.
        getActivity().setTitle(R.string.modify_info);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.finish);
        mRightView.setVisibility(View.VISIBLE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postModifiedInfo();
            }
        });
    }
}
