/*
 * Lets the user point the app at another server host and port. The switch button stays disabled
 * until the host field holds non-blank text. Pressing it stores the host and port in the
 * application object and pops back to the previous screen, using port 443 when the port field is
 * blank. Keyboard hiding is registered on resume, and the keyboard is dismissed for both fields
 * when the fragment is destroyed.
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

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class SwitchHostFragment extends BaseFragment {

	EditText mHostEdit;
	EditText mPortEdit;
	Button mSwitchBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_switch_host, null);
		mHostEdit = (EditText) view.findViewById(R.id.host_edit);
		mPortEdit = (EditText) view.findViewById(R.id.port_edit);
		mSwitchBtn = (Button) view.findViewById(R.id.switch_btn);

		ThemeUtil.applyTheme(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();

		initView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses each field's window token so a soft keyboard opened from either field is closed
		// when the fragment goes away.
		SystemServiceUtil.hideKeyBoard(mHostEdit.getWindowToken());
		SystemServiceUtil.hideKeyBoard(mPortEdit.getWindowToken());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mSwitchBtn, true);
	}

	private void initView() {
		// Starts disabled because the host field is empty until the user types; the watcher below
		// keeps the button in step with the text.
		mSwitchBtn.setEnabled(false);
		mHostEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the host field controls the button; the port is optional.
				if (StringUtil.isNotBlank(s.toString())) {
					mSwitchBtn.setEnabled(true);
				} else {
					mSwitchBtn.setEnabled(false);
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

		mSwitchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApplication.getInstance().setUrlhost(
						mHostEdit.getText().toString());
				// A blank port falls back to 443; any other text goes through Integer.parseInt,
				// which throws NumberFormatException for text that is not a whole number.
				if (StringUtil.isNotBlank(mPortEdit.getText().toString())) {
					MyApplication.getInstance().setUrlPort(
							Integer.parseInt(mPortEdit.getText().toString()));
				} else {
					MyApplication.getInstance().setUrlPort(443);
				}
				// Returns to the previous screen once the new host and port are stored.
				getFragmentManager().popBackStack();
			}
		});
	}

	private void initActionBar() {
		getActivity().setTitle("切换服务器");
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button pops this fragment instead of finishing the activity.
				getFragmentManager().popBackStack();
			}
		});
	}
}
