/*
 * Shows the doctor's patient list with keyword search, tag filtering and two built-in rows.
 * getMyFans picks a source: every patient pk from the local PatientServer when the filter is at
 * position 0, otherwise a server query by tag pk. Both sources land in mArray and go through
 * bindData, which rebuilds mItems and re-attaches mAdapter. Rows with pk -1 (broadcast) open
 * BroadcastListActivity, a pk 0 row (pks without a local record) opens MyVirtualPatientFragment,
 * and other pks open PatientDetailFragment. Event-bus handlers re-run getMyFans after a new tag
 * filter arrives or new patients are fetched.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.db.PatientServer;
import com.alvitra.event.GetNewPatientEvent;
import com.alvitra.event.UpdatePatientListEvent;
import com.alvitra.eventbus.Subscribe;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.PatientIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Patient;
import com.alvitra.model.TagFilter;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFanFragment extends BaseListFragment
{

    /**
     * Rows shown in the list, shared with mAdapter; bindData and the search watcher clear and
     * refill it.
     */
    SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();

    /**
     * Wraps mItems, so collection changes appear after setListAdapter or notifyDataSetChanged.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Latest pk set, as JSON objects each read for a "pk" field; bindData treats null as an empty
     * array.
     */
    JSONArray mArray;

    View emptyView;

    /**
     * Whether a fragment sits in tags_frame; recomputed from the fragment manager on each filter
     * click.
     */
    boolean isTagVisible;

    /**
     * Active filter; position 0 means no tag, so all patients are listed. It is replaced by
     * UpdatePatientListEvent.
     */
    TagFilter mTagFilter;

    /**
     * Coloured banner naming the active tag; hidden when unfiltered.
     */
    TextView mTitle;

    // filter
    TextView mRightTextView;

    TextView mSearchText;

    EditText mSearchEdit;

    ImageView mSearchClear;

    /**
     * Count of pks in mArray with no local Patient record, handed to MyVirtualPatientFragment.
     */
    int mVirtualCount;

    /**
     * Comma-joined pks from the last non-empty bind, e.g. "3,7,12"; an empty bind leaves the
     * previous value.
     */
    String mPKs;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fans_grid_layout, null);
        emptyView = view.findViewById(android.R.id.empty);
        mTitle = (TextView) view.findViewById(R.id.title);
        // The filter button belongs to the activity's layout, not this fragment's view, so it is
        // looked up through the activity.
        mRightTextView = (TextView) getActivity().findViewById(R.id.right);
        mSearchText = (TextView) view.findViewById(R.id.searchBtn);
        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        mSearchClear = (ImageView) view.findViewById(R.id.search_clear);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The list shows emptyView automatically whenever the adapter has no rows.
        getListView().setEmptyView(emptyView);
        initActionBar();
        // A filter already set, for example by OnUpdatePatientListEvent, is kept when the view is
        // recreated; only a missing one is replaced.
        if (mTagFilter == null)
        {
            mTagFilter = new TagFilter();
        }
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Setting empty text also fires onTextChanged, whose blank branch hides this
                // button and rebinds as well.
                mSearchEdit.setText("");
                bindData();
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Search runs against the local store only and replaces all rows with the matches,
                // so the broadcast and pk 0 rows are absent while a keyword is entered.
                String keywords = s.toString();
                if (StringUtil.isNotBlank(keywords))
                {
                    mSearchClear.setVisibility(View.VISIBLE);
                    Patient mPatient = new Patient();
                    List<Patient> list = mPatient.getPatientByKeywords(0, keywords);
                    mItems.clear();
                    for (Patient p : list)
                    {
                        mItems.addItem(new PatientListItem(p));
                    }
                    // Re-attaching the adapter makes the list redraw with the new rows.
                    setListAdapter(mAdapter);
                }
                else
                {
                    mSearchClear.setVisibility(View.GONE);
                    bindData();
                }
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The filter button toggles the tag panel: a second press pops the fragment pushed
                // by the first. isTagVisible is read from the fragment manager first, so it stays
                // in step even if the panel was closed with the back key.
                isTagVisible = getFragmentManager().findFragmentById(R.id.tags_frame) != null;
                if (isTagVisible)
                {
                    getFragmentManager().popBackStack();
                }
                else
                {
                    // Analytics event for opening the filter panel.
                    FlurryAgent.logEvent("My_Patient_Filter_Open");
                    Fragment f = new FilterTagsFragment();
                    Bundle args = new Bundle();
                    // Passes the current tag pk so the panel can start from the active selection.
                    args.putInt("tag_pk", mTagFilter.getPk());
                    f.setArguments(args);
                    // Putting the panel on the back stack is what lets the next press, or the back
                    // key, pop it.
                    getFragmentManager().beginTransaction().replace(R.id.tags_frame, f).addToBackStack(null).commit();
                }
                
                isTagVisible = !isTagVisible;
            }
        });
        // Loads the list once per activity creation; later reloads come from the event handlers.
        getMyFans();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        FlurryAgent.logEvent("My_Patient_List_Select");
        // The position indexes mItems directly, as no header rows are added.
        Patient patient = (Patient) mItems.getItem(position).getData();
        // pk 0 marks the row bindData builds for pks that have no local record.
        if (patient.getPk() == 0)
        {
            Fragment f = new MyVirtualPatientFragment();
            Bundle args = new Bundle();
            // The pk list and count let the next screen deal with the patients lacking local data.
            args.putString("pks", mPKs);
            args.putInt("virtual_count",mVirtualCount);
            f.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main, f).addToBackStack(null).commit();
        }
        else if (-1 == patient.getPk())
        {
            Intent intent = new Intent(getActivity(), BroadcastListActivity.class);
            startActivity(intent);
        }
        else
        {
            Fragment f = new PatientDetailFragment();
            Bundle args = new Bundle();
            // The int pk is widened and stored as a long under PATIENT_PK.
            args.putLong("PATIENT_PK", patient.getPk());
            f.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main, f).addToBackStack(null).commit();
        }
    }

    private void initActionBar()
    {
        // bindData later replaces this title with one that includes the patient count.
        getActivity().setTitle(R.string.patients);
        TextView leftText = (TextView) getActivity().findViewById(R.id.left);
        TextView rightText1 = (TextView) getActivity().findViewById(R.id.share);
        ImageView rightImage = (ImageView) getActivity().findViewById(R.id.avatar);
        leftText.setVisibility(View.GONE);
        rightText1.setVisibility(View.GONE);
        rightImage.setVisibility(View.GONE);
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setEnabled(true);
        mRightTextView.setText(R.string.tag_filter);
        mRightTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }

    private void getMyFans()
    {
        // Position 0 means no tag selected, so the unfiltered source is used.
        if (mTagFilter.getPosition() == 0)
        {
            getAllMyFans();
        }
        else
        {
            getFansByTagPk(mTagFilter.getPk());
        }
    }

    private void getAllMyFans()
    {
        // Reads the local store synchronously, so bindData runs at once, unlike the tag path,
        // which binds in a network callback.
        PatientServer server = new PatientServer();
        mArray = server.getAllPatientsPK();
        bindData();
    }

    private void setEmptyView(boolean isTag)
    {
        // The same no-result image is used for both cases; only the text depends on isTag.
        ImageView imageView = ((ImageView) emptyView.findViewById(R.id.image));
        TextView textView = ((TextView) emptyView.findViewById(R.id.text));
        imageView.setImageResource(R.drawable.filter_noresult);
        if (isTag)
        {
            textView.setText(R.string.null_tag);
        }
        else
        {
            textView.setText(R.string.null_fan);
        }
    }

    /**
     * Fetches one follower, saves it locally and swaps it into the row at position. The position
     * must still point to the same row when the response arrives, because the list may be rebuilt
     * in between.
     */
    private void getPatientDetail(final int position, int patientPk)
    {
        // For doctor 5 and patient 9 the path is "doctors/5/followers/9/".
        KKHHttpClient.newConnection(String.format("doctors/%d/followers/%d/", DoctorProfile.getPK(), patientPk)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json)
            {
                Patient patient = new Patient(json.optJSONObject("follower"));
                patient.save();
                mItems.getItem(position).setData(patient);
                mAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject)
            {
            }
        });
    }

    private void bindData()
    {
        if (mArray == null)
        {
            mArray = new JSONArray();
        }
        
        if (mTagFilter.getPosition() == 0)
        {
            mTitle.setVisibility(View.GONE);
        }
        else
        {
            // Color.parseColor throws IllegalArgumentException if the tag's hex string is
            // malformed.
            mTitle.setBackgroundColor(Color.parseColor(mTagFilter.getHex()));
            mTitle.setText(mTagFilter.getName());
            mTitle.setVisibility(View.VISIBLE);
        }
        StringBuffer sb = new StringBuffer();
        int allPatientCount = mArray.length();
        // getActivity() can be null when this runs from a network callback after the fragment has
        // detached, so the title update is skipped then.
        if (getActivity() != null)
        {
            getActivity().setTitle(ResUtil.getStringRes(R.string.patients) + "(" + allPatientCount + ")");
        }
        // Builds a pk list with a trailing comma: pks 3, 7 and 12 give "3,7,12,", and the trailing
        // comma is removed further down.
        for (int i = 0; i < allPatientCount; i++)
        {
            String pk = mArray.optJSONObject(i).optString("pk");
            sb.append(pk).append(",");
        }
        // Each entry appends a comma even when its pk is missing, so the buffer is blank only when
        // mArray is empty.
        if (StringUtil.isBlank(sb.toString()))
        {
            mItems.clear();
            setListAdapter(mAdapter);
        }
        else
        {
            mItems.clear();
            // The broadcast row always comes first when any pk exists; pk -1 is the marker that
            // onListItemClick and prepareView check.
            Patient broadcastPatient = new Patient();
            broadcastPatient.setName("群发给我的患者");
            broadcastPatient.setPk(-1);
            mItems.addItem(new PatientListItem(broadcastPatient));
            sb.deleteCharAt(sb.length() - 1);
            mPKs = sb.toString();
            // Returns local records for the listed pks; any pk without a record is counted as
            // virtual.
            List<Patient> list = Patient.getPatientByVirtual(0, mPKs);
            
            Patient p = new Patient();
            p.setName(ResUtil.getStringRes(R.string.virtual_patient));
            // With 10 pks and 7 local records the virtual count is 3; the pk 0 row is added only
            // when that count is nonzero.
            p.setVirtualCount(allPatientCount - list.size());
            mVirtualCount = p.getVirtualCount();
            if (p.getVirtualCount() != 0)
            {
                mItems.addItem(new PatientListItem(p));
            }
            for (Patient patient : list)
            {
                mItems.addItem(new PatientListItem(patient));
            }
            setListAdapter(mAdapter);
        }
    }

    private void getFansByTagPk(int pk)
    {
        List<Integer> tagList = new ArrayList<Integer>();
        tagList.add(pk);
        // tagList.toString() renders a single pk 5 as "[5]", which is sent as doctor_disease_list.
        KKHHttpClient.newConnection("friendshipdoctordiseases/").addParameter("doctor_disease_list", tagList.toString()).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json)
            {
                // optJSONArray yields null when "objects" is absent; bindData then treats that as
                // an empty list.
                mArray = json.optJSONArray("objects");
                bindData();
            }
            @Override
            public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject)
            {
            }
        });
    }

    @Subscribe
    public void OnUpdatePatientListEvent(UpdatePatientListEvent event)
    {
        // Re-enables the filter button whenever a filter update arrives.
        mRightTextView.setEnabled(true);
        // Adopts the filter chosen in the panel, then reloads from the matching source.
        mTagFilter = event.mTagFilter;
        getMyFans();
    }

    @Subscribe
    public void onGetNewPatientEvent(GetNewPatientEvent event)
    {
        getNewPatient();
    }
    
    private void getNewPatient()
    {
        // Success only triggers a reload through getMyFans; failure leaves the list unchanged.
        PatientIOAgent agent = new PatientIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json)
            {
                getMyFans();
            }
            @Override
            public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject)
            {
                
            }
        });
        agent.get();
    }

    class PatientListItem extends GenericListItem<Patient>
    {
        static final int LAYOUT = R.layout.fans_list_cell;

        public PatientListItem(Patient patientDetail)
        {
            super(patientDetail, R.layout.fans_list_cell, true);
        }

        @Override
        public boolean isInteractive()
        {
            return true;
        }

        @Override
        public void prepareView(View view)
        {
            super.prepareView(view);
            // Rows are styled by pk: -1 is the broadcast entry, 0 is the virtual-patient
            // aggregate, and any other value is a real patient.
            final Patient patientDetail = (Patient) this.getData();
            View outLayout = view.findViewById(R.id.out_layout);
            View layout = view.findViewById(R.id.layout);
            final TextView nameText = (TextView) view.findViewById(R.id.name);
            TextView regionText = (TextView) view.findViewById(R.id.region);
            TextView patientCount = (TextView) view.findViewById(R.id.patient_count);
            ImageView arrow_img = (ImageView) view.findViewById(R.id.arrow_img);
            arrow_img.setVisibility(View.GONE);
            
            String name = null;
            // The alias wins over the name, and a fixed fallback string is used when both are
            // blank.
            if (StringUtil.isNotBlank(patientDetail.getPatientAlias()))
            {
                name = patientDetail.getPatientAlias();
            }
            else
            {
                name = patientDetail.getName();
            }
            if (StringUtil.isBlank(name))
            {
                name = "患者";
            }
            nameText.setText(name);
            
            if (StringUtil.isNotBlank(patientDetail.getRegion()))
            {
                regionText.setVisibility(View.VISIBLE);
                regionText.setText(patientDetail.getRegion());
            }
            else
            {
                regionText.setVisibility(View.GONE);
            }
            
            // The count label is shown only for the pk 0 row, as "(N人)"; for pk -1 its visibility
            // is left as the view already had it.
            if (patientDetail.getPk() == 0)
            {
                patientCount.setVisibility(View.VISIBLE);
                patientCount.setText(String.format("(%d人)", patientDetail.getVirtualCount()));
            }
            else if (patientDetail.getPk() != -1)
            {
                patientCount.setVisibility(View.INVISIBLE);
            }
            final TextView descText = (TextView) view.findViewById(R.id.desc);
            descText.setText(String.format("%s %s", patientDetail.getAge(), patientDetail.getSex()));
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // Margins, colours and text size are reset on every bind so the broadcast styling
            // below does not carry over to other rows that reuse this view.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(layoutParams);
            outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.white_bd));
            nameText.setTextColor(ResUtil.getResources().getColor(R.color.text_dark));
            nameText.setTextSize(18f);
            
            // The pk 0 row gets a fixed icon and a gray arrow instead of an avatar.
            if (((Patient) this.getData()).getPk() == 0)
            {
                imageView.setImageResource(R.drawable.webbers_icon);
                
                arrow_img.setVisibility(View.VISIBLE);
                arrow_img.setColorFilter(ResUtil.getResources().getColor(R.color.text_gray));
            }
            else if (-1 == ((Patient) this.getData()).getPk())
            {
                arrow_img.setVisibility(View.VISIBLE);
                arrow_img.setColorFilter(ResUtil.getResources().getColor(R.color.text_white));
                nameText.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                nameText.setTextSize(18f);
                imageView.setImageResource(R.drawable.broadcast);
                outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.apple_green));
                
                RelativeLayout.LayoutParams broadcastLayoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // Indents the broadcast row by 15dp, converted to pixels for the current screen
                // density.
                broadcastLayoutParams.setMargins(DisplayUtil.dip2px(MyFanFragment.this.getActivity(), 15f), 0, 0, 0);
                layout.setLayoutParams(broadcastLayoutParams);
            }
            else
            {
                // Loads the avatar from its URL, with a 40 by 40 circular placeholder drawn from
                // the display name while it loads or if it fails.
                ImageManager.imageLoader(patientDetail.getPic(), imageView , BitmapUtil.createCircularImageByName(name, 40, 40));
            }
        }
    }
}
