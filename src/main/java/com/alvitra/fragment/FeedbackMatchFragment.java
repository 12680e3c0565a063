/*
 * Sends user feedback, reusing the editor and button of BasicTextEditorMatchFragment with a send
 * label and feedback hint. onSave logs an analytics event and posts the text to "feedbacks/add/"
 * as a doctor-type user with the doctor's pk. Success shows a toast and pops the back stack.
 * Failure runs the default handling and then shows a failure toast.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class FeedbackMatchFragment extends BasicTextEditorMatchFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass creates mEditor and mButton, so they must exist before being customised
        // here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mButton.setText(R.string.send);
        mEditor.setHint(R.string.feedback_hint);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.about_suggest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard for the editor's window while tearing down; any exception is
        // swallowed so onDestroy completes.
        try {
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
        } catch (Exception e) {
            /* ignore */
        }
    }

    @Override
    protected void onSave() {
        MobclickAgent.onEvent(this.myHandler.activity, "About_Us_Feedback_Send");
        // Text is sent exactly as typed, without trimming.
        KKHVolleyClient.newConnection("feedbacks/add/")
            .addParameter("feedback", mEditor.getText().toString())
            .addParameter("user_type", "DOC")
            .addParameter("user_id", DoctorProfile.getPK())
            .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                @Override
                public void success(JSONObject jsonObject) {
                    ToastUtil.showLong(getActivity(), R.string.send_success);
                    MyHandlerManager.fragmentPopBackStack(myHandler);
                }

                @Override
                public void failure(boolean timeout, int statusCode, String strDefaultTip, JSONObject errorResponse) {
                    // The default failure handling runs first, and then the send-failure toast is
                    // shown.
                    super.failure(timeout, statusCode, strDefaultTip, errorResponse);
                    ToastUtil.showLong(getActivity(), R.string.send_fail);
                }
            });
    }
}
