/*
 * Lists the doctor's past points exchanges, fetched page by page from the server with before_pk as
 * a cursor. onActivityCreated wires the load-more listener and requests the first page. Each
 * response goes to bindData, which appends the rows to mItems and moves beforePk to the last
 * item's key, so the next request continues after it. The has_next_page flag in the response meta
 * turns load-more on or off, and HistoryItem renders one exchange per row.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PointsMallItem;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class PointsExchangeHistoryFragment extends BaseFragment {
	
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	PullToRefreshListView listView;
	PointsMallItem pointsMalls  ;
	TextView emptyTextView;
 	/**
 	 * Sent as before_pk: 0 on the first request, and afterwards the key of the last item appended.
 	 */
 	long beforePk;
	static final int PAGE_SIZE = 20;
	boolean isLoadingMore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_simple_pull_to_refresh_list_view, null);
		listView = (PullToRefreshListView) view
				.findViewById(android.R.id.list);
		emptyTextView = (TextView) view.findViewById(android.R.id.empty);
		XListViewHeader header = new XListViewHeader(getActivity());
		XListViewFooter footer = new XListViewFooter(getActivity());
		listView.setHeaderView(header);
		listView.setFooterView(footer);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Paging goes forward only: load-more is on and pull-to-refresh is off.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}
			@Override
			public void onLoadMore() {
				// Once set this is never cleared.
				isLoadingMore = true;
				getExchangeHistory();
			}
		});
		getExchangeHistory();
	}
	
	private void getExchangeHistory(){
		KKHVolleyClient.newConnection("promotion/points/trade_history/")
					   .addParameter("doctor_pk", DoctorProfile.getPK())
					   .addParameter("page_size", PAGE_SIZE)
					   .addParameter("before_pk", beforePk)
					   .doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.CENTER_LOADING) {
						@Override
						public void success(JSONObject json) {
							// The footer's loading state is ended on both success and failure.
							listView.stopLoadMore();
							JSONObject metaJsonObject = json.optJSONObject("meta");
							// Without meta, the load-more setting stays as it was.
							if (metaJsonObject != null) {
								boolean hasNextPage = metaJsonObject.optBoolean("has_next_page");
								listView.setPullLoadEnable(hasNextPage);
							}
							pointsMalls = new PointsMallItem(json.optJSONArray("objects"));
							bindData();
						}
						
						 @Override
						public void failure(boolean isTimeout, int errorCode,
								String errorMsgToUser, JSONObject jsonObject) {
							 super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
							 listView.stopLoadMore();
							 // Drop the previous page so it is not appended again
							 pointsMalls = null;
							 bindData();
						}
					});
	}
	
	private void bindData() {
		// A null or empty page sets the empty-state text and returns without touching mItems, so
		// rows already shown stay.
		if (pointsMalls == null || pointsMalls.getPointsMallItems().isEmpty()){
			emptyTextView.setText(R.string.empty_text_no_exchange_history);
			return;
		}
		// Example: a page whose items have keys 50, 49, …, 31 in that order appends twenty rows
		// and leaves beforePk at 31.
		for (final PointsMallItem item :pointsMalls.getPointsMallItems()) {
			beforePk = item.getPk();
			mItems.addItem(new HistoryItem(item));
		}
		// The adapter is attached on the first non-empty page; later pages only notify it, because
		// mAdapter already wraps mItems.
		if (listView.getAdapter() != null) {
			mAdapter.notifyDataSetChanged();
		} else {
			listView.setAdapter(mAdapter);
		}
	}
	
	private void initActionBar() {
		getActivity().setTitle(R.string.q_code_history);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		rightView.setVisibility(View.GONE);
	}


	/**
	 * Row for one past exchange, showing the item's image, name, points, description and formatted
	 * ts.
	 */
	private static class HistoryItem extends GenericListItem<PointsMallItem> {

		static final int LAYOUT = R.layout.points_exchange_history_item;

		public HistoryItem(final PointsMallItem point) {
			super(point, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(final View view) {
			super.prepareView(view);
			ImageView imageView = (ImageView) view.findViewById(R.id.item_img);
			TextView itemNameTextView = (TextView) view
					.findViewById(R.id.item_name_show);
			TextView itemPointsTextView = (TextView) view
					.findViewById(R.id.item_points_show);
			TextView itemDescTextView = (TextView) view
					.findViewById(R.id.item_desc_show);
			TextView itemDateTextView = (TextView) view
					.findViewById(R.id.date_show);
			// broken_image is the fallback when the thumbnail cannot be shown.
			ImageManager.imageLoader(getData().getThumbPicUrl(), imageView,
					R.drawable.broken_image);
			itemNameTextView.setText(getData().getName());
			itemPointsTextView.setText(String.valueOf(getData().getPoints()));
			itemDescTextView.setText(getData().getDesc());
			itemDateTextView.setText(DateTimeUtil.getDateStringFromTs(getData().getTs()));
		}
	}

	

}
