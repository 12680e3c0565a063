/*
 * Fetches a list of regions from the "provinces/" endpoint and shows each region's name as a list
 * row. Tapping a row opens UniversitiesFragment for that region's pk in R.id.main, with a
 * back-stack entry. The request starts in onActivityCreated, and the list is filled only when its
 * success callback delivers JSON. The activity title is set, and the activity's left button
 * finishes the activity.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Region;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class ProvincesFragment extends BaseListFragment {
	Region region;
	/**
	 * Rows are rebuilt from region each time bindData runs; the adapter is created once in the
	 * constructor.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter;

	public ProvincesFragment() {
		super();
		mAdapter = new GenericListAdapter(mItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_provinces, null);
 
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		getProvinces();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.university);
		// The left button is looked up in the activity's layout, not in this fragment's view.
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each row's data is the Region it displays, so the click reads it back directly.
		Region r = (Region) mItems.getItem(position).getData();
		Fragment fragment = new UniversitiesFragment();
		Bundle args = new Bundle();
		// UniversitiesFragment receives the region's pk under the key "PK".
		args.putLong("PK", r.getPk());
		fragment.setArguments(args);
		// The back-stack entry lets the Back key return to this list.
		getFragmentManager().beginTransaction()
				.replace(R.id.main, fragment)
				.addToBackStack(null)
				.commit();
	}

	private void getProvinces() {

		KKHVolleyClient client = KKHVolleyClient.newConnection("provinces/");
		// CENTER_LOADING is the loading style passed to the agent; only success is overridden
		// here.
		client.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				// The list is rebuilt only after a successful response.
				region = new Region(json, false);
				bindData();
			}
		});

	}

	private void bindData() {
		// Cleared first so that a repeated bind does not duplicate rows. When region is null the
		// list is empty, but the adapter is still attached.
		mItems.clear();
		if (region != null) {
			for (int i = 0; i < region.getList().size(); i++) {
				// Only the final row is flagged, e.g. with 4 regions only index 3 gets true.
				if (i == region.getList().size() - 1) {
					mItems.addItem(new UniversityItem((Region) region.getList().get(i),
							true));
				} else {
					mItems.addItem(new UniversityItem((Region) region.getList().get(i),
							false));
				}
			}
		}
		getListView().setAdapter(mAdapter);
	}

	public static class UniversityItem extends GenericListItem<Region> {

		static final int LAYOUT = R.layout.university_item;
		/**
		 * When set, prepareView hides the bottom divider so the last row has no trailing line.
		 */
		boolean isLastOne;

		public UniversityItem(Region region, boolean isLastOne) {
			super(region, R.layout.university_item, true);
			this.isLastOne = isLastOne;
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView v = (TextView) view.findViewById(R.id.name_show);
			View divider = view.findViewById(R.id.footer_divider);
			v.setText(getData().getName());
			if (isLastOne) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}

		}

	}
}
