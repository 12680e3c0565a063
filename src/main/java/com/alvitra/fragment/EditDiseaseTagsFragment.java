/*
 * Shows the doctor's disease tags as a list the user can toggle, delete from or add to. It loads
 * the tag counts from the server into `mTagItems`, which backs `mTagAdapter`, dropping the first
 * entry the server returns. Tapping a row flips its selected flag and rebuilds `mTagIds` from the
 * selected rows. A long press opens a context menu whose handler deletes the tag, asking for
 * confirmation first when the tag still has friendships, and then reloads the list. The "add" row
 * swaps in `ChooseDiseaseTagsFragment`, and a `DiseaseHasBeenAddedEvent` from the event bus shows
 * a notice dialog.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.DiseaseHasBeenAddedEvent;
import com.alvitra.eventbus.Subscribe;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.TagFilter;
import com.alvitra.utility.ListViewUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditDiseaseTagsFragment extends BaseFragment implements
		MenuItem.OnMenuItemClickListener {
	View mView;
	ListView mDiseaseListView;
	View mAddNewDiseaseView;
	/**
	 * Row collection behind both the list view and `mTagAdapter`, so changing it and then calling
	 * `notifyDataSetChanged` is how the list redraws.
	 */
	ComplexListItemCollection<GenericListItem> mTagItems = new ComplexListItemCollection<GenericListItem>();
	com.alvitra.widget.GenericListAdapter mTagAdapter = new GenericListAdapter(
			mTagItems);
	/**
	 * Set to true by the first row tap and never reset in this class.
	 */
	boolean isSelectedTag;
	/**
	 * Starts as the "tagIds" argument and is replaced by `setTagIds` after each tap;
	 * `Bundle.getIntegerArrayList` returns null when the key is absent.
	 */
	List<Integer> mTagIds;
	/**
	 * Row index saved by `onCreateContextMenu` for `onMenuItemClick`, which receives only the menu
	 * item.
	 */
	int mCurrentPosition;
	/**
	 * Static list shared across instances; `FilterTagsFragment` assigns it before opening this
	 * screen, and `getTagFilters` replaces and then empties it after each load.
	 */
	public static List<TagFilter> tagFilterList = new ArrayList<TagFilter>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTagIds = getArguments().getIntegerArrayList("tagIds");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_tag_filter_list, null);
		ThemeUtil.applyTheme(mView);
		mDiseaseListView = (ListView) mView.findViewById(R.id.disease_list_view);
		mAddNewDiseaseView = mView.findViewById(R.id.add_new_tag_layout);
		mDiseaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The row's `TagFilter` is changed in place, so the write-back below stores the
				// same object again.
				TagFilter tagFilter = (TagFilter) mTagItems.getItem(
						position).getData();
				isSelectedTag = true;
				if (tagFilter.isSelected()) {
					FlurryAgent.logEvent("Patient_Tag_Unchoose");
					tagFilter.setSelected(false);
				} else {
					FlurryAgent.logEvent("Patient_Tag_Choose");
					tagFilter.setSelected(true);
				}
				mTagItems.getItem(position).setData(tagFilter);
				// Selected ids are recomputed before the redraw so `mTagIds` always matches what
				// the rows show.
				setTagIds();
				mTagAdapter.notifyDataSetChanged();
			}

		});
		mAddNewDiseaseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("Tag_Add_Click");
				Fragment chooseDiseaseTagsFragment = new ChooseDiseaseTagsFragment();
				// Adds to the back stack so Back returns to this list.
				getFragmentManager().beginTransaction()
						.replace(R.id.main, chooseDiseaseTagsFragment)
						.addToBackStack(null).commit();
			}
		});
		initActionBar();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers the list so a long press on a row calls `onCreateContextMenu`.
		registerForContextMenu(mDiseaseListView);
		// The list is loaded once the activity exists, and again after every successful delete.
		getTagFilters();
	}

	private void getTagFilters() {
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/doctordiseases_count/",
								DoctorProfile.getPK())).doGet(new KKHIOAgent(
						getFragmentManager(), LoadingDialog.class) {

					@Override
					public void success(JSONObject jsonObject) {
						TagFilter tagFilters = new TagFilter(jsonObject);
						// The first entry of the parsed list is dropped, so row positions here are
						// one less than in the server's list.
						tagFilterList = tagFilters.getList();
						tagFilterList.remove(0);
						mTagItems.clear();
						// The loop bound is the size after removal, so every remaining entry
						// becomes one `TagItem`.
						for (int i = 0; i < tagFilterList.size(); i++) {
							mTagItems.addItem(new TagItem(tagFilters.getList().get(i)));
						}
						mDiseaseListView.setAdapter(mTagAdapter);
						// Runs after the adapter is attached, since it works on the list's current
						// contents.
						ListViewUtil.setListViewHeight(mDiseaseListView);
						// After the rows are built, the shared static list is left empty.
						tagFilterList.clear();
						mTagAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}
				});
	}

	private void initActionBar() {
		getActivity().setTitle(ResUtil.getStringRes(R.string.edit_disease_tag));
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mLeftView.setVisibility(View.VISIBLE);
		TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setVisibility(View.GONE);
		mLeftView.setText(ResUtil.getStringRes(R.string.back));
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * Posts the tag id to the delete endpoint and reloads the whole list on success rather than
	 * removing the row locally.
	 */
	private void deleteTagFilter(int tagPk) {
		FlurryAgent.logEvent("Tag_Delete");
		KKHHttpClient.newConnection(
				String.format("doctors/%d/diseases/delete/",
						DoctorProfile.getPK())).addParameter("id", tagPk)
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject jsonObject) {
						getTagFilters();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}

				});
	}

	/**
	 * Collects the pk of each selected row in list order; with rows of pk 3, 5 and 8 and only 5
	 * and 8 selected, `mTagIds` becomes [5, 8].
	 */
	private void setTagIds() {
		List<Integer> tagIds = new ArrayList<Integer>();
		for (int i = 0; i < mTagItems.count(); i++) {
			TagFilter tagFilter = (TagFilter) mTagItems.getItem(i).getData();
			if (tagFilter.isSelected()) {
				tagIds.add(tagFilter.getPk());
			}
		}
		mTagIds = tagIds;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mCurrentPosition = info.position;
		// Menu item id 1; its click listener is this fragment.
		MenuItem item = menu.add(0, 1, 1, "删除");
		item.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final TagFilter tagFilter = (TagFilter) mTagItems.getItem(
				mCurrentPosition).getData();
		// Only tags with a positive pk can be deleted; for any other pk the menu click does
		// nothing.
		if (tagFilter.getPk() > 0) {
			// A tag with no friendships is deleted at once; otherwise a confirmation dialog runs
			// the same delete from its positive button.
			if (tagFilter.getFriendshipCount() == 0) {
				deleteTagFilter(tagFilter.getPk());
			} else {
				KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
				dialog.setMessage(ResUtil
						.getStringRes(R.string.disease_delete_tips));
				dialog.setPositiveButtonText(ResUtil
						.getStringRes(R.string.delete));
				dialog.setPositiveButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteTagFilter(tagFilter.getPk());
					}
				});
				dialog.setNegativeButtonText(ResUtil
						.getStringRes(R.string.cancel));
				dialog.setSupportCancel(true);
				// The dialog is added through a fragment transaction under the tag "alert" rather
				// than shown directly.
				getFragmentManager().beginTransaction()
						.add(dialog, "alert").commit();
			}
		}
		// Returns false, so the click is not reported as consumed.
		return false;
	}

	/**
	 * Event-bus handler: tells the user the chosen disease already exists.
	 */
	@Subscribe
	public void onDiseaseHasBeenAddedEvent(DiseaseHasBeenAddedEvent event) {
		KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
		dialog.setMessage(ResUtil
				.getStringRes(R.string.disease_exist));
		dialog.setPositiveButtonText(ResUtil
				.getStringRes(R.string.I_know));
		dialog.setPositiveButton(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The dialog cannot be cancelled, so it closes only through its button, whose listener is
		// empty.
		dialog.setSupportCancel(false);
		// Shown through `MyHandlerManager` with `myHandler` instead of a direct fragment
		// transaction.
		MyHandlerManager.showDialog(myHandler, dialog);
	}

	/**
	 * One list row bound to a `TagFilter`, laid out with `tag_edit_disease_item`.
	 */
	private class TagItem extends GenericListItem<TagFilter> {
		static final int LAYOUT = R.layout.tag_edit_disease_item;

		public TagItem(TagFilter disease) {
			super(disease, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			ImageView color = (ImageView) view.findViewById(R.id.color);
			ImageView delimage = (ImageView) view.findViewById(R.id.delete);
			final TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(getData().getName());
			// The colour swatch is set only when the tag has a non-blank hex string, which
			// `Color.parseColor` then parses.
			if (StringUtil.isNotBlank(getData().getHex())) {
				color.setBackgroundColor(Color.parseColor(getData().getHex()));
			}
		}
	}
}
