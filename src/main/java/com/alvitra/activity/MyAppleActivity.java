/*
 * Shows the doctor's apple balance, its cash value and a lifetime apple total in a list header,
 * with a paged list of exchangeable commodities from the server below it. onCreate reads the
 * launch type, builds the header and list, binds the cached profile and requests page one;
 * onResume refetches the profile and binds it again. Each page response appends items, advances
 * mPageNum and sets mIsVerify and mMultiple, which every item's exchange button reads to choose
 * between a tip, a confirmation, a detail screen or a shortfall dialog. A confirmed virtual
 * exchange posts an order, pays it with apples and then opens the success screen.
 */
package com.alvitra.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.model.Income;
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

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also handles clicks for the back arrow, the withdraw button, the lifetime-total area and the
 * exchange-record link through onClick.
 */
public class MyAppleActivity extends BaseActivity implements View.OnClickListener {

    TextView mAllAppleCountView;
    TextView mAppleCountView;
    TextView mMoneyCountView;
    View mExchangeListTitleLayout;
    //兑换商品列表
    PullToRefreshListView mCommodityListView;
    /**
     * Next page to request; it starts at 1 and is advanced after every successful page response,
     * so onLoadMore always asks for the page after the last one received.
     */
    int mPageNum = 1;
    /**
     * Backs mAdapter; item index 0 is shown at list position 2, below the two header rows.
     */
    ComplexListItemCollection<CommodityItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    private static final String FROMETYPE = "fromType";
    /**
     * Launch source read from the intent; only a match with the PROFILE tab ordinal changes back
     * navigation.
     */
    private int mFromType = defaultType;
    private static final int defaultType = 0;
    /**
     * Stays true until a page response supplies is_vrf; while false, exchange buttons only show a
     * tip.
     */
    private boolean mIsVerify = true;
    /**
     * Scale from the commodity response, 0 until the first page arrives; zero switches the
     * shortfall dialogs to plain one-decimal formatting.
     */
    private float mMultiple;

    /**
     * Uses defaultType (0), so back navigation skips the extra main-screen launch unless 0 is also
     * the PROFILE ordinal.
     */
    public static void startActivity(Context context) {
        startActivity(context, defaultType);
    }

