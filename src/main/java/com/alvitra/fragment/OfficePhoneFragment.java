/*
 * Lets the doctor edit the department phone stored in the shared DoctorProfile and post it to the
 * server. The field is prefilled from the profile, and the profile is fetched first if its name is
 * still null. The submit button tracks whether the field is empty. After a successful post, a
 * toast is shown and the back stack is popped two seconds later.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class OfficePhoneFragment extends BaseFragment implements View.OnClickListener {
	EditText mEditor;
	Button mButton;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_office_phone, null);
		mEditor = (EditText) view.findViewById(R.id.text);
		mButton = (Button) view.findViewById(R.id.button);
		mButton.setOnClickListener(this);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	public void onDestroy() {
		super.onDestroy();
		// mEditor may no longer be attached to a window at this point, so any failure while hiding
		// the keyboard is ignored.
		try {
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
					mEditor.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
		KeyboardHideManager.addClickableView(mButton, true);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Starts disabled; only an edit made through the text watcher below can enable it.
		mButton.setEnabled(false);
		DoctorProfile doctor = DoctorProfile.getInstance();
		// A null name is taken to mean the profile is not loaded yet. A blank but non-null name
		// counts as loaded.
		if(doctor.getName() == null){
			getDoctorProfile();
		}else{
			bindData();
		}
		mEditor.requestFocus();
		// The watcher is added after the synchronous bindData call, so a prefilled number leaves
		// the button disabled. When the profile arrives later, its setText fires the watcher and
		// enables the button.
		mEditor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mButton.setEnabled(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after onTextChanged on every edit, so the final state is enabled only when
				// the text is non-empty; clearing the field disables it again.
				mButton.setEnabled(s.toString().length() > 0);
			}
		});
	}
	
	private void bindData(){
		DoctorProfile doctor = DoctorProfile.getInstance();
		if(StringUtil.isNotBlank(doctor.getDeptPhone())){
			mEditor.setText(doctor.getDeptPhone());
			// Puts the cursor after the last digit so typing continues at the end.
			mEditor.setSelection(doctor.getDeptPhone().length());
		}
	}
	
	private void getDoctorProfile() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/",DoctorProfile.getPK()))
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile
								.getInstance();
						doctor.set(json);
						bindData();
					}
				});
	};

	private void initActionBar() {
		getActivity().setTitle("科室电话");
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the promotion screen, Back here pops this fragment and leaves the
				// activity open.
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onClick(View v) {
		postOfficePhone();
	}
	
	private void postOfficePhone(){
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/update_dept_phone/",DoctorProfile.getPK()))
				.addParameter("dept_phone", mEditor.getText().toString())
				.doPost(new KKHIOAgent(getFragmentManager(),
									LoadingDialog.class) {
				@Override
				public void success(JSONObject json) {
					ToastUtil.showMidShortView(R.drawable.ovl_tick_success, R.string.register_success1);
					// The 2000 ms delay keeps the success toast visible before the screen is
					// popped.
					myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MyHandlerManager.fragmentPopBackStack(myHandler);
						}
					}, 2000);
				}
		});
		
		
	}
}
