/*
 * Shows the doctor's income entries as a paged list, grouped under month header rows, with one
 * marker row inserted. getGiftDetail asks for up to 20 entries before the mBeforeTs cursor.
 * setupResponse moves the cursor to the last entry it got, stores month totals from the response
 * meta, and adds header, marker and entry rows. mMonthMap, mAddedMap, isSpecialAdded and
 * isFirstTimeLoad persist across pages, so a month that spans two pages gets only one header and
 * the marker appears only once. GiftItem draws all three row kinds from one layout by switching
 * visibility on the entry's type.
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
import com.alvitra.model.GiftDetail;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 豆礼入账明细界面
 */
public class GiftDetailFragment extends BaseFragment {

    PullToRefreshListView giftListView;
    XListViewHeader xListViewHeader;
    XListViewFooter xListViewFooter;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    TextView mNullTextView;
    /**
     * Month summaries from meta.total_count, keyed by GiftDetail.getKey(), accumulated over all
     * pages. A month missing here adds a row with null data, and prepareView skips binding such a
     * row.
     */
    Map<String, GiftDetail> mMonthMap = new HashMap<String, GiftDetail>();
    /**
     * Months whose header row has already been added, so later pages of the same month add only
     * entries.
     */
    Map<String, GiftDetail> mAddedMap = new HashMap<String, GiftDetail>();
    /**
     * Paging cursor: it starts at the current time, and after each page it is the timestamp of
     * that page's last entry.
     */
    long mBeforeTs = DateTimeUtil.getNowTS();

    private static final int LIMIT = 20;
    /**
     * On the first successful load the adapter is attached; an empty first load shows the "null"
     * text instead of the list.
     */
    boolean isFirstTimeLoad = true;
    /**
     * Set once the marker row is added, so it appears a single time across all pages.
     */
    boolean isSpecialAdded = false;

