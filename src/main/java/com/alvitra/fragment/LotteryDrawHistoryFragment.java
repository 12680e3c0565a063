/*
 * Shows the doctor's past stock lottery draws as a list that grows one page at a time when the
 * user pulls up from the bottom. getLotteryDrawHistory asks the server for PAGE_SIZE records after
 * the cursor beforePk. Each response advances that cursor, turns off load-more once meta reports
 * no next page, and wraps its objects in a LotteryDrawWinner. bindData appends those rows to
 * mItems, attaching the adapter on the first load and only notifying it after that. Each row shows
 * the draw date, the index, and a badge for every number the doctor picked, colored by whether it
 * matches the index's trailing digits.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LotteryDrawWinner;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class LotteryDrawHistoryFragment extends BaseListFragment
        implements View.OnClickListener {

    /**
     * Sent as page_size on every request, so each load-more asks for at most this many records.
     */
    final static int PAGE_SIZE = 10;

    TextView emptyTextView;
    PullToRefreshListView listView;

    /**
     * Rows from every page collect here and the adapter reads from this collection, so later pages
     * are appended below earlier ones rather than replacing them.
     */
    ComplexListItemCollection<GenericListItem> mItems =
            new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    LotteryDrawWinner lotteryDrawHistory;
    /**
     * Paging cursor sent as before_pk: 0 on the first request, then whatever meta.before_pk the
     * last successful response gave. A failed request leaves it unchanged, so the next load-more
     * asks for the same page again.
     */
    long beforePk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_simple_pull_to_refresh_list_view, null);

        listView = (PullToRefreshListView) view.findViewById(android.R.id.list);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);

        // Both views are installed, but onActivityCreated turns off pull-down refresh, so in
        // practice only the footer's load-more is used.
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

        listView.setPullRefreshEnable(false); // do not need up-to-down refresh, all records
        listView.setPullLoadEnable(true); // do need down-to-up loading
        listView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // do nothing
            }

            @Override
            public void onLoadMore() {
                // Passing null loads the page without a loading dialog and tells success() that
                // this is a later page, not the first one.
                getLotteryDrawHistory(null);
            }
        });

        // The non-null class makes KKHIOAgent show a loading dialog and also marks this as the
        // first load, so the adapter is set only once.
        getLotteryDrawHistory(LoadingDialog.class);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.lottery_draw_history);

        // The action bar views belong to the hosting activity, not this fragment's layout. The
        // right-hand text is hidden because this screen has no action for it, and the start screen
        // makes it visible again when it is shown.
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        rightView.setVisibility(View.GONE);

        leftView.setOnClickListener(this);
    }

    /**
     * loadingDialogClass does two jobs here: it picks the loading dialog for the request and,
     * through the success callback, signals whether this is the first page.
     */
    private void getLotteryDrawHistory(Class<LoadingDialog> loadingDialogClass) {
        KKHVolleyClient.newConnection("promotion/points/stock_lottery_draw/history/")
            .addParameter("doctor_pk", DoctorProfile.getPK())
            .addParameter("before_pk", beforePk)
            .addParameter("page_size", PAGE_SIZE)
            .doGet(new KKHIOAgent(getFragmentManager(), loadingDialogClass) {
                @Override
                public void success(JSONObject json) {
                    // The footer is stopped before the response is parsed, so its loading state
                    // ends even when the body has no meta or objects.
                    listView.stopLoadMore();
                    JSONObject metaJson = json.optJSONObject("meta");
                    if (metaJson != null) {
                        boolean hasNextPage = metaJson.optBoolean("has_next_page");
                        // Once the server says there is no next page, load-more stays off; in this
                        // class only onActivityCreated turns it back on.
                        if (!hasNextPage) {
                            listView.setPullLoadEnable(false);
                        }
                        // optLong gives 0 if meta has no before_pk, which sends the cursor back to
                        // its first-page value.
                        beforePk = metaJson.optLong("before_pk");
                    }

                    // This field holds only the latest batch; the rows accumulated across pages
                    // live in mItems.
                    lotteryDrawHistory = new LotteryDrawWinner(json.optJSONArray("objects"));

                    boolean firstTimeLoading = false;
                    if (loadingDialogClass != null) {
                        // loadingDialogClass != null, first time loading
                        firstTimeLoading = true;
                    }
                    bindData(firstTimeLoading);
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                        JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    listView.stopLoadMore();
                }
            });
    }

    /**
     * A null or empty batch adds no rows. On the first load the adapter is still attached and the
     * empty-state text is still set.
     */
    private void bindData(boolean firstTimeLoading) {
        if (lotteryDrawHistory != null) {
            List<LotteryDrawWinner> history = lotteryDrawHistory.getList();
            if (history != null && !history.isEmpty()) {
                for (LotteryDrawWinner ldw : history) {
                    mItems.addItem(new LotteryDrawHistoryItem(ldw));
                }
            }
        }

        if (firstTimeLoading) {
            // first time loading
            listView.setAdapter(mAdapter);
            emptyTextView.setText(R.string.have_not_drew);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // This fragment is pushed with addToBackStack by the start screen, so popping the
                // stack returns there.
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one badge for a number the doctor picked in draw ldw. The number is formatted to the
     * draw's digit count, and the badge background shows whether it matched the draw's stock
     * index.
     */
    private View getSelectedIndexView(LotteryDrawWinner ldw, long value) {

        View view = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.item_selected_index, null);
        View outLayout = view.findViewById(R.id.out_layout);
        TextView valueTextView = (TextView) view.findViewById(R.id.value_show);

        String stockIndex = String.valueOf(ldw.getStockIndex());
        int length = stockIndex.length();

        String valueStr = StringUtil.convertIntValueToStringWithTwoDecimal(ldw.getLength(), value);
        if (ldw.getLength() == 2) {
            // For two-digit draws the first character of the formatted value is dropped before it
            // is shown.
            valueStr = valueStr.substring(1);
        }
        valueTextView.setText(valueStr);

        boolean isWinner = false;
        // A win means the last getLength() characters of the index string equal the value
        // converted to that length. For example, index 312456 with length 3 compares "456". If the
        // index has fewer digits than the length, the start would be negative, so no comparison is
        // made and the badge stays a loss.
        if (length - ldw.getLength() >= 0) {
            isWinner = StringUtil.convertValueToSomeLength(ldw.getLength(), value)
                    .equals(stockIndex.substring(length - ldw.getLength()));
        }

        // The four-digit loss background is the fallback for any length other than 2, 3 or 4.
        int drawableId = R.drawable.lottery_draw_history_not_winner_4;
        switch (ldw.getLength()) {
            case 2:
                drawableId = R.drawable.lottery_draw_history_not_winner_2;
                if (isWinner) {
                    drawableId = R.drawable.lottery_draw_history_winner_2;
                }
                break;
            case 3:
                drawableId = R.drawable.lottery_draw_history_not_winner_3;
                if (isWinner) {
                    drawableId = R.drawable.lottery_draw_history_winner_3;
                }
                break;
            case 4:
                drawableId = R.drawable.lottery_draw_history_not_winner_4;
                if (isWinner) {
                    drawableId = R.drawable.lottery_draw_history_winner_4;
                }
                break;
            default:
                break;
        }

        outLayout.setBackgroundResource(drawableId);

        ThemeUtil.applyTheme(view);

        return view;
    }

    /**
     * Read-only list row for one draw. It shows the date, the index and one badge per selected
     * number, built through the outer class's getSelectedIndexView.
     */
    private class LotteryDrawHistoryItem extends GenericListItem<LotteryDrawWinner> {

        final static int LAYOUT = R.layout.item_lottery_draw_history;

        public LotteryDrawHistoryItem(LotteryDrawWinner ldw) {
            super(ldw, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            TextView dateTextView = (TextView) view.findViewById(R.id.date_show);
            TextView stockIndexTextView = (TextView) view.findViewById(R.id.stock_index_show);
            FlowLayout historyView = (FlowLayout) view.findViewById(R.id.history_fl);

            dateTextView.setText(DateTimeUtil.tsToString(DateTimeUtil.getDateDateFormat(),
                    getData().getTs()));
            // A stock index of 0 is shown with the not_lottery_draw_day text instead of a
            // formatted number.
            String stockIndex = ResUtil.getStringRes(R.string.not_lottery_draw_day);
            if (getData().getStockIndex() != 0) {
                stockIndex = StringUtil.convertIntValueToStringWithTwoDecimal(6,
                        getData().getStockIndex());
            }
            stockIndexTextView
                    .setText(String.format(ResUtil.getStringRes(R.string.stock_index), stockIndex));

            long[] selectedIndexes = getData().getSelectedStockIndexs();
            // Clearing the container first stops badges from an earlier binding of this view from
            // piling up.
            historyView.removeAllViews();
            for (long value : selectedIndexes) {
                historyView.addView(getSelectedIndexView(getData(), value));
            }
        }
    }
}
