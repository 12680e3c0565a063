/*
 * Lets the doctor search diseases by keyword and add one to their own list. A search is sent at
 * start and on every change in the search box. Each successful reply replaces the list contents,
 * sorted by Chinese collation, and toggles a no-results message. Tapping a row posts that
 * disease's pk to the doctor's disease list. The screen is then left through the handler, on
 * success or when the server reports the disease as already added.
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

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.event.DiseaseHasBeenAddedEvent;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.TagFilter;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDiseaseTagsFragment extends BaseFragment {

	EditText mConditions;
    TextView mNoRelatedDiseases;
	ListView mDiseaseList;

	ImageView mSearchClear;

	/**
	 * Backing store for mTagAdapter, which is built over it when the fields are set up; clearing
	 * or refilling it shows on the next notifyDataSetChanged.
	 */
	ComplexListItemCollection<GenericListItem> mTagItems = new ComplexListItemCollection<GenericListItem>();

	GenericListAdapter mTagAdapter = new GenericListAdapter(mTagItems);

    /**
     * Replaced by each successful search reply; the rows are rebuilt from it.
     */
    List<TagFilter> tagFilterList = new ArrayList<TagFilter>();

    View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_choose_disease_tag, null);
        ThemeUtil.applyTheme(mView);
		// Called before the views below are looked up; it touches only the activity's views.
		initActionBar();
		mConditions = (EditText) mView.findViewById(R.id.search_edit);
        mNoRelatedDiseases = (TextView) mView.findViewById(R.id.no_related_diseases);
		mSearchClear = (ImageView) mView.findViewById(R.id.search_clear);

		mDiseaseList = (ListView) mView.findViewById(R.id.disease_list);

		mConditions.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so each keystroke sends its own search, blank text included.
				// Only the clear icon and the no-results text depend on whether the text is blank.
				if (StringUtil.isNotBlank(s.toString())) {
					mSearchClear.setVisibility(View.VISIBLE);
				} else {
					mSearchClear.setVisibility(View.GONE);
                    mNoRelatedDiseases.setVisibility(View.GONE);
				}
				getDiseases();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSearchClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// setText("") itself fires onTextChanged and thus a search with an empty keyword.
				// The list is emptied now and refilled when that reply arrives.
				mConditions.setText("");
				mTagItems.clear();
				mTagAdapter.notifyDataSetChanged();
			}
		});

		mDiseaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// position indexes mTagItems directly; every item ever added is a TagItem, so the
				// cast holds.
				TagItem tagItem = (TagItem) mTagItems.getItem(position);
                TagFilter tagFilter = tagItem.getData();
				Map<String, String> params = new HashMap<String, String>();
                params.put("tagPk", "" + tagFilter.getPk());
                params.put("tagName", tagFilter.getName());
				// The tag pk and name are logged as event parameters before the add request is
				// sent.
				FlurryAgent.logEvent("Tag_Add", params);
				addDisease(tagFilter.getPk());
			}
		});

		return mView;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDiseases();
    }

	private void addDisease(int pk) {
		// Posts the tag pk as "id" to the current doctor's disease list; on success the screen is
		// left through myHandler rather than by popping directly.
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/diseases/add/",
								DoctorProfile.getPK()))
				.addParameter("id", pk).doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						MyHandlerManager.fragmentPopBackStack(myHandler);
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						// errorMsgToUser is parsed as a JSON object. Any other failure, or text
						// that is not valid JSON, leaves the user on this screen.
						if (errorMsgToUser != null) {
	                            try {
									JSONObject js = new JSONObject(
											errorMsgToUser);
									// 400040: 该疾病已添加过
									if ("400040".equals(js.optString("errorCode"))) {
										// The event is posted before leaving so that listeners
										// learn the disease was already in the list.
										eventBus.post(new DiseaseHasBeenAddedEvent());
										MyHandlerManager.fragmentPopBackStack(myHandler);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
						}
					}
				});
	}

	private void getDiseases() {
		KKHHttpClient.newConnection("diseases/search/")
				.addParameter("keyword", mConditions.getText().toString())
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// The reply is parsed into a TagFilter whose list holds the results; its
						// first entry is dropped before sorting and display.
						TagFilter tagFilter = new TagFilter(json);
						tagFilterList = tagFilter.getList();
                        tagFilterList.remove(0);
                        Comparator comparator = new ComparatorTag();
                        Collections.sort(tagFilterList, comparator);
						// The rows are rebuilt from scratch for each reply, so results for an
						// older keyword are replaced, not merged.
						mTagItems.clear();
						for(int i=0;i<tagFilterList.size();i++){
							mTagItems.addItem(new TagItem(tagFilterList.get(i)));
						}
						if (tagFilterList.isEmpty()){
                            mNoRelatedDiseases.setVisibility(View.VISIBLE);
                        }else
                            mNoRelatedDiseases.setVisibility(View.GONE);
						// The adapter is set again on every reply and then notified.
						mDiseaseList.setAdapter(mTagAdapter);
						mTagAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}
				});
	}

	private void initActionBar() {
		getActivity().setTitle(ResUtil.getStringRes(R.string.search_disease));
		TextView leftView = (TextView) getActivity().findViewById(R.id.left);
		leftView.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.right).setVisibility(View.GONE);

		leftView.setText(ResUtil.getStringRes(R.string.back));

		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
	}

	private class TagItem extends GenericListItem<TagFilter> {

		static final int LAYOUT = R.layout.tag_only_name_item;

		public TagItem(TagFilter tag) {
			super(tag, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView nameView = (TextView) view.findViewById(R.id.name);
 			nameView.setText(getData().getName());
		}
	}

    /**
     * Raw Comparator over TagFilter: both arguments are cast, so any other type throws
     * ClassCastException. A Collator for Locale.CHINESE is fetched on each comparison.
     */
    private class ComparatorTag implements Comparator{

        @Override
        public int compare(Object arg0, Object arg1) {
            TagFilter tagFilter0=(TagFilter)arg0;
            TagFilter tagFilter1=(TagFilter)arg1;

            // 按中文名称排序
            return Collator.getInstance(Locale.CHINESE).compare(tagFilter0.getName(), tagFilter1.getName());
        }

    }
}
