/*
 * Edit form for a delivery address with name, mobile, a province/city/zone region and a street
 * detail, pre-filled from the fragment arguments. The region is picked in a
 * ProvinceCityZoneFragment placed over this screen, and a RegionModifiedEvent writes the result
 * back here. The action-bar Finish button validates the fields and either shows one error dialog
 * or posts a ModifyAddressEvent with the edited values and pops this fragment.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.ModifyAddressEvent;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplyCardAddressFragment extends BaseFragment {
    EditText mAddress, mMobile, mName;
    TextView mAddressPCZ;
    String name, phoneNum, address, addressDetail;

    TextView rightView;
    View mAddress_layout;
    boolean mIsAllowSubmit;

    public ApplyCardAddressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; without them getArguments() is null and this line throws.
        Bundle bundle = getArguments();
        name = bundle.getString("name");
        phoneNum = bundle.getString("phone_num");
        address = bundle.getString("address");
        addressDetail = bundle.getString("address_detail");

        // When true, a blank region is accepted on Finish.
        mIsAllowSubmit = getArguments().getBoolean("TAG_RECIPIENT_ALLOW_SUBMIT");
    }

    @Override
    public void onResume() {
        super.onResume();
        // rightView is assigned in onActivityCreated, which runs before onResume, so it is set by
        // the time it is registered here.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(rightView, true);
        KeyboardHideManager.addClickableView(mAddress_layout, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.address_detail, null);
        ThemeUtil.applyTheme(mView);
        mAddress_layout = mView.findViewById(R.id.address_layout);
        mName = (EditText) mView.findViewById(R.id.name);
        mMobile = (EditText) mView.findViewById(R.id.mobile);
        mAddress = (EditText) mView.findViewById(R.id.address);
        mAddressPCZ = (TextView) mView.findViewById(R.id.address_p_c_z);

        mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Address_Input_Name");
            }
        });

        mMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Address_Input_Mobile");
            }
        });

        mAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Drug_Address_Input_Address");
            }
        });

        mAddress_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Address_Input_Province");
                // Hides the keyboard before the region picker covers the form.
                SystemServiceUtil.hideKeyBoard(mAddress_layout.getWindowToken());
                ProvinceCityZoneFragment f = new ProvinceCityZoneFragment();
                f.setAddressPCZ(mAddressPCZ);
                // Added to the back stack so Back leaves the picker and returns to this form.
                getFragmentManager().beginTransaction()
                        .replace(R.id.province_city_zone, f).addToBackStack(null)
                        .commit();
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mName.setText(name);
        mMobile.setText(phoneNum);
        mAddressPCZ.setText(address);
        mAddress.setText(addressDetail);
        checkMobile();

    }

    /**
     * Puts this screen's title back and shows the region carried by the event.
     */
    public void onEvent(RegionModifiedEvent event) {
        myHandler.activity.setTitle(R.string.address_detail);
        mAddressPCZ.setText(event.getRegion());
    }

    private boolean checkMobile() {
        // Accepts exactly 11 digits starting with 1 and then 3, 4, 5, 7 or 8. For example,
        // 13812345678 passes, while 12812345678 and a 10-digit number fail.
        String regex = "^([1][3,4,5,7,8])([0-9]{9})$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mMobile.getText());
        return m.matches();
    }

    /**
     * Sends the values as they are now, with no further checks; the click handler runs validation
     * before calling this.
     */
    private void submit() {
        eventBus.post(new ModifyAddressEvent(mName.getText().toString(), mMobile
                .getText().toString(), mAddressPCZ.getText().toString(),
                mAddress.getText().toString()));
        // Returns to the previous fragment once the event is posted.
        MyHandlerManager.fragmentPopBackStack(myHandler);

    }

    private void initActionBar() {
        getActivity().setTitle(R.string.address_detail);
        ImageView leftView = (ImageView) getActivity()
                .findViewById(R.id.left);
        rightView = (TextView) getActivity()
                .findViewById(R.id.right);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SystemServiceUtil.hideKeyBoard(mName.getWindowToken());
                MyHandlerManager.fragmentPopBackStack(myHandler);
            }
        });
        rightView.setText(R.string.finish);
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SystemServiceUtil.hideKeyBoard(mName.getWindowToken());
                // Each check may overwrite error_msg, so the last one that fails wins. With a
                // blank name and a bad mobile, only the name message is shown, giving the order
                // name, mobile, region, detail.
                String error_msg = "";
                if (StringUtil.isBlank(mAddress.getText().toString())) {
                    error_msg = ResUtil.getStringRes(R.string.address_error_msg_address_detail);
                }
                // The region is only required when submission without it is not allowed.
                if (!mIsAllowSubmit){
                    if (StringUtil.isBlank(mAddressPCZ.getText().toString())) {
                        error_msg = ResUtil.getStringRes(R.string.address_error_msg_pcz);
                    }
                }
                // A blank mobile gets its own message; the format check runs only on non-empty
                // input.
                if (StringUtil.isBlank(mMobile.getText().toString())) {
                    error_msg = ResUtil.getStringRes(R.string.address_error_msg_mobile_null);
                } else if (!checkMobile()) {
                    error_msg = ResUtil.getStringRes(R.string.address_error_msg_mobile);
                }
                if (StringUtil.isBlank(mName.getText().toString())) {
                    error_msg = ResUtil.getStringRes(R.string.address_error_msg_name);
                }
                if (StringUtil.isNotBlank(error_msg)) {
                    KKHAlertDialogFragment aldialog = new KKHAlertDialogFragment();
                    aldialog.setMessage(error_msg);
                    aldialog.setPositiveButtonText(ResUtil
                            .getStringRes(R.string.i_know));
                    // The button adds no action, so after the dialog the user is back on the form
                    // with the values untouched.
                    aldialog.setPositiveButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    MyHandlerManager.showDialog(myHandler, aldialog);
                } else {
                    submit();
                }
            }
        });
    }

}
