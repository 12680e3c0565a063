/*
 * Edits the doctor's bio. The "text" argument prefills the editor, and both the left view's click
 * and onSave write the editor text into the DoctorProfile singleton. The left click also posts an
 * UpdateMyCardBioEvent and finishes the activity, while onSave pops the back stack instead.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateMyCardBioEvent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.StringUtil;

public class BioFragment extends BasicTextEditorNoButtonFragment {

	String mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must have been supplied; a missing "text" key leaves mText null, which the
		// blank check below handles.
		mText = getArguments().getString("text");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DoctorProfile.getInstance().setBio(
						mEditor.getText().toString());
				eventBus.post(new UpdateMyCardBioEvent(mEditor.getText().toString()));
				getActivity().finish();
			}
		});
		mRightView.setVisibility(View.INVISIBLE);
		mEditor.setHint("输入您的从业经历...");
		
		if (StringUtil.isNotBlank(mText))
		{
			mEditor.setText(mText);
			// The cursor is placed after the last character, so typing continues the existing bio.
			mEditor.setSelection(mText.length());
		}
	}
	
	@Override
	protected void onSave() {
		super.onSave();
		DoctorProfile.getInstance().setBio(mEditor.getText().toString());
		getFragmentManager().popBackStack();
	}

}
