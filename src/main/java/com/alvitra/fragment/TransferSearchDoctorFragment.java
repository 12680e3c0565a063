/*
 * Shows a pageable list of recommended doctors to whom a patient can be transferred, along with
 * two fixed rows that open a search by name or a search by hospital and department. The patient
 * details come in through the fragment arguments and are passed on to every screen this one opens.
 * Page 1 is requested once the activity exists, and each success rebuilds or extends the shared
 * item collection behind the adapter. A doctor row's transfer button opens a note dialog, then
 * POSTs the transfer, and on success either sends an update event and finishes or opens the send
 * screen.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.TransferDoctorDetailActivity;
import com.alvitra.activity.TransferSendActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.KKHDialogEditTextFragment;
import com.alvitra.event.UpdateTransferSendDetailEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ItemManager;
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
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransferSearchDoctorFragment extends BaseFragment {

    public static final String TRANSFER_SEARCH_DOCTOR = "TRANSFER_SEARCH_DOCTOR";
    /**
     * Patient fields copied from the arguments in onCreate, then forwarded unchanged to every
     * screen opened from here.
     */
    long mPatientPk;
    String mName, mRegion, mSex, mHeaderPic;
    int mAge;
    boolean mIsAgain;
    /**
     * Holds the last parsed page response, which carries both the paging state and that page's
     * doctors. It stays null until the first request succeeds.
     */
    Transfer.RecommendDoctor mRecommendDoctor;
    PullToRefreshListView mDoctorListView;
    private XListViewHeader headerView;
    private XListViewFooter footView;
    /**
     * Guard that stops a second page request while one is in flight; getRecommendDoctors clears it
     * and both callbacks set it again.
     */
    boolean mCanLoadMore = true;
    /**
     * Backing rows for mAdapter: the name-search row, the hospital-search row, a title row, then
     * doctors in the order received.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the caller to have set arguments. A missing key yields 0, null or false, so an
        // absent PARAMS_TRANSFER_AGAIN selects the normal send flow.
        mPatientPk = getArguments().getLong("PATIENT_PK");
        mName = getArguments().getString("PARAMS_NAME");
        mHeaderPic = getArguments().getString("PARAMS_HEADER_PIC");
        mAge = getArguments().getInt("PARAMS_AGE");
        mRegion = getArguments().getString("PARAMS_REGION");
        mSex = getArguments().getString("PARAMS_SEX");
        mIsAgain = getArguments().getBoolean("PARAMS_TRANSFER_AGAIN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_transfer_search_doctor, null);
        mDoctorListView = (PullToRefreshListView) view.findViewById(R.id.doctor_list);
        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());
        mDoctorListView.setHeaderView(headerView);
        mDoctorListView.setFooterView(footView);
        // Pull-to-refresh stays off, and load-more stays off until bindData sees that the server
        // reports a next page.
        mDoctorListView.setPullRefreshEnable(false);
        mDoctorListView.setPullLoadEnable(false);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters here: the list listeners are attached before initData starts the first
        // request whose result fills the list.
        initActionBar();
        initView();
        initData();
    }

    private void initView() {
        mDoctorListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                if (mCanLoadMore) {
                    getRecommendDoctors(mRecommendDoctor.getCurrentPage() + 1);
                }
            }
        });

        mDoctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the list header, so list positions are item index + 1
                if (i == 1) {
                    Fragment fragment = new TransferSearchDoctorWithNameFragment();
                    Bundle args = new Bundle();
                    args.putLong("PATIENT_PK", mPatientPk);
                    args.putString("PARAMS_NAME", mName);
                    args.putString("PARAMS_HEADER_PIC", mHeaderPic);
                    args.putInt("PARAMS_AGE", mAge);
                    args.putString("PARAMS_REGION", mRegion);
                    args.putString("PARAMS_SEX", mSex);
                    fragment.setArguments(args);
                    MyHandlerManager.gotoFragment(myHandler, R.id.main, fragment);
                } else if (i == 2) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Search_Doctor_By_Hospital_And_Department");
                    Intent intent = new Intent(getActivity(),
                            FindDoctorByHospitalActivity.class);
                    intent.putExtra("PATIENT_PK", mPatientPk);
                    intent.putExtra("PARAMS_NAME", mName);
                    intent.putExtra("PARAMS_HEADER_PIC", mHeaderPic);
                    intent.putExtra("PARAMS_AGE", mAge);
                    intent.putExtra("PARAMS_REGION", mRegion);
                    intent.putExtra("PARAMS_SEX", mSex);
                    intent.putExtra("SOURCE", TRANSFER_SEARCH_DOCTOR);
                    startActivity(intent);
                } else if (i > 3) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Doctor_Detail_Clicked");
                    Transfer.RecommendDoctor recommendDoctor = (Transfer.RecommendDoctor) (mItems.getItem(i - 1).getData());
                    Intent intent = new Intent(getActivity(), TransferDoctorDetailActivity.class);
                    intent.putExtra("DOCTOR_ID", recommendDoctor.getPk());
                    intent.putExtra("PATIENT_PK", mPatientPk);
                    intent.putExtra("PARAMS_NAME", mName);
                    intent.putExtra("PARAMS_HEADER_PIC", mHeaderPic);
                    intent.putExtra("PARAMS_AGE", mAge);
                    intent.putExtra("PARAMS_REGION", mRegion);
                    intent.putExtra("PARAMS_SEX", mSex);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // Always starts at page 1, which makes bindData rebuild the fixed rows and attach the
        // adapter.
        getRecommendDoctors(1);
    }

    /**
     * Fetches one page of recommendations for the current doctor and this patient. The flag is
     * cleared before the call and set back in both callbacks, so a failed page can be retried by
     * loading more again.
     */
    private void getRecommendDoctors(final int page) {
        mCanLoadMore = false;
        // The path embeds the logged-in doctor's primary key using %d, so getPK must return an
        // integral value.
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/recommend_doctors/", DoctorProfile.getPK()))
                .addParameter("patient_pk", this.mPatientPk)
                .addParameter("page", page)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Replacing mRecommendDoctor before bindData is what lets bindData and
                        // onLoadMore read the newest current page and next-page state.
                        mRecommendDoctor = new Transfer.RecommendDoctor(json);
                        bindData();
                        mCanLoadMore = true;
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        // The base agent's default failure handling runs first; here the only
                        // extra step is to allow loading more again.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mCanLoadMore = true;
                    }
                });
    }

    private void initActionBar() {
        // Works on views owned by the hosting activity, so it runs from onActivityCreated once
        // that activity's layout exists, and the left button closes the whole activity.
        getActivity().setTitle(R.string.choose_transfer_doctor);

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void bindData() {
        // The footer load-more is turned on or off on every response, so it switches off as soon
        // as the last page arrives.
        if (mRecommendDoctor.isHasNextPage()) {
            mDoctorListView.setPullLoadEnable(true);
        } else {
            mDoctorListView.setPullLoadEnable(false);
        }

        // Page 1 clears and rebuilds the list, and the fixed rows must stay in this order because
        // the click handler relies on positions 1, 2 and 3. Later pages only append doctors and
        // notify the adapter already attached.
        if (mRecommendDoctor.getCurrentPage() == 1) {
            mItems.clear();
            mItems.addItem(new SearchDoctorWithNameItem(""));
            mItems.addItem(new SearchDoctorWithHospitalItem(""));
            mItems.addItem(new ItemManager.SimpleTitleItem(ResUtil.getStringRes(R.string.recommend_doctor)));
            for (Transfer.RecommendDoctor recommendDoctor : mRecommendDoctor.getRecommendDoctors()) {
                mItems.addItem(new RecommendDoctorItem(recommendDoctor));
            }
            mDoctorListView.setAdapter(mAdapter);
        } else {
            for (Transfer.RecommendDoctor recommendDoctor : mRecommendDoctor.getRecommendDoctors()) {
                mItems.addItem(new RecommendDoctorItem(recommendDoctor));
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * POSTs a transfer of the patient to the chosen doctor with the typed note. On success the
     * server's transfer_pk drives the next screen, and optLong gives 0 if that key is absent.
     */
    private void postPatientTransfer(long doctorPk, String noteMessage) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/", DoctorProfile.getPK()))
                .addParameter("patient_pk", this.mPatientPk)
                .addParameter("to_doctor_pk", doctorPk)
                .addParameter("note_message", noteMessage)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        long transferPk = json.optLong("transfer_pk");
                        gotoTransferSendActivity(transferPk);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        String s;
                        // Shows the server's message to the user when it is non-blank, and
                        // otherwise a generic retry string.
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            s = ResUtil.getStringRes(R.string.failed_retry);
                        } else {
                            s = errorMsgToUser;
                        }
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(s);
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        // The dialog cannot be dismissed by cancelling; the positive button's
                        // listener has an empty body and only closes it.
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                });
    }

    private void gotoTransferSendActivity(long transferPk) {
        Bundle args = new Bundle();
        args.putLong("PARAMS_TRANSFER_PK", transferPk);
        args.putLong("PATIENT_PK", mPatientPk);
        args.putString("PARAMS_NAME", mName);
        args.putString("PARAMS_HEADER_PIC", mHeaderPic);
        args.putInt("PARAMS_AGE", mAge);
        args.putString("PARAMS_REGION", mRegion);
        args.putString("PARAMS_SEX", mSex);
        // For a repeat transfer the bundle is built but not used: an event asks the existing send
        // screen to refresh, and this activity closes. Otherwise the bundle is handed to
        // TransferSendActivity through PauseData.
        if (mIsAgain) {
            eventBus.post(new UpdateTransferSendDetailEvent());
            MyHandlerManager.finishActivity(myHandler);
        } else {
            PauseData pauseData = new PauseData();
            pauseData.setClassName(TransferSendActivity.class);
            pauseData.setBundle(args);
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        }
    }

    /**
     * A non-static inner class so that its click handlers can reach myHandler, getFragmentManager
     * and postPatientTransfer on the enclosing fragment.
     */
    private class RecommendDoctorItem extends GenericListItem<Transfer.RecommendDoctor> {
        final static int LAYOUT = R.layout.item_transfer_recommend_doctor;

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
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The circular image built from the doctor's name serves as the placeholder while the
            // header URL loads.
            ImageManager.imageLoader(recommendDoctor.getHeaderUrl(), avatarImage, BitmapUtil.createCircularImageByName(recommendDoctor.getName(), avatarImage));
            if (StringUtil.isNotBlank(recommendDoctor.getName())) {
                String name = recommendDoctor.getName();
                // Names longer than 7 characters become the first 6 plus "...", e.g. an
                // 8-character name shows 6 characters and the ellipsis, while a 7-character name
                // is shown whole.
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
                // The row height follows the number of lines the condition text needs: 1 line
                // gives 99dp, 2 lines give 115dp, and 3 or more give 131dp with the text cut to 3
                // lines and an end ellipsis. Without a condition the text is hidden and the row is
                // 80dp.
                int lines = DisplayUtil.getLines(13, recommendDoctor.getCondition(), 85);
                if (1 == lines) {
                    layoutParams.height = DisplayUtil.dip2px(99);
                } else if (2 == lines) {
                    layoutParams.height = DisplayUtil.dip2px(115);
                } else {
                    layoutParams.height = DisplayUtil.dip2px(131);
                    conditionMessageShow.setLines(3);
                    conditionMessageShow.setEllipsize(TextUtils.TruncateAt.END);
                }
                conditionMessageShow.setText(recommendDoctor.getCondition());
            } else {
                conditionMessageShow.setVisibility(View.GONE);
                layoutParams.height = DisplayUtil.dip2px(80);
            }
            // A fresh LayoutParams is applied every time, so a reused row view always gets the
            // height computed for its current doctor.
            outLayout.setLayoutParams(layoutParams);

            // The transfer button has its own listener, separate from the list's item click that
            // opens the doctor detail.
            transferLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Clicked");
                    final KKHDialogEditTextFragment alert = new KKHDialogEditTextFragment();
                    alert.setTitle(String.format("确定转诊给%s医生?", recommendDoctor.getName()));
                    alert.setHintText("给转诊医生的留言");
                    alert.setSupportNegativeBtn(true);
                    // The note is read from the dialog when confirmed. It is logged as an
                    // analytics attribute and then sent as note_message, and it may be empty.
                    alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("note_message", alert.getTextEdit());
                            MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Dialog_Confirm", map);
                            postPatientTransfer(recommendDoctor.getPk(), alert.getTextEdit());
                        }
                    });
                    alert.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(myHandler.activity, "Patient_Transfer_Transfer_To_Doctor_Dialog_Cancel");
                        }
                    });
                    // The dialog is added directly as a fragment under the tag "ALERT" rather than
                    // through MyHandlerManager.showDialog as used for the error alert.
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                }
            });
        }
    }

    /**
     * A fixed row with an empty-string payload that only inflates its layout. A tap on it is
     * handled by position in the list's item listener, which opens the name search.
     */
    public static class SearchDoctorWithNameItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.item_search_doctor_with_name;

        public SearchDoctorWithNameItem(String data) {
            super(data, R.layout.item_search_doctor_with_name, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
        }
    }

    /**
     * Like SearchDoctorWithNameItem, but at list position 2, so the item listener opens the
     * hospital and department search instead.
     */
    private static class SearchDoctorWithHospitalItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.item_search_doctor_with_hospital;

        public SearchDoctorWithHospitalItem(String data) {
            super(data, R.layout.item_search_doctor_with_hospital, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
        }
    }
}
