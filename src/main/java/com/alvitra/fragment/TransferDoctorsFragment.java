/*
 * Lets a doctor choose a receiving doctor for a patient transfer. onCreate reads the patient, the
 * target hospital and department, and a patient summary from the arguments. Once the activity
 * exists, the fragment fetches matching doctors, fills mItems with one RecommendDoctorItem per
 * result and sets mAdapter as the list adapter. Tapping a row's transfer area opens a note dialog
 * whose confirm button posts the transfer and, on success, moves to TransferSendActivity; tapping
 * the row itself opens TransferDoctorDetailActivity. The patient summary fields are passed on
 * unchanged to whichever screen opens next.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.Transfer;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransferDoctorsFragment extends BaseListFragment {

    /**
     * Backing collection for mAdapter; the adapter is built once around it, so bindData refills
     * this same instance instead of replacing it.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Search response; it stays null until the request in getMatchedDoctors succeeds, and bindData
     * reads it only from that success callback.
     */
    Transfer.RecommendDoctor mDoctors;

    TextView titleView;
    long patientPk;
    long hospitalPk;
    long departmentPk;
    String hospitalName;
    String departmentName;

    /**
     * Patient summary kept only to be forwarded as extras under the same PARAMS_ keys it was read
     * from.
     */
    String headerPic;
    String name;
    int age;
    String region;
    String sex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were supplied; getLong yields 0 for a missing id, and that 0 is sent
        // as-is with the search request.
        hospitalPk = getArguments().getLong("HOSPITAL_ID");
        hospitalName = getArguments().getString("HOSPITAL");
        departmentPk = getArguments().getLong("DEPARTMENT_ID");
        departmentName = getArguments().getString("DEPARTMENT");
        patientPk = getArguments().getLong("PATIENT_PK", 0);

        name = getArguments().getString("PARAMS_NAME");
        headerPic = getArguments().getString("PARAMS_HEADER_PIC");
        age = getArguments().getInt("PARAMS_AGE", 0);
        region = getArguments().getString("PARAMS_REGION");
        sex = getArguments().getString("PARAMS_SEX");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_transfer_doctors, null);

        // Kept so bindData can show the hospital and department once results arrive; onCreateView
        // runs before onActivityCreated, so it is set before the request starts.
        titleView = (TextView) view.findViewById(R.id.hospital_and_department_show);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        getMatchedDoctors();
    }

    private void getMatchedDoctors() {
        // GET against the signed-in doctor's search path, filtered by patient, hospital and
        // department; only success is overridden, so failures are left to KKHIOAgent's own
        // handling.
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/patient_transfer/search_doctors/", DoctorProfile.getPK()))
                .addParameter("patient_pk", patientPk)
                .addParameter("hospital_pk", hospitalPk)
                .addParameter("department_pk", departmentPk)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        mDoctors = new Transfer.RecommendDoctor(json);
                        bindData();
                    }
                });
    }

    private void bindData() {
        titleView.setText(hospitalName + "  " + departmentName);

        // Cleared before refilling so a repeated load never duplicates rows.
        mItems.clear();

        for (Transfer.RecommendDoctor doctor : mDoctors.getRecommendDoctors()) {
            mItems.addItem(new RecommendDoctorItem(doctor));
        }

        setListAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.choose_transfer_doctor);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Row for one recommended doctor; the whole row opens the detail screen through
     * onListItemClick, while transfer_layout inside it starts the transfer dialog.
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

            final Transfer.RecommendDoctor recommendDoctor = (Transfer.RecommendDoctor) getData();

            View outLayout = view.findViewById(R.id.out_layout);
            View transferLayout = view.findViewById(R.id.transfer_layout);

            ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);
            TextView nameShow = (TextView) view.findViewById(R.id.name_show);
            TextView titleNameShow = (TextView) view.findViewById(R.id.title_name_show);
            TextView hospitalAndDepartmentShow = (TextView) view.findViewById(R.id.hospital_and_department_show);
            TextView giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);
            TextView conditionMessageShow = (TextView) view.findViewById(R.id.condition_message_show);

            // Fresh params on each bind; only the height is chosen below, and the width always
            // fills the parent.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Loads the avatar URL, using a circular image drawn from the doctor's name as the
            // placeholder.
            ImageManager.imageLoader(recommendDoctor.getHeaderUrl(), avatarImage, BitmapUtil.createCircularImageByName(recommendDoctor.getName(), avatarImage));

            if (StringUtil.isNotBlank(recommendDoctor.getName())) {
                String name = recommendDoctor.getName();
                // Names over 7 characters are cut to their first 6 plus an ellipsis, e.g. a
                // 9-character name shows 6 characters and ...; a 7-character name is shown whole.
                if (recommendDoctor.getName().length() > 7) {
                    name = recommendDoctor.getName().substring(0, 6) + "...";
                }
                nameShow.setText(name);
            }
            titleNameShow.setText(recommendDoctor.getTitleMed());
            hospitalAndDepartmentShow.setText(String.format("%s %s", recommendDoctor.getHospitalName(), recommendDoctor.getDepartment()));
            giftAmountShow.setText("x" + recommendDoctor.getGiftAmount());

            if (StringUtil.isNotBlank(recommendDoctor.getCondition())) {
                conditionMessageShow.setVisibility(View.VISIBLE);

                // Item height grows with the number of lines the condition text needs
                int lines = DisplayUtil.getLines(13, recommendDoctor.getCondition(), 85);
                // Heights step up by 16dp per line from a 99dp one-line row; any count other than
                // 1 or 2, including 3 or more, uses 131dp and caps the text at three lines ending
                // in an ellipsis.
                if (1 == lines) {
                    layoutParams.height = DisplayUtil.dip2px(99.0F);
                } else if (2 == lines) {
                    layoutParams.height = DisplayUtil.dip2px(115.0F);
                } else {
                    layoutParams.height = DisplayUtil.dip2px(131.0F);
                    conditionMessageShow.setLines(3);
                    conditionMessageShow.setEllipsize(TextUtils.TruncateAt.END);
                }

                conditionMessageShow.setText(recommendDoctor.getCondition());
            } else {
                // Without a condition the text view is removed from the layout and the row shrinks
                // to 80dp.
                conditionMessageShow.setVisibility(View.GONE);
                layoutParams.height = DisplayUtil.dip2px(80.0F);
            }
            // Applied to out_layout, replacing the params it had from the inflated layout.
            outLayout.setLayoutParams(layoutParams);

            // Set on every bind and capturing this row's doctor, so the dialog and request act on
            // the doctor this view currently shows.
            transferLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Clicked");
                    final KKHDialogEditTextFragment alert = new KKHDialogEditTextFragment();
                    // The title asks to confirm the transfer to the named doctor, and the hint
                    // invites a note for the receiving doctor.
                    alert.setTitle(String.format("确定转诊给%s医生?", recommendDoctor.getName()));
                    alert.setHintText("给转诊医生的留言");
                    alert.setSupportNegativeBtn(true);
                    alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> map = new HashMap<String, String>();
                            // The typed note is read here for the analytics payload and read again
                            // for the request, so both carry the same text.
                            map.put("note_message", alert.getTextEdit());
                            MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Dialog_Confirm", map);
                            postPatientTransfer(recommendDoctor.getPk(), alert.getTextEdit());
                        }
                    });
                    // Cancel only records an analytics event; no request is made.
                    alert.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Dialog_Cancel");
                        }
                    });
                    // Shown by adding the dialog fragment with tag ALERT and no container view.
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                }
            });
        }
    }

    /**
     * POSTs the transfer of the current patient to the chosen doctor with the note; the
     * transfer_pk in the response drives the next screen.
     */
    private void postPatientTransfer(long doctorPk, final String noteMessage) {
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/patient_transfer/", DoctorProfile.getPK()))
                .addParameter("patient_pk", patientPk)
                .addParameter("to_doctor_pk", doctorPk)
                .addParameter("note_message", noteMessage)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // optLong returns 0 if transfer_pk is absent, and that 0 is still passed
                        // on.
                        long transferPk = json.optLong("transfer_pk");
                        gotoTransferSendActivity(transferPk);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // Base handling runs first; the dialog below is shown in addition to it.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // A blank server message falls back to the generic retry string, so the
                        // dialog never shows empty text.
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            errorMsgToUser = ResUtil.getStringRes(R.string.failed_retry);
                        }
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(errorMsgToUser);
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                        // Empty listener: acknowledging the dialog triggers nothing further.
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                });
    }

    /**
     * Builds the same extras keys this fragment read in onCreate plus the new transfer pk, then
     * wraps them with the target class in PauseData and hands them to
     * MyHandlerManager.gotoActivity instead of starting the activity directly.
     */
    private void gotoTransferSendActivity(long transferPk) {
        Bundle bundle = new Bundle();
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
        MyHandlerManager.gotoActivity(myHandler, pauseData);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Doctor_Detail_Clicked");

        // Position maps straight onto mItems, matching the order in which bindData added them.
        Transfer.RecommendDoctor doctor = (Transfer.RecommendDoctor) mItems.getItem(position).getData();

        Intent intent = new Intent(getActivity(), TransferDoctorDetailActivity.class);
        // The detail screen gets the doctor pk plus the same patient pk and summary this fragment
        // was given.
        intent.putExtra("DOCTOR_ID", doctor.getPk());

        intent.putExtra("PATIENT_PK", patientPk);

        intent.putExtra("PARAMS_NAME", name);
        intent.putExtra("PARAMS_HEADER_PIC", headerPic);
        intent.putExtra("PARAMS_AGE", age);
        intent.putExtra("PARAMS_REGION", region);
        intent.putExtra("PARAMS_SEX", sex);
        startActivity(intent);
    }

}
