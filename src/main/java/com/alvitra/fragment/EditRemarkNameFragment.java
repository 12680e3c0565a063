/*
 * Lets the user set a remark name (alias) for one patient. The patient pk and current alias come
 * from the fragment arguments. The action-bar left arrow acts as both back and save: it pops the
 * back stack when the trimmed input is blank or unchanged. Otherwise it posts the alias to the
 * server. On success it updates the local follower record, posts UpdatePatientDetailEvent and pops
 * the back stack.
 */
package com.alvitra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePatientDetailEvent;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EditRemarkNameFragment extends BaseFragment implements View.OnClickListener {

    EditText mEditView;
    String mAfterAlias;
    String mBeforeAlias;
    /**
     * Patient primary key from the arguments, used in the request path and the local update.
     */
    long mPk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_only_text_edit, null);
        ThemeUtil.applyTheme(view);
        // Looks up views in the activity, so the host layout must contain the left and right
        // action-bar views.
        initActionBar();
        initViews(view);
        initData();
        return view;
    }

    private void initData() {
        mPk = getArguments().getLong("PATIENT_PK");
        // Defaults to an empty string, so the equality check in onClick still works when no alias
        // was passed.
        mBeforeAlias = getArguments().getString("PATIENT_ALIAS", "");
    }

    private void initViews(View view) {
        mEditView = (EditText) view.findViewById(R.id.editor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEditView.setHint(R.string.patient_alias_hint);
        mEditView.requestFocus();
        // Waits 500 ms after requesting focus before asking the input method to show the keyboard
        // for the editor.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                    (InputMethodManager) mEditView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditView, 0);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers keyboard hiding for the host activity with id 12.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
    }

    private void initActionBar() {
        getActivity().setTitle(ResUtil.getStringRes(R.string.remark_name));
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);
        mLeftView.setOnClickListener(this);
    }

    private void saveAlias() {
        MobclickAgent.onEvent(this.myHandler.activity, "Patient_Detail_Alias_Save");
        // Path holds the doctor pk and patient pk, for example doctor 7 and patient 42 give
        // "doctors/7/followers/42/patientalias/". The KKHIOAgent is given LoadingDialog.
        KKHVolleyClient
            .newConnection(String.format("doctors/%d/followers/%d/patientalias/", DoctorProfile.getPK(), mPk))
            .addParameter("patient_alias", mAfterAlias)
            .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                @Override
                public void success(JSONObject jsonObject) {
                    // The server has accepted the alias, so the cached follower is updated and
                    // detail screens are told to refresh before leaving.
                    FollowerRepository.update(mPk,
                        FollowerRepository.convertFollowerForUpdateAlias(mEditView.getText().toString()));
                    eventBus.post(new UpdatePatientDetailEvent());
                    MyHandlerManager.fragmentPopBackStack(myHandler);
                }
            });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                // Trimmed before comparing, so "  Li " against a stored "Li" counts as unchanged
                // and just pops. An all-blank entry also just pops rather than clearing the alias.
                mAfterAlias = mEditView.getText().toString().trim();
                if (StringUtil.isBlank(mAfterAlias) || mAfterAlias.equals(mBeforeAlias)) {
                    getFragmentManager().popBackStack();
                } else {
                    saveAlias();
                }
                break;
            default:
                break;
        }

    }
}
