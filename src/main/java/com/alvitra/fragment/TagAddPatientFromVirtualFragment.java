/*
 * Shows the patients returned by FollowerRepository.getPatientsByVirtual(true) as a checklist so
 * the user can pick some to add to one tag, then posts the picked ids to the server. The picks are
 * held in three parallel sequences: mPatientIds, mPatients and the preview strip items. Every add
 * appends to all three and every remove drops the same index from all three, so index i names the
 * same patient in each. The main list, the keyword search list and the preview strip all change
 * the picks through those same steps. Picks are loaded from the session in onCreate and written
 * back when the left button is pressed.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.HorizontalListView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TagAddPatientFromVirtualFragment extends BaseListFragment {

    EditText mSearchEdit;
    HorizontalListView mPatientPreviewListView;
    ListView mSearchListView;
    TextView mRightTextView;

    /**
     * Read from the "TAG_ID" argument and used only to build the POST path; Bundle.getLong yields
     * 0 when the key is absent.
     */
    long mTagId;
    /**
     * Ids already on the tag, taken from the session without a null check, so the caller must
     * store them before this fragment is created. Rows with these ids show the "selected" drawable
     * and ignore clicks.
     */
    ArrayList<Long> mPatientIdsAlreadyExisting;
    /**
     * Kept parallel to mPatientIds: same length and order, and removals are done by the index
     * found in mPatientIds.
     */
    List<Follower> mPatients ;
    List<Long> mPatientIds;

    /**
     * mItems backs this fragment's own list (header plus patients), mPreviewItems backs the
     * horizontal strip of picked patients, and mSearchItems backs the keyword search results.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ComplexListItemCollection<GenericListItem> mPreviewItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mPreviewAdapter = new GenericListAdapter(mPreviewItems);
    ComplexListItemCollection<GenericListItem> mSearchItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mSearchAdapter = new GenericListAdapter(mSearchItems);
    /**
     * Upper bound in pixels for the preview strip's width: the screen width less dip2px(80).
     */
    int maxWidth;
    /**
     * Taken once in initView from the preview list, then mutated and reapplied on every resize.
     */
    LinearLayout.LayoutParams mLayoutParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTagId = this.getArguments().getLong("TAG_ID");
        mPatientIdsAlreadyExisting = (ArrayList<Long>) MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ALREADY_EXISTING");

        // Resumes picks saved in the session by the left button; without saved picks the selection
        // starts empty.
        if (MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA") != null) {
            mPatients = (List<Follower>) MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA");
        } else {
            mPatients = new ArrayList<Follower>();
        }
        if (MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA") != null) {
            mPatientIds = (List<Long>) MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA");
        } else {
            mPatientIds = new ArrayList<Long>();
        }

        maxWidth = SystemServiceUtil.getWidth() - DisplayUtil.dip2px(80);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tag_add_patient, null);
        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        mPatientPreviewListView = (HorizontalListView) view.findViewById(R.id.patient_preview_list);
        mSearchListView = (ListView) view.findViewById(R.id.search_list);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters. initActionBar sets mRightTextView, which setRightText inside initData
        // needs. initView reads mLayoutParams, which initPatientPreview inside initData resizes.
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mRightTextView is already set here because onActivityCreated runs before onResume.
        KeyboardHideManager.registerKeyboardHideEvent(this.getActivity(), 10);
        KeyboardHideManager.addClickableView(mRightTextView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
    }

    /**
     * Rebuilds the strip from mPatients in order, so restored picks line up index for index with
     * mPatientIds.
     */
    private void initPatientPreview() {
        mPreviewItems.clear();
        for (Follower follower : mPatients) {
            mPreviewItems.addItem(new PatientPreviewItem(follower));
        }
        initPatientPreviewLayoutParams();
    }

    /**
     * The width grows by 50 per picked patient, converted with dip2px, and is capped at maxWidth.
     * For example, 3 picks request dip2px(150), while enough picks to pass maxWidth stop at
     * maxWidth. Scrolling to Integer.MAX_VALUE shows the end of the strip, where the newest pick
     * sits.
     */
    private void initPatientPreviewLayoutParams() {
        mLayoutParams.width = DisplayUtil.dip2px(mPreviewItems.count() * 50);
        if (mLayoutParams.width > maxWidth) {
            mLayoutParams.width = maxWidth;
        }
        mPatientPreviewListView.scrollTo(Integer.MAX_VALUE);
        mPatientPreviewListView.setLayoutParams(mLayoutParams);
        mPreviewAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // The cast holds only if the preview list sits in a LinearLayout; otherwise it throws
        // ClassCastException.
        mLayoutParams = (LinearLayout.LayoutParams) mPatientPreviewListView.getLayoutParams();
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-blank text logs the query, replaces the search rows with repository matches
                // and shows the search list in place of the main list. Blank text switches back
                // and notifies the main adapter, so its check marks show picks changed while
                // searching.
                String name = s.toString();
                if (StringUtil.isNotBlank(name)) {
                    Map<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("name", name);
                    MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Search", eventMap);
                    List<Follower> followerList = FollowerRepository.getPatientByKeywords(true, name);
                    mSearchItems.clear();
                    for (Follower follower : followerList) {
                        mSearchItems.addItem(new PatientsItem(follower));
                    }
                    // The search adapter is set again on each change, which rebinds the rows to
                    // the new mSearchItems content.
                    mSearchListView.setAdapter(mSearchAdapter);
                    getListView().setVisibility(View.GONE);
                    mSearchListView.setVisibility(View.VISIBLE);
                } else {
                    getListView().setVisibility(View.VISIBLE);
                    mSearchListView.setVisibility(View.GONE);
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

        mPatientPreviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a preview drops that index from all three parallel sequences. The main
                // list is then refreshed so that patient's checkbox clears.
                mPatientIds.remove(position);
                mPatients.remove(position);
                mPreviewItems.removeItem(mPreviewItems.getItem(position));
                initPatientPreviewLayoutParams();
                mAdapter.notifyDataSetChanged();

                setRightText();
            }
        });

        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Follower rows toggle. Patients already on the tag are skipped, including
                // the analytics event.
                if (mSearchItems.getItem(position).getData() instanceof Follower) {
                    ImageView checkBox = (ImageView) view.findViewById(R.id.check_box);
                    Follower follower = (Follower) ((mSearchItems.getItem(position))).getData();
                    if (!mPatientIdsAlreadyExisting.contains(follower.getId())) {
                        MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Choose_Click");
                        if (mPatientIds.contains(follower.getId())) {
                            // The drawable is set on the tapped row's view directly, because this
                            // branch does not notify the search adapter.
                            checkBox.setBackgroundResource(R.drawable.radio_btn);
                            // Because all three sequences are appended and removed together, this
                            // index also locates the patient in mPatients and the preview strip.
                            final int horizontalListViewPosition = mPatientIds.indexOf(follower.getId());
                            mPatientIds.remove(horizontalListViewPosition);
                            mPatients.remove(horizontalListViewPosition);
                            mPreviewItems.removeItem(mPreviewItems.getItem(horizontalListViewPosition));
                            initPatientPreviewLayoutParams();
                        } else {
                            checkBox.setBackgroundResource(R.drawable.approved_icon);
                            mPatientIds.add(follower.getId());
                            mPatients.add(follower);
                            mPreviewItems.addItem(new PatientPreviewItem(follower));
                            initPatientPreviewLayoutParams();
                        }
                        setRightText();
                    }
                }
            }
        });
    }

    /**
     * The left and right views belong to the hosting activity's layout, not to this fragment's
     * view.
     */
    private void initActionBar() {
        this.getActivity().setTitle(R.string.title_add_patient);
        ImageView leftText = (ImageView) this.getActivity().findViewById(R.id.left);
        mRightTextView = (TextView) this.getActivity().findViewById(R.id.right);

        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Web_Patient_Cancel");

                // Even on cancel the current picks are saved to the session, so onCreate restores
                // them if this screen is opened again.
                MyApplication.getInstance().session.put("TAG_PATIENT_IDS_ADD_DATA", mPatientIds);
                MyApplication.getInstance().session.put("TAG_PATIENTS_ADD_DATA", mPatients);
                SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
                MyHandlerManager.fragmentPopBackStack(myHandler);
            }
        });

        mRightTextView.setText(R.string.sure);
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Web_Patient_Confirm");
                postTagPatientsAdd();
            }
        });
    }

    private void postTagPatientsAdd() {
        // POSTs to doctors/{doctor pk}/tags/{mTagId}/patients/add/. The ids are sent as the list's
        // toString, which for an ArrayList holding 12 and 34 is "[12, 34]".
        KKHVolleyClient.newConnection(String.format("doctors/%d/tags/%d/patients/add/", DoctorProfile.getPK(), mTagId))
                .addParameter("patients_pk_list", mPatientIds.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // On success, pops back to the back-stack entry named TAG_EDIT_FRAGMENT
                        // rather than just this fragment.
                        PauseData pauseData = new PauseData();
                        pauseData.setFragmentPopBackStackName("TAG_EDIT_FRAGMENT");
                        MyHandlerManager.fragmentPopBackStack(myHandler, pauseData);
                    }
                });
    }

    /**
     * Position 0 of the main list is a header row whose data is a String. Patient rows follow,
     * which is why clicks check for Follower data.
     */
    private void initData() {
        mItems.clear();
        List<Follower> virtualPatientsList = FollowerRepository.getPatientsByVirtual(true);
        mItems.addItem(new DateItem(ResUtil.getStringRes(R.string.virtual_patient)));
        for (Follower follower : virtualPatientsList) {
            mItems.addItem(new PatientsItem(follower));
        }
        // The adapters are attached before initPatientPreview notifies the preview adapter and
        // setRightText shows the count.
        setListAdapter(mAdapter);
        mPatientPreviewListView.setAdapter(mPreviewAdapter);
        initPatientPreview();
        setRightText();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // This runs the same toggle as the search list. The position indexes mItems directly, so
        // the header at 0 is skipped by the instanceof check.
        if (mItems.getItem(position).getData() instanceof Follower) {
            ImageView checkBox = (ImageView) v.findViewById(R.id.check_box);
            Follower follower = (Follower) ((mItems.getItem(position))).getData();
            if (!mPatientIdsAlreadyExisting.contains(follower.getId())) {
                MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Choose_Click");
                if (mPatientIds.contains(follower.getId())) {
                    checkBox.setBackgroundResource(R.drawable.radio_btn);
                    final int horizontalListViewPosition = mPatientIds.indexOf(follower.getId());
                    mPatientIds.remove(horizontalListViewPosition);
                    mPatients.remove(horizontalListViewPosition);
                    mPreviewItems.removeItem(mPreviewItems.getItem(horizontalListViewPosition));
                    initPatientPreviewLayoutParams();
                } else {
                    checkBox.setBackgroundResource(R.drawable.approved_icon);
                    mPatientIds.add(follower.getId());
                    mPatients.add(follower);
                    mPreviewItems.addItem(new PatientPreviewItem(follower));
                    initPatientPreviewLayoutParams();
                }
                setRightText();
            }
        }
    }

    /**
     * With no picks the button shows the plain label and is disabled. Otherwise the label carries
     * the count, for example 3 picks show the count 3 in parentheses, and the button is enabled.
     */
    private void setRightText() {
        int size = mPatientIds.size();
        if (size == 0) {
            mRightTextView.setText(R.string.sure);
            mRightTextView.setEnabled(false);
        } else {
            mRightTextView.setText(String.format("确定(%d)", size));
            mRightTextView.setEnabled(true);
        }
    }

    /**
     * Row for the main and search lists. The checkbox is recomputed on every bind, so
     * notifyDataSetChanged brings it in line with mPatientIds. The already-on-tag check runs last
     * and overrides the checked or unchecked drawable.
     */
    private class PatientsItem extends GenericListItem<Follower> {
        static final int LAYOUT = R.layout.tag_add_patient_item;

        public PatientsItem(Follower follower) {
            super(follower, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View mView) {
            super.prepareView(mView);
            Follower follower = (Follower) this.getData();
            ImageView checkBox = (ImageView) mView.findViewById(R.id.check_box);
            ImageView patientAvatarImage = (ImageView) mView.findViewById(R.id.patient_avatar);
            TextView patientNameText = (TextView) mView.findViewById(R.id.patient_name);

            if (mPatientIds.contains(follower.getId())) {
                checkBox.setBackgroundResource(R.drawable.approved_icon);
            } else {
                checkBox.setBackgroundResource(R.drawable.radio_btn);
            }
            if (mPatientIdsAlreadyExisting.contains(follower.getId())) {
                checkBox.setBackgroundResource(R.drawable.selected);
            }
            // Loads the avatar from the patient's picture URL and passes in a circular image built
            // from the alias.
            ImageManager.imageLoader(follower.getPicUrl(), patientAvatarImage,
                    BitmapUtil.createCircularImageByName(follower.getAlias(), patientAvatarImage));
            patientNameText.setText(follower.getAlias());
        }
    }

    /**
     * Non-interactive header row that shows its String data, here the section title.
     */
    private static class DateItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.tag_add_patient_date_item;

        public DateItem(String date) {
            super(date, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View mView) {
            super.prepareView(mView);
            TextView textView = (TextView) mView.findViewById(R.id.text_show);
            textView.setText(this.getData());
        }
    }

    /**
     * Avatar-only item for the horizontal strip of picked patients.
     */
    private static class PatientPreviewItem extends GenericListItem<Follower> {
        static final int LAYOUT = R.layout.tag_add_patient_preview_item;

        public PatientPreviewItem(Follower follower) {
            super(follower, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View mView) {
            super.prepareView(mView);
            Follower follower = this.getData();
            ImageView imageView = (ImageView) mView.findViewById(R.id.image);
            ImageManager.imageLoader(follower.getPicUrl(), imageView,
                    BitmapUtil.createCircularImageByName(follower.getAlias(), imageView));
        }
    }

}
