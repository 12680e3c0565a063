/*
 * Shows a doctor's income entries as a paged list grouped by month. onCreate and each load-more
 * gesture call getGiftDetail, which sends the current mBeforeTs cursor. setupResponse parses the
 * reply into GiftDetail rows, moves the cursor to the last row's timestamp and appends rows to the
 * shared mItems collection. Month header rows come from the meta summaries kept in mMonthMap and
 * are inserted once per month, tracked by mAddedMap. A single separator row goes before the first
 * entry older than a fixed moment, and GiftItem draws all three row kinds with one layout by
 * toggling its month and entry sections.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.GiftDetail;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppleRecordListActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Page size sent as the limit parameter with every request made by getGiftDetail.
     */
    private static final int LIMIT = 20;
    PullToRefreshListView giftListView;
    XListViewFooter xListViewFooter;
    XListViewHeader xListViewHeader;
    TextView mNullTextView;

    /**
     * Rows shared by setupResponse, which appends to them, and mAdapter, which displays them; this
     * class never clears them, so pages accumulate.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Month summary rows from each response's meta, keyed by GiftDetail.getKey(); a later response
     * with the same key replaces the earlier summary.
     */
    Map<String, GiftDetail> mMonthMap = new HashMap<String, GiftDetail>();
    /**
     * Months whose header row has already been appended, keyed by DateTimeUtil's year-and-month
     * string, so a month that spans two pages gets only one header.
     */
    Map<String, GiftDetail> mAddedMap = new HashMap<String, GiftDetail>();
    /**
     * Paging cursor: it starts at the current time, so the first request asks for the newest
     * entries before now. After each non-empty page it is set to that page's last entry timestamp.
     */
    long mBeforeTs = DateTimeUtil.getNowTS();
    /**
     * Stays true until the first non-empty page arrives. It decides between showing the empty text
     * and attaching the adapter, or just notifying it.
     */
    boolean isFirstTimeLoad = true;

    /**
     * Keeps the special separator row to at most one across all pages.
     */
    boolean isSpecialAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_gift_detail);
        initActionBar();
        initViews();
        getGiftDetail();
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView)findViewById(R.id.title)).setText(R.string.gift_detail);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        giftListView = (PullToRefreshListView) findViewById(R.id.gift_detail_list_view);
        xListViewHeader = new XListViewHeader(this);
        xListViewFooter = new XListViewFooter(this);
        giftListView.setHeaderView(xListViewHeader);
        giftListView.setFooterView(xListViewFooter);
        mNullTextView = (TextView) findViewById(R.id.null_text_show);

        // Pull-down refresh is off, so only load-more requests further pages. Load-more starts
        // enabled and is then switched by each response's meta flag.
        giftListView.setPullRefreshEnable(false);
        giftListView.setPullLoadEnable(true);
        giftListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                getGiftDetail();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left:
                this.finish();
                break;
        }
    }


    /**
     * Requests one page of entries older than mBeforeTs for the current doctor. On failure, the
     * agent's default handling runs and the footer spinner stops; the cursor is left as is, so the
     * next load-more asks for the same page.
     */
    private void getGiftDetail() {

        KKHVolleyClient.newConnection(
                String.format("doctors/%d/income_entry_list/",
                        DoctorProfile.getPK()))
                .addParameter("before_ts", mBeforeTs)
                .addParameter("limit", LIMIT)
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        setupResponse(json);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        giftListView.stopLoadMore();
                    }

                });
    }

    /**
     * An empty or missing objects array shows the empty text only when nothing has loaded yet. On
     * later pages it leaves the list and the load-more setting as they were.
     */
    private void setupResponse(JSONObject json) {
        // The footer spinner is stopped before branching, so it is reset whether or not the page
        // has data.
        giftListView.stopLoadMore();
        JSONArray gifts = json.optJSONArray("objects");
        if (gifts == null || gifts.length() == 0){
            if (isFirstTimeLoad){
                giftListView.setVisibility(View.GONE);
                mNullTextView.setVisibility(View.VISIBLE);
            }
        }else {
            JSONObject meta = json.optJSONObject("meta");
            if (meta != null) {
                // early_exist tells whether older entries remain; when it is false, load-more is
                // turned off and no further page is requested.
                boolean hasMore = meta.optBoolean("early_exist");
                if (hasMore) {
                    giftListView.setPullLoadEnable(true);
                } else {
                    giftListView.setPullLoadEnable(false);
                }

                // The total_count array holds one object per month, and each is parsed as a
                // month-type GiftDetail to serve as a header row.
                JSONArray months = meta.optJSONArray("total_count");

                if (months != null && months.length() > 0){
                    GiftDetail g;
                    for (int i =0; i< months.length(); i++){
                        JSONObject obj = months.optJSONObject(i);
                        g = new GiftDetail(obj, "month");
                        mMonthMap.put(g.getKey(), g);
                    }
                }
            }
            List<GiftDetail> giftList = new ArrayList<GiftDetail>();
            // Entries older than this moment are preceded once by a "special" separator item
            long specialTs = DateTimeUtil.getTsFromDateString("2015-09-18 00:30:00");
            for (int i = 0; i< gifts.length(); i++){
                JSONObject obj = gifts.optJSONObject(i);
                GiftDetail g = new GiftDetail(obj, "item");
                giftList.add(g);
            }
            // The last parsed entry's timestamp becomes the next before_ts. The list cannot be
            // empty here because the empty case was handled above.
            mBeforeTs = giftList.get(giftList.size()-1).getTs();

            // If an entry's month already has a header, only the entry is appended. Otherwise the
            // month header is appended first and the month is recorded. The separator check runs
            // first in both branches, so it lands above a new month header. Example: March, March,
            // February, with the February entry older than specialTs, gives March header, entry,
            // entry, separator, February header, entry.
            for (int i = 0; i < giftList.size(); i++){
                GiftDetail g = giftList.get(i);
                String yearAndMonth =  DateTimeUtil.getYearAndMonthFromTs(g.getTs());
                if (mAddedMap.containsKey(yearAndMonth)){
                    if (!isSpecialAdded && g.getTs() < specialTs){
                        mItems.addItem(new GiftItem(new GiftDetail("special")));
                        isSpecialAdded = true;
                    }
                    mItems.addItem(new GiftItem(g));
                }else {
                    if (!isSpecialAdded && g.getTs() < specialTs){
                        mItems.addItem(new GiftItem(new GiftDetail("special")));
                        isSpecialAdded = true;
                    }
                    // When meta had no summary for this month, mMonthMap.get returns null and the
                    // row's data is null, so prepareView fills in no fields for it. The month is
                    // still recorded in mAddedMap.
                    mItems.addItem(new GiftItem(mMonthMap.get(yearAndMonth)));
                    mItems.addItem(new GiftItem(g));
                    mAddedMap.put(yearAndMonth, mMonthMap.get(yearAndMonth));
                }
            }

            // The adapter is attached only once, when the first non-empty page arrives; later
            // pages just refresh it.
            if (isFirstTimeLoad) {
                isFirstTimeLoad = false;
                giftListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * One row type for month headers, entries and the separator, all on the gift_detail_item
     * layout; getType() selects which section of the layout is visible.
     */
    private static class GiftItem extends GenericListItem<GiftDetail>{

        static final int LAYOUT = R.layout.gift_detail_item;

        public GiftItem(GiftDetail data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        /**
         * A ViewHolder cached in the view's tag spares recycled views the findViewById lookups.
         * With null data, nothing is bound after the superclass call.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final GiftDetail g = this.getData();
            if (g != null) {
                final ViewHolder holder;
                if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                    holder = (ViewHolder) view.getTag();
                } else {
                    holder = new ViewHolder();
                    holder.monthView = view.findViewById(R.id.month_lable);
                    holder.itemView = view.findViewById(R.id.income_item);
                    holder.monthTitle = (TextView)view.findViewById(R.id.month_title);
                    holder.monthIncome = (TextView)view.findViewById(R.id.month_income);
                    holder.titleView = (TextView)view.findViewById(R.id.title_show);
                    holder.prizeImage = (ImageView)view.findViewById(R.id.prize_img);
                    holder.amountView = (TextView)view.findViewById(R.id.amount_show);
                    holder.remarkView = (TextView)view.findViewById(R.id.remark_show);
                    holder.priceView = (TextView)view.findViewById(R.id.gift_price_show);
                    holder.dateView = (TextView)view.findViewById(R.id.date_show);
                    holder.docMessageView = view.findViewById(R.id.doc_msg_rl);
                    holder.docMessage = (TextView)view.findViewById(R.id.doc_msg_show);
                    holder.triangleView = (ImageView)view.findViewById(R.id.triangle_img);
                    view.setTag(holder);
                }

                // A type other than month, item or special matches no case, and none of the
                // holder's views are changed.
                switch (g.getType()){
                    case "month":
                        holder.monthView.setVisibility(View.VISIBLE);
                        holder.itemView.setVisibility(View.GONE);
                        holder.monthTitle.setText(g.getMonthTitle());
                        holder.monthIncome.setText(g.getMonthTotal() + "元");
                        break;
                    case "item":
                        holder.monthView.setVisibility(View.GONE);
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.titleView.setText(g.getTitle());

                        // A blank remark is made INVISIBLE rather than GONE, so its space is kept
                        // in the layout.
                        if (StringUtil.isNotBlank(g.getDesc())){
                            holder.remarkView.setVisibility(View.VISIBLE);
                            holder.remarkView.setText(g.getDesc());
                        }else {
                            holder.remarkView.setVisibility(View.INVISIBLE);
                        }

                        holder.dateView.setText(g.getDate());

                        if (g.isFromSystemAward()){
                            holder.prizeImage.setVisibility(View.VISIBLE);
                        }else {
                            holder.prizeImage.setVisibility(View.INVISIBLE);
                        }

                        // Only user_gift_entry rows show a count. In both branches the fee has a
                        // minus sign in red for expenditures and a plus sign in green otherwise.
                        if (g.getGiftType().equals("user_gift_entry")){
                            holder.amountView.setVisibility(View.VISIBLE);
                            if (g.isExpenditure()){
                                holder.priceView.setText("- " + g.getFee() + "元");
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                            }else {
                                holder.priceView.setText("+ " + g.getFee() + "元");
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                            }
                            // Counts of 10000 or more are divided by 10000.0 and shown as a Java
                            // double: 25000 shows as 2.5, and 10000 as 1.0.
                            if (g.getGiftAmount() >= 10000){
                                holder.amountView.setText("(" + g.getGiftAmount() / 10000.0 + "万个)");
                            }else {
                                holder.amountView.setText("(" + g.getGiftAmount() + "个)");
                            }

                        }else {
                            if (g.isExpenditure()){
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                                holder.priceView.setText("- " + g.getFee() + "元");
                            }else {
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                                holder.priceView.setText("+ " + g.getFee() + "元");
                            }
                            holder.amountView.setVisibility(View.INVISIBLE);
                        }

                        if (StringUtil.isBlank(g.getMessage())){
                            holder.docMessageView.setVisibility(View.GONE);
                        }else {
                            holder.docMessageView.setVisibility(View.VISIBLE);
                            holder.docMessage.setVisibility(View.VISIBLE);
                            holder.docMessage.setText(g.getMessage());

                            // The expanded state is kept on the GiftDetail rather than the view,
                            // so a message the user expanded stays expanded when its row is bound
                            // again.
                            if (g.getMessageViewState()) {
                                holder.docMessage.setSingleLine(false);
                                holder.triangleView.setVisibility(View.GONE);
                            }
                            else {
                                holder.docMessage.setSingleLine();
                                // A collapsed message shows one line. The expand arrow appears
                                // only when DisplayUtil.getLines reports more than one line at
                                // size 13 within the screen width minus 30.
                                if (DisplayUtil.getLines(
                                        13, g.getMessage(),
                                        SystemServiceUtil.getWidth() - 30) > 1) {
                                    holder.triangleView.setVisibility(View.VISIBLE);
                                }else {
                                    holder.triangleView.setVisibility(View.GONE);
                                }
                            }

                            // The listener captures this row's holder and data and is replaced on
                            // each bind of a row with a message. A tap records the expansion on
                            // the data and shows the full text at once.
                            holder.triangleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    g.setMessageViewState(true);  // 记录该对话被展开
                                    holder.docMessageView.setVisibility(View.VISIBLE);
                                    holder.triangleView.setVisibility(View.GONE);
                                    holder.docMessage.setSingleLine(false);
                                }
                            });
                        }

                        break;
                    // The separator reuses the month header section and clears the income text.
                    case "special":
                        holder.monthView.setVisibility(View.VISIBLE);
                        holder.itemView.setVisibility(View.GONE);
                        holder.monthTitle.setText(g.getSpecialTitle());
                        holder.monthIncome.setText("");
                        break;

                }
            }
        }

        /**
         * Child views of one row, looked up once and kept in the row view's tag.
         */
        class ViewHolder{
            View monthView;
            View itemView;
            TextView monthTitle;
            TextView monthIncome;
            TextView titleView;
            ImageView prizeImage;
            TextView amountView;
            TextView remarkView;
            TextView priceView;    // 消费金额
            TextView dateView;
            TextView docMessage;
            ImageView triangleView;
            View docMessageView;

        }
    }

}
