/*
 * Lists exchangeable commodities page by page from "exchange/commodities/" and lets the doctor
 * redeem them. Each successful response appends CommodityItem rows to mItems, which backs
 * mAdapter, and overwrites the shared mIsVerify and mMultiple that later clicks read. A row's
 * button picks a path from the commodity type and from whether the gift balance covers the price.
 * It either posts an order and checks it out, opens a detail screen, or shows the shortfall and
 * leads to the payment screen. Tapping a row opens the commodity detail screen, and the right
 * action bar item opens the exchange record.
 */
package com.alvitra.activity.applepage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.ExchangeCommodityDetailActivity;
import com.alvitra.activity.ExchangeCommodityPaymentActivity;
import com.alvitra.activity.ExchangeDetailActivity;
import com.alvitra.activity.ExchangeRecordActivity;
import com.alvitra.activity.ExchangeSuccessActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeCommodityListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Default for the fromType extra when the caller supplies none.
     */
    private static final int defaultType = 0;
    private static final String FROMETYPE = "fromType";
    PullToRefreshListView mCommodityListView;
    /**
     * Next page to request. It starts at 1 and advances after every successful response, so
     * onCreate fetches page 1 and load-more fetches the pages after it.
     */
    int mPageNum = 1;
    /**
     * mAdapter wraps this same collection, so adding or clearing rows here changes what the list
     * shows once the adapter is set or notified.
     */
    ComplexListItemCollection<CommodityItem> mItems = new ComplexListItemCollection<CommodityItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    private int mFromType = defaultType;
    /**
     * Starts true and is overwritten by the "is_vrf" flag of every page response; while it is
     * false, row buttons only show a tip dialog.
     */
    private boolean mIsVerify = true;
    /**
     * Parsed from the response "scale" string and forwarded to the detail, record and payment
     * screens. Zero selects the keepOneDecimals branch when a shortfall is formatted.
     */
    private float mMultiple;

    public static void startActivity(Context context) {
        startActivity(context, defaultType);
    }

    public static void startActivity(Context context, int fromType) {
        Intent intent = new Intent(context, ExchangeCommodityListActivity.class);
        intent.putExtra(FROMETYPE,fromType);
        context.startActivity(intent);
    }

    private void checkParam() {
        mFromType = getIntent().getIntExtra(FROMETYPE,defaultType);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_apple_exchangecommodity_list);
        checkParam();
        initActionBar();
        initView();
        getDoctorExchangeCommodities();
    }

    private void initActionBar() {
        // Both the left and right items route to onClick, where the left one acts as back.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("兑换中心");
        findViewById(R.id.left).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.right);
        textView.setText("兑换记录");
        textView.setOnClickListener(this);
    }

    private void initView() {
        mCommodityListView = (PullToRefreshListView) findViewById(R.id.commodity_list_exchange);
        mCommodityListView.setFooterView(new XListViewFooter(this));
        mCommodityListView.setHeaderView(new XListViewHeader(this));
        // With pull-to-refresh disabled, more data arrives through onLoadMore, which each response
        // enables or disables from has_next_page.
        mCommodityListView.setPullRefreshEnable(false);
        mCommodityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // position 0 is the list header
                if (position >= 1) {
                    MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Commodity_Choice");
                    // mItems is indexed from zero, so the list position is shifted by one. The
                    // detail screen also gets the current verify flag and mMultiple.
                    ExchangeCommodity exchangeCommodity = mItems.getItem(position - 1).getData();
                    if (exchangeCommodity != null) {
                        Intent intent = new Intent(ExchangeCommodityListActivity.this, ExchangeCommodityDetailActivity.class);
                        intent.putExtra("data", exchangeCommodity);
                        intent.putExtra("isverify",mIsVerify);
                        intent.putExtra("multiple_0p15",mMultiple);
                        startActivity(intent);
                    }
                }
            }
        });
        mCommodityListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                getDoctorExchangeCommodities();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.left:
                onBackPressed();
                break;
            case R.id.right:

                // mMultiple comes from the latest page response; before any response arrives it is
                // still zero.
                MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Exchange_Record_Click");
                Intent intent = new Intent(this, ExchangeRecordActivity.class);
                intent.putExtra("multiple_0p15",mMultiple);
                startActivity(intent);
                break;
        }
    }

    /**
     * First step of a direct IDE exchange. It creates an order for one unit and passes the
     * returned "order_num" to the Apple checkout call.
     */
    private void postExchangeOrder(final ExchangeCommodity exchangeCommodity) {
        KKHVolleyClient.newConnection(String.format("exchange/order/%d/", exchangeCommodity.getPk()))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("quantity", 1)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(final JSONObject json) {
                        final long pk = json.optLong("order_num");
                        postExchangeCommodityPaymentByApple(exchangeCommodity,pk);
                    }
                });
    }

    /**
     * The order number goes into the URL path. On success, the success screen opens with that same
     * order number and commodity.
     */
    private void postExchangeCommodityPaymentByApple(final ExchangeCommodity exchangeCommodity, final long orderpk) {
        KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/checkout/apple/", orderpk))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(final JSONObject json) {
                        ExchangeSuccessActivity.startActivity(ExchangeCommodityListActivity.this, orderpk, exchangeCommodity, false);
                    }
                });
    }

    /**
     * Fetches page mPageNum for the current doctor, 10 rows per page. onCreate calls it for the
     * first page and onLoadMore calls it afterwards, so each call relies on the previous success
     * having advanced mPageNum.
     */
    private void getDoctorExchangeCommodities() {

        KKHVolleyClient.newConnection("exchange/commodities/")
                .addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK())
                .addParameter("page_num", mPageNum)
                .addParameter("page_size", 10)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(final JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        // With optBoolean, a missing has_next_page turns load-more off, while
                        // missing is_vrf or is_recoder read as true.
                        boolean next_page = meta.optBoolean("has_next_page");
                        int page_num = meta.optInt("page_num");
                        boolean has_record = meta.optBoolean("is_recoder", true);
                        meta.optInt("page_size");
                        meta.optString("user_type");
                        meta.optLong("user_pk");
                        mIsVerify = meta.optBoolean("is_vrf",true);
                        String scaless = meta.optString("scale");
                        // When "scale" is missing optString returns an empty string and mMultiple
                        // is set to 0.
                        mMultiple = scaless.isEmpty() ? 0 : Float.parseFloat(scaless);
                        mCommodityListView.setPullLoadEnable(next_page);
                        JSONArray objects = json.optJSONArray("objects");
                        // Only the first requested page clears the old rows; later pages append to
                        // them.
                        if (mPageNum == 1) {
                            mItems.clear();
                        }
                        if (objects != null && objects.length() > 0) {
                            for (int i = 0; i < objects.length(); ++i) {
                                final ExchangeCommodity exchangeCommodity = new ExchangeCommodity(objects.optJSONObject(i));
                                mItems.addItem(new CommodityItem(exchangeCommodity));
                            }
                        } else if (mPageNum == 1 && !has_record) {
                        }
                        // Advanced even when a page had no objects, so the next load-more asks for
                        // the following page.
                        mPageNum++;
                        // Branches on the server's page_num, not mPageNum: the first page attaches
                        // the adapter, and later pages only notify it that rows were appended.
                        if (page_num == 1) {
                            mCommodityListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

    }

    /**
     * One commodity row. Its button holds all the redemption logic and reads mIsVerify and
     * mMultiple when clicked, not when bound.
     */
    class CommodityItem extends GenericListItem<ExchangeCommodity> {
        static final int LAYOUT = R.layout.item_4_exchange_commodity;

        public CommodityItem(final ExchangeCommodity data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(final View view) {
            super.prepareView(view);
            final ExchangeCommodity exchangeCommodity = getData();
            ViewHolder holder;
            // Recycled views already carry a ViewHolder in their tag; a fresh view gets a new one,
            // whose constructor stores itself as the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageManager.imageLoader(exchangeCommodity.getPicUrl(), holder.picImg);
            holder.nameView.setText(exchangeCommodity.getName());

            // The market price is formatted with keepOneDecimals and the exchange price with
            // roundTen.
            holder.marketPriceView.setText("市场价 ¥" + MathUtil.keepOneDecimals(exchangeCommodity.getOriginalAmount()));
            holder.priceView.setText(MathUtil.roundTen(exchangeCommodity.getExchangeAmount()));
            // Not enabled shows the offline state, and enabled with inventory at zero or below
            // shows sold out; only enabled, in-stock rows get a clickable button. Disabled buttons
            // still receive the listener set below.
            if (exchangeCommodity.isEnable()) {
                if (exchangeCommodity.getInventory() > 0) {
                    holder.exchangeBtn.setEnabled(true);
                    holder.exchangeBtn.setText("兑换");
                    holder.exchangeBtn.setBackgroundResource(R.drawable.background_panel_green_corners);
                } else {
                    holder.exchangeBtn.setEnabled(false);
                    holder.exchangeBtn.setText("已兑完");
                    holder.exchangeBtn.setBackgroundResource(R.drawable.background_panel_corners_light_green);
                }
            } else {
                holder.exchangeBtn.setEnabled(false);
                holder.exchangeBtn.setText("已下线");
                holder.exchangeBtn.setBackgroundResource(R.drawable.background_panel_corners_light_green);
            }
            // A fresh listener is attached on every bind, so a recycled view acts on the commodity
            // it currently shows.
            holder.exchangeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!mIsVerify) {
                        DialogUtil.showTipAlertDialog(ExchangeCommodityListActivity.this,"审核通过后才可以兑换～", "知道了");
                    } else {
                        MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Click");
                        if ("IDE".equals(exchangeCommodity.getType())) {
                            // The balance suffices when it is at least the exchange amount divided
                            // by ten. Both values are ints, as the int subtraction below shows, so
                            // the division truncates; for example, an amount of 105 needs a
                            // balance of 10.
                            if (DoctorProfile.getInstance().getGiftBalance() >= exchangeCommodity.getExchangeAmount() / 10) {
                                // IDE commodities with enough balance are redeemed directly once
                                // the user confirms this dialog, through postExchangeOrder.
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setMessage("确定兑换吗？");
                                dialogFragment.setPositiveButtonText("兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Alert_Ok");
                                        postExchangeOrder(exchangeCommodity);
                                    }
                                });
                                dialogFragment.setNegativeButtonText("暂时不换");
                                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Alert_Not");
                                    }
                                });
                                dialogFragment.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            } else {
                                // Shortfall is the exchange amount minus ten times the gift
                                // balance; for example, an amount of 120 with a balance of 10
                                // gives 20. It is formatted with multiple015Count when mMultiple
                                // is non-zero and with keepOneDecimals otherwise.
                                String reMoney;
                                if (mMultiple!=0) {
                                    int remoney = exchangeCommodity.getExchangeAmount() - DoctorProfile.getInstance().getGiftBalance() * 10;
                                    reMoney = MathUtil.multiple015Count(remoney,mMultiple);
                                }else {
                                    reMoney = MathUtil.keepOneDecimals(exchangeCommodity.getExchangeAmount() - DoctorProfile.getInstance().getGiftBalance() * 10) ;
                                }
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setMessage(getString(R.string.exchange_dialog_title) + reMoney + "元即可兑换");
                                dialogFragment.setPositiveButtonText("继续兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Alert_Ok");
                                        // Continuing opens the payment screen with the commodity
                                        // and the current mMultiple instead of placing an order
                                        // here.
                                        ExchangeCommodityPaymentActivity.startActivity(ExchangeCommodityListActivity.this, exchangeCommodity,mMultiple);
                                    }
                                });
                                dialogFragment.setNegativeButtonText("暂时不换");
                                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MobclickAgent.onEvent(ExchangeCommodityListActivity.this, "Exchange_Center_Alert_Not");
                                    }
                                });
                                dialogFragment.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            }
                        } else if ("ART".equals(exchangeCommodity.getType())) {
                            // ART commodities with enough balance open the exchange detail screen
                            // instead of posting an order. A click on any other type does nothing
                            // once verification has passed.
                            if (DoctorProfile.getInstance().getGiftBalance() >= exchangeCommodity.getExchangeAmount() / 10) {
                                Intent intent = new Intent(ExchangeCommodityListActivity.this, ExchangeDetailActivity.class);
                                intent.putExtra("data", exchangeCommodity);
                                startActivity(intent);
                            } else {
                                // Same shortfall calculation and dialog as in the IDE branch, but
                                // neither button logs an analytics event.
                                String reMoney;
                                if (mMultiple!=0) {
                                    int remoney = exchangeCommodity.getExchangeAmount() - DoctorProfile.getInstance().getGiftBalance() * 10;
                                    reMoney = MathUtil.multiple015Count(remoney,mMultiple);
                                }else {
                                    reMoney = MathUtil.keepOneDecimals(exchangeCommodity.getExchangeAmount() - DoctorProfile.getInstance().getGiftBalance() * 10) ;
                                }
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setMessage(getString(R.string.exchange_dialog_title) + reMoney + "元即可兑换");
                                dialogFragment.setPositiveButtonText("继续兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        ExchangeCommodityPaymentActivity.startActivity(ExchangeCommodityListActivity.this, exchangeCommodity,mMultiple);
                                    }
                                });
                                dialogFragment.setNegativeButtonText("暂时不换");
                                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialogFragment.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Caches a row's child views; the constructor tags the row view with itself so prepareView can
     * reuse it on later binds.
     */
    class ViewHolder {

        ImageView picImg;
        TextView nameView;
        TextView marketPriceView;
        TextView priceView;
        TextView exchangeBtn;

        public ViewHolder(final View view) {
            this.picImg = (ImageView) view.findViewById(R.id.pic_img);
            this.nameView = (TextView) view.findViewById(R.id.name_tv);
            this.marketPriceView = (TextView) view.findViewById(R.id.market_price_tv);
            this.priceView = (TextView) view.findViewById(R.id.price_tv);
            this.exchangeBtn = (TextView) view.findViewById(R.id.exchange_btn);
            view.setTag(this);
        }
    }
}
