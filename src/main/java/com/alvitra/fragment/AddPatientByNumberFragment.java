/*
 * Drives an on-screen numeric keypad for entering a mobile number, formats it in 3-4-4 groups with
 * hyphens, and submits it to add a patient. The StringBuilder sb holds the number: clickNumber and
 * delete edit it and then push it into the read-only EditText. That field's TextWatcher reads sb's
 * length to enable confirm at 13 characters (11 digits plus two hyphens) and to show the delete
 * icon whenever the entry is non-empty. confirm strips the hyphens, checks the pattern and posts
 * the number, and the server's reply picks the next screen. A separate button opens the
 * contacts-import screen, first asking for the contacts permission when isGreaterThanLevelM holds.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.activity.AddPatientInfoActivity;
import com.alvitra.activity.AddPatientsFromContactsActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPatientByNumberFragment extends BaseFragment implements View.OnClickListener {

    EditText mPhoneNumView;
    TextView mConfirmView;
    ImageView mDeleteView;
    /**
     * Holds the typed number with its hyphens, e.g. "123-4567-8901". It is created in onCreate, so
     * it exists before any keypad click or text change reads it.
     */
    StringBuilder sb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.frag_add_patient_by_number, null);
        initActionBarView();
        initViews(mainView);
        return mainView;
    }

    private void initData(){
        sb = new StringBuilder();
    }

    private void initActionBarView(){
        // Hides the host activity's shared right-hand action bar view. AddPatientByScanFragment
        // makes the same view visible, so its state depends on which fragment last built its view.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }

    private void initViews(View mainView) {
        mPhoneNumView = (EditText) mainView.findViewById(R.id.et_phone_number);
        mConfirmView = (TextView) mainView.findViewById(R.id.confirm);
        mDeleteView = (ImageView) mainView.findViewById(R.id.delete);
        // 禁止键盘弹出
        mPhoneNumView.setInputType(InputType.TYPE_NULL);
        // Starts in the disabled colour; the watcher switches between light_green_70 and
        // apple_green as the length reaches or leaves 13.
        mConfirmView.setBackgroundColor(getResources().getColor(R.color.light_green_70));

        mDeleteView.setVisibility(View.INVISIBLE);

        //绑定事件
        mainView.findViewById(R.id.num_0).setOnClickListener(this);
        mainView.findViewById(R.id.num_1).setOnClickListener(this);
        mainView.findViewById(R.id.num_2).setOnClickListener(this);
        mainView.findViewById(R.id.num_3).setOnClickListener(this);
        mainView.findViewById(R.id.num_4).setOnClickListener(this);
        mainView.findViewById(R.id.num_5).setOnClickListener(this);
        mainView.findViewById(R.id.num_6).setOnClickListener(this);
        mainView.findViewById(R.id.num_7).setOnClickListener(this);
        mainView.findViewById(R.id.num_8).setOnClickListener(this);
        mainView.findViewById(R.id.num_9).setOnClickListener(this);
        mainView.findViewById(R.id.address_list).setOnClickListener(this);
        mConfirmView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);

        // Must come after setOnClickListener, which makes the view clickable again; confirm only
        // becomes clickable once sb holds a full 13-character entry.
        mConfirmView.setClickable(false);

        //对输入内容进行监听
        mPhoneNumView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads sb rather than s; every setText call follows an update to sb, so both
                // agree. Length 13 means a complete entry such as "123-4567-8901".
                if(sb.length() == 13){
                    mConfirmView.setBackgroundColor(getResources().getColor(R.color.apple_green));
                    mConfirmView.setClickable(true);
                }else{
                    mConfirmView.setBackgroundColor(getResources().getColor(R.color.light_green_70));
                    mConfirmView.setClickable(false);
                }
                if(sb.length() == 0){
                    mDeleteView.setVisibility(View.INVISIBLE);
                }else {
                    mDeleteView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.num_0:
            case R.id.num_1:
            case R.id.num_2:
            case R.id.num_3:
            case R.id.num_4:
            case R.id.num_5:
            case R.id.num_6:
            case R.id.num_7:
            case R.id.num_8:
            case R.id.num_9:
                MobclickAgent.onEvent(getActivity(), "AddPatient_PhoneNum_Input");
                // The digit comes from the pressed key's own label, so each num_* view must be a
                // TextView whose text is its digit.
                clickNumber(((TextView) v).getText().toString());
                break;
            case R.id.delete:
                MobclickAgent.onEvent(getActivity(), "AddPatient_PhoneNum_Input_Delete");
                delete();
                break;
            case R.id.address_list:
                // When isGreaterThanLevelM holds, the contacts screen opens only after
                // READ_CONTACTS is granted; otherwise it opens directly.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{"android.permission.READ_CONTACTS"}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            MobclickAgent.onEvent(getActivity(), "AddPatient_AddressList");
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), AddPatientsFromContactsActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onDenied(String permission) {
                            // message_denied is used as a format string that receives the denied
                            // permission name.
                            String notice = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), notice);
                        }
                    });
                } else {
                    MobclickAgent.onEvent(getActivity(), "AddPatient_AddressList");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AddPatientsFromContactsActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.confirm:
                MobclickAgent.onEvent(getActivity(), "AddPatient_PhoneNum_Input_Submit");
                confirm();
                break;
        }
    }

    /**
     * 点击键盘中的按钮
     * @param number 点击按钮上的文字
     */
    private void clickNumber(String number){
        // Caps input at 13 characters and ignores further key presses. Hyphens are inserted as the
        // 4th and 8th digits arrive: "1234" becomes "123-4", and "123-45678" becomes "123-4567-8".
        if(sb.length() < 13){
            sb.append(number);
            if(sb.length() == 4){
                sb.insert(3,"-");
            }else if(sb.length() == 9){
                sb.insert(8,"-");
            }
            mPhoneNumView.setText(sb.toString());
        }
    }

    /**
     * 点击删除按钮
     */
    private void delete(){
        if(sb.length() != 0){
            // Deleting a digit that sits right after a hyphen drops the hyphen too, which keeps
            // clickNumber's insert positions valid. "123-4" becomes "123" and "123-4567-8" becomes
            // "123-4567"; any other length just loses its last character.
            if(sb.length() == 5){
                sb.delete(3,sb.length());
            }else if(sb.length() == 10){
                sb.delete(8,sb.length());
            }else {
                sb.delete(sb.length()-1,sb.length());
            }
            mPhoneNumView.setText(sb.toString());
        }
    }

    /**
     * 提交号码
     */
    private void confirm() {
        // Hyphens are stripped before validation, so "123-4567-8901" is checked as "12345678901".
        // An invalid number only shows an error toast and leaves the entry as it is.
        if (checkPhoneNum(sb.toString().replace("-", ""))) {
            postSelectedContacts();
        } else {
            ToastUtil.showMidShortView(R.drawable.convert_error, R.string.wrong_phone_num);
        }
    }

    private void postSelectedContacts() {
        // DoctorProfile.getPK() is formatted with %d, so it must return an integral type.
        String url = String.format("doctors/%d/add_patients/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url)
                .addParameter("phone_num_list", getPhoneNum().toString())
                .addParameter("is_from_contact", 0)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // optLong and optBoolean fall back to 0 and false when a key is missing,
                        // which leads to the patient-detail screen with pk 0.
                        long patientPk = json.optLong("pk");
                        boolean isNewFriendship = json.optBoolean("is_new_friendship");
                        // An existing relationship goes straight to the patient's details. A new
                        // one opens AddPatientInfoActivity with the still-hyphenated number under
                        // "phone_num" plus "PATIENT_PK", the same keys AddPatientInfoFragment
                        // reads from its arguments.
                        if (!isNewFriendship) {
                            Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
                            intent.putExtra("PATIENT_PK", patientPk);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), AddPatientInfoActivity.class);
                            intent.putExtra("phone_num", sb.toString());
                            intent.putExtra("PATIENT_PK", patientPk);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * 去掉分隔符后的号码列表
     * @return 只含当前输入号码的数组
     */
    private JSONArray getPhoneNum() {
        JSONArray numberList = new JSONArray();
        // For example, "123-4567-8901" yields ["12345678901"], and toString() turns that into the
        // JSON text sent as phone_num_list.
        numberList.put(sb.toString().replace("-", ""));
        return numberList;
    }

    /**
     * 判断电话号码是否合法
     * @param phoneNum 输入的电话号码字符串
     * @return 是否合法
     */
    private boolean checkPhoneNum(String phoneNum){
        // Accepts exactly 11 characters: "1", then one character from the second bracket class,
        // then nine digits. matches() must cover the whole string, so "13000000000" passes and the
        // 10-digit "1300000000" fails.
        String pattern = "^([1][3,4,5,7,8])([0-9]{9})$";
        // 创建 Pattern 对象
        Pattern r = Pattern.compile(pattern);
        // 创建 matcher 对象
        Matcher m = r.matcher(phoneNum);
        return m.matches();
    }
}
