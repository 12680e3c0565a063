/*
 * Loads the current doctor's patient tags from the server and shows each tag as a list row with
 * its name and patient count, followed by one footer row. Tapping the footer opens the add screen
 * and passes the existing tag ids through the application session. Tapping a tag opens the edit
 * screen for a result. An OK result or an UpdateTagsEvent reloads the list. Each reload rebuilds
 * the id and name lists and republishes the names in the session, and onDestroy clears that entry.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.TagAddActivity;
import com.alvitra.activity.TagEditActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateTagsEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyPatientTagsFragment extends BaseListFragment {

	/**
	 * Ids and names of the tags from the last successful load, in server order. Both stay null
	 * until the first response arrives, because initData allocates them only inside the success
	 * callback.
	 */
	ArrayList<Long> mTagIdsAlreadyExisting;
	ArrayList<String> mTagNamesAlreadyExisting;

	/**
	 * The adapter wraps this one collection for the fragment's lifetime, so reloads clear and
	 * refill it instead of building a new adapter.
	 */
	ComplexListItemCollection<TagItem> mTagItems = new ComplexListItemCollection<TagItem>();
	GenericListAdapter mTagAdapter = new GenericListAdapter(mTagItems);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.frag_list, null);
		ThemeUtil.applyTheme(mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		View footView = SystemServiceUtil.getLayoutInflater().inflate(
		        R.layout.foot_view_patient_tag, null);
		// The footer is added before any adapter is set. Because it is the last list position,
		// onListItemClick treats it as the trigger for adding a tag.
		this.getListView().addFooterView(footView);

		getTags();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared name list so it does not outlive this screen.
		MyApplication.getInstance().session.put("TAG_TAG_NAMES_ALREADY_EXISTING", null);
	}

	private void initData() {
		mTagIdsAlreadyExisting = new ArrayList<Long>();
		mTagNamesAlreadyExisting = new ArrayList<String>();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The footer is always the last row. With 3 tags getCount() is 4, so position 3 opens the
		// add screen and positions 0 to 2 map straight onto mTagItems. This mapping assumes the
		// list has no header views.
		if (position == this.getListView().getCount() - 1) {
			Intent intent = new Intent(this.getActivity(), TagAddActivity.class);
			// If the footer is tapped before the first load completes, this stores null.
			MyApplication.getInstance().session.put("TAG_TAG_IDS_ALREADY_EXISTING",
			        mTagIdsAlreadyExisting);
			startActivity(intent);
		} else {
			Tag tags = mTagItems.getItem(position).getData();
			Intent intent = new Intent(this.getActivity(), TagEditActivity.class);
			intent.putExtra("TAG_ID", tags.getPk());
			intent.putExtra("TAG_NAME", tags.getName());
			// Request code 100 is not checked on return, so any OK result from any child screen
			// triggers a reload.
			startActivityForResult(intent, 100);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or other result leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			getTags();
		}
	}

	/**
	 * Sends a GET to doctors/{pk}/tags/ and shows a loading dialog through the fragment manager.
	 * Only the success path is handled here.
	 */
	private void getTags() {
		KKHVolleyClient.newConnection(
		        String.format("doctors/%s/tags/", DoctorProfile.getPK())).doGet(
		        new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

			        @Override
			        public void success(JSONObject json) {
				        Tag mTags = new Tag(json);
				        // Clears the rows and reallocates the id and name lists before refilling
				        // them, so a reload replaces the old entries instead of appending to them.
				        mTagItems.clear();
				        initData();
				        for (Tag tags : mTags.getList()) {
					        mTagIdsAlreadyExisting.add(tags.getPk());
					        mTagNamesAlreadyExisting.add(tags.getName());
					        mTagItems.addItem(new TagItem(tags));
				        }
				        MyApplication.getInstance().session.put("TAG_TAG_NAMES_ALREADY_EXISTING",
				                mTagNamesAlreadyExisting);
				        // The adapter is attached only after the rows exist, so the list first
				        // shows data once a load has succeeded.
				        setListAdapter(mTagAdapter);
			        }

		        });
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.title_patient_tag);
		ImageView leftView = (ImageView) this.getActivity().findViewById(R.id.left);
		View rightView = this.getActivity().findViewById(R.id.right);
		// Hides the right action-bar button, and sets the left one to finish the host activity.
		rightView.setVisibility(View.INVISIBLE);

		leftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyPatientTagsFragment.this.getActivity().finish();
			}
		});
	}

	/**
	 * Reloads the tags whenever an UpdateTagsEvent is delivered to this method.
	 */
	public void onEvent(UpdateTagsEvent event) {
		getTags();
	}

	/**
	 * One row per tag. It reports itself as interactive so taps reach onListItemClick.
	 */
	private static class TagItem extends GenericListItem<Tag> {

		static final int LAYOUT = R.layout.patient_tag_item;

		public TagItem(Tag tags) {
			super(tags, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Tag tags = getData();

			TextView tagNameView = (TextView) view.findViewById(R.id.tag_name);
			TextView tagFriendshipCountView = (TextView) view
			        .findViewById(R.id.tag_friendship_count);

			tagNameView.setText(tags.getName());
			// For example, a tag with 3 patients shows "(3)人".
			tagFriendshipCountView.setText(String.format("(%d)人", tags.getPatientsCount()));
		}
	}

}
