/*
 * Second step of creating an MDT request: takes the patient details from the launching intent and
 * lets the user build a list of up to five invitation rows, each with a hospital and department
 * and a free-text remark. Tapping a row's hospital area records that row in mInvitation and opens
 * FindDoctorByHospitalActivity. The choice comes back through onEvent, which writes it into that
 * recorded invitation, so a row click must come before the event. On commit, checkData requires
 * the protocol tick and at least one complete row. postCreateDoctorMDT then sends the complete
 * rows, and on success saves a local chat message and opens the main screen with the conversation
 * on top.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.MDTSelectHospitalAndDepartmentEvent;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.MDTInvitation;
import com.alvitra.utility.JSONUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the back button, add-row, protocol link, protocol tick and commit clicks; each row's
 * own controls get listeners in DoctorItem.prepareView.
 */
public class ReleaseMDTSecondStepActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Passed as the SOURCE extra when opening the hospital and department picker, so that screen
     * knows the request comes from here.
     */
    public static final String SELECT_HOSPITAL_AND_DEPARTMENT = "select_hospital_and_department";

    public static final String ARG_PATIENT_NAME = "arg_patient_name";
    public static final String ARG_PATIENT_PK = "arg_patient_pk";
    public static final String ARG_PATIENT_AGE = "arg_patient_age";
    public static final String ARG_PATIENT_SEX = "arg_patient_sex";
    public static final String ARG_PATIENT_PHONE_NUM = "arg_patient_phone_num";
    public static final String ARG_PHOTOS = "arg_photos";
    public static final String ARG_DESEASE_INTRO = "arg_desease_intro";
    /**
     * Checked against the full row count, which includes the first, undeletable row, so at most
     * five rows can exist.
     */
    public static final int MAX_DOCTOR_COUNT = 5;//邀请医生最大人数

    ImageView mProtocolImg;
    /**
     * The commit button's enabled state is kept in step with this flag, and checkData checks it
     * again before posting.
     */
    boolean mIsProtocolSelect = true;

    ListView mListView;
    Button mCommitBtn;

    /**
     * The adapter wraps this same collection, so every add or remove must be followed by
     * notifyDataSetChanged and getListViewHeight for the screen to match.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    String mPatientName;
    long mPatientPk;
    String mPatientAge;
    String mPatientSex;
    String mPatientPhoneNum;
    String mDeseaseIntro;
    ArrayList<Integer> mPhotoPkList;
    /**
     * The invitation whose hospital and department choice is pending; it stays null until a row's
     * hospital area is tapped, and a later tap on another row replaces it.
     */
    MDTInvitation mInvitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_release_mdt_second_step);
        initData();
        // Runs after setContentView because it looks up the title and back views in the inflated
        // layout.
        initActionBar();
        initViews();
    }

    private void initData() {
        mPatientName = getIntent().getStringExtra(ARG_PATIENT_NAME);
        // A missing pk becomes 0, which later gives the chat id "pat_0".
        mPatientPk = getIntent().getLongExtra(ARG_PATIENT_PK, 0);
        mPatientAge = getIntent().getStringExtra(ARG_PATIENT_AGE);
        mPatientSex = getIntent().getStringExtra(ARG_PATIENT_SEX);
        mPatientPhoneNum = getIntent().getStringExtra(ARG_PATIENT_PHONE_NUM);
        mDeseaseIntro = getIntent().getStringExtra(ARG_DESEASE_INTRO);
        // Stays null if the extra is absent, and is passed as is to JSONUtil when posting.
        mPhotoPkList = getIntent().getIntegerArrayListExtra(ARG_PHOTOS);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("想邀请的专家");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mCommitBtn = (Button) findViewById(R.id.commit_btn);

        mProtocolImg = (ImageView) findViewById(R.id.qpgjk_protocol_img);
        mIsProtocolSelect = true;
        mProtocolImg.setImageResource(R.drawable.tick_selected_icon);
        mCommitBtn.setEnabled(true);

        // The first row is built with the true flag, so prepareView hides its delete control and
        // the list can never be emptied.
        mItems.addItem(new DoctorItem(new MDTInvitation(true)));
        mListView.setAdapter(mAdapter);
        getListViewHeight(mListView);
        mCommitBtn.setOnClickListener(this);
        findViewById(R.id.add_doctor_btn).setOnClickListener(this);

        findViewById(R.id.qpgjk_protocol).setOnClickListener(this);
        mProtocolImg.setOnClickListener(this);
    }

    /**
     * Despite its name, returns nothing: it inflates every row through the adapter, measures each
     * one and sets the list's height to their sum, so all rows show at full height. For example,
     * three rows measuring 120 px each give a height of 360. An empty adapter gives height 0, and
     * a null adapter leaves the height unchanged.
     */
    public void getListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    View.MeasureSpec.AT_MOST);
            int totalHeight = 0;
            if (listAdapter.getCount() > 0) {
                for (int idx = 0; idx < listAdapter.getCount(); ++idx) {
                    View listItem = listAdapter.getView(idx, null,
                            listView);
                    // Each freshly inflated row gets wrap-content layout params before measuring,
                    // so measure has params to work from.
                    listItem.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
            params.height = totalHeight;
            listView.setLayoutParams(params);

        }
    }

    /**
     * Binds one MDTInvitation to a row view, keeping a ViewHolder in the view's tag so a reused
     * view keeps its looked-up children and its current remark watcher.
     */
    class DoctorItem
            extends GenericListItem<MDTInvitation> {

        static final int LAYOUT = R.layout.item_4_add_mdt_doctor;

        class ViewHolder {
            View hospitalAndDepartmentLayout;
            TextView hospitalAndDepartmentView;
            EditText remarkView;
            View deleteView;
            View deleteBtn;
            TextWatcher remarkWatcher;

            public ViewHolder(View view) {
                hospitalAndDepartmentLayout = view.findViewById(R.id.hospital_and_department_layout);
                hospitalAndDepartmentView = (TextView) view.findViewById(R.id.hospital_and_department_tv);
                remarkView = (EditText) view.findViewById(R.id.remark_et);
                deleteView = view.findViewById(R.id.delete_layout);
                deleteBtn = view.findViewById(R.id.delete_btn);

                // Storing the holder in the tag lets the next bind of a recycled view find it,
                // together with the watcher it must remove.
                view.setTag(this);
            }
        }

        public DoctorItem(MDTInvitation invitation) {
            super(invitation, LAYOUT, true);  // Set true here to allow this item to respond to clicks
        }

        @Override
        public boolean isInteractive() {
            return true;  // Set this to true to allow the item to respond to clicks
        }

        @Override
        public void prepareView(final View view) {
            super.prepareView(view);
            final MDTInvitation invitation = this.getData();

            ViewHolder holder = null;
            // Any view without a ViewHolder tag gets a new holder, which also tags the view.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // Only the first row hides the delete control, so it cannot be removed.
            if (invitation.isFirst()) {
                holder.deleteView.setVisibility(View.GONE);
            } else {
                holder.deleteView.setVisibility(View.VISIBLE);
            }

            // Both names must be present for the row to count as chosen; otherwise the gray
            // placeholder is shown.
            if (StringUtil.isNotBlank(invitation.getHospitalName())
                    && StringUtil.isNotBlank(invitation.getDepartmentName())) {
                holder.hospitalAndDepartmentView.setText(invitation.getHospitalName() + " | " + invitation.getDepartmentName());
                holder.hospitalAndDepartmentView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
            } else {
                holder.hospitalAndDepartmentView.setText("医院 | 科室");
                holder.hospitalAndDepartmentView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }
            // Without this removal, the setText below would fire the old watcher and copy this
            // invitation's remark into the invitation the view showed before.
            if (holder.remarkWatcher != null) {
                holder.remarkView.removeTextChangedListener(holder.remarkWatcher);
            }
            holder.remarkView.setText(invitation.getRemark());

            holder.hospitalAndDepartmentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records this row as the target for onEvent before the picker opens.
                    mInvitation = invitation;
                    Intent intent = new Intent(ReleaseMDTSecondStepActivity.this,
                            FindDoctorByHospitalActivity.class);
                    intent.putExtra("SOURCE", SELECT_HOSPITAL_AND_DEPARTMENT);
                    startActivity(intent);
                }
            });

            final DoctorItem item = this;
            holder.deleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a row changes the adapter's data, so the list is refreshed and
                    // resized at once.
                    mItems.removeItem(item);
                    mAdapter.notifyDataSetChanged();
                    getListViewHeight(mListView);
                }
            });

            // The previous bind's watcher is removed before setText above, and a new one for this
            // invitation is added here, so typing updates only the invitation bound now.
            holder.remarkWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change overwrites the remark with the field's full current text.
                    invitation.setRemark(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.remarkView.addTextChangedListener(holder.remarkWatcher);
        }
    }

    /**
     * The dialog is shown through the handler helper rather than directly, and has only a single
     * positive button.
     */
    private void showAlertDialog(String content) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(content);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.add_doctor_btn:
                // With five rows already present the alert is shown and nothing is added.
                if (mItems.count() >= MAX_DOCTOR_COUNT) {
                    showAlertDialog("最多只能添加" + MAX_DOCTOR_COUNT + "名医生");
                } else {
                    mItems.addItem(new DoctorItem(new MDTInvitation(false)));
                    mAdapter.notifyDataSetChanged();
                    getListViewHeight(mListView);
                }
                break;
            // The flag, the tick icon and the commit button's enabled state are always switched
            // together.
            case R.id.qpgjk_protocol_img:
                if (mIsProtocolSelect) {
                    mIsProtocolSelect = false;
                    mProtocolImg.setImageResource(R.drawable.tick_unselected_icon);
                    mCommitBtn.setEnabled(false);
                } else {
                    mIsProtocolSelect = true;
                    mProtocolImg.setImageResource(R.drawable.tick_selected_icon);
                    mCommitBtn.setEnabled(true);
                }
                break;
            case R.id.qpgjk_protocol:
                Intent protocolIntent = new Intent(this, BaseWebViewActivity.class);
                protocolIntent.putExtra("arg_title", "线上会诊用户协议");
                // The protocol page address is built over HTTPS from the application's configured
                // host and port.
                String protocol_url = String.format("https://%s:%s/wap/mdt/applications/protocol/", MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort());
                protocolIntent.putExtra("arg_url", protocol_url);
                startActivity(protocolIntent);
                break;
            case R.id.commit_btn:
                if (checkData()) {
                    postCreateDoctorMDT();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Incomplete rows do not block the commit; one complete row is enough. For example, rows (A |
     * X) and an empty row pass, and getInvitationList then sends only the first. The protocol is
     * checked first, so its alert takes priority.
     */
    private boolean checkData() {
        boolean isData = false;
        if (!mIsProtocolSelect) {
            showAlertDialog("未同意青苹果线上会诊用户协议~");
            return false;
        }
        for (int i = 0; i < mItems.count(); i++) {
            MDTInvitation invitation = (MDTInvitation) mItems.getItem(i).getData();
            if (StringUtil.isNotBlank(invitation.getDepartmentName())
                    && StringUtil.isNotBlank(invitation.getHospitalName())) {
                isData = true;
            }
        }
        if (!isData) {
            showAlertDialog("请填写所需医生医院和科室~");
            return false;
        }
        return true;
    }

    /**
     * Uses the same filter as checkData, so only rows with both a hospital and a department are
     * sent. If building a row's JSON fails, that row is silently skipped.
     */
    private JSONArray getInvitationList() {
        JSONArray array = new JSONArray();
        if (mItems.count() > 0) {
            for (int i = 0; i < mItems.count(); i++) {
                MDTInvitation invitation = (MDTInvitation) mItems.getItem(i).getData();
                if (StringUtil.isNotBlank(invitation.getDepartmentName())
                        && StringUtil.isNotBlank(invitation.getHospitalName())) {
                    try {
                        JSONObject invitationObj = new JSONObject();
                        invitationObj.put("type", "name");
                        invitationObj.put("hospital_name", invitation.getHospitalName());
                        invitationObj.put("department_name", invitation.getDepartmentName());
                        // With org.json, putting a null remark removes the key, so rows without a
                        // remark are sent without "remark".
                        invitationObj.put("remark", invitation.getRemark());

                        array.put(invitationObj);
                    } catch (Exception e) {

                    }
                }
            }
        }
        return array;
    }

    /**
     * Stores a pending-MDT message in the chat with id "pat_" plus the patient pk; for example, pk
     * 42 gives "pat_42". This is the same id handed to the conversation screen, so the message
     * appears there.
     */
    private void saveMDTToLocalDB(String mPk, String doctorName, String doctorTitle, String url) {
        String chatId = "pat_" + mPatientPk;
        Message message = new Message();
        message.setText("[名义会诊待支付]");
        message.setMpk(mPk);
        message.setMessageType(Message.MessageType.MDT);
        message.setChatId(chatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(chatId);
        message.setStatus(8);
        Date date = new Date();
        // The timestamp is stored in seconds, and integer division truncates; for example, 5,500
        // ms becomes 5.
        long time = date.getTime() / 1000;
        message.setTs(time);

        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("doctor_name", doctorName);
            dataObj.put("doctor_title", doctorTitle);
            dataObj.put("url", url);
        } catch (JSONException e) {

        }
        // If a put failed, the data string holds only the fields added before the failure.
        message.setData(dataObj.toString());

        // The id returned by the repository is copied back onto the message object.
        long _id = MessageRepository.saveMessage(message);
        message.setId(_id);
    }

    private void postCreateDoctorMDT() {
        // The path is filled with the signed-in doctor's pk. The patient fields and both lists are
        // sent as parameters, and the invitation list holds only complete rows.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/mdt/create/", DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientPk)
                .addParameter("patient_name", mPatientName)
                .addParameter("patient_age", mPatientAge)
                .addParameter("patient_sex", mPatientSex)
                .addParameter("patient_phone_num", mPatientPhoneNum)
                .addParameter("disease_intro", mDeseaseIntro)
                .addParameter("photo_pk_list", JSONUtil.convertSimpleList2JSONArray(mPhotoPkList))
                .addParameter("invitation_list", getInvitationList())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // optString yields an empty string for any field missing from the reply,
                        // so the local message still saves.
                        String mPk = json.optString("mpk");
                        String doctorName = json.optString("doctor_name");
                        String doctorTitle = json.optString("doctor_title");
                        String url = json.optString("url");
                        saveMDTToLocalDB(mPk, doctorName, doctorTitle, url);

                        Intent intent = new Intent(ReleaseMDTSecondStepActivity.this, MainActivity.class);
                        // Selects tab 0 of the main screen.
                        intent.putExtra("TAG_CURRENT_TAB_ID", 0);
                        Intent finIntent = new Intent(MyApplication.getInstance().getApplicationContext(),
                                ConversationDetailActivity.class);
                        finIntent.putExtra("CHAT_ID", "pat_" + mPatientPk);
                        // startActivities puts the last intent on top, so the conversation shows
                        // first and Back leads to the main screen; finish removes this screen from
                        // the stack.
                        Intent[] intents = new Intent[]{intent, finIntent};
                        startActivities(intents);
                        finish();
                    }
                });
    }

    /**
     * Precondition: a row's hospital area must have been tapped first, or mInvitation is null. The
     * adapter refresh rebinds the rows so the chosen names appear, and the height is recomputed.
     */
    public void onEvent(MDTSelectHospitalAndDepartmentEvent event) {
        mInvitation.setHospitalName(event.getHospitalName());
        mInvitation.setDepartmentName(event.getDepartmentName());

        mAdapter.notifyDataSetChanged();
        getListViewHeight(mListView);
    }

}
