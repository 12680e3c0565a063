/*
 * Lets the doctor finish setting up a newly added patient with an alias, tags and a remark, or
 * skip straight to the patient's details. The phone number and patient pk arrive as fragment
 * arguments. The doctor's existing remark and tags are fetched once the activity is created,
 * cached in mDoctorRemark, and rendered by bindDoctorRemarkData. Tags are chosen in
 * TagChooseActivity, and an OK result triggers a fresh fetch; the remark is edited in
 * DoctorRemarkFragment and returns through onEvent. Save is enabled only when there is an alias, a
 * non-blank remark or at least one tag, and it posts just the alias before opening the patient's
 * details.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.TagChooseActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePatientRemarkEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorRemark;
import com.alvitra.model.Tag;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class AddPatientInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null until getDoctorRemark succeeds. onEvent dereferences it; the rename watcher and the
     * remark click check it first.
     */
    DoctorRemark mDoctorRemark;

    TextView mPhoneNumberView;
    EditText mRename;
    RelativeLayout mLable;
    RelativeLayout mRemark;
    Button mStoreButton;
    //存放标签
    FlowLayout mFlowLayout;
    //存放已设标签id
    ArrayList<Long> mTagIdsAlreadyExisting;
    LinearLayout mRemarkView;
    TextView mRemarkEdit;
    /**
     * Hyphen-free copy of mPhoneNumString, e.g. "123-4567-8901" becomes "12345678901".
     */
    String mPhoneNum;
    /**
     * The number as received, still hyphenated; bindData shows it in the header text.
     */
    String mPhoneNumString;
    long mPatientPk;
    TextView mRightView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.frag_add_patient_info, null);
        initActionBar();
        initViews(mainView);
        bindData();
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here, after onCreateView, because the success path writes into the store button,
        // the remark text and the tag layout that onCreateView builds.
        getDoctorRemark();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registered on each resume, with the four views on this screen that take taps passed
        // to addClickableView.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
        KeyboardHideManager.addClickableView(mLable, true);
        KeyboardHideManager.addClickableView(mRemark, true);
        KeyboardHideManager.addClickableView(mStoreButton, true);
        KeyboardHideManager.addClickableView(mRightView, true);
    }

    private void initData(){
        // Both arguments are expected. A missing "phone_num" makes the replace call below throw a
        // NullPointerException, and a missing pk reads as 0.
        mPhoneNumString = getArguments().getString("phone_num");
        mPatientPk = getArguments().getLong("PATIENT_PK");
        mPhoneNum = mPhoneNumString.replace("-", "");
    }

    private void initActionBar(){
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        // 此处的右侧按钮其实叫跳过，只有点击保存才真正保存信息
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setTextColor(getResources().getColor(R.color.text_gray));
        mRightView.setText(R.string.jump_over);
        mRightView.setOnClickListener(this);
    }

    private void initViews(View view){
        mPhoneNumberView = (TextView) view.findViewById(R.id.tips_phone_number);
        mRename = (EditText) view.findViewById(R.id.rename);
        mLable = (RelativeLayout) view.findViewById(R.id.rl_lable);
        mRemark = (RelativeLayout) view.findViewById(R.id.rl_remark);
        mStoreButton = (Button) view.findViewById(R.id.bt_store);
        mFlowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        mRemarkView = (LinearLayout) view.findViewById(R.id.remark_ll);
        mRemarkEdit = (TextView) view.findViewById(R.id.remark_edit);

        // Starts disabled; the rename watcher and bindDoctorRemarkData are the two places that
        // re-evaluate it.
        mStoreButton.setEnabled(false);
        //绑定事件
        mLable.setOnClickListener(this);
        mRemark.setOnClickListener(this);
        mStoreButton.setOnClickListener(this);
        //实时监听编辑框中的输入
        mRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as in bindDoctorRemarkData, with a null check because the remark may
                // not have loaded yet. Typing "A" enables the button even before the fetch
                // returns.
                mStoreButton.setEnabled(mRename.getText().length() > 0 || (mDoctorRemark != null && (StringUtil.isNotBlank(mDoctorRemark.getRemark()) || mDoctorRemark.getTagList().size() > 0)));
            }
        });
    }

    private void bindData() {
        // complete_patient_info is a format string that receives the hyphenated number.
        mPhoneNumberView.setText(String.format(ResUtil.getStringRes(R.string.complete_patient_info), mPhoneNumString));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_lable:
                MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_AddSucess_Tags");
                Intent intent = new Intent(getActivity(), TagChooseActivity.class);
                intent.putExtra("PATIENT_PK", mPatientPk);
                // The current tag ids travel through the application session under
                // "TAG_TAG_IDS_ALREADY_EXISTING", not the intent, and the list is null until the
                // first remark load binds. onActivityResult does not check request code 100.
                MyApplication.getInstance().session.put("TAG_TAG_IDS_ALREADY_EXISTING", mTagIdsAlreadyExisting);
                startActivityForResult(intent, 100);
                break;
            case R.id.rl_remark:
                MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_AddSucess_Remark");
                // Until the remark has loaded, the tap is only recorded for analytics.
                if (mDoctorRemark == null) {
                    break;
                }
                Fragment fragment = new DoctorRemarkFragment();
                Bundle args = new Bundle();
                args.putLong("PATIENT_PK", mPatientPk);
                args.putString("PATIENT_REMARK", mDoctorRemark.getRemark());
                fragment.setArguments(args);
                // Replaces the content of R.id.main and adds the transaction to the back stack, so
                // Back returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
                break;
            case R.id.right:
                MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_AddSucess_Skip");
                Intent intent1 = new Intent(getActivity(), PatientDetailActivity.class);
                intent1.putExtra("PATIENT_PK", mPatientPk);
                startActivity(intent1);
                // Finishing removes this screen, so Back from patient details does not return to
                // it.
                getActivity().finish();
                break;
            case R.id.bt_store:
                MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_AddSucess_Save");
                storeAlias();
                break;
        }
    }

    private void storeAlias(){
        MobclickAgent.onEvent(myHandler.activity, "AddPatient_PhoneNum_AddSucess_Alias");
        String url = String.format("doctors/%d/followers/%d/patientalias/", DoctorProfile.getPK(), mPatientPk);
        // Only the alias is sent; tags and the remark are not part of this request. An empty alias
        // is still posted when a remark or tags enabled the button.
        KKHVolleyClient.newConnection(url)
                .addParameter("patient_alias", mRename.getText())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    @Override
                    public void success(JSONObject json) {

                        Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
                        intent.putExtra("PATIENT_PK", mPatientPk);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
    }

    private void getDoctorRemark() {
        // Uses %s for both ids, so the pk values go in through their string form and give the same
        // path shape as the %d URLs.
        String url = String.format("doctors/%s/followers/%s/doctorremark/", DoctorProfile.getPK(), mPatientPk);
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

            @Override
            public void success(JSONObject json) {
                mDoctorRemark = new DoctorRemark(json);
                bindDoctorRemarkData();
            }
        });
    }

    private void bindDoctorRemarkData() {
        // Enabled when the remark is non-blank, there is at least one tag, or an alias has been
        // typed.
        mStoreButton.setEnabled(StringUtil.isNotBlank(mDoctorRemark.getRemark()) || mDoctorRemark.getTagList().size() > 0 || mRename.getText().length() > 0);

        // A blank remark leaves whatever mRemarkEdit showed before.
        if (StringUtil.isNotBlank(mDoctorRemark.getRemark())) {
            mRemarkEdit.setText(mDoctorRemark.getRemark());
        }

        // The tag views and the id list are rebuilt from scratch on each bind, so refetches after
        // tag changes do not duplicate entries.
        mTagIdsAlreadyExisting = new ArrayList<Long>();
        mFlowLayout.removeAllViews();
        for (Tag tag: mDoctorRemark.getTagList()) {
            mFlowLayout.addView(SystemServiceUtil.addTextView(R.layout.tag_name_conversation_item, tag.getName(), 7));
            mTagIdsAlreadyExisting.add(tag.getPk());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result triggers a refetch, whatever the request code; a cancelled result keeps
        // the current tags.
        if (resultCode == Activity.RESULT_OK) {
            getDoctorRemark();
        }
    }

    public void onEvent(UpdatePatientRemarkEvent updatePatientRemarkEvent) {
        // Only the cached remark text is updated locally before rebinding; nothing is refetched.
        mDoctorRemark.setRemark(updatePatientRemarkEvent.getRemark());
        bindDoctorRemarkData();
    }
}
