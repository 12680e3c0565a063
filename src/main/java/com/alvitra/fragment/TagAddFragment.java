/*
 * Lets a doctor create a new patient tag or rename an existing one, using the tag id and name
 * passed in the arguments; an id of zero means a new tag. Typing in the edit box drives the
 * screen. Blank text shows the suggestion chips, a name already in use disables confirm, and any
 * other text starts a disease search whose unused matches replace the chips. Chips come from one
 * request made when the activity is created, and tapping a chip or a search row copies its name
 * into the edit box. Confirm posts the name to the add or edit endpoint, then returns a result or
 * opens TagEditActivity.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.TagEditActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.VolleySingleton;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PatientTag;
import com.alvitra.model.PauseData;
import com.alvitra.model.TagSuggestion;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class TagAddFragment extends BaseFragment {

    EditText mTagEdit;
    View mSuggestionLayout;
    ListView mDiseaseListView;
    View emptyView;

    /**
     * Rows of the current disease search; the adapter reads this collection, so clearing and
     * refilling it changes what the list shows once the adapter is set again.
     */
    ComplexListItemCollection<GenericListItem> mDiseaseItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mDiseaseAdapter = new GenericListAdapter(mDiseaseItems);

    FlowLayout mFlowLayout;

    /**
     * Stays zero when the arguments hold no TAG_ID, because getLong then returns zero, and
     * onCreate turns that into isNewTag.
     */
    long mTagId;
    String mTagName;
    boolean isNewTag;
    boolean mIsFromTagChoose;
    /**
     * Both lists come from the application session rather than the arguments: names block a
     * duplicate tag name, and ids hide search results that are already tags.
     */
    ArrayList<String> mTagNamesAlreadyExisting;
    ArrayList<Long> mTagIdsAlreadyExisting;

    /**
     * The confirm button belongs to the host activity's layout, not to this fragment's view, so it
     * is looked up and set up in initActionBar.
     */
    TextView mRightView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must not be null here, or this line throws.
        mTagId = getArguments().getLong("TAG_ID");
        mTagName = getArguments().getString("TAG_NAME");
        mTagIdsAlreadyExisting = (ArrayList<Long>) MyApplication.getInstance().session.get("TAG_TAG_IDS_ALREADY_EXISTING");
        if (mTagId == 0) {
            isNewTag = true;
        }
        mIsFromTagChoose = getArguments().getBoolean("TAG_FROM_TAG_CHOOSE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tag_add, null);

        mTagEdit = (EditText) view.findViewById(R.id.tag_edit);
        mSuggestionLayout = view.findViewById(R.id.suggestion_layout);
        mDiseaseListView = (ListView) view.findViewById(R.id.disease_list);
        emptyView = view.findViewById(android.R.id.empty);
        mFlowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initActionBar runs before initView so mRightView exists before any text change can reach
        // the watcher. initView sets the starting name before it adds the watcher, so that name
        // does not enable confirm by itself.
        initActionBar();
        initView();
        initData();
        getSuggestionTags();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registered on each resume, and the confirm button is added to the views that the
        // manager treats as clickable.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mRightView, true);
    }

    private void initData() {
        mTagNamesAlreadyExisting = (ArrayList<String>) MyApplication.getInstance().session.get("TAG_TAG_NAMES_ALREADY_EXISTING");
        if (mTagNamesAlreadyExisting == null) {
            // With no names in the session, an empty list lets the watcher's contains check run
            // and never match.
            mTagNamesAlreadyExisting = new ArrayList<String>();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The right button outlives this fragment in the activity layout, so it is hidden here
        // rather than left showing with this fragment's click listener.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
        SystemServiceUtil.hideKeyBoard(mTagEdit.getWindowToken());
    }

    private void initView() {

        if (StringUtil.isNotBlank(mTagName)) {
            mTagEdit.setText(mTagName);
            mTagEdit.setSelection(mTagName.length());
        }

        // Picking a row sets the text, which runs the watcher and starts a new search for that
        // name, then switches back to the chips. A later reply for the same text can show the list
        // again if it still has matches.
        mDiseaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(myHandler.activity, "New_Tag_Search_Result_Clicked");
                String diseaseName = (String) mDiseaseItems.getItem(position).getData();
                mTagEdit.setText(diseaseName);
                mTagEdit.setSelection(diseaseName.length());
                mSuggestionLayout.setVisibility(View.VISIBLE);
                mDiseaseListView.setVisibility(View.GONE);
            }
        });

        mTagEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                // Blank text hides both the duplicate message and the results and disables
                // confirm, so an empty name can never be posted.
                if (StringUtil.isBlank(name)) {
                    emptyView.setVisibility(View.GONE);
                    mSuggestionLayout.setVisibility(View.VISIBLE);
                    mDiseaseListView.setVisibility(View.GONE);
                    
                    mRightView.setEnabled(false);
                } else {
                    // An exact, case-sensitive match against existing names. For example, with
                    // "Diabetes" in the session, typing "Diabetes" disables confirm, shows the
                    // empty view and sends no search, but "diabetes" is searched.
                    if (mTagNamesAlreadyExisting.contains(name)) {
                        mRightView.setEnabled(false);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        mRightView.setEnabled(true);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("name", name);
                        MobclickAgent.onEvent(myHandler.activity, "New_Tag_Search_Name", params);
                        // Each accepted keystroke starts a new request, and replies can arrive in
                        // any order.
                        getDiseases();
                    }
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

    private void getDiseases() {
        // The client does not tag its requests with this fragment, so this cancels nothing; a
        // reply is applied only while its keyword is still the current text.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(this);
        final String keyword = mTagEdit.getText().toString();
        KKHVolleyClient.newConnection("diseases/search/")
                .addParameter("keyword", keyword)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        if (!keyword.equals(mTagEdit.getText().toString())) {
                            return;
                        }
                        PatientTag mPatientTag = new PatientTag(json);
                        List<PatientTag> patientTags = mPatientTag.getList();
                        // The first parsed entry is dropped before filtering, so the reply must
                        // hold at least one entry here or remove(0) throws.
                        patientTags.remove(0);
                        mDiseaseItems.clear();
                        if (patientTags.size() > 0) {
                            for (PatientTag patientTag : patientTags) {
                                // Results whose pk is already a tag are skipped. For example,
                                // three entries left after the drop, one with a used pk, give two
                                // rows.
                                if (!mTagIdsAlreadyExisting.contains(patientTag.getPk())) {
                                    mDiseaseItems.addItem(new DiseaseNameItem(patientTag.getName()));
                                }
                            }
                            // If every result was filtered out, the visibility is left as it was;
                            // the adapter below still refreshes the list to the empty collection.
                            if (mDiseaseItems.count() > 0) {
                                mSuggestionLayout.setVisibility(View.GONE);
                                mDiseaseListView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mSuggestionLayout.setVisibility(View.VISIBLE);
                            mDiseaseListView.setVisibility(View.GONE);
                        }
                        // Setting the adapter again on every reply is what makes the list redraw
                        // with the refilled collection.
                        mDiseaseListView.setAdapter(mDiseaseAdapter);
                    }
                });
    }

    /**
     * A search row that shows a disease name and keeps the plain name as its data, which the item
     * click listener copies into the edit box.
     */
    private class DiseaseNameItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.disease_name_item;

        public DiseaseNameItem(String string) {
            super(string, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text_show);
            // The highlight uses the text in the box when the row is drawn, which can differ from
            // the keyword that produced the row.
            String query = mTagEdit.getText().toString();
            textView.setText(StringUtil.highLight(getData(), query));
        }
    }

    private void postEditTag() {
        String url;
        if (isNewTag) {
            // A new tag posts to the doctor's add endpoint; otherwise the tag id is placed in the
            // edit path. Both use the doctor's pk.
            url = String.format("doctors/%d/tags/add/", DoctorProfile.getPK());
        } else {
            url = String.format("doctors/%d/tags/%d/edit/", DoctorProfile.getPK(), mTagId);
        }
        KKHVolleyClient.newConnection(url)
                .addParameter("name", mTagEdit.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The id and name sent back come from the server reply, not the edit box;
                        // optLong gives zero and optString an empty string when a field is absent.
                        long tagId = json.optLong("pk");
                        String tagName = json.optString("name");
                        Bundle args = new Bundle();
                        args.putLong("TAG_ID", tagId);
                        args.putString("TAG_NAME", tagName);
                        PauseData pauseData = new PauseData();
                        pauseData.setBundle(args);
                        pauseData.setReturnResult(true);
                        // A new tag opened from the tag chooser, and any edit, finish this screen
                        // with the result. A new tag opened elsewhere goes on to TagEditActivity
                        // and finishes this screen.
                        if (isNewTag) {
                            if (mIsFromTagChoose) {
                                MyHandlerManager.finishActivity(myHandler, pauseData);
                            } else {
                                pauseData.setClassName(TagEditActivity.class);
                                pauseData.setFinish(true);
                                pauseData.setBundle(args);
                                MyHandlerManager.gotoActivity(myHandler, pauseData);
                            }
                        } else {
                            MyHandlerManager.finishActivity(myHandler, pauseData);
                        }
                    }
                });
    }

    private void getSuggestionTags() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/tags/suggestions/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        TagSuggestion mTagSuggestion = new TagSuggestion(json);
                        // Clearing first keeps chips from being added twice if suggestions load
                        // again.
                        mFlowLayout.removeAllViews();
                        for (final String name : mTagSuggestion.getList()) {
                            View view = SystemServiceUtil.getLayoutInflater().inflate(
                                    R.layout.tag_name_add_item, null);
                            TextView textView = (TextView) view.findViewById(R.id.text_show);
                            String tagName = name;
                            // Chip labels longer than seven characters are cut. For example,
                            // "Hypertension" shows as "Hyperte...", while the click still copies
                            // the full name into the edit box.
                            if (name.length() > 7) {
                                tagName = String.format("%s...", name.substring(0, 7));
                            }
                            textView.setText(tagName);
                            textView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    MobclickAgent.onEvent(myHandler.activity, "New_Tag_Suggestion_Clicked");
                                    // Setting the text runs the watcher, so a chip tap checks for
                                    // a duplicate and searches just as typing does.
                                    mTagEdit.setText(name);
                                    mTagEdit.setSelection(name.length());
                                }
                            });
                            mFlowLayout.addView(view);
                        }
                    }
                });
    }

    private void initActionBar() {

        if (isNewTag) {
            getActivity().setTitle(R.string.title_new_tag);
        } else {
            getActivity().setTitle(R.string.title_edit_tag_name);
        }

        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "New_Tag_Canceled");
                SystemServiceUtil.hideKeyBoard(mTagEdit.getWindowToken());
                // Cancel closes the activity directly, without a result.
                getActivity().finish();
            }
        });
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.sure);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "New_Tag_Confirm");
                postEditTag();
            }
        });
        // Confirm starts disabled even when an existing name is shown; only the watcher enables
        // it, after the user changes the text to a non-blank, unused name.
        mRightView.setEnabled(false);
    }
}
