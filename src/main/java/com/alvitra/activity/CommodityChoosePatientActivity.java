/*
 * Lets the user pick followers from the local repository and send them a recommendation for either
 * a commodity or a package. onCreate reads both ids from the intent, builds the flat mPatients
 * list (a tags row, an all-patients row, then a title row plus patient rows per group) and wraps
 * each entry in a PatientItem inside mItems, which mAdapter shows. The search box rebuilds mItems
 * from mPatients on every edit. Selection lives on the shared Patient objects, with the running
 * total in mSelectedCount. Send opens a confirm overlay, and confirming posts the selected
 * follower ids, then posts an event and finishes on success.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.FinishCommodityChoosePatientEvent;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Patient;
import com.alvitra.model.Patient.PatientItemType;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityChoosePatientActivity extends BaseActivity implements OnClickListener {
    TextView mRightView;
    EditText mSearchView;
    ListView mListView;
    View mDialogLayout;
    TextView mTips4DialogView;
    View mEmptyLayout;
    /**
     * Number of selected patient rows; row taps move it by one, and the all-patients row sets it
     * to mAllPatientCount or 0.
     */
    int mSelectedCount = 0;
    /**
     * Master list in display order, header rows included; mItems is always rebuilt from it, so
     * selection flags survive filtering.
     */
    ArrayList<Patient> mPatients= new ArrayList<Patient>();
    /**
     * Rows currently displayed, which is either the whole of mPatients or a search result.
     */
    ComplexListItemCollection<PatientItem> mItems = new ComplexListItemCollection<CommodityChoosePatientActivity.PatientItem>();
    /**
     * Bound to mItems once, so every change to mItems must be followed by notifyDataSetChanged.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    int mAllPatientCount;
    /**
     * Captured when the all-patients row is bound, so single-patient taps can update its icon
     * without a rebind.
     */
    ImageView mAllPatientStateImg;
    /**
     * The all-patients entry in mPatients, kept so its selected flag can be flipped when the count
     * reaches the total.
     */
    Patient mAllPatientItemContent;
    TextView mTxtChooseNum;
    /**
     * Exactly one of these two ids being nonzero decides whether a commodity or a package is
     * recommended; both default to 0.
     */
    long mCommodityPk;
    int mPackageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_commodity_choose_patient);

        // Order matters: checkParam uses mRightView from initActionBar and the list and empty
        // views from initViews, and bindData needs the list checkParam fills.
        initActionBar();
        initViews();
        checkParam();

        bindData();
    }

    /**
     * Reads the ids and builds mPatients. With no followers it shows the empty layout, hides the
     * send button and leaves mPatients empty. Example: groups {k1: [f1, f2], k2: [], k3: [f3]}
     * give TAGS, ALL(3), TITLE(k1), f1, f2, TITLE(k3), f3, where the empty k2 group gets no title.
     */
    private void checkParam() {
        mCommodityPk = getIntent().getLongExtra("commodity_pk", 0);
        mPackageId = getIntent().getIntExtra("package_id", 0);
        List<Follower> followers = FollowerRepository.getAllPatientsOrderByTS();
        mAllPatientCount = followers.size();
        if(mAllPatientCount == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mRightView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mRightView.setVisibility(View.VISIBLE);

            // The tags entry and the all-patients entry always lead the list, ahead of any group.
            mPatients.add(new Patient(PatientItemType.TAGS));
            mAllPatientItemContent = new Patient(mAllPatientCount);
            mPatients.add(mAllPatientItemContent );

            LinkedHashMap<Integer, List<Follower>> patientsLinkedHashMap = FollowerRepository.getPatientLinkedHashMap(followers);
            if(patientsLinkedHashMap != null && patientsLinkedHashMap.size() > 0) {
                // Iteration follows the LinkedHashMap insertion order, so groups appear in the
                // order the repository built them.
                for(int key : patientsLinkedHashMap.keySet()) {
                    List<Follower> itemFollowers = patientsLinkedHashMap.get(key);
                    if(itemFollowers.size() > 0) {
                        String title = FollowerRepository.getTitleByKey(key);
                        mPatients.add(new Patient(title));
                        for(Follower f : itemFollowers) {
                            mPatients.add(new Patient(f));
                        }
                    }
                }
            }
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView)findViewById(R.id.title);
        mRightView = (TextView)findViewById(R.id.right);
        titleView.setText(R.string.recommend_2);

        findViewById(R.id.left).setOnClickListener(this);
        mRightView.setOnClickListener(this);
    }

    /**
     * Finds the views, wires every click target to onClick and installs the search header.
     */
    private void initViews() {
        mListView = (ListView)findViewById(R.id.list);
        mDialogLayout = findViewById(R.id.dialog_layout);
        mTips4DialogView = (TextView)findViewById(R.id.tips_4_dialog);
        mEmptyLayout = findViewById(R.id.empty_layout);
        findViewById(R.id.setmeal_success_recommond).setOnClickListener(this);
        mTxtChooseNum = (TextView)findViewById(R.id.recommend_choose_num);

        View header = SystemServiceUtil.getLayoutInflater().inflate(R.layout.header_4_commodity_choose_patient_list, null);
        mSearchView = (EditText)header.findViewById(R.id.search_et);
        // The header is added here, before bindData calls setAdapter, which older ListView
        // versions require.
        mListView.addHeaderView(header);
        mDialogLayout.setOnClickListener(this);
        mTips4DialogView.setOnClickListener(this);
        findViewById(R.id.sure_btn_4_dialog).setOnClickListener(this);
        findViewById(R.id.cancel_btn_4_dialog).setOnClickListener(this);
        mSearchView.addTextChangedListener(new TextWatcher() {

            // Runs on every edit and rebuilds mItems from scratch. Non-blank text keeps only
            // patient rows whose name, alias, phone, sex, age or region contains it, using a
            // case-sensitive substring match. For example, "13" keeps any follower whose phone
            // number contains 13.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = s.toString();
                mItems.clear();
                if(StringUtil.isNotBlank(key)) {
                    for(Patient p:mPatients) {
                        if(p.getType() == PatientItemType.PATIENT) {
                            Follower f = p.getFollower();
                            if(f.getName().contains(key) || f.getAlias().contains(key)
                                    || f.getPhoneNum().contains(key) || f.getSex().contains(key)
                                    || f.getAge().contains(key) || f.getRegion().contains(key)) {
                                mItems.addItem(new PatientItem(p));
                            }
                        }
                    }
                    // A single NO_FOUND row stands in for an empty result, so the list never goes
                    // blank while searching.
                    if(mItems.count() == 0) {
                        mItems.addItem(new PatientItem(new Patient(PatientItemType.NO_FOUND)));
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Blank text restores every row, including the tags, all-patients and title
                    // rows.
                    for(int i = 0;i < mPatients.size();i++) {
                        mItems.addItem(new PatientItem(mPatients.get(i)));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Fills mItems with one PatientItem per mPatients entry and attaches the adapter; an empty
     * mPatients yields an empty list.
     */
    private void bindData() {
        mItems.clear();
        for(int i = 0;i < mPatients.size();i++) {
            mItems.addItem(new PatientItem(mPatients.get(i)));
        }
        mListView.setAdapter(mAdapter);
    }

    private void handleRightView() {
        if(mSelectedCount > 0) {
            mRightView.setText(ResUtil.getStringRes(R.string.send_how_many_,mSelectedCount));
        } else {
            mRightView.setText(R.string.send);
        }
    }

    /**
     * Shows the send label with the count when anything is selected, and the plain send label
     * otherwise.
     */
    private void handleBoottomView() {
        if(mSelectedCount > 0) {
            mTxtChooseNum.setText(ResUtil.getStringRes(R.string.send_how_many_,mSelectedCount));
        } else {
            mTxtChooseNum.setText(R.string.send);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            finish();
            break;
        // The action-bar button and the bottom button behave alike: with nothing selected they
        // show a tip, and otherwise they log the count to analytics and open the confirm overlay.
        case R.id.right:
            if(mSelectedCount == 0) {
                DialogUtil.showTipAlertDialog(this, R.string.choose_patient_first_pls, R.string.ok);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("num", String.valueOf(mSelectedCount));
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Recommend_Send", params);
                mDialogLayout.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.setmeal_success_recommond:
            if(mSelectedCount == 0) {
                DialogUtil.showTipAlertDialog(this, R.string.choose_patient_first_pls, R.string.ok);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("num", String.valueOf(mSelectedCount));
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Recommend_Send", params);
                mDialogLayout.setVisibility(View.VISIBLE);
            }
            break;
        // Tapping the overlay background closes it just like cancel does.
        case R.id.dialog_layout:
        case R.id.cancel_btn_4_dialog:
            mDialogLayout.setVisibility(View.GONE);
            break;
        case R.id.sure_btn_4_dialog:
            mDialogLayout.setVisibility(View.GONE);
            // If both ids or neither are nonzero, confirming only closes the overlay and nothing
            // is posted.
            if(mCommodityPk != 0 && mPackageId == 0) {
                postDoctorRecommendCommodities();
            } else if(mPackageId != 0 && mCommodityPk == 0) {
                postDoctorRecommendPackage();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Collects follower ids from selected patient rows in mPatients rather than mItems, so
     * selections hidden by the current search are still sent. Header rows are skipped even when
     * select-all has flagged them.
     */
    private JSONArray getPatientPks() {
        JSONArray array = new JSONArray();
        for(Patient p:mPatients) {
            if (p.getType() == PatientItemType.PATIENT) {
                if (p.isSelected() && p.getFollower() != null) {
                    array.put(p.getFollower().getId());
                }
            }
        }
        return array;
    }

    /**
     * POSTs the commodity pk, the doctor pk, the selected follower ids and an empty tags list to
     * the recommendations endpoint.
     */
    private void postDoctorRecommendCommodities() {
        KKHVolleyClient.newConnection("qpgshop/recommendations/")
        .addParameter("commodity_pk", mCommodityPk)
        .addParameter("doctor_pk", DoctorProfile.getPK())
        .addParameter("patients_list", getPatientPks())
        .addParameter("tags_pk_list", new JSONArray())
        .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING){
            @Override
            public void success(JSONObject json) {
                // The activity is only notified and finished if the application still lists it,
                // since the reply can arrive after the screen has gone.
                if (CommodityChoosePatientActivity.this != null && MyApplication.getInstance().hasActivity(CommodityChoosePatientActivity.this)) {
                    CommodityChoosePatientActivity.this.eventBus.post(new Toast4ShareCommodity2PatientEvent());
                    CommodityChoosePatientActivity.this.finish();
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Lets the base agent do its default failure handling, then adds a short fixed
                // toast.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(CommodityChoosePatientActivity.this, "推荐失败", Toast.LENGTH_SHORT).show();
            }
        }, myHandler, true);
    }

    /**
     * Same request as the commodity one, but it carries package_pk in place of commodity_pk.
     */
    private void postDoctorRecommendPackage() {
        KKHVolleyClient.newConnection("qpgshop/recommendations/")
        .addParameter("package_pk", mPackageId)
        .addParameter("doctor_pk", DoctorProfile.getPK())
        .addParameter("patients_list", getPatientPks())
        .addParameter("tags_pk_list", new JSONArray())
        .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING){
            @Override
            public void success(JSONObject json) {
                if (CommodityChoosePatientActivity.this != null && MyApplication.getInstance().hasActivity(CommodityChoosePatientActivity.this)) {
                    CommodityChoosePatientActivity.this.eventBus.post(new Toast4ShareCommodity2PatientEvent());
                    CommodityChoosePatientActivity.this.finish();
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(CommodityChoosePatientActivity.this, "推荐失败", Toast.LENGTH_SHORT).show();
            }
        }, myHandler, true);
    }

    /**
     * Subscriber for eventBus: closes this screen whenever a FinishCommodityChoosePatientEvent is
     * delivered.
     */
    public void onEvent(FinishCommodityChoosePatientEvent event) {
        finish();
    }

    /**
     * One row layout serves every row type; prepareView shows the single section matching the
     * Patient's type and attaches that section's click handler.
     */
    class PatientItem extends GenericListItem<Patient> {

        static final int LAYOUT = R.layout.item_4_commodity_choose_patient;

        public PatientItem(Patient patient) {
            super(patient, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        /**
         * Binds the row's Patient to a possibly recycled view, reusing the ViewHolder stored in
         * the view's tag when one is present.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final Patient patient = getData();

            ViewHolder holder;
            if(view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // All five sections are hidden first, because a recycled view may still show the
            // section of another type.
            holder.tagsLayout.setVisibility(View.GONE);
            holder.allPatientLayout.setVisibility(View.GONE);
            holder.patientLayout.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.GONE);
            holder.noFoundPatientLayout.setVisibility(View.GONE);
            switch (patient.getType()) {
            case NO_FOUND:
                holder.noFoundPatientLayout.setVisibility(View.VISIBLE);
                break;
            case TAGS:
                holder.tagsLayout.setVisibility(View.VISIBLE);
                // Opens the by-tag chooser and forwards whichever of the two ids is the one set,
                // using the same rule as the confirm button.
                holder.tagsLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(CommodityChoosePatientActivity.this, "Commodity_Recommend_To_Tag_Select");
                        Intent intent = new Intent(CommodityChoosePatientActivity.this, CommodityChoosePatientByTagActivity.class);
                        if(mCommodityPk != 0 && mPackageId == 0) {
                            intent.putExtra("commodity_pk", mCommodityPk);
                        } else if(mPackageId != 0 && mCommodityPk == 0) {
                            intent.putExtra("package_id", mPackageId);
                        }
                        startActivity(intent);
                    }
                });
                break;
            case ALL_PATIENT:
                mAllPatientStateImg = holder.allPatientStateImg;

                holder.allPatientLayout.setVisibility(View.VISIBLE);
                holder.allPatientCountView.setText(ResUtil.getStringRes(R.string.all_patient_d_, mAllPatientCount));
                if(patient.isSelected()) {
                    holder.allPatientStateImg.setImageResource(R.drawable.tick_selected_icon);
                } else {
                    holder.allPatientStateImg.setImageResource(R.drawable.radio_btn);
                }
                // Toggles every entry in mPatients, header rows included, and sets the count to
                // the total or to 0. It then redraws all rows so each patient icon follows.
                holder.allPatientLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final boolean state = !patient.isSelected();
                        if(state) {
                            MobclickAgent.onEvent(CommodityChoosePatientActivity.this, "Commodity_Recommend_To_All_Select");
                            mSelectedCount = mAllPatientCount;
                        } else {
                            mSelectedCount = 0;
                        }
                        for(Patient p:mPatients) {
                            p.setSelected(state);
                        }
                        mAdapter.notifyDataSetChanged();
                        handleBoottomView();
                    }
                });
                break;
            case TITLE:
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.titleLayout.setText(patient.getTitle());
                break;
            case PATIENT:
                holder.patientLayout.setVisibility(View.VISIBLE);
                if(patient.isSelected()) {
                    holder.patientStateImg.setImageResource(R.drawable.tick_selected_icon);
                } else {
                    holder.patientStateImg.setImageResource(R.drawable.radio_btn);
                }
                // Loads the follower's picture URL into the avatar, passing a circular bitmap
                // built from the alias as well.
                ImageManager.imageLoader(patient.getFollower().getPicUrl(), holder.patientHeaderImg, BitmapUtil.createCircularImageByName(patient.getFollower().getAlias(), holder.patientHeaderImg));
                holder.patientNameView.setText(patient.getFollower().getName());

                // Final copy so the click listener can update this row's icon directly.
                final ViewHolder holder1 = holder;
                holder.patientLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Flips this patient, moves the count by one and refreshes the row's own
                        // icon. Example: with 3 followers and 2 selected, tapping the third makes
                        // the count 3, which equals the total, so the all-patients row becomes
                        // ticked.
                        patient.setSelected(!patient.isSelected());
                        if(patient.isSelected()) {
                            MobclickAgent.onEvent(CommodityChoosePatientActivity.this, "Commodity_Recommend_To_Patient_Select");
                            mSelectedCount++;
                            holder1.patientStateImg.setImageResource(R.drawable.tick_selected_icon);
                        } else {
                            mSelectedCount--;
                            holder1.patientStateImg.setImageResource(R.drawable.radio_btn);
                        }
                        if(mSelectedCount == mAllPatientCount) {
                            mAllPatientItemContent.setSelected(true);
                            mAllPatientStateImg.setImageResource(R.drawable.tick_selected_icon);
                        } else {
                            mAllPatientItemContent.setSelected(false);
                            mAllPatientStateImg.setImageResource(R.drawable.radio_btn);
                        }
                        handleBoottomView();
                        // If a search is active it is cleared, which through onTextChanged
                        // restores the full list, and the keyboard is hidden.
                        if (StringUtil.isNotBlank(mSearchView.getText().toString())) {
                            mSearchView.setText("");
                            KeyboardHideManager.hideSoftInput(CommodityChoosePatientActivity.this);
                        }
                    }
                });
                break;
            default:;
            }
        }

        /**
         * Looks up every sub-view once and stores itself as the row view's tag, so later binds of
         * the same view skip the findViewById calls.
         */
        class ViewHolder {
            View tagsLayout;
            View allPatientLayout;
            View patientLayout;
            View noFoundPatientLayout;
            TextView titleLayout;
            ImageView allPatientStateImg;
            TextView allPatientCountView;
            ImageView patientStateImg;
            ImageView patientHeaderImg;
            TextView patientNameView;

            public ViewHolder(View view) {
                tagsLayout = view.findViewById(R.id.tags_layout);
                allPatientLayout = view.findViewById(R.id.all_patient_layout);
                patientLayout = view.findViewById(R.id.patient_layout);
                noFoundPatientLayout = view.findViewById(R.id.no_found_patient_layout);
                titleLayout = (TextView)view.findViewById(R.id.title_layout);
                allPatientStateImg = (ImageView)view.findViewById(R.id.all_patient_state_img);
                allPatientCountView = (TextView)view.findViewById(R.id.all_patient_count_tv);
                patientStateImg = (ImageView)view.findViewById(R.id.patient_state_img);
                patientHeaderImg = (ImageView)view.findViewById(R.id.patient_header_img);
                patientNameView = (TextView)view.findViewById(R.id.patient_name_tv);
                view.setTag(this);
            }

        }
    }
}
