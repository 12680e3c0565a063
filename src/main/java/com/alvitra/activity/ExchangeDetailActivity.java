/*
 * Shows one commodity's details and exchanges it using gifts from the doctor's balance alone, with
 * no money payment. onCreate reads the commodity, binds it, and starts loading the doctor's saved
 * addresses; an AddressSelectedEvent can also set the address, and one that is already set wins
 * over the loaded list. The exchange button needs an address and enough balance, then posts an
 * order and checks it out through the apple endpoint with the address captured at order time. A
 * successful checkout opens ExchangeSuccessActivity and finishes this screen.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.AddressSelectedEvent;
import com.alvitra.event.ExchangeCommoditySuccessEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Address;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.model.ExchangeOrderInfo;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.json.GsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeDetailActivity extends BaseActivity implements View.OnClickListener {

    View mAddressHintView;
    View mAddressLayout;
    TextView mNameAndPhoneNumView;
    TextView mAddressView;
    ImageView mCommodityPicImg;
    TextView mCommodityNameView;
    TextView mCommodityPriceView;
    TextView mExchangeAppleCountView;

    View mExchangBtn;

    ExchangeCommodity mCommodity;
    Address mAddress;
    /**
     * Set only in postExchangeOrder, so it stays null until the first exchange attempt.
     */
    Address mOrderAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_exchange_detail);
        checkParam();
        initActionBar();
        initViews();
        bindData();
        getDoctorExchangAddress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run before bindData and onClick, which both read mCommodity.
     */
    private void checkParam() {
        mCommodity = getIntent().getParcelableExtra("data");
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("订单确认");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mNameAndPhoneNumView = (TextView) findViewById(R.id.name_and_phone_num_tv);
        mAddressView = (TextView) findViewById(R.id.address_tv);
        mCommodityPicImg = (ImageView) findViewById(R.id.commodity_pic_img);
        mCommodityNameView = (TextView) findViewById(R.id.commodity_name_tv);
        mCommodityPriceView = (TextView) findViewById(R.id.commodity_price_tv);
        mExchangeAppleCountView = (TextView) findViewById(R.id.exchange_apple_count_tv);
        mAddressHintView = findViewById(R.id.address_hint_tv);
        mAddressLayout = findViewById(R.id.address_layout_min);
        findViewById(R.id.exchange_btn).setOnClickListener(this);
        findViewById(R.id.address_layout).setOnClickListener(this);
    }

    /**
     * Fills the commodity section once from the extra; the address section is left to bindAddress.
     */
    private void bindData() {
        ImageManager.imageLoader(mCommodity.getPicUrl(), mCommodityPicImg);
        mCommodityNameView.setText(mCommodity.getName());
        mCommodityPriceView.setText("市场价 ¥" + MathUtil.keepOneDecimals(mCommodity.getOriginalAmount()));
        mExchangeAppleCountView
                .setText(MathUtil.roundTen(mCommodity.getExchangeAmount()) + "个兑换");
    }

    /**
     * An address whose key is 0 or less counts as absent, so the hint shows instead of the rows.
     */
    private void bindAddress() {
        if (mAddress != null && mAddress.getPk() > 0) {
            mAddressLayout.setVisibility(View.VISIBLE);
            mAddressHintView.setVisibility(View.GONE);
            mNameAndPhoneNumView.setText(
                    mAddress.getName() + " " + mAddress.getPhoneNum());
            mAddressView.setText(mAddress.getRegion() + " " + mAddress.getAddress());
        } else {
            mAddressLayout.setVisibility(View.GONE);
            mAddressHintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.exchange_btn:
                // The address check comes first, so a missing address shows its prompt even when
                // the balance is also short.
                if (mAddress != null && mAddress.getPk() > 0) {
                    // The required count is the exchange amount divided by 10 in integer
                    // arithmetic: an amount of 255 needs 25, so a balance of 25 is enough.
                    if (DoctorProfile.getInstance().getGiftBalance() >= (mCommodity.getExchangeAmount() / 10)) {
                        postExchangeOrder();
                    } else {
                        DialogUtil.showTipAlertDialog(this, "您当前苹果不足，无法兑换哦", "知道了");
                    }
                } else {
                    DialogUtil.showTipAlertDialog(this, "请输入收货地址", "知道了");
                }
                break;
            case R.id.address_layout:
                // With an address, the list opens with it in "data"; otherwise the list and
                // add-address screens start as one stack with the add screen on top.
                if (mAddress != null && mAddress.getPk() > 0) {
                    Intent intent = new Intent(this, AddressListActivity.class);
                    intent.putExtra("data", mAddress);
                    startActivity(intent);
                } else {
                    Intent[] intents = {new Intent(getApplicationContext(), AddressListActivity.class),
                            new Intent(getApplicationContext(), AddAddressActivity.class)};
                    startActivities(intents);
                }
                break;
        }
    }

    /**
     * Creates a one-item order for the doctor and chains to the apple checkout with the returned
     * order number.
     */
    private void postExchangeOrder() {
        mOrderAddress = mAddress;
        KKHVolleyClient.newConnection(String.format("exchange/order/%d/", mCommodity.getPk()))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("quantity", 1)
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(
                            JSONObject json) {
                        ExchangeOrderInfo exOrderInfo = GsonUtils.parseObject(json.toString(),
                                ExchangeOrderInfo.class);
                        // The order number is used as the id in the checkout path and is later
                        // handed to ExchangeSuccessActivity.
                        postExchangeCommodityPaymentByApple(exOrderInfo.getOrder_num());
                    }

                });
    }

    private void postExchangeCommodityPaymentByApple(final long orderPk) {
        // The address taken when the order was posted is used, since an AddressSelectedEvent
        // could replace mAddress before this runs.
        KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/checkout/apple/", orderPk))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("address_id", mOrderAddress.getPk())
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        // Passes false as the last argument, the same value the payment screen
                        // uses for a successful payment.
                        ExchangeSuccessActivity.startActivity(ExchangeDetailActivity.this, orderPk, mCommodity, false);
                        finish();
                    }

                });
    }

    /**
     * Loads the doctor's saved addresses; only the first entry of "objects" is used, and
     * bindAddress runs in every case so the hint appears when nothing is found.
     */
    private void getDoctorExchangAddress() {
        KKHVolleyClient.newConnection(String.format("exchange/address/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        JSONArray array = json.optJSONArray("objects");
                        // If an address was already set, for example by an AddressSelectedEvent
                        // that arrived first, the loaded result does not replace it.
                        if (mAddress != null && mAddress.getPk() != 0) {
                            // keep the address that is already set
                        } else if (array != null && array.length() > 0) {
                            mAddress = new Address(array.optJSONObject(0));
                        } else {
                            mAddress = null;
                        }
                        bindAddress();
                    }

                });
    }

    /**
     * Replaces the current address with the chosen one and rebinds; an order started after this
     * takes the new value as its snapshot.
     */
    @SuppressWarnings("unused")
    public void onEvent(AddressSelectedEvent event) {
        mAddress = event.getAddress();
        bindAddress();
    }

    /**
     * Closes this screen when an exchange success is announced elsewhere.
     */
    @SuppressWarnings("unused")
    public void onEvent(ExchangeCommoditySuccessEvent event) {
        finish();
    }

}
