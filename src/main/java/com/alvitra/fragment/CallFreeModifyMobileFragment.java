/*
 * Lets the doctor edit their mobile number. The field is prefilled from the "mobile" argument, or
 * shows a hint when that is blank. On save, the typed text is posted as a ModifyMobileEvent, which
 * CallFreeBeginFragment receives, and the back stack is popped to return there.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.event.ModifyMobileEvent;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

public class CallFreeModifyMobileFragment extends BasicTextEditorWrapFragment {

    String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobile = getArguments().getString("mobile");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mButton.setText(R.string.modify);
        if (StringUtil.isBlank(mobile)) {
            mEditor.setHint(R.string.input_phone_num);
        } else {
            mEditor.setText(mobile);
            // Puts the cursor after the last digit so typing continues at the end.
            mEditor.setSelection(mobile.length());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from hiding the keyboard is swallowed, so teardown goes on even if the
        // editor's window token is no longer usable.
        try {
            SystemServiceUtil.hideKeyBoard(mEditor.getWindowToken());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSave() {
        super.onSave();
        MobclickAgent.onEvent(myHandler.activity, "Free_Phone_Call_Edit_My_Phone_Number_Submit");
        // The text is posted exactly as typed, and blank input is left for the receiver to ignore.
        eventBus.post(new ModifyMobileEvent(mEditor.getText().toString()));
        getFragmentManager().popBackStack();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.modify_mobile);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
