/*
 * Edits a shipping contact of name, mobile number, region and street address, prefilled from the
 * arguments. The Finish action only becomes enabled when all four fields are non-blank and the
 * mobile number passes the pattern in checkMobile. Picking a region opens
 * ProvinceCityZoneFragment, and the chosen region arrives back through a RegionModifiedEvent on
 * the event bus. Finish posts a ModifyAddressEvent carrying the four values and pops this
 * fragment. The action bar views rightView and leftView belong to the activity and are fetched in
 * initActionBar, which must run before any field text changes.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.event.ModifyAddressEvent;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.eventbus.Subscribe;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyAddressFragment extends BaseFragment {

	EditText mName;
	EditText mMobile;
	EditText mAddress;
	View  mAddress_layout;
	TextView mAddressPCZ;
	
	Activity activity;
	TextView leftView;
	TextView rightView;
	
	/**
	 * Prefill values read from the arguments in onCreate and put into the fields in
	 * onActivityCreated, after the views exist.
	 */
	String name;
	String phoneNum;
	String address;
	String addressDetail;
	
	int mTaskId;
	String category;
	String detail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        name=getArguments().getString("name");
        phoneNum=getArguments().getString("phone_num");
        address=getArguments().getString("address");
        addressDetail=getArguments().getString("address_detail");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.address_detail, null);
		ThemeUtil.applyTheme(mView);
		mAddress_layout=mView.findViewById(R.id.address_layout);
		mName=(EditText) mView.findViewById(R.id.name);
		mMobile=(EditText) mView.findViewById(R.id.mobile);
		mAddress=(EditText) mView.findViewById(R.id.address);
		mAddressPCZ=(TextView) mView.findViewById(R.id.address_p_c_z);
		mTaskId=getArguments().getInt("TASK_ID", 0);
		category=getArguments().getString("category");
		detail=getArguments().getString("detail");
		
		
		mName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Address_Input_Name");
			}
		});
		
		mName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
				// Each of the four watchers runs the same check: the field being changed, taken
				// from s, and the other three must all be non-blank before the mobile pattern is
				// even tested. Any blank field disables Finish.
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mMobile.getText().toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText().toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString())) {
					checkMobile();
				} else {
					disableRightBtn();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mMobile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Address_Input_Mobile");
			}
		});
		
		mMobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mName.getText().toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText().toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString())) {
					checkMobile();
				} else {
					disableRightBtn();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mAddressPCZ.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mMobile.getText().toString())
						&& StringUtil.isNotBlank(mName.getText().toString())
						&& StringUtil.isNotBlank(mAddress.getText().toString())) {
					checkMobile();
				} else {
					disableRightBtn();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Address_Input_Address");
			}
		});
		
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if (StringUtil.isNotBlank(s)
						&& StringUtil.isNotBlank(mMobile.getText().toString())
						&& StringUtil.isNotBlank(mAddressPCZ.getText().toString())
						&& StringUtil.isNotBlank(mName.getText().toString())) {
					checkMobile();
				} else {
					disableRightBtn();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mAddress_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Address_Input_Province");
				SystemServiceUtil.hideKeyBoard(mAddress_layout
								.getWindowToken());
				// The picker gets the region TextView itself, and the container it replaces must
				// exist in the current layout.
				ProvinceCityZoneFragment fragment = new ProvinceCityZoneFragment();
				fragment.setAddressPCZ(mAddressPCZ);
	    		getFragmentManager().beginTransaction().replace(R.id.province_city_zone,fragment).addToBackStack(null).commit();
			}
		});
		
		return mView;
	}

	private void checkMobile() {
		// Needs exactly 11 characters: a leading 1, then one character from the bracketed class,
		// then 9 digits. "13812345678" enables Finish, while "12812345678" and a 10-digit number
		// disable it.
		String telRegex = "^([1][3,4,5,7,8])([0-9]{9})$";
		Pattern patrn_phone = Pattern.compile(telRegex);
		Matcher mat_phone = patrn_phone.matcher(mMobile.getText());
		if (mat_phone.matches()) {
			enableRightBtn();
		} else {
			disableRightBtn();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// The action bar must be set up before the setText calls below, because each call fires a
		// watcher that touches rightView.
		initActionBar();
		
        mName.setText(name);
	    mMobile.setText(phoneNum);
	    mAddressPCZ.setText(address);
	    mAddress.setText(addressDetail);
	    
		// Finish is forced off after prefilling, so it stays disabled even when the prefilled
		// values would pass, until the user changes a field.
		disableRightBtn();	
	}
	
	/**
	 * Delivered through the event bus when a region is picked. It restores this screen's title,
	 * and setting the text fires the region watcher, which checks the form again.
	 */
	@Subscribe
	public void OnRegionModifiedEvent(RegionModifiedEvent regionModifiedEvent){
		activity.setTitle(R.string.address_detail);
		mAddressPCZ.setText(regionModifiedEvent.getRegion());
	}	
	
	private void submit() {
		// All four values are sent as plain strings, without checking them again here, because
		// Finish can only be tapped while enabled.
		eventBus.post(new ModifyAddressEvent(
				mName.getText().toString(),
				mMobile.getText().toString(),
				mAddressPCZ.getText().toString(),
				mAddress.getText().toString()));
		// The pop goes through the handler rather than being called directly on the fragment
		// manager.
		MyHandlerManager.fragmentPopBackStack(myHandler);
	}
	
	private void enableRightBtn() {
		rightView.setEnabled(true);
		rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
	}

	private void disableRightBtn() {
		rightView.setEnabled(false);
		rightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
	}

	/**
	 * Reuses the activity's shared left and right title views and replaces their text, visibility
	 * and click listeners for this screen.
	 */
	private void initActionBar() {
		activity.setTitle(R.string.address_detail);
		leftView = (TextView) activity.findViewById(R.id.left);
		rightView = (TextView) activity.findViewById(R.id.right);

		leftView.setText(R.string.back);
		leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed using mName's window token, which works because all the
				// fields share one window.
				SystemServiceUtil.hideKeyBoard(mName
								.getWindowToken());
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}
		});

		rightView.setText(R.string.finish);
		rightView.setVisibility(View.VISIBLE);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SystemServiceUtil.hideKeyBoard(mName
								.getWindowToken());
				submit();
			}
		});
	}
	
	
	
}
