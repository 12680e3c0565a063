/*
 * Lets the doctor rate a received transfer as good (5) or bad (1), with a written reason for a bad
 * rating, and posts the rating to the server. The transfer pk, the starting rating and the
 * starting reason come from the fragment arguments. bindData calls setEvaluation so the two
 * choices, the reason box and the submit button match the starting rating. Tapping a choice sets
 * evaluationType and redraws. A text watcher keeps evaluationContent and the submit button's
 * enabled state in step with the typed reason. Submit logs analytics and then posts; on success
 * the fragment shows a toast and pops itself off the back stack.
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
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransferRatingFragment extends BaseFragment {

    long transferPk;
    View goodLayout, badLayout;
    TextView goodView, badView;
    EditText evaluateEdit;
    Button submitButton;

    /**
     * Only 1 and 5 are used. setEvaluation turns any value other than 1 into 5.
     */
    int evaluationType;
    /**
     * Keeps the reason across toggles between good and bad. It may start as null when the argument
     * is absent.
     */
    String evaluationContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transferPk = getArguments().getLong("PARAMS_TRANSFER_PK");
        evaluationType = getArguments().getInt(
                "PARAMS_TRANSFER_EVALUATION_TYPE", 5);
        evaluationContent = getArguments().getString(
                "PARAMS_TRANSFER_EVALUATION_CONTENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_transfer_rating, null);
        goodLayout = v.findViewById(R.id.good_ll);
        badLayout = v.findViewById(R.id.bad_ll);
        goodView = (TextView) v.findViewById(R.id.good_view);
        badView = (TextView) v.findViewById(R.id.bad_view);
        evaluateEdit = (EditText) v.findViewById(R.id.reason_edit);
        submitButton = (Button) v.findViewById(R.id.submit_btn);

        goodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluationType = 5;
                setEvaluation();
            }
        });
        badLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluationType = 1;
                setEvaluation();
            }
        });
        evaluateEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Runs on every edit, including setText from setEvaluation. A reason that is empty
                // or only whitespace disables submit.
                evaluationContent = s.toString();
                if (StringUtil.isBlank(evaluationContent)) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<String, String>();
                // Analytics records the rating as the string "5" or "1".
                map.put("rating", String.valueOf(evaluationType));
                MobclickAgent
                        .onEvent(myHandler.activity,
                                "My_Transfer_Receive_Rating_Submit", map);
                postEvaluation();
            }
        });

        ThemeUtil.applyTheme(v);
        return v;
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
        // Registered on each resume, with the submit button added as a view for the keyboard
        // manager.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(submitButton, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard using the reason box's window token.
        SystemServiceUtil.hideKeyBoard(evaluateEdit.getWindowToken());
    }

    private void setEvaluation() {
        if (evaluationType == 1) { // bad
            goodLayout.setBackgroundColor(ResUtil.getResources().getColor(
                    R.color.white_bd));
            badLayout.setBackgroundColor(ResUtil.getResources().getColor(
                    R.color.gray_ef));
            goodView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.transfer_good_rating, 0, 0);
            badView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.transfer_bad_rating_selected, 0, 0);
            // Restores the saved reason. This setText fires the watcher, so a null reason becomes
            // "" in evaluationContent. The check below then sets submit from the restored text.
            evaluateEdit.setText(evaluationContent);
            evaluateEdit.setVisibility(View.VISIBLE);
            if (StringUtil.isNotBlank(evaluateEdit.getText().toString())) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        } else {
            // Normalises the rating, e.g. a starting argument of 3 is shown and posted as 5.
            evaluationType = 5;
            goodLayout.setBackgroundColor(ResUtil.getResources().getColor(
                    R.color.gray_ef));
            goodView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.transfer_good_rating_selected, 0, 0);
            badLayout.setBackgroundColor(ResUtil.getResources().getColor(
                    R.color.white_bd));
            badView.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.transfer_bad_rating, 0, 0);
            evaluateEdit.setVisibility(View.GONE);
            // The reason is still restored while the box is hidden, so switching back to bad shows
            // it again.
            evaluateEdit.setText(evaluationContent);
            // A good rating needs no reason, so submit is always allowed.
            submitButton.setEnabled(true);
        }
    }

    private void postEvaluation() {
        // Example: doctor 12 and transfer 88 give
        // "doctors/12/patient_receive/88/comments/create/".
        KKHVolleyClient connection = KKHVolleyClient.newConnection(String
                .format("doctors/%d/patient_receive/%d/comments/create/",
                        DoctorProfile.getPK(), transferPk));
        connection.addParameter("rating", evaluationType);
        // The reason is sent only with a bad rating. Text kept from an earlier bad choice is not
        // posted with a good one.
        if (evaluationType != 5) {
            connection.addParameter("content", evaluationContent);
        }
        connection.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject resp) {
                ToastUtil.showMidLong(getActivity(),
                        ResUtil.getStringRes(R.string.transfer_evaluate_success));
                // Only success is handled here, so the screen stays open when the post fails.
                getFragmentManager().popBackStack();
            }
        });
    }

    private void bindData() {
        setEvaluation();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.transfer_evaluation);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops this fragment rather than finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
    }
}
