/*
 * Shows the current doctor's points history as a paged list that grows at the bottom.
 * onActivityCreated sets up the title bar, enables load-more with refresh off, and requests the
 * first page. Each later request asks for up to PAGE_SIZE rows before the pk remembered from the
 * last row received. On success, the meta flag decides whether load-more stays enabled and the
 * rows are appended to mItems; on failure only the loading footer is stopped. Each row shows its
 * category, its date and a signed, coloured points amount.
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
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsDetailFragment extends BaseListFragment {

    static final int PAGE_SIZE = 20;

    PullToRefreshListView listView;
    TextView emptyTextView;

    /**
     * This flag is set by the load-more callback. bindData uses it together with adapterAttached
     * to choose between notifying the adapter and attaching it.
     */
    boolean isLoadingMore;

    boolean adapterAttached;

    /**
     * This is the paging cursor. It is 0 for the first request and afterwards holds the pk of the
     * last row received.
     */
    long beforePk;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_simple_pull_to_refresh_list_view, null);
        listView = (PullToRefreshListView) view.findViewById(android.R.id.list);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);

        XListViewHeader mHeaderView = new XListViewHeader(getActivity());
        XListViewFooter mFooterView = new XListViewFooter(getActivity());
        listView.setHeaderView(mHeaderView);
        listView.setFooterView(mFooterView);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();

        // Load-more starts enabled so the first page can be followed, and the first reply's
        // has_next_page then sets it. Refresh is turned off, and its callback has an empty body.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                isLoadingMore = true;
                getPointsDetail();
            }
        });

        // The first page is requested here with beforePk still 0 and isLoadingMore false, so
        // bindData attaches the adapter.
        getPointsDetail();
    }


    private void getPointsDetail() {
        KKHVolleyClient.newConnection("promotion/points/history/")
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("page_size", PAGE_SIZE)
                .addParameter("before_pk", beforePk)
                .doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // The footer is stopped before the data is handled, in both success and
                        // failure, so whichever callback runs ends the loading state.
                        listView.stopLoadMore();

                        JSONObject mMeta = json.optJSONObject("meta");
                        // Without meta in the reply, the load-more setting stays as it was.
                        if (mMeta != null) {
                            boolean hasNextPage = mMeta.optBoolean("has_next_page");
                            listView.setPullLoadEnable(hasNextPage);
                        }

                        bindData(json.optJSONArray("objects"));
                    }

                    @Override
                    public void failure(boolean isTimeout, int statusCode, String errorMessage,
                            JSONObject errorJson) {
                        super.failure(isTimeout, statusCode, errorMessage, errorJson);
                        listView.stopLoadMore();
                    }
                });
    }

    private void bindData(JSONArray array) {
        // An empty or missing array only sets the empty text. Rows already shown stay in place and
        // the cursor is unchanged.
        if (array == null || array.length() == 0) {
            emptyTextView.setText(R.string.empty_text_no_points_detail);
        } else {
            for (int i = 0; i < array.length(); i++) {
                // The loop overwrites the cursor for every row, so it ends on the last one. For
                // example, rows with pk 120 down to 101 leave beforePk at 101, and the next page
                // is requested with before_pk=101.
                beforePk = array.optJSONObject(i).optLong("pk");
                mItems.addItem(new PointsItem(array.optJSONObject(i)));
            }
            // The first page with rows attaches the adapter; later pages append to the same mItems
            // and only notify.
            if (isLoadingMore && adapterAttached) {
                mAdapter.notifyDataSetChanged();
            } else {
                listView.setAdapter(mAdapter);
                adapterAttached = true;
            }
        }
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.points_detail);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);

        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment from the back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });

        // Hides the activity's right action view, which this screen does not use.
        mRightView.setVisibility(View.GONE);
    }


    private static class PointsItem extends GenericListItem<JSONObject> {

        public PointsItem(JSONObject jsonObject) {
            super(jsonObject, LAYOUT, true);
        }

        static final int LAYOUT = R.layout.points_item;

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            JSONObject o = getData();
            TextView mTypeShow = (TextView) view.findViewById(R.id.type_show);
            TextView mDateShow = (TextView) view.findViewById(R.id.date_show);
            TextView mPointsCountShow = (TextView) view.findViewById(R.id.points_count_show);


            mTypeShow.setText(o.optString("category"));
            // ts is formatted by DateTimeUtil, and a missing ts reads as 0.
            mDateShow.setText(DateTimeUtil.getDateStringFromTs(o.optLong("ts")));
            // Sign and colour follow is_expenditure: 15 points with the flag true shows "-15" in
            // red, and otherwise "+15" in apple_green. Missing fields read as 0 or false, which
            // gives "+0".
            if (o.optBoolean("is_expenditure")) {
                mPointsCountShow.setText("-" + o.optInt("points"));
                mPointsCountShow.setTextColor(ResUtil.getResources().getColor(R.color.red));
            } else {
                mPointsCountShow.setText("+" + o.optInt("points"));
                mPointsCountShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            }
        }
    }
}
