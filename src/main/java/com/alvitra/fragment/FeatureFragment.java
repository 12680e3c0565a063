/*
 * Edits the doctor's feature text on top of BasicTextEditorNoButtonFragment, starting from the
 * "text" argument. The left arrow stores the text in the DoctorProfile singleton, posts
 * UpdateMyCardFeatureEvent with it and finishes the activity. onSave stores it and pops the back
 * stack instead.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateMyCardFeatureEvent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.StringUtil;

public class FeatureFragment extends BasicTextEditorNoButtonFragment {
    String mText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is ready when onActivityCreated fills the editor.
        mText = getArguments().getString("text");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        // Replaces the left arrow's listener, which is assumed to be set in the superclass's
        // onActivityCreated, so leaving saves the text as well as exiting.
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorProfile.getInstance().setFeature(mEditor.getText().toString());
                eventBus.post(new UpdateMyCardFeatureEvent(mEditor.getText().toString()));
                getActivity().finish();
            }
        });
        mRightView.setVisibility(View.INVISIBLE);
        mEditor.setHint("输入您的专长内容...");
        // Only non-blank initial text is shown, with the cursor placed after it.
        if (StringUtil.isNotBlank(mText)) {
            mEditor.setText(mText);
            mEditor.setSelection(mText.length());
        }
    }

    @Override
    protected void onSave() {
        super.onSave();
        DoctorProfile.getInstance().setFeature(mEditor.getText().toString());
        getFragmentManager().popBackStack();
    }
}
