/*
 * Shows the signed-in doctor's reviews in a pull-to-refresh list. onActivityCreated loads the
 * first page, a pull-down reloads from the top, and a pull-up fetches reviews older than the last
 * loaded one. Both requests pass their results to setData, which rebuilds or extends mItems, the
 * collection behind mAdapter. A reload from the top also puts a HeaderItem with aggregate ratings
 * first, while an empty first page hides the list in favour of a placeholder layout. The adapter
 * is attached on the first successful load and only notified after that.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Rate;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class MyRateFragment extends BaseFragment {
	/**
	 * Default page size sent with each request; setData also compares each returned page against
	 * this constant to decide whether more older reviews may exist.
	 */
	static final int limit = 20;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    PullToRefreshListView mPullToRefreshListView;
    View view;
    XListViewHeader headerView;
    XListViewFooter footView;
    BadNetworkPopupWindow popupWindow;
    /**
     * True until setData first attaches mAdapter to the list; later loads only notify the adapter.
     */
    boolean isFirstTimeLoading = true;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Header and footer views are installed here so they already exist when onActivityCreated
    	// enables pull-refresh and load-more.
    	view = inflater.inflate(R.layout.frag_my_rate, null);
    	mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.rate_list);
    	headerView = new XListViewHeader(getActivity());
    	footView = new XListViewFooter(getActivity());
    	mPullToRefreshListView.setHeaderView(headerView);
		mPullToRefreshListView.setFooterView(footView);
    	ThemeUtil.applyTheme(view);
    	return view;
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mPullToRefreshListView.setPullRefreshEnable(true);
		mPullToRefreshListView.setPullLoadEnable(true);
		mPullToRefreshListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// reload at least everything currently shown
				int limit = MyRateFragment.limit;
				// The count includes the header item. For example, after two full pages mItems
				// holds 1 header plus 40 reviews, so the refresh asks for 41 instead of 20 and
				// reviews already scrolled in are not dropped.
				if (mItems.count() > MyRateFragment.limit)
				{
					limit = mItems.count();
				}					
				getRate(limit);
			}
			@Override
			public void onLoadMore() {
				// setData adds the header only together with at least one review, so once reviews
				// are loaded the last entry is a RateItem; its timestamp becomes the before_ts
				// cursor.
				Rate rate = (Rate) mItems.getItem(mItems.count() - 1).getData();
				getRate(rate.getTs());
			}
		});

		// Initial load of the newest page, which also brings the aggregate values for the header.
		getRate(MyRateFragment.limit);
    }
    
    
    private void initActionBar() {
    	getActivity().setTitle(R.string.my_rate_title);
    	ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
    	mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
    }
    
    
    /**
     * Reloads from the newest review with need_agg set so the response carries the averages and
     * total count HeaderItem shows; a non-empty result replaces the whole list.
     */
    private void getRate(final int limit) {
    	KKHVolleyClient.newConnection(String.format("doctors/%d/reviews/v2/", DoctorProfile.getPK()))
    	        .addParameter("for_user_type", "DOC")
    	        .addParameter("for_user_id", DoctorProfile.getPK())
                .addParameter("need_agg", true)
    	        .addParameter("page_size", limit)
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        mPullToRefreshListView.stopRefresh();
                        Rate rate = new Rate(json);
                        // An absent or empty list on a top-level load means the doctor has no
                        // reviews, so the placeholder replaces the list.
                        if (rate.getRateList() == null || rate.getRateList().isEmpty()) {
                            showNullLayout();
                        } else {
                            setData(rate, false);
                        }
                    }
                    
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // The refresh state is ended on failure as well as on success.
                        mPullToRefreshListView.stopRefresh();
                    }
                });
    }
    
    
    /**
     * Cursor-paged load of up to limit reviews older than beforeTs; aggregates are not requested
     * because the header already exists, and results are appended.
     */
    private void getRate(final long beforeTs) {
    	KKHVolleyClient.newConnection(String.format("doctors/%d/reviews/v2/", DoctorProfile.getPK()))
                .addParameter("for_user_type", "DOC")
                .addParameter("for_user_id", DoctorProfile.getPK())
                .addParameter("need_agg", false)
                .addParameter("page_size", limit)
    	        .addParameter("before_ts", beforeTs)
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        mPullToRefreshListView.stopLoadMore();
                        Rate rate = new Rate(json);
                        if (rate.getRateList() == null || rate.getRateList().isEmpty()) {
                            // An empty older page means the end was reached, so load-more is
                            // switched off.
                            mPullToRefreshListView.setPullLoadEnable(false);
                        } else {
                            setData(rate, true);
                        }
                    }
                    
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mPullToRefreshListView.stopLoadMore();
                    }
                });
    }
    
    
    /**
     * When isLoadingMore is false, clears mItems and rebuilds it with a header plus the reviews;
     * when true, only appends the reviews.
     */
    private void setData(Rate rate, boolean isLoadingMore) {
    	mPullToRefreshListView.setVisibility(View.VISIBLE);
    	int size = rate.getRateList().size();
    	// A short page ends paging: for example, 12 reviews against a limit of 20 disables
    	// load-more. The check uses the constant even when a refresh asked for more.
    	if (size < limit)
    	{
    		mPullToRefreshListView.setPullLoadEnable(false);
    	}
    	if (!isLoadingMore) {
    	    mItems.clear();
            if (size != 0) {
                // The header is built from the same Rate response, so it relies on the need_agg
                // values of the top-level request.
                mItems.addItem(new HeaderItem(rate)); // header
            }
    	}
    	for (int i = 0; i < size; i++) {
    		mItems.addItem(new RateItem(rate.getRateList().get(i)));   		
    	}
    	// setAdapter is called only once; later loads reuse the same adapter over the same mItems
    	// collection.
    	if (isFirstTimeLoading == true)
    	{
    		mPullToRefreshListView.setAdapter(mAdapter);
    		isFirstTimeLoading = false;
    	}
    	else
    	{
    		mAdapter.notifyDataSetChanged();
    	}
    }
    
    
    /**
     * Hides the list and fills the placeholder image and text for the no-reviews case.
     */
    private void showNullLayout() {
    	mPullToRefreshListView.setVisibility(View.GONE);
    	view.findViewById(R.id.null_layout).setVisibility(View.VISIBLE);
    	ImageView nullImage = (ImageView) view.findViewById(R.id.null_img);
    	TextView nullText = (TextView) view.findViewById(R.id.null_text_show);
    	nullImage.setImageResource(R.drawable.null_image_invite);
    	nullText.setText(R.string.null_text_rate);
    }


    /**
     * Non-interactive summary row that shows the aggregate rating, the total count and the three
     * sub-ratings from a top-level response.
     */
    class HeaderItem extends GenericListItem<Rate> {
        static final int LAYOUT = R.layout.doctor_rate_header;

        public HeaderItem(Rate data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            TextView ratingAvgTextView = (TextView) view.findViewById(R.id.rating_avg_show);
            TextView ratingAmountTextView = (TextView) view.findViewById(R.id.rating_amount_show);
            TextView ratingDetailTextView = (TextView) view.findViewById(R.id.rating_detail_show);
            // The bar gets half the average while the text shows the raw value; for example, an
            // average of 9.0 fills 4.5 stars and prints "9.0".
            ratingBar.setRating(getData().getAvgRating()/2);
            ratingAvgTextView.setText(String.valueOf(getData().getAvgRating()));
            ratingAmountTextView.setText(String.format(
                    ResUtil.getStringRes(R.string.rating_amount),
                    getData().getTotalCount()));
            ratingDetailTextView.setText(String.format(
                    ResUtil.getStringRes(R.string.rating_detail),
                    getData().getResponseSpeedRating(),
                    getData().getServiceAttitudeRating(),
                    getData().getValueRating()));
        }
    }
    
    
    /**
     * One non-interactive row per review, showing the name, whole-number sub-ratings and review
     * text that can be collapsed or expanded.
     */
    static class RateItem extends GenericListItem<Rate> {
        static final int LAYOUT = R.layout.list_item_my_rate;
        
        public RateItem(Rate data) {
            super(data, LAYOUT, false);
        }
        
        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
        	super.prepareView(view);
        	final TextView nameTextView = (TextView) view.findViewById(R.id.name_show);
        	final TextView ratingDetailTextView = (TextView) view.findViewById(R.id.rating_detail_show);
        	final TextView ratingContentTextView = (TextView) view.findViewById(R.id.rating_content_show);
        	final ImageView expandImageView = (ImageView) view.findViewById(R.id.expand_img);
        	nameTextView.setText(getData().getName());
        	// The three sub-ratings are cast to int before formatting, so fractional parts are
        	// dropped.
        	ratingDetailTextView.setText(String.format(ResUtil.getStringRes(R.string.rating_detail_for_certain_patient),
        			(int)getData().getResponseSpeedRating(),
        			(int)getData().getServiceAttitudeRating(),
        			(int)getData().getValueRating()));
        	// When the estimated line count exceeds three, the review is marked expandable and the
        	// expand icon is shown; otherwise the full text is shown with no icon.
        	int lines = DisplayUtil.getLines(19, getData().getReview(), 30);
        	if (lines > 3)
        	{
        		getData().setExpandable(true);
        		expandImageView.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		getData().setExpandable(false);
        		expandImageView.setVisibility(View.GONE);
        	}
        	// Expandable reviews start collapsed to three lines with a trailing ellipsis.
        	if (!getData().isExpandable())
        	{
        		ratingContentTextView.setMaxLines(Integer.MAX_VALUE);
        	}
        	else
        	{
        		ratingContentTextView.setMaxLines(3);
        		ratingContentTextView.setEllipsize(TextUtils.TruncateAt.END);
        	}
        	ratingContentTextView.setText(getData().getReview());
        	// tapping the item expands the full review text
        	view.findViewById(R.id.out_layout).setOnClickListener(v -> {
				// The tap only expands and never collapses. Because prepareView recomputes the
				// expandable flag on every bind, a rebound row starts collapsed again.
				expandImageView.setVisibility(View.GONE);
				ratingContentTextView.setMaxLines(Integer.MAX_VALUE);
				getData().setExpandable(false);
			});
        }
    }
}
