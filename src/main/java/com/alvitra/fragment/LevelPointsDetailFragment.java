/*
 * Lists the doctor's points day by day, each day as one non-clickable row with its total and a
 * breakdown by category. Once the host activity exists, the fragment sets up the title bar and
 * requests the detail list once. On success, bindData wraps each day in a PointsDetailItem, adds
 * it to mItems and attaches mAdapter. Each row's prepareView builds nested views: one block per
 * general category with its icon, and inside each block one line per points entry. When the
 * IS_FROM_PUSH argument is set, the list selects YESTERDAY_POSITION after binding.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Points;
import com.alvitra.model.PointsDetail;
import com.alvitra.model.PointsDetailMap;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;

import org.json.JSONObject;

public class LevelPointsDetailFragment extends BaseListFragment {
	
	/**
	 * List row selected after binding when the screen was opened from a push.
	 */
	static final int YESTERDAY_POSITION = 1;
	
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	
	/**
	 * The adapter wraps mItems, so rows added to the collection show once the adapter is attached.
	 */
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	PointsDetail pointsDetail;
	
	boolean isFromPush;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set on creation; a missing flag reads as false.
		isFromPush = getArguments().getBoolean("IS_FROM_PUSH");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_view, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// A null divider removes the separators between day rows.
		getListView().setDivider(null);
		getPointsDetail();
	}

	private void initActionBar() {
		TextView titleView = (TextView) getActivity().findViewById(R.id.title);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		titleView.setText(R.string.level_points_detail);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		rightView.setVisibility(View.GONE);
	}

	private void getPointsDetail() {
		// The activity and CENTER_LOADING are passed to the agent. Only success is handled, and
		// the day list is read from the objects array.
		KKHVolleyClient.newConnection(
				String.format("leaderboard/doctors/%d/doctor_points/detail/", DoctorProfile.getPK())).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

			@Override
			public void success(JSONObject json) {
				pointsDetail = new PointsDetail(json.optJSONArray("objects"));
				bindData();
			}
			
		});
	}
	
	private void bindData() {
		if (pointsDetail != null && pointsDetail.getList() != null) {
			// The loop variable hides the field of the same name; each element is one day's
			// detail.
			for (PointsDetail pointsDetail : pointsDetail.getList()) {
				mItems.addItem(new PointsDetailItem(pointsDetail));
			}
			this.getListView().setAdapter(mAdapter);
		}
		// Runs whether or not any rows were added.
		if (isFromPush) {
			this.getListView().setSelection(YESTERDAY_POSITION);
		}
	}
	
	private class PointsDetailItem extends GenericListItem<PointsDetail> {

		final static int LAYOUT = R.layout.points_detail_item;

		public PointsDetailItem(PointsDetail pointsDetail) {
			// Uses the same layout as LAYOUT and passes false as the third argument.
			super(pointsDetail, R.layout.points_detail_item, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View resultView) {
			super.prepareView(resultView);
			TextView titleTextView = (TextView) resultView.findViewById(R.id.title_show);
			TextView pointsTextView = (TextView) resultView.findViewById(R.id.points_show);
			LinearLayout pointsDetailView = (LinearLayout) resultView.findViewById(R.id.detail_ll);
			TextView emptyTextView = (TextView) resultView.findViewById(R.id.empty_show);
			TextView dateTextView = (TextView) resultView.findViewById(R.id.date_show);
			
			// The day label from DateTimeUtil is compared with the today and yesterday strings.
			// Only those two days get the points or no-points title, chosen by whether the total
			// is nonzero; any other day shows the bare label.
			String date = DateTimeUtil.getDateStrByYearMonthDay(getData().getYear(), getData().getMonth(), getData().getDay());
			String title = date;
			if (ResUtil.getStringRes(R.string.today).equals(date) || ResUtil.getStringRes(R.string.yesterday).equals(date)) {
				if (getData().getTotalPoints() != 0) {
					title = String.format(ResUtil.getStringRes(R.string.doctor_points_title), date); 
				} else {
					title = String.format(ResUtil.getStringRes(R.string.doctor_no_points_title), date);
				}
			}
			titleTextView.setText(title);
			
			// endIndex is the digit count of the total; for example, 125 gives 3, so the span
			// enlarges (3x) and colours characters 0 to 3. That covers the number only when the
			// doctor_points format puts it first.
			String content = String.format(ResUtil.getStringRes(R.string.doctor_points), getData().getTotalPoints());
			int endIndex = String.valueOf(getData().getTotalPoints()).length();
			DisplayUtil.setSizeAndColorOfTextInTextView(pointsTextView, content, 0, endIndex, 3.0f, R.color.apple_green);
			
			// Fields are joined without padding, so month 3 prints as 3, not 03.
			dateTextView.setText(getData().getYear() + "-" + getData().getMonth() + "-" + getData().getDay());
			
			// A null or empty breakdown shows the empty text instead of the detail block.
			if (getData().getDetailList() == null || getData().getDetailList().isEmpty()) {
				pointsDetailView.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.VISIBLE);
			} else {
				pointsDetailView.setVisibility(View.VISIBLE);
				emptyTextView.setVisibility(View.GONE);
				// The row view can be bound again for another day, so earlier category blocks are
				// cleared before new ones are added.
				pointsDetailView.removeAllViews();
				for (PointsDetailMap pointsDetailMap : getData().getDetailList()) {
					View pointsDetailOutViewItem = SystemServiceUtil.getLayoutInflater().inflate(R.layout.points_detail_item_out, null);
					ImageView iconImageView = (ImageView) pointsDetailOutViewItem.findViewById(R.id.icon_img);
					LinearLayout pointsDetailInnerView = (LinearLayout) pointsDetailOutViewItem.findViewById(R.id.points_detail_inner_ll);
					// Each category block takes its icon from its general category.
					iconImageView.setImageResource(PointsDetail.PointsCategory.getIconId(pointsDetailMap
							.getGeneralCategory()));
					List<Points> pointsDetailList = pointsDetailMap.getList();
					if (pointsDetailList != null) {
						for (Points points : pointsDetailList) {
							View pointsDetailInnerViewItem = SystemServiceUtil.getLayoutInflater().inflate(R.layout.points_detail_item_inner,
									null);
							View topView = pointsDetailInnerViewItem.findViewById(R.id.top_view);
							TextView categoryDescTextView = (TextView) pointsDetailInnerViewItem
									.findViewById(R.id.category_desc_show);
							TextView categoryPointsTextView = (TextView) pointsDetailInnerViewItem
									.findViewById(R.id.category_points_show);
							// indexOf finds the first equal entry, so the top separator shows on
							// every line but the first; an entry equal to the first one also hides
							// it.
							if (pointsDetailList.indexOf(points) != 0) {
								topView.setVisibility(View.VISIBLE);
							} else {
								topView.setVisibility(View.GONE);
							}
							// A nonzero count is appended; for example, a count of 2 gives
							// description(x2).
							if (points.getCount() != 0) {
								categoryDescTextView.setText(points.getCategoryDesc() + "(x" + points.getCount() + ")");
							} else {
								categoryDescTextView.setText(points.getCategoryDesc());
							}
							categoryPointsTextView.setText(String.valueOf(points.getPoints()));
							// Each inner line is themed as it is inflated.
							ThemeUtil.applyTheme(pointsDetailInnerViewItem);
							pointsDetailInnerView.addView(pointsDetailInnerViewItem);
						}
					}
					// The category block is added even when its entry list is null, showing just
					// the icon.
					pointsDetailView.addView(pointsDetailOutViewItem);
				}
			}
		}
	}

}
