/*
 * Shows the doctor's tags as a filter list for the patient list, with a tick on the tag whose pk
 * matches the "tag_pk" argument. Tags come from the server into `mTagItems` and `tagFilterList`.
 * Tapping a row posts an `UpdatePatientListEvent` carrying that tag and closes the screen. The
 * edit link drops the first entry, passes the rest to `EditDiseaseTagsFragment` through its static
 * list, and replaces this screen with that one.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePatientListEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.TagFilter;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.ListViewUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FilterTagsFragment extends BaseListFragment {
	TextView mEditTags;
	TextView mRightView;
	View mTipView;
	View view;
	ComplexListItemCollection<GenericListItem> mTagItems = new ComplexListItemCollection<GenericListItem>();
	com.alvitra.widget.GenericListAdapter mTagAdapter = new GenericListAdapter(
			mTagItems);
	List<TagFilter> tagFilterList = new ArrayList<TagFilter>();
	EventBus eventBus;
	/**
	 * Pk of the tag currently applied; 0 when no argument was given.
	 */
	int currentTagPk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventBus = EventBusManager.getInstance();
		// If `getArguments()` returns null the exception is swallowed and `currentTagPk` keeps its
		// default of 0.
		try {
			currentTagPk = getArguments().getInt("tag_pk");
		} catch (Exception e) {

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_filter_tags, null);
		mTipView = view.findViewById(R.id.tip_layout);
		mEditTags = (TextView) view.findViewById(R.id.edit_tags);
		mEditTags.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("My_Patient_Filter_Edit");
				Fragment editDiseaseTagsFragment = new EditDiseaseTagsFragment();
				Bundle bundle = new Bundle();
				// The bundle is empty, so the edit screen starts with no "tagIds" argument.
				editDiseaseTagsFragment.setArguments(bundle);
				// Removes the first entry, the "all" row, before passing the list to the edit
				// screen; skipped if the list is still empty because the load has not finished.
				if (!tagFilterList.isEmpty()) {
					tagFilterList.remove(0);
				}
				// Hands this list object to the edit screen through its static field; a later tap
				// on the edit link would drop another leading entry from the same list.
				EditDiseaseTagsFragment.tagFilterList = tagFilterList;
				// Pops this filter screen first, so the edit screen replaces what was beneath it.
				getFragmentManager().popBackStack();
				getFragmentManager().beginTransaction()
						.replace(R.id.main, editDiseaseTagsFragment)
						.addToBackStack(null).commit();
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onDestroy() {
		// Re-enables the activity's right button when this screen goes away.
		getActivity().findViewById(R.id.right).setEnabled(true);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The panel background gets alpha 242 of 255, so it is slightly see-through, while the tip
		// view stays fully opaque at 255.
		view.getBackground().setAlpha(242);
		mTipView.getBackground().setAlpha(255);
		getTags();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TagFilter tagFilter = (TagFilter) mTagItems.getItem(position).getData();
		// Fetched again here in case `eventBus` was not set.
		if (eventBus == null) {
			eventBus = EventBusManager.getInstance();
		}
		eventBus.post(new UpdatePatientListEvent(tagFilter));
		Map<String, String> eventParams = new HashMap<String, String>();
		// The first row is logged as "all"; any other row is logged by its tag name.
		if (position == 0) {
			eventParams.put("tag", "all");
		} else {
			eventParams.put("tag", tagFilter.getName());
		}
		FlurryAgent.logEvent("My_Patient_Filter_Choose", eventParams);
		// Closes the filter screen after the choice has been posted.
		getFragmentManager().popBackStack();
	}

	private void getTags() {
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/diseases/",
								DoctorProfile.getPK())).doGet(new KKHIOAgent(
						getFragmentManager(), LoadingDialog.class) {

					@Override
					public void success(JSONObject jsonObject) {
						TagFilter tagFilters = new TagFilter(jsonObject);
						// Keeps the full parsed list, including the first entry, which the edit
						// link drops.
						tagFilterList = tagFilters.getList();
						mTagItems.clear();
						for (TagFilter tagFilter : tagFilters.getList()) {
							mTagItems.addItem(new TagItem(tagFilter));
						}
						setListAdapter(mTagAdapter);
						// Runs after the adapter is set, since it works on the list's current
						// contents.
						ListViewUtil.setListViewHeight(getListView());
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}
				});
	}

	private class TagItem extends GenericListItem<TagFilter> {
		static final int LAYOUT = R.layout.tag_filter_item;

		public TagItem(TagFilter tagFilter) {
			super(tagFilter, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			ImageView color = (ImageView) view.findViewById(R.id.color);
			final ImageView tick = (ImageView) view.findViewById(R.id.tick);
			final TextView name = (TextView) view.findViewById(R.id.name);
			// No swatch colour for tags with a negative pk or a blank hex string.
			if (getData().getPk() >= 0 && StringUtil.isNotBlank(getData().getHex())) {
				color.setBackgroundColor(Color.parseColor(getData().getHex()));
			}
			// Both branches set the tick and the text colour, so a row view that is reused takes
			// the right state for its new tag.
			if (currentTagPk == getData().getPk()) {
				tick.setVisibility(View.VISIBLE);
				name.setTextColor(ResUtil.getResources().getColor(
						R.color.apple_green));
			} else {
				// INVISIBLE rather than GONE keeps the tick's space, so names stay aligned.
				tick.setVisibility(View.INVISIBLE);
				name.setTextColor(android.graphics.Color.WHITE);
			}
			name.setText(getData().getName());
		}
	}
}
