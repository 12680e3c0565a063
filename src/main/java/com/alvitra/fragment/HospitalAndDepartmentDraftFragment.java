/*
 * Lets the user type a hospital and department by hand during registration. Each text change is
 * logged to analytics. The confirm button checks that both trimmed fields are non-empty, then
 * posts an `UpdateHospitalEvent` with null ids and the typed names, and pops back to the
 * registration entry. The back button just pops this screen.
 */
package com.alvitra.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class HospitalAndDepartmentDraftFragment extends BaseFragment {

	EditText mHospital;
	EditText mDepartment;
	View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.hospital_and_department_draft, null);
		ThemeUtil.applyTheme(mView);
		mHospital = (EditText) mView.findViewById(R.id.hospital);
		mDepartment = (EditText) mView.findViewById(R.id.department);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBarView();
		// Logs an event on every text change, so each typed character sends one event.
		mHospital.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				FlurryAgent
						.logEvent("Register_Custom_Hospital_Hospital_Edit");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mDepartment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				FlurryAgent
						.logEvent("Register_Custom_Hospital_Department_Edit");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initActionBarView() {
		// The action bar views are looked up in this fragment's own layout, not in the activity.
		TextView mLeftView = (TextView) mView.findViewById(R.id.left);
		TextView mTitleView = (TextView) mView.findViewById(R.id.title);
		TextView mRightView = (TextView) mView.findViewById(R.id.right);

		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mTitleView.setText(R.string.edit_hospital);
		mRightView.setText(R.string.sure);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Register_Custom_Hospital_Cancel");
				getFragmentManager().popBackStack();
			}
		});

		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Register_Custom_Hospital_Confirm");
				String hospitalName = mHospital.getText().toString().trim();
				String departmentName = mDepartment.getText().toString()
						.trim();
				// The fields are trimmed first, so input made only of spaces counts as empty; each
				// blank case gets its own toast, and nothing is posted until both are filled.
				if ("".equals(hospitalName) && "".equals(departmentName)) {
					ToastUtil.showMidShort(getActivity(), "请输入所在医院及科室！");
				} else if ("".equals(hospitalName)) {
					ToastUtil.showMidShort(getActivity(), "请输入所在医院！");
				} else if ("".equals(departmentName)) {
					ToastUtil.showMidShort(getActivity(), "请输入科室！");
				} else {
					// Hides the soft keyboard before the screen is popped.
					getActivity().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					FlurryAgent.logEvent("Register_Input_Department");
					Map<String, Object> eventParams = new HashMap<String, Object>();
					// Null ids mark the hospital and department as typed by the user; only the
					// names carry values.
					eventParams.put("hospitalId", null);
					eventParams.put("hospitalName", hospitalName);
					eventParams.put("departmentId", null);
					eventParams.put("departmentName", departmentName);
					EventBus eventBus = EventBusManager.getInstance();
					eventBus.post(new UpdateHospitalEvent(eventParams));
					// POP_BACK_STACK_INCLUSIVE also pops the entry named "MY_REGISTER_FRAGMENT",
					// not just the entries above it.
					getFragmentManager().popBackStack("MY_REGISTER_FRAGMENT",
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		});
	}
}