    int remainingGiftAmount;
    double remainingGiftPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            remainingGiftAmount = getArguments().getInt("REMAINING_GIFT_AMOUNT", 0);
            remainingGiftPrice = getArguments().getDouble("REMAINING_GIFT_PRICE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gift_detail, null);
        giftListView = (PullToRefreshListView) view.findViewById(R.id.gift_detail_list_view);
        xListViewHeader = new XListViewHeader(getActivity());
        xListViewFooter = new XListViewFooter(getActivity());
        giftListView.setHeaderView(xListViewHeader);
        giftListView.setFooterView(xListViewFooter);
        mNullTextView = (TextView) view.findViewById(R.id.null_text_show);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        giftListView.setPullRefreshEnable(false);
        giftListView.setPullLoadEnable(true);
        giftListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Load-more reuses the same request; mBeforeTs already points past the rows shown.
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Income_Detail_Load_More");
                getGiftDetail();
            }
        });
        // Loads the first page as soon as the activity is ready.
        getGiftDetail();
    }

    private void getGiftDetail() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/income_entry_list/", DoctorProfile.getPK()))
                .addParameter("before_ts", mBeforeTs)
                .addParameter("limit", LIMIT)
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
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

    private void setupResponse(JSONObject json) {
        // Stops the footer spinner whether or not this page has entries.
        giftListView.stopLoadMore();
        JSONArray gifts = json.optJSONArray("objects");
        if (gifts != null && gifts.length() != 0) {
            JSONObject meta = json.optJSONObject("meta");
            if (meta != null) {
                // The server's early_exist flag decides whether load-more stays on. If meta is
                // missing, the previous setting is kept.
                boolean hasMore = meta.optBoolean("early_exist");
                if (hasMore) {
                    giftListView.setPullLoadEnable(true);
                } else {
                    giftListView.setPullLoadEnable(false);
                }
                // Each element is a month summary, parsed as type "month" and stored for the
                // header rows.
                JSONArray months = meta.optJSONArray("total_count");
                if (months != null && months.length() > 0) {
                    for (int i = 0; i < months.length(); i++) {
                        JSONObject obj = months.optJSONObject(i);
                        GiftDetail g = new GiftDetail(obj, "month");
                        mMonthMap.put(g.getKey(), g);
                    }
                }
            }

            List<GiftDetail> giftList = new ArrayList<GiftDetail>();
            // A fixed timestamp. The marker row goes just before the first entry older than it.
            long specialTs = DateTimeUtil.getTsFromDateString("2015-09-18 00:30:00");
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject obj = gifts.optJSONObject(i);
                GiftDetail g = new GiftDetail(obj, "item");
                giftList.add(g);
            }

            // The next request asks for entries before the last entry of this page.
            mBeforeTs = giftList.get(giftList.size() - 1).getTs();

            for (int i = 0; i < giftList.size(); i++) {
                GiftDetail g = giftList.get(i);
                String yearAndMonth = DateTimeUtil.getYearAndMonthFromTs(g.getTs());
                // Known month: only the marker check and the entry row. New month: the marker
                // check, then the header, then the entry. So if the first entry older than the
                // marker time also starts a new month, the rows are ordered marker, header, entry.
                if (mAddedMap.containsKey(yearAndMonth)) {
                    if (!isSpecialAdded && g.getTs() < specialTs) {
                        mItems.addItem(new GiftItem(new GiftDetail("special")));
                        isSpecialAdded = true;
                    }
                    mItems.addItem(new GiftItem(g));
                } else {
                    if (!isSpecialAdded && g.getTs() < specialTs) {
                        mItems.addItem(new GiftItem(new GiftDetail("special")));
                        isSpecialAdded = true;
                    }
                    mItems.addItem(new GiftItem(mMonthMap.get(yearAndMonth)));
                    mItems.addItem(new GiftItem(g));
                    // Records the month so later entries and pages in it skip the header.
                    mAddedMap.put(yearAndMonth, mMonthMap.get(yearAndMonth));
                }
            }

            if (isFirstTimeLoad) {
                isFirstTimeLoad = false;
                giftListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // An empty later page changes nothing here, and load-more keeps its last setting.
            if (isFirstTimeLoad) {
                giftListView.setVisibility(View.GONE);
                mNullTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.gift_detail);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        View mRightView = getActivity().findViewById(R.id.right);
        // The right action-bar button is hidden on this screen.
        mRightView.setVisibility(View.INVISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by popping the fragment back stack rather than finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * 豆礼item
     *
     */
    private static class GiftItem extends GenericListItem<GiftDetail> {
        /**
         * One layout serves "special", "month" and "item" rows; prepareView shows either the month
         * block or the entry block.
         */
        static final int LAYOUT = R.layout.gift_detail_item;

        public GiftItem(GiftDetail data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ViewHolder holder;
            final GiftDetail g = getData();
            if (g != null) {
                // A recycled view keeps its holder in the tag, so the child lookups run once per
                // view.
                if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                    holder = new ViewHolder();

                    holder.monthView = view.findViewById(R.id.month_lable);
                    holder.itemView = view.findViewById(R.id.income_item);
                    holder.monthTitle = (TextView) view.findViewById(R.id.month_title);
                    holder.monthIncome = (TextView) view.findViewById(R.id.month_income);
                    holder.titleView = (TextView) view.findViewById(R.id.title_show);
                    holder.prizeImage = (ImageView) view.findViewById(R.id.prize_img);
                    holder.amountView = (TextView) view.findViewById(R.id.amount_show);
                    holder.remarkView = (TextView) view.findViewById(R.id.remark_show);
                    holder.priceView = (TextView) view.findViewById(R.id.gift_price_show);
                    holder.dateView = (TextView) view.findViewById(R.id.date_show);
                    holder.docMessageView = view.findViewById(R.id.doc_msg_rl);
                    holder.docMessage = (TextView) view.findViewById(R.id.doc_msg_show);
                    holder.triangleView = (ImageView) view.findViewById(R.id.triangle_img);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                switch (g.getType()) {
                    case "special":
                        // The marker reuses the month header block, showing its own title and no
                        // amount.
                        holder.monthView.setVisibility(View.VISIBLE);
                        holder.itemView.setVisibility(View.GONE);
                        holder.monthTitle.setText(g.getSpecialTitle());
                        holder.monthIncome.setText("");
                        break;
                    case "month":
                        holder.monthView.setVisibility(View.VISIBLE);
                        holder.itemView.setVisibility(View.GONE);
                        holder.monthTitle.setText(g.getMonthTitle());
                        // The month total is shown with a 元 suffix.
                        holder.monthIncome.setText(g.getMonthTotal() + "元");
                        break;
                    case "item":
                        holder.monthView.setVisibility(View.GONE);
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.titleView.setText(g.getTitle());

                        if (StringUtil.isNotBlank(g.getDesc())) {
                            holder.remarkView.setVisibility(View.VISIBLE);
                            holder.remarkView.setText(g.getDesc());
                        } else {
                            // INVISIBLE rather than GONE, so the row keeps the remark's space when
                            // there is no description.
                            holder.remarkView.setVisibility(View.INVISIBLE);
                        }

                        holder.dateView.setText(g.getDate());

                        if (g.isFromSystemAward()) {
                            holder.prizeImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.prizeImage.setVisibility(View.INVISIBLE);
                        }

                        // Only user_gift_entry rows show a gift count next to the signed fee;
                        // expenditures are red with a minus sign, income green with a plus sign.
                        if (g.getGiftType().equals("user_gift_entry")) {
                            // 字段(user_gift_entry).获得的(+)/消费的(-)
                            holder.amountView.setVisibility(View.VISIBLE);
                            if (g.isExpenditure()) {
                                holder.priceView.setText("- " + g.getFee() + "元");
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                            } else {
                                holder.priceView.setText("+ " + g.getFee() + "元");
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                            }

                            // Counts of 10000 or more are shown in 万 units by dividing by 10000.0.
                            // Example: 25000 shows "(2.5万个)" and 10000 shows "(1.0万个)".
                            if (g.getGiftAmount() >= 10000) {
                                holder.amountView.setText("(" + g.getGiftAmount() / 10000.0 + "万个)");
                            } else {
                                holder.amountView.setText("(" + g.getGiftAmount() + "个)");
                            }
                        } else {
                            // Other entry types get the same signed, colored fee but hide the
                            // count.
                            if (g.isExpenditure()) {
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.notify_red));
                                holder.priceView.setText("- " + g.getFee() + "元");
                            } else {
                                holder.priceView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                                holder.priceView.setText("+ " + g.getFee() + "元");
                            }
                            holder.amountView.setVisibility(View.INVISIBLE);
                        }

                        if (StringUtil.isNotBlank(g.getMessage())) {
                            holder.docMessageView.setVisibility(View.VISIBLE);
                            holder.docMessage.setVisibility(View.VISIBLE);
                            holder.docMessage.setText(g.getMessage());

                            // The expanded state is stored on the data object, so a recycled view
                            // shows the message fully again once it has been opened.
                            if (g.getMessageViewState()) {
                                holder.docMessage.setSingleLine(false);
                                holder.triangleView.setVisibility(View.GONE);
                            } else {
                                holder.docMessage.setSingleLine();
                                // The expand triangle is shown only when the collapsed message
                                // would take more than one line at the measured width.
                                if (DisplayUtil.getLines(13, g.getMessage(), SystemServiceUtil.getWidth() - 30) > 1) {
                                    holder.triangleView.setVisibility(View.VISIBLE);
                                } else {
                                    holder.triangleView.setVisibility(View.GONE);
                                }
                            }

                            final ViewHolder holderRef = holder;
                            // The listener is set again on every bind, so a recycled view always
                            // acts on the entry it currently shows.
                            holder.triangleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Marks the entry expanded before changing the views, so later
                                    // binds keep it open.
                                    g.setMessageViewState(true);
                                    holderRef.docMessageView.setVisibility(View.VISIBLE);
                                    holderRef.triangleView.setVisibility(View.GONE);
                                    holderRef.docMessage.setSingleLine(false);
                                }
                            });

                        } else {
                            // With no message, the whole message block is removed from the layout.
                            holder.docMessageView.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Cached child views of one row, kept in the view's tag.
         */
        class ViewHolder {
            View monthView, itemView;
            TextView monthTitle, monthIncome, titleView, amountView, remarkView, priceView, docMessage, dateView;
            View docMessageView;
            ImageView triangleView, prizeImage;
        }

    }
}
