/*
 * Shows one patient's detail header for the logged-in doctor, with name or alias, demographics,
 * fee badge, tags, private remark, album count, visit plan and action buttons. The patient record
 * is first read from the local repository in onCreate, then fetched from the server by
 * getPatientDetail, saved back and drawn by bindPatient. The doctor's remark (text, tag list,
 * photo count) is fetched separately into mDoctorRemark and drawn by bindDoctorRemarkData. The
 * click handlers set up in initView open activities or swap fragments into R.id.main, passing the
 * patient pk. onActivityResult and the onEvent handlers re-fetch or rebind after edits made
 * elsewhere, and onDestroy posts a list-update event.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.FreeCallActivity;
import com.alvitra.activity.PatientSettingsActivity;
import com.alvitra.activity.PictureAlbumActivity;
import com.alvitra.activity.SinglePicGalleryActivity;
import com.alvitra.activity.TagChooseActivity;
import com.alvitra.activity.TransferPatientPreviewActivity;
import com.alvitra.activity.VisitPlanActivity;
import com.alvitra.activity.VisitTemplatesActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.SendVisitTemplateEvent;
import com.alvitra.event.UpdatePatientDetailEvent;
import com.alvitra.event.UpdatePatientListEvent;
import com.alvitra.event.UpdatePatientRemarkEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorRemark;
import com.alvitra.model.PauseData;
import com.alvitra.model.Tag;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class PatientDetailFragment extends BaseFragment {


    /**
     * View references are filled in onCreateView and are only valid after it runs, which is why
     * all binding and listener setup waits for onActivityCreated.
     */
    RoundedImageView mAvatarView;
    //医生个人备注
    TextView mRemarkEdit;
    View mRemarkView;
    View mTagsLayout;
    View mAlbumLayout;
    Button mBeginAFreeCallBtn;
    View mVisitPlanLayout;
    FlowLayout mFlowLayout;

    TextView mImageCountShow;
    TextView mNameView;
    TextView mRemarkNameView;
    TextView mVisitPlanNameView;
    TextView mSexAndAgeAndRegionView;
    TextView mRemarkNameAddView;
    ImageView mRemarkNameEditView;

    Button mSendMessageBtn;
    Button mRemind2FollowBtn;
    ImageView mBadgeImage;

    /**
     * Starts as the locally cached Follower and is replaced by the saved server copy each time
     * getPatientDetail succeeds; every click handler and bindPatient read this field, so they see
     * the latest copy.
     */
    Follower patient;
    long mPatientId;
    /**
     * Stays null until the first doctor-remark request succeeds; the remark click handler checks
     * it, and onActivityCreated uses it to decide whether a new request is needed.
     */
    DoctorRemark mDoctorRemark;

    /**
     * Pks of the tags currently drawn in mFlowLayout, rebuilt on each bindDoctorRemarkData call
     * and handed to the tag chooser through the application session.
     */
    ArrayList<Long> mTagIdsAlreadyExisting = new ArrayList<Long>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "PATIENT_PK" argument is required; the caller must set arguments before the fragment
        // is added, because getArguments() is dereferenced directly.
        mPatientId = getArguments().getLong("PATIENT_PK");
        // Loading the cached record here gives the click handlers and initial binding a patient
        // object before the network fetch returns.
        patient = FollowerRepository.getFollowerForId(mPatientId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout params from the XML are not
        // applied against the container.
        View view = inflater.inflate(R.layout.patient_header, null);

        mTagsLayout = view.findViewById(R.id.tags_layout);
        mAvatarView = (RoundedImageView) view.findViewById(R.id.avatar);
        mNameView = (TextView) view.findViewById(R.id.name_show);
        mFlowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        mRemarkNameView = (TextView) view.findViewById(R.id.remark_name_show);
        mSexAndAgeAndRegionView = (TextView) view.findViewById(R.id.sex_and_age_and_region_show);
        mRemarkNameAddView = (TextView) view.findViewById(R.id.remark_name_add);
        mRemarkNameEditView = (ImageView) view.findViewById(R.id.remark_name_edit);
        mRemarkView = view.findViewById(R.id.remark_ll);
        mRemarkEdit = (TextView) view.findViewById(R.id.remark_edit);
        mSendMessageBtn = (Button) view.findViewById(R.id.send_message_btn);
        mBeginAFreeCallBtn = (Button) view.findViewById(R.id.begin_a_free_call_btn);
        mAlbumLayout = view.findViewById(R.id.album_layout);
        mImageCountShow = (TextView) view.findViewById(R.id.image_count_show);
        mRemind2FollowBtn = (Button) view.findViewById(R.id.remind_2_follow);
        mBadgeImage = (ImageView) view.findViewById(R.id.badge_img);

        mVisitPlanLayout = view.findViewById(R.id.visit_plan_layout);
        mVisitPlanNameView = (TextView) view.findViewById(R.id.visit_plan_name_tv);

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar views belong to the activity, so this must run after the activity's views
        // exist, not in onCreateView.
        initActionBarView();
        initView();//处理控件点击事件

        // The patient detail is always re-fetched here, including when the view is recreated on
        // return from the back stack.
        getPatientDetail();

        // When this fragment comes back from the back stack its instance survives, so a remark
        // fetched earlier is rebound from memory instead of requesting it again.
        if (mDoctorRemark != null) {
            bindDoctorRemarkData();

        } else {
            getDoctorRemark();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any activity started from this fragment that returns
        // RESULT_OK triggers a remark refresh; in the shown code only the tag chooser (request
        // 100) uses startActivityForResult.
        if (resultCode == Activity.RESULT_OK) {
            getDoctorRemark();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Posted on destroy so any subscriber, such as a patient list, can reload after alias, tag
        // or remark changes made on this screen.
        eventBus.post(new UpdatePatientListEvent());
    }

    private void initView() {
        mTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Tag_Click");
                Intent intent = new Intent(getActivity(), TagChooseActivity.class);
                intent.putExtra("PATIENT_PK", mPatientId);
                // The list is passed by reference through the session; because
                // bindDoctorRemarkData later replaces the field with a new list, the chooser keeps
                // the list as it was at click time.
                MyApplication.getInstance().session.put("TAG_TAG_IDS_ALREADY_EXISTING", mTagIdsAlreadyExisting);
                startActivityForResult(intent, 100);
            }
        });
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Header_Pic_Click");
                // The full-size viewer opens only when the patient has a non-blank picture URL;
                // otherwise the click only logs the analytics event.
                if (StringUtil.isNotBlank(patient.getPicUrl())) {
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                    Intent intent = new Intent(getActivity(), SinglePicGalleryActivity.class);
                    intent.putExtra("PATIENT_DETAIL_PIC", patient.getPicUrl());
                    startActivity(intent);
                }
            }
        });
        mRemarkNameAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoEditAliasFragment();
            }
        });
        mRemarkNameEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoEditAliasFragment();
            }
        });
        mRemarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the remark request succeeds are ignored, because the editor is
                // seeded with the current remark text.
                if(mDoctorRemark != null) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Remark_Change");
                    Fragment fragment = new DoctorRemarkFragment();
                    Bundle args = new Bundle();
                    args.putLong("PATIENT_PK", patient.getId());
                    args.putString("PATIENT_REMARK", mDoctorRemark.getRemark());
                    fragment.setArguments(args);
                    // addToBackStack keeps this fragment instance alive, so pressing back returns
                    // here with mDoctorRemark still set.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
        mSendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Send_Message");
                // Looks up the local conversation by the chat id built from the patient pk; if
                // none exists, one is first created on the server before navigating.
                Conversation conversation = ConversationRepository.getConversationByChatId(Message.combinationPatientType(mPatientId));
                if (conversation == null) {
                    postConversationAdd();
                } else {
                    gotoConversationDetail();
                }
            }
        });
        mBeginAFreeCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCallFreeFragment();
            }
        });
        mAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Patient_Album_Clicked");
                //跳到相册
                Intent intent = new Intent(getActivity(), PictureAlbumActivity.class);
                intent.putExtra("PATIENT_PK", mPatientId);
                startActivity(intent);
            }
        });


        mRemind2FollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_Profile_Remind");
                remind2FollowMe();
            }
        });
        mVisitPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A template pk of 0 means no visit plan is assigned, so the template list opens
                // in create-for-patient mode; otherwise the existing plan opens with its template
                // pk.
                if (0 == patient.getTemplatePk()) {
                    Intent intent = new Intent(getActivity(), VisitTemplatesActivity.class);
                    intent.putExtra("arg_edit_type", "edit_type_create_4_patient");
                    intent.putExtra("arg_patient_pk", mPatientId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), VisitPlanActivity.class);
                    intent.putExtra("arg_patient_pk", mPatientId);
                    intent.putExtra("arg_template_pk", patient.getTemplatePk());
                    startActivity(intent);
                }
            }
        });
    }

    private void remind2FollowMe() {
        // POSTs with no body parameters; only the success toast is handled here, and failures are
        // left to the agent's default handling.
        KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/remind_follow/", DoctorProfile.getPK(), mPatientId))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        ToastUtil.showMidShortView(R.drawable.tick_white, R.string.sms_notify_already);
                    }
                });
    }

    private void checkIsTransferAvailable() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/check_available/", DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientId)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // optBoolean yields false when "available" is missing, so a response
                        // without the key is treated as not available.
                        boolean isTransferAvailable = json.optBoolean("available");
                        if (isTransferAvailable) {
                            Intent intent = new Intent(myHandler.activity, TransferPatientPreviewActivity.class);
                            intent.putExtra("PATIENT_PK", mPatientId);
                            startActivity(intent);
                        } else {
                            String errorMsgToUser = json.optString("error_msg");

                            // A blank error message shows nothing, so the click ends silently; a
                            // non-blank one shows a non-cancelable dialog whose button listener
                            // adds no action of its own.
                            if (StringUtil.isNotBlank(errorMsgToUser)) {
                                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                                alert.setMessage(errorMsgToUser);
                                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                alert.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, alert);
                            }
                        }
                    }
                });
    }

    private void gotoEditAliasFragment() {
        MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Alias_Open");
        Fragment fragment = new EditRemarkNameFragment();
        Bundle args = new Bundle();
        // The current alias is passed only when it differs from the real name, so the editor
        // starts empty when the alias is absent or merely repeats the name.
        if (!patient.getName().equals(patient.getAlias())) {
            args.putString("PATIENT_ALIAS", patient.getAlias());
        }
        args.putLong("PATIENT_PK", patient.getId());
        fragment.setArguments(args);
        MyHandlerManager.gotoFragment(myHandler, R.id.main, fragment);
    }

    private void goToCallFreeFragment() {
        MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Phone_Call");
        Intent intent = new Intent(getActivity(), FreeCallActivity.class);
        intent.putExtra("PATIENT_PK", patient.getId());
        intent.putExtra("PATIENT_NAME", patient.getName());
        intent.putExtra("PATIENT_MOBILE", patient.getPhoneNum());
        intent.putExtra("PATIENT_PIC_URL", patient.getPicUrl());
        startActivity(intent);
    }

    private void initActionBarView() {
        getActivity().setTitle(R.string.patients_detail);

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        // The back arrow finishes the whole host activity rather than popping a fragment.
        mLeftView.setOnClickListener(v -> MyHandlerManager.finishActivity(myHandler));

        ImageView mRightView = (ImageView) getActivity().findViewById(R.id.right);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setImageResource(R.drawable.patient_detail_more);
        mRightView.setOnClickListener(v -> goToPatientSettings());
    }

    //跳到 个人资料页
    private void goToPatientSettings() {
        Intent intent = new Intent(getActivity(), PatientSettingsActivity.class);
        intent.putExtra("PATIENT_PK", mPatientId);
        startActivity(intent);
    }

    private void getPatientDetail() {
        // The path carries the patient pk, and the doctor pk goes as a query parameter; a
        // LoadingDialog is shown through the fragment manager while the request runs.
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/", mPatientId))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The saved Follower returned by the repository replaces the field, so
                        // later reads use the persisted server copy.
                        patient = FollowerRepository.saveFollower(new Follower(json));
                        bindPatient();
                    }
                });
    }

    private void bindPatient() {
        // Stays empty when a new patient has no distinct alias and no phone number longer than 7
        // characters, so the header and avatar placeholder then get an empty name.
        String patientName = "";

        // For new patients the phone number stands in for the real name: with no distinct alias
        // the hyphenated phone is the main title; otherwise the alias is the title and the phone
        // appears under it.
        if (patient.isNewPatient()) {
            if (StringUtil.isBlank(patient.getAlias()) || patient.getAlias().equals(patient.getName())) {
                if (StringUtil.isNotBlank(patient.getPhoneNum()) && patient.getPhoneNum().length() > 7) {
                    // Example: "13812345678" becomes "138-1234-5678". The insert at 7 goes first
                    // so that offset 3 still points at the original position. Both branches use
                    // the same length guard.
                    patientName = new StringBuilder(patient.getPhoneNum()).insert(7, "-").insert(3, "-").toString();
                }
                mNameView.setVisibility(View.GONE);
            } else {
                patientName = patient.getAlias();
                if (StringUtil.isNotBlank(patient.getPhoneNum()) && patient.getPhoneNum().length() > 7) {
                    // As above, only a phone number longer than 7 characters is hyphenated and
                    // shown here.
                    String phoneNum = new StringBuilder(patient.getPhoneNum()).insert(7, "-").insert(3, "-").toString();
                    mNameView.setText(String.format(ResUtil.getStringRes(R.string.real_phone), phoneNum));
                }
            }
        } else {
            // For existing patients the alias, when present and different from the name, becomes
            // the title and the real name is shown beneath it; otherwise the name is the title and
            // the secondary line is hidden.
            if (StringUtil.isBlank(patient.getAlias()) || patient.getAlias().equals(patient.getName())) {
                patientName = patient.getName();
                mNameView.setVisibility(View.GONE);
            } else {
                patientName = patient.getAlias();
                mNameView.setText(String.format(ResUtil.getStringRes(R.string.real_name), patient.getName()));
            }
        }

        // A blank template title leaves the visit plan text as it already was.
        if (StringUtil.isNotBlank(patient.getTemplateTitle())) {
            mVisitPlanNameView.setText(patient.getTemplateTitle());
        }

        mRemarkNameView.setText(patientName);

        // getIsCharge returns a Boolean that may be null, so null is treated like false and hides
        // the badge; a charge amount of 0 picks the free badge, any other amount the special-fee
        // badge.
        if (patient.getIsCharge() != null && patient.getIsCharge()) {
            mBadgeImage.setVisibility(View.VISIBLE);
            if (patient.getChargeAmount() == 0) {
                mBadgeImage.setImageResource(R.drawable.badge_fee_free);
            } else {
                mBadgeImage.setImageResource(R.drawable.badge_fee_special);
            }
        } else {
            mBadgeImage.setVisibility(View.GONE);
        }

        // The avatar loads from the picture URL, with a round placeholder drawn from the displayed
        // name, so the placeholder follows the alias or formatted phone chosen above.
        ImageManager.imageLoader(patient.getPicUrl(), mAvatarView, BitmapUtil.createCircularImageByName(patientName, mAvatarView));

        // Uses the same alias test as the title logic: "add" shows when there is no distinct
        // alias, "edit" when there is one.
        if (patient.getAlias() == null || StringUtil.isBlank(patient.getAlias()) || patient.getAlias().equals(patient.getName())) {
            mRemarkNameAddView.setVisibility(View.VISIBLE);
            mRemarkNameEditView.setVisibility(View.GONE);
        } else {
            mRemarkNameAddView.setVisibility(View.GONE);
            mRemarkNameEditView.setVisibility(View.VISIBLE);
        }
        // Fields are joined with single spaces as returned, with no check for missing values.
        mSexAndAgeAndRegionView.setText(patient.getSex() + " " + patient.getAge() + " " + patient.getRegion());

        setBtnLayoutVisibility();
    }

    private void setBtnLayoutVisibility() {
        // A blocked patient gets no action buttons at all; a new patient can be called or reminded
        // to follow but not messaged; any other patient can be messaged or called.
        if (patient.getIsBlock()) {
            mSendMessageBtn.setVisibility(View.GONE);
            mBeginAFreeCallBtn.setVisibility(View.GONE);
            mRemind2FollowBtn.setVisibility(View.GONE);
        } else if (patient.isNewPatient()) {
            mSendMessageBtn.setVisibility(View.GONE);
            mRemind2FollowBtn.setVisibility(View.VISIBLE);
            mBeginAFreeCallBtn.setVisibility(View.VISIBLE);
        } else {
            mSendMessageBtn.setVisibility(View.VISIBLE);
            mRemind2FollowBtn.setVisibility(View.GONE);
            mBeginAFreeCallBtn.setVisibility(View.VISIBLE);
        }
    }


    private void getDoctorRemark() {
        // Uses %s with the numeric pks, giving the same decimal text as %d; the response fills a
        // new DoctorRemark that replaces the old one.
        KKHVolleyClient.newConnection(String.format("doctors/%s/followers/%s/doctorremark/", DoctorProfile.getPK(), mPatientId))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        mDoctorRemark = new DoctorRemark(json);
                        bindDoctorRemarkData();
                    }
                });
    }

    private void bindDoctorRemarkData() {
        // The photo count is formatted with a unit suffix appended directly after the number.
        mImageCountShow.setText(String.format("%s张", mDoctorRemark.getAlbumPhotosCount()));

        // A blank remark does not overwrite the text view, so it keeps whatever text it already
        // shows.
        if (StringUtil.isNotBlank(mDoctorRemark.getRemark())) {
            mRemarkEdit.setText(mDoctorRemark.getRemark());
        }

        // Both the id list and the flow layout are rebuilt from scratch, so repeated binds after
        // events or refetches never duplicate tag chips.
        mTagIdsAlreadyExisting = new ArrayList<Long>();
        mFlowLayout.removeAllViews();
        for (Tag tag : mDoctorRemark.getTagList()) {
            mFlowLayout.addView(SystemServiceUtil.addTextView(R.layout.tag_name_conversation_item, tag.getName(), 7));

            mTagIdsAlreadyExisting.add(tag.getPk());
        }
    }

    private void postConversationAdd() {
        KKHVolleyClient.newConnection("conversations/add/")
                .addParameter("patient_pk", mPatientId)
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Navigation waits for the server to confirm that the conversation was
                        // created, so the detail screen opens on an existing conversation.
                        gotoConversationDetail();
                    }
                });
    }

    private void gotoConversationDetail() {
        PauseData pauseData = new PauseData();
        pauseData.setClassName(ConversationDetailActivity.class);
        // Uses the chat id stored on the patient record rather than the id built from the pk in
        // the send-message handler.
        pauseData.setBundle(ConversationListFragment.getConversationBundle(patient.getChatId()));
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    //修改简介 医生个人备注
    public void onEvent(UpdatePatientRemarkEvent event) {
        // Updates the in-memory remark with the edited text and redraws, without a network
        // request.
        mDoctorRemark.setRemark(event.getRemark());
        bindDoctorRemarkData();
    }

    /**
     * Reloads the patient from the local repository rather than the server, so it reflects
     * whatever the sender saved there.
     */
    public void onEvent(UpdatePatientDetailEvent event) {
        patient = FollowerRepository.getFollowerForId(mPatientId);
        bindPatient();
    }

    /**
     * After a visit template is sent, the patient is fetched again from the server so fields such
     * as the template title and pk are refreshed before the next visit-plan click.
     */
    public void onEvent(SendVisitTemplateEvent event) {
        getPatientDetail();
    }

}
