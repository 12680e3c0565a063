/*
 * Lets the user search doctors by name for a patient transfer and then send that transfer. The
 * patient's key and details come from the fragment arguments and are passed on unchanged to the
 * next screens. Each non-blank edit of the search box sends a GET, and a reply that still matches
 * the box replaces mDoctors; bindData then rebuilds the list rows from it. A row's transfer area
 * opens a note dialog whose confirm posts the transfer and, on success, moves to the sent screen
 * with the new transfer key. A row click opens the doctor's detail screen, and most steps log a
 * MobclickAgent event.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.TransferDoctorDetailActivity;
import com.alvitra.activity.TransferSendActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.KKHDialogEditTextFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.VolleySingleton;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.Transfer;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 转诊搜索医生按名字
 */
@SuppressWarnings("deprecation")
public class TransferSearchDoctorWithNameFragment extends BaseListFragment {

    EditText mSearchByNameEdit;
    /**
     * Created once and reused; bindData clears and refills it on every accepted reply, and
     * onListItemClick reads it by row position.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    TextView emptyView;
    /**
     * Holds the latest accepted search reply and stays null until the first one arrives, which is
     * why the blank-text branch checks it.
     */
    Transfer.RecommendDoctor mDoctors;
    /**
     * Patient key and details read in onCreate; they are only forwarded, both in the Bundle for
     * the sent screen and in the Intent extras for the detail screen.
     */
    long patientPk;
    String name, headerPic, region, sex;
    int age;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before this fragment is created, or the reads below throw; missing
        // keys give 0 for the key and age and null for the strings.
        Bundle bundle = this.getArguments();
        patientPk = bundle.getLong("PATIENT_PK", 0);
        name = bundle.getString("PARAMS_NAME");
        headerPic = bundle.getString("PARAMS_HEADER_PIC");
        age = bundle.getInt("PARAMS_AGE", 0);
        region = bundle.getString("PARAMS_REGION");
        sex = bundle.getString("PARAMS_SEX");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.frag_search_doctor_with_name, null);

        mSearchByNameEdit = (EditText) parent.findViewById(R.id.search_by_name_edit);
        emptyView = (TextView) parent.findViewById(android.R.id.empty);
        // Focus plus the showKeyBoard call in onActivityCreated let the user type straight away.
        mSearchByNameEdit.requestFocus();
        mSearchByNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardHideManager.hideSoftInput(getActivity());
                }
                // Returning false leaves the event unconsumed, so the editor's default action for
                // the key still runs after the keyboard is hidden.
                return false;
            }
        });
        mSearchByNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A request is sent for every change that leaves non-blank text, so typing "Li"
                // sends one for "L" and one for "Li"; whitespace-only text counts as blank here.
                if (StringUtil.isNotBlank(s.toString())) {
                    Map<String, String> eventValue = new HashMap<String, String>();
                    eventValue.put("name", s.toString());
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Search_Doctor_By_Name", eventValue);
                    // getMatchedDoctors reads the box itself rather than s, which holds the same
                    // text at this point.
                    getMatchedDoctors();
                } else {
                    // no search result has arrived yet, nothing to clear
                    if (mDoctors != null) {
                        // Emptying the held list and rebinding clears the rows on screen without a
                        // network call.
                        mDoctors.getRecommendDoctors().clear();
                        bindData();
                    }
                    // Hides the empty view so a cleared box doesn't show a no-results message.
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ThemeUtil.applyTheme(parent);
        return parent;
    }

    private void getMatchedDoctors() {
        // The client does not tag its requests with this fragment, so this cancels nothing. A reply
        // is applied only while its text is still the current text, so a slower reply for an older
        // prefix cannot arrive last and overwrite results for the current text.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(this);
        // Captured once so the reply can be compared with whatever the box holds when it arrives.
        final String query = mSearchByNameEdit.getText().toString();
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/patient_transfer/search_doctors/", DoctorProfile.getPK()))
                .addParameter("patient_pk", patientPk)
                .addParameter("doctor_name", query)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        if (!query.equals(mSearchByNameEdit.getText().toString())) {
                            return;
                        }
                        // A reply that passes the check replaces the whole result set rather than
                        // merging into it.
                        mDoctors = new Transfer.RecommendDoctor(json);
                        bindData();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registered on every resume.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
    }

    /**
     * Requires mDoctors to be non-null; both callers meet this, the blank-text branch by its check
     * and the reply by assigning it first.
     */
    private void bindData() {
        mItems.clear();
        for (Transfer.RecommendDoctor doctor : mDoctors.getRecommendDoctors()) {
            mItems.addItem(new RecommendDoctorItem(doctor));
        }
        // Setting the adapter again on each call makes the list redraw from the refilled mItems.
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the search box's window token to close the keyboard when the fragment is destroyed.
        SystemServiceUtil.hideKeyBoard(mSearchByNameEdit.getWindowToken());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        SystemServiceUtil.showKeyBoard();
        // Nothing has been searched yet, so the empty view starts hidden.
        emptyView.setVisibility(View.GONE);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.search_for_transfer_doctors);
        // The back arrow lives in the host activity's layout, so this must run after the activity
        // has its views, which is why it is called from onActivityCreated.
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the fragment back stack, returning to the screen that
                // added this search.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * One list row per doctor; prepareView fills the row from the wrapped doctor and wires its
     * transfer button.
     */
    private class RecommendDoctorItem extends GenericListItem<Transfer.RecommendDoctor> {
        static final int LAYOUT = R.layout.item_transfer_recommend_doctor;

        public RecommendDoctorItem(Transfer.RecommendDoctor recommendDoctor) {
            super(recommendDoctor, R.layout.item_transfer_recommend_doctor, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final Transfer.RecommendDoctor recommendDoctor = this.getData();
            View out_layout = view.findViewById(R.id.out_layout);
            View transfer_layout = view.findViewById(R.id.transfer_layout);
            ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);

            TextView nameShow = (TextView) view.findViewById(R.id.name_show);
            TextView titleNameShow = (TextView) view.findViewById(R.id.title_name_show);
            TextView hospitalAndDepartmentShow = (TextView) view.findViewById(R.id.hospital_and_department_show);
            TextView giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);
            TextView conditionMessageShow = (TextView) view.findViewById(R.id.condition_message_show);
            // Built fresh per row so each row's outer height is set from its own condition text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            ImageManager.imageLoader(recommendDoctor.getHeaderUrl(), avatarImage,
                    BitmapUtil.createCircularImageByName(recommendDoctor.getName(), avatarImage));

            if (StringUtil.isNotBlank(recommendDoctor.getName())) {
                String name = recommendDoctor.getName();
                // Names over seven characters are cut to six plus an ellipsis: "ABCDEFGH" (8)
                // shows as "ABCDEF...", while a seven-character name shows whole.
                if (recommendDoctor.getName().length() > 7) {
                    name = recommendDoctor.getName().substring(0, 6) + "...";
                }
                nameShow.setText(name);
            }
            titleNameShow.setText(recommendDoctor.getTitleMed());
            hospitalAndDepartmentShow.setText(String.format("%s %s", recommendDoctor.getHospitalName(),
                    recommendDoctor.getDepartment()));
            // Shows the gift amount with an "x" prefix, so 3 shows as "x3".
            giftAmountShow.setText("x" + recommendDoctor.getGiftAmount());

            if (StringUtil.isNotBlank(recommendDoctor.getCondition())) {
                conditionMessageShow.setVisibility(View.VISIBLE);
                // The row height grows with the condition's line count: 1 line gives 99dp, 2 give
                // 115dp, and 3 or more give 131dp with the text capped at three lines and ending
                // in an ellipsis.
                int lines = DisplayUtil.getLines(13, recommendDoctor.getCondition(), 85);
                if (1 == lines) {
                    lp.height = DisplayUtil.dip2px(99);
                } else if (2 == lines) {
                    lp.height = DisplayUtil.dip2px(115);
                } else {
                    lp.height = DisplayUtil.dip2px(131);
                    conditionMessageShow.setLines(3);
                    conditionMessageShow.setEllipsize(TextUtils.TruncateAt.END);
                }
                conditionMessageShow.setText(recommendDoctor.getCondition());
            } else {
                conditionMessageShow.setVisibility(View.GONE);
                // Without a condition the text is hidden and the row drops to 80dp.
                lp.height = DisplayUtil.dip2px(80);
            }
            out_layout.setLayoutParams(lp);

            transfer_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Clicked");
                    KKHDialogEditTextFragment alert = new KKHDialogEditTextFragment();
                    // The dialog asks for confirmation by doctor name and collects an optional
                    // note for the receiving doctor.
                    alert.setTitle(String.format("确定转诊给%s医生?", recommendDoctor.getName()));
                    alert.setHintText("给转诊医生的留言");
                    alert.setSupportNegativeBtn(true);

                    alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> eventValue = new HashMap<String, String>();
                            eventValue.put("note_message", alert.getTextEdit());
                            MobclickAgent.onEvent(myHandler.activity,
                                    "Patient_Transfer_Transfer_To_Doctor_Dialog_Confirm", eventValue);
                            // The note typed in the dialog goes into the analytics event and is
                            // sent as note_message in the transfer POST.
                            postPatientTransfer(recommendDoctor.getPk(), alert.getTextEdit());
                        }
                    });

                    alert.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only logs the event; no transfer is sent.
                            MobclickAgent.onEvent(myHandler.activity,
                                    "Patient_Transfer_Transfer_To_Doctor_Dialog_Cancel");
                        }
                    });
                    // Shown by adding it to this fragment's manager under the tag "ALERT".
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                }
            });
        }
    }

    /**
     * POSTs the transfer of this patient to the chosen doctor with a loading indicator, then on
     * success goes to the sent screen.
     */
    private void postPatientTransfer(final long doctorPk, String noteMessage) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/", DoctorProfile.getPK()))
                .addParameter("patient_pk", patientPk).addParameter("to_doctor_pk", doctorPk)
                .addParameter("note_message", noteMessage).doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // optLong yields 0 when the reply has no transfer_pk, and that 0 is still
                        // passed on.
                        long transferPk = json.optLong("transfer_pk");
                        gotoTransferSendActivity(transferPk);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The base failure handling runs first; a message box is then shown on top
                        // of it.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            // A blank server message falls back to the generic retry text, so the
                            // dialog never shows empty.
                            errorMsgToUser = ResUtil.getStringRes(R.string.failed_retry);
                        }
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(errorMsgToUser);
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        // Not cancellable, so the user must press the button, which only dismisses
                        // the dialog.
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                });
    }

    private void gotoTransferSendActivity(long transferPk) {
        Bundle bundle = new Bundle();
        // Keys match those read in onCreate, so the sent screen gets the same patient details plus
        // the new transfer key.
        bundle.putLong("PARAMS_TRANSFER_PK", transferPk);
        bundle.putLong("PATIENT_PK", patientPk);
        bundle.putString("PARAMS_NAME", name);
        bundle.putString("PARAMS_HEADER_PIC", headerPic);
        bundle.putInt("PARAMS_AGE", age);
        bundle.putString("PARAMS_REGION", region);
        bundle.putString("PARAMS_SEX", sex);
        PauseData pauseData = new PauseData();
        pauseData.setClassName(TransferSendActivity.class);
        pauseData.setBundle(bundle);
        // Navigation goes through MyHandlerManager with a PauseData naming the target class and
        // its Bundle, rather than through startActivity.
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Doctor_Detail_Clicked");
        // The position indexes mItems directly because the adapter is built from mItems in row
        // order.
        Transfer.RecommendDoctor recommendDoctor = (Transfer.RecommendDoctor) mItems.getItem(position).getData();
        Intent intent = new Intent(getActivity(), TransferDoctorDetailActivity.class);
        // The doctor's key goes under DOCTOR_ID; the patient extras reuse the argument keys so the
        // detail screen can carry on the same transfer.
        intent.putExtra("DOCTOR_ID", recommendDoctor.getPk());
        intent.putExtra("PATIENT_PK", patientPk);
        intent.putExtra("PARAMS_NAME", name);
        intent.putExtra("PARAMS_HEADER_PIC", headerPic);
        intent.putExtra("PARAMS_AGE", age);
        intent.putExtra("PARAMS_REGION", region);
        intent.putExtra("PARAMS_SEX", sex);
        startActivity(intent);
    }
}
