/*
 * Edits a doctor's remark about one patient. The patient key and the current remark arrive as
 * arguments and are placed in the inherited editor. The remark is posted to the server from
 * onSave, which runs when the fragment is destroyed, so leaving the screen by any path saves it.
 * On success the back stack is popped and an UpdatePatientRemarkEvent carries the new text. On
 * failure a toast is shown.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdatePatientRemarkEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class DoctorRemarkFragment extends BasicTextEditorNoButtonFragment implements View.OnClickListener{

    long patientPK;
    String remark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume with the slide-out mode.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
    }

    private void initData() {
        // Missing keys default to patient key 0 and an empty remark.
        patientPK = getArguments().getLong("PATIENT_PK", 0);
        remark = getArguments().getString("PATIENT_REMARK", "");
    }

    private void initActionBar() {
        ((TextView)getActivity().findViewById(R.id.title)).setText(R.string.patient_remark);
        // The right action button is hidden because saving happens on leaving the screen, not on a
        // button press.
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);
        (getActivity().findViewById(R.id.left)).setOnClickListener(this);
    }

    private void bindData() {
        mEditor.setText(remark);
        if (StringUtil.isNotBlank(remark)) {
            // Puts the cursor after the existing text.
            mEditor.setSelection(remark.length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every destroy sends the current editor text, even when it is unchanged.
        onSave();
        try {
            InputMethodManager service = SystemServiceUtil.getInputMethodManager();
            // Hides the keyboard using the editor's window token. Any exception is printed and
            // ignored so that destroy completes.
            service.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onSave() {
        super.onSave();
        updateDoctorRemark();
    }

    private void updateDoctorRemark() {
        // Both keys are formatted with %s, so the numeric values appear as their decimal strings.
        KKHVolleyClient.newConnection(String.format("doctors/%s/followers/%s/doctorremark/",
                DoctorProfile.getPK(), patientPK))
                .addParameter("doctor_remark", mEditor.getText().toString())
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject obj) {
                        // Listeners receive the text as it stands in the editor at the moment the
                        // response arrives.
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                        eventBus.post(new UpdatePatientRemarkEvent(mEditor.getText().toString()));
                    }

                    @Override
                    public void failure(boolean isTimeOut, int statusCode, String errorMsg, JSONObject errorJson) {
                        super.failure(isTimeOut, statusCode, errorMsg, errorJson);
                        ToastUtil.showLong(getActivity(), R.string.save_failure);
                    }
                });
    }
}