    /**
     * fromType is stored under the fromType extra that checkParam reads back.
     */
    public static void startActivity(Context context, int fromType) {
        Intent starter = new Intent(context, MyAppleActivity.class);
        starter.putExtra(FROMETYPE, fromType);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_my_apple);
        // Must run before any back press can be handled, since onBackPressed compares mFromType.
        checkParam();
        initActionBar();
        // initViews must precede bindData, which writes into the header's text views that
        // initViews looks up.
        initViews();
        bindData();
        // Requests page 1; the adapter is only attached when that response arrives.
        getDoctorExchangeCommodities();
    }

    private void checkParam() {
        mFromType = getIntent().getIntExtra(FROMETYPE, defaultType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so on launch bindData runs once with cached
        // data and again after the server reply.
        getDoctorProfile();
    }

    @Override
    public void onBackPressed() {
        // When opened from the profile tab, relaunches MainActivity on tab 3 before
        // super.onBackPressed finishes this screen.
        if (mFromType == TabHostManager.TabHostType.PROFILE.ordinal()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TAG_CURRENT_TAB_ID", 3);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("我的苹果");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mCommodityListView = (PullToRefreshListView) findViewById(R.id.commodity_list);
        //列表头部
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_4_my_apple_activity, null);
        mAllAppleCountView = (TextView) headerView.findViewById(R.id.all_apple_count_tv);
        mAppleCountView = (TextView) headerView.findViewById(R.id.apple_count_tv);
        mMoneyCountView = (TextView) headerView.findViewById(R.id.money_count_tv);
        mExchangeListTitleLayout = headerView.findViewById(R.id.exchange_list_title_layout);
        // The header is added here, before the page-1 response calls setAdapter.
        mCommodityListView.addHeaderView(headerView);
        mCommodityListView.setFooterView(new XListViewFooter(this));
        mCommodityListView.setHeaderView(new XListViewHeader(this));
        // Pull-to-refresh stays off, which is why onRefresh is empty; only load-more is used, and
        // each response switches it on or off.
        mCommodityListView.setPullRefreshEnable(false);
        mCommodityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The first two list positions are treated as header rows, so position 2 maps to
                // item 0 through position - 2.
                if (position >= 2) {
                    MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Commodity_Choice");
                    final ExchangeCommodity data = mItems.getItem(position - 2).getData();
                    if (data != null) {
                        Intent intent = new Intent(MyAppleActivity.this, ExchangeCommodityDetailActivity.class);
                        intent.putExtra("data", data);
                        intent.putExtra("isverify", mIsVerify);
                        // The detail screen receives the verification flag and current scale along
                        // with the commodity.
                        intent.putExtra("multiple_0p15", mMultiple);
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
                // mPageNum was already advanced by the previous response, so this fetches the
                // following page.
                getDoctorExchangeCommodities();
            }
        });

        findViewById(R.id.withdraw_btn).setOnClickListener(this);
        findViewById(R.id.all_apple_count_layout).setOnClickListener(this);
        findViewById(R.id.exchange_record_tv).setOnClickListener(this);
    }

    /**
     * Fills the header from the DoctorProfile singleton: apple balance, cash balance in
     * parentheses, and the lifetime total.
     */
    private void bindData() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        if (doctor != null) {
            mAppleCountView.setText(String.valueOf(doctor.getGiftBalance()));
            mMoneyCountView.setText("(" + doctor.getCashBalance() + "元)");
            if (doctor != null) {
                Income income = doctor.getIncome();
                if (income != null) {
                    Map<String, Income> map = income.getIncomeMap();
                    if (map != null) {
                        Income in = map.get("history_total");
                        // The lifetime total is the history_total amount times 10, truncated: an
                        // amount of 12.37 gives 123.7 and shows 123. With an income but no map the
                        // view is left unchanged.
                        if (in != null)
                            mAllAppleCountView.setText(String.valueOf((int) (in.getAmount() * 10.0)));
                        else {
                            mAllAppleCountView.setText("0");
                        }
                    }
                } else {
                    // A profile with no income shows 0 for the lifetime total.
                    mAllAppleCountView.setText("0");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.left:
                onBackPressed();
                break;
            case R.id.withdraw_btn:
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Payment_Methods");
                // Any membership level other than SNR gets a prompt instead of the payment-method
                // screen.
                if (!DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())) {
                    final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage("这个功能需要高级验证后才可以享用。立刻完善验证资料？");
                    alert.setNegativeButtonText("取消");
                    alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.setPositiveButtonText("立刻完善");
                    // Accepting opens the verification upload screen and finishes this one, so
                    // returning does not land back here.
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MyAppleActivity.this, UploadVerifyDataActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alert.setSupportCancel(true);
                    // The alert is shown by adding it as a fragment under the ALERT tag.
                    getFragmentManager().beginTransaction()
                            .add(alert, "ALERT").commit();
                } else {
                    Intent intent = new Intent(this, CashMethodActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.all_apple_count_layout:
                MobclickAgent.onEvent(this, "Profile_My_Income_Detail");
                Intent intent = new Intent(this, MyAppleRecordListActivity.class);
                startActivity(intent);
                break;
            case R.id.exchange_record_tv:
                MobclickAgent.onEvent(this, "Exchange_Center_Exchange_Record_Click");
                // Reuses the intent variable declared in the previous case, since all cases share
                // one switch scope.
                intent = new Intent(this, ExchangeRecordActivity.class);
                // The exchange-record screen gets the same scale used for the shortfall dialogs.
                intent.putExtra("multiple_0p15", mMultiple);
                startActivity(intent);
                break;
        }
    }

    /**
     * Fetches the doctor by primary key with a loading dialog; success overwrites the shared
     * singleton and rebinds the header.
     */
    private void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        bindData();
                    }
                });
    }

    /**
     * Places an order for one unit; on success it reads order_num (0 if absent, per optLong) and
     * immediately chains to apple payment.
     */
    private void postExchangeOrder(final ExchangeCommodity commodity) {

        KKHVolleyClient.newConnection(String.format("exchange/order/%d/", commodity.getPk()))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("quantity", 1)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        long orderPk = json.optLong("order_num");
                        postExchangeCommodityPaymentByApple(commodity, orderPk);
                    }
                });
    }

    /**
     * Pays the order whose number is in the path using apples, then opens the success screen with
     * the order number, the commodity and false.
     */
    private void postExchangeCommodityPaymentByApple(final ExchangeCommodity commodity, final long orderPk) {

        KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/checkout/apple/", orderPk))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        ExchangeSuccessActivity.startActivity(MyAppleActivity.this, orderPk, commodity, false);
                    }
                });
    }

    /**
     * Requests one page of ten commodities for this doctor as user type DOC, using the current
     * mPageNum.
     */
    private void getDoctorExchangeCommodities() {

        KKHVolleyClient.newConnection("exchange/commodities/")
                .addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK())
                .addParameter("page_num", mPageNum)
                .addParameter("page_size", 10)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        boolean hasNextPage = meta.optBoolean("has_next_page");
                        int pageNum = meta.optInt("page_num");
                        // is_recoder defaults to true, so the list title is hidden only when the
                        // server sends false.
                        boolean hasRecord = meta.optBoolean("is_recoder", true);
                        meta.optInt("page_size");
                        meta.optString("user_type");
                        meta.optLong("user_pk");
                        mIsVerify = meta.optBoolean("is_vrf", true);
                        // optString gives an empty string when scale is missing, which the next
                        // line maps to 0.
                        String scaless = meta.optString("scale");
                        // When "scale" is absent optString returns an empty string and mMultiple is
                        // set to 0; mMultiple is shared with the detail, record and
                        // payment screens and with the shortfall dialogs below.
                        mMultiple = scaless.isEmpty() ? 0 : Float.parseFloat(scaless);
                        // Load-more is enabled only while the server reports another page.
                        mCommodityListView.setPullLoadEnable(hasNextPage);
                        JSONArray array = json.optJSONArray("objects");
                        // The title is shown by default and hidden below only for an empty first
                        // page without records.
                        mExchangeListTitleLayout.setVisibility(View.VISIBLE);
                        // The first page replaces the collection instead of appending to it.
                        if (mPageNum == 1) {
                            mItems.clear();
                        }
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                ExchangeCommodity commodity = new ExchangeCommodity(array.optJSONObject(i));
                                mItems.addItem(new CommodityItem(commodity));
                            }
                        } else {
                            // An empty later page keeps the title, and so does an empty first page
                            // unless is_recoder is false.
                            if (mPageNum == 1 && !hasRecord) {
                                mExchangeListTitleLayout.setVisibility(View.GONE);
                            }
                        }
                        // Advanced even when the page held no objects, so the next load-more asks
                        // for the following page.
                        mPageNum++;
                        // The choice uses the server's page_num rather than mPageNum; page 1
                        // attaches the adapter and later pages only notify it of new rows.
                        if (pageNum == 1) {
                            mCommodityListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * List row for one commodity, showing picture, name, market price, exchange price and an
     * exchange button whose state and click flow depend on the commodity and on the activity's
     * mIsVerify and mMultiple.
     */
    class CommodityItem extends GenericListItem<ExchangeCommodity> {

        static final int LAYOUT = R.layout.item_4_exchange_commodity;

        public CommodityItem(ExchangeCommodity data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final ExchangeCommodity commodity = getData();
            ViewHolder holder;
            // A recycled row carries its ViewHolder as its tag; otherwise a new holder looks up
            // the views and tags the row.
            if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageManager.imageLoader(commodity.getPicUrl(), holder.picImg);

            //名称
            holder.nameView.setText(commodity.getName());
            //市场价格
            holder.marketPriceView.setText("市场价 ¥" + MathUtil.keepOneDecimals(commodity.getOriginalAmount()));

            holder.priceView.setText(MathUtil.roundTen(commodity.getExchangeAmount()));

            // Three button states: enabled with stock is active and green, enabled without stock
            // is disabled and sold out, and not enabled is disabled and offline.
            if (commodity.isEnable()) {
                if (commodity.getInventory() > 0) {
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
            // The listener is set for every row, but a disabled view does not deliver clicks, so
            // only the active state reaches it.
            holder.exchangeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unverified doctors only see a tip; no analytics event or exchange flow
                    // follows.
                    if (!mIsVerify) {
                        DialogUtil.showTipAlertDialog(MyAppleActivity.this, "审核通过后才可以兑换～", "知道了");
                    } else {
                        MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Click");

                        // Only types IDE and ART lead anywhere; any other type logs the click
                        // event and stops.
                        if ("IDE".equals(commodity.getType())) {
                            //虚拟商品
                            if (DoctorProfile.getInstance().getGiftBalance() >= commodity.getExchangeAmount() / 10) {
                                // Reached when the gift balance is at least the exchange amount
                                // divided by 10 with integer division: an amount of 125 gives 12,
                                // so a balance of 12 gets this confirmation.
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setMessage("确定兑换吗？");
                                dialogFragment.setPositiveButtonText("兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Alert_Ok");
                                        // Starts the two-request chain of order then apple
                                        // payment.
                                        postExchangeOrder(commodity);
                                    }
                                });
                                dialogFragment.setNegativeButtonText("暂时不换");
                                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Alert_Not");
                                    }
                                });
                                dialogFragment.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            } else {
                                // The shortfall subtracts the truncated balance times 10 from the
                                // exchange amount: amount 125 and balance 8.6 give 125 - 80 = 45.
                                String reMoney = null;
                                if (mMultiple != 0) {
                                    int remoney = commodity.getExchangeAmount() - (int) DoctorProfile.getInstance().getGiftBalance() * 10;
                                    // With a nonzero scale the shortfall is formatted by
                                    // MathUtil.multiple015Count using mMultiple.
                                    reMoney = MathUtil.multiple015Count(remoney, mMultiple);
                                } else {
                                    // Without a scale the same shortfall, such as 45, is formatted
                                    // with one decimal.
                                    reMoney = MathUtil.keepOneDecimals(commodity.getExchangeAmount() - ((int) DoctorProfile.getInstance().getGiftBalance() * 10));
                                }
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                // The message is the exchange_dialog_title string, then the
                                // shortfall, then the yuan suffix.
                                dialogFragment.setMessage(MyAppleActivity.this.getString(R.string.exchange_dialog_title) + reMoney + "元即可兑换");
                                dialogFragment.setPositiveButtonText("继续兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Alert_Ok");
                                        // Continuing opens the payment screen with the commodity
                                        // and the current scale rather than placing an apple
                                        // order.
                                        ExchangeCommodityPaymentActivity.startActivity(MyAppleActivity.this, commodity, mMultiple);
                                    }
                                });
                                dialogFragment.setNegativeButtonText("暂时不换");
                                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MobclickAgent.onEvent(MyAppleActivity.this, "Exchange_Center_Alert_Not");
                                    }
                                });
                                dialogFragment.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, dialogFragment);
                            }

                        } else if ("ART".equals(commodity.getType())) {
                            //实体商品
                            if (DoctorProfile.getInstance().getGiftBalance() >= commodity.getExchangeAmount() / 10) {
                                // For ART with enough balance, the detail screen opens directly,
                                // with no confirmation dialog.
                                Intent intent = new Intent(MyAppleActivity.this, ExchangeDetailActivity.class);
                                intent.putExtra("data", commodity);
                                startActivity(intent);
                            } else {
                                // Same shortfall computation and dialog as the IDE branch, except
                                // that neither button here logs an analytics event.
                                String reMoney = null;
                                if (mMultiple != 0) {
                                    int remoney = commodity.getExchangeAmount() - (int) DoctorProfile.getInstance().getGiftBalance() * 10;
                                    reMoney = MathUtil.multiple015Count(remoney, mMultiple);
                                } else {
                                    reMoney = MathUtil.keepOneDecimals(commodity.getExchangeAmount() - ((int) DoctorProfile.getInstance().getGiftBalance() * 10));
                                }
                                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                                dialogFragment.setMessage(MyAppleActivity.this.getString(R.string.exchange_dialog_title) + reMoney + "元即可兑换");
                                dialogFragment.setPositiveButtonText("继续兑换");
                                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ExchangeCommodityPaymentActivity.startActivity(MyAppleActivity.this, commodity, mMultiple);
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
     * Caches the row's child views so recycled rows skip repeated lookups.
     */
    class ViewHolder {

        ImageView picImg;
        TextView nameView;
        TextView marketPriceView;
        TextView priceView;
        TextView exchangeBtn;

        public ViewHolder(View view) {
            picImg = (ImageView) view.findViewById(R.id.pic_img);
            nameView = (TextView) view.findViewById(R.id.name_tv);
            marketPriceView = (TextView) view.findViewById(R.id.market_price_tv);
            priceView = (TextView) view.findViewById(R.id.price_tv);
            exchangeBtn = (TextView) view.findViewById(R.id.exchange_btn);
            // Tagging the row lets prepareView find this holder when the view is reused.
            view.setTag(this);
        }
    }
}
