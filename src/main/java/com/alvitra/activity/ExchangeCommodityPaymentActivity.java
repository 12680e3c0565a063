/*
 * Confirms and pays for an exchange-center commodity passed in the launching Intent, using the
 * doctor's gift balance plus a charged remainder. onCreate reads the extras, quits when no
 * commodity came, then binds views. "ART" commodities also load the doctor's first saved address,
 * while "IDE" ones hide the address and commodity sections. The pay button creates an order,
 * stores its number, then requests a checkout for the selected channel and hands the response to
 * Pingpp.createPayment; the payment screen reports back through onActivityResult, which opens
 * ExchangeSuccessActivity and closes this one. An address chosen elsewhere arrives through onEvent
 * and rebinds the address rows.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.config.Constant;
import com.alvitra.event.AddressSelectedEvent;
import com.alvitra.event.ExchangeCommoditySuccessEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Address;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.model.ExchangeOrderInfo;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.json.GsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeCommodityPaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tappable address container (address_layout); shown only for "ART" commodities and, when
     * tapped, opens the address list or the add-address flow.
     */
    View mAddressART;

    View mAddressHintView;
    /**
     * Inner rows holding the name, phone and address text; bindAddress toggles it against
     * mAddressHintView so only one of the two is visible.
     */
    View mAddressLayout;
    View mCommodityLayout;
    TextView mNameAndPhoneNumView;
    TextView mAddressView;
    TextView mCommodityPriceView;
    TextView mCommodityNameView;
    ImageView mCommodityPicImg;
    TextView mUsedAppleCountView;
    TextView mMoneyNeed2PayView;
    /**
     * Payment channel sent with the checkout request; starts as "wx" and is switched only by the
     * two channel rows in onClick.
     */
    private String mChannel = "wx";
    ImageView mWechatRadioBtn;
    ImageView mAlipayRadioBtn;
    TextView mMoneyNeed2PayInBtnView;
    View mWechatView;
    View mAlipayView;

    ExchangeCommodity mCommodity;
    Address mAddress;
    /**
     * Read from the "multiple_0p15" extra and 0 when the launcher left it out, in which case
     * bindData leaves both amount-due labels unset.
     */
    private float mMultiple;
    /**
     * Order number from the create-order response; kept so the payment result handler can pass it
     * to ExchangeSuccessActivity after Pingpp returns.
     */
    private long mOrderNum;

    public static void startActivity(Context context) {
        // Passes a null commodity; onCreate then closes the screen, as there is nothing to bind.
        startActivity(context, null);
    }

    public static void startActivity(Context context, ExchangeCommodity data) {
        Intent intent = new Intent(context, ExchangeCommodityPaymentActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    /**
     * Variant that also passes the multiplier; only this overload lets bindData fill in the amount
     * still to pay.
     */
    public static void startActivity(Context context, ExchangeCommodity data,
            float multiple_0p15) {
        Intent intent = new Intent(context, ExchangeCommodityPaymentActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("multiple_0p15", multiple_0p15);
        context.startActivity(intent);
    }

    /**
     * Must run before any binding, since bindData and every request read mCommodity; a missing
     * "data" extra leaves it null, which onCreate treats as a reason to finish.
     */
    private void checkParam() {
        mCommodity = getIntent().getParcelableExtra("data");
        mMultiple = getIntent().getFloatExtra("multiple_0p15", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_exchange_commodity_payment);
        checkParam();
        // Returning here skips view setup, so no method that touches mCommodity runs on a null
        // value.
        if (mCommodity == null) {
            finish();
            return;
        }
        initActionBar();
        initViews();
        bindData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("订单确认");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mNameAndPhoneNumView = (TextView) findViewById(R.id.name_and_phone_num_tv);
        mAddressView = (TextView) findViewById(R.id.address_tv);
        mAddressHintView = findViewById(R.id.address_hint_tv);
        mAddressART = findViewById(R.id.address_layout);
        mAddressLayout = findViewById(R.id.address_layout_min);
        mCommodityPriceView = (TextView) findViewById(R.id.commodity_price_tv);
        mCommodityNameView = (TextView) findViewById(R.id.commodity_name_tv);
        mCommodityPicImg = (ImageView) findViewById(R.id.commodity_pic_img);
        mUsedAppleCountView = (TextView) findViewById(R.id.used_apple_count_tv);
        mMoneyNeed2PayView = (TextView) findViewById(R.id.money_need_2_pay_tv);
        mWechatView = findViewById(R.id.wechat_layout);
        mAlipayView = findViewById(R.id.alipay_layout);
        mWechatRadioBtn = (ImageView) findViewById(R.id.wechat_radio_btn);
        mAlipayRadioBtn = (ImageView) findViewById(R.id.alipay_radio_btn);
        mMoneyNeed2PayInBtnView = (TextView) findViewById(R.id.money_need_2_pay_in_btn_tv);
        mCommodityLayout = findViewById(R.id.commodity_layout);
        findViewById(R.id.pay_btn).setOnClickListener(this);
        mWechatView.setOnClickListener(this);
        mAlipayView.setOnClickListener(this);
        findViewById(R.id.address_layout).setOnClickListener(this);
    }

    /**
     * Chooses sections by commodity type; a type other than "ART" or "IDE" leaves section
     * visibility as the layout defines it and fetches no address.
     */
    private void bindData() {
        if ("ART".equals(mCommodity.getType())) {
            mAddressART.setVisibility(View.VISIBLE);
            mCommodityLayout.setVisibility(View.VISIBLE);
            mAddressLayout.setVisibility(View.VISIBLE);
            ImageManager.imageLoader(mCommodity.getPicUrl(), mCommodityPicImg);
            mCommodityPriceView.setText("市场价 ¥" + MathUtil.keepOneDecimals(mCommodity.getOriginalAmount()));
            mCommodityNameView.setText(mCommodity.getName());
            // Only "ART" commodities need delivery, so only they fetch the saved address.
            getDoctorExchangAddress();
        } else if ("IDE".equals(mCommodity.getType())) {
            mAddressART.setVisibility(View.GONE);
            mCommodityLayout.setVisibility(View.GONE);
            mAddressLayout.setVisibility(View.GONE);
        }
        // The whole gift balance is shown as spent, prefixed with a minus sign.
        mUsedAppleCountView.setText("-" + DoctorProfile.getInstance().getGiftBalance() + "个");
        // Each gift offsets 10 units of the exchange amount; for example, an amount of 500 with a
        // balance of 30 leaves 500 - 300 = 200, which is then passed with mMultiple to
        // MathUtil.multiple015Count for display.
        int remoney = mCommodity.getExchangeAmount() - DoctorProfile.getInstance().getGiftBalance() * 10;
        if (mMultiple != 0) {
            String reMoney = MathUtil.multiple015Count(remoney, mMultiple);
            mMoneyNeed2PayView.setText("¥" + reMoney);
            mMoneyNeed2PayInBtnView.setText("还需支付¥" + reMoney);
        }
    }

    /**
     * A primary key of 0 or less is treated the same as no address, showing the hint instead of
     * the rows.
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
            case R.id.address_layout:
                // With an address, the list opens with it in the "data" extra; otherwise both
                // screens start together as one stack, so the add-address screen appears on top
                // and backing out of it returns to the list.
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
            // The channel rows act as a two-way radio group: each updates mChannel and swaps the
            // two indicator images.
            case R.id.wechat_layout:
                mChannel = "wx";
                mWechatRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                mAlipayRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                break;
            case R.id.alipay_layout:
                mChannel = "alipay";
                mWechatRadioBtn.setImageResource(R.drawable.pay_radio_unselected);
                mAlipayRadioBtn.setImageResource(R.drawable.reg_stat_ok);
                break;
            case R.id.pay_btn:
                // A press that CommonUtils reports as a fast repeat is dropped, so a double tap
                // does not start a second order request.
                if (!CommonUtils.isFastDoubleClick()) {
                    MobclickAgent.onEvent(this, "Exchange_Center_Do_Exchange_Click");
                    // "ART" orders need a delivery address with a positive key before any request
                    // is sent; "IDE" orders go straight to order creation, and other types do
                    // nothing.
                    if ("ART".equals(mCommodity.getType())) {
                        if (mAddress != null && mAddress.getPk() > 0) {
                            postExchangeOrder();
                        } else {
                            DialogUtil.showTipAlertDialog(this, "请输入收货地址", "知道了");
                        }
                    } else if ("IDE".equals(mCommodity.getType())) {
                        postExchangeOrder();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the payment request code is handled; the outcome is read from
        // the "pay_result" extra.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg");
                String extraMsg = data.getExtras().getString("extra_msg");
                System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s",
                        result, errorMsg, extraMsg));
                // Both success and cancel open ExchangeSuccessActivity, with false as the last
                // argument for success and true for cancel; any other result leaves this screen
                // open with no further action.
                if ("success".equals(result)) {
                    ExchangeSuccessActivity.startActivity(this, mOrderNum, mCommodity, false);
                    // The close is posted 500 ms later on myHandler, after the next screen has
                    // already been started.
                    myHandler.postDelayed(() -> {
                        finish();
                    }, 500);
                } else if ("cancel".equals(result)) {
                    ExchangeSuccessActivity.startActivity(this, mOrderNum, mCommodity, true);
                    myHandler.postDelayed(() -> {
                        finish();
                    }, 500);
                }
            }
        }
    }

    /**
     * Address id sent with "ART" checkouts; 0 when the commodity is another type or no address
     * with a positive key is set.
     */
    private long getAddressPk() {
        if ("ART".equals(mCommodity.getType())) {
            if (mAddress != null && mAddress.getPk() > 0) {
                return mAddress.getPk();
            }
        }
        return 0L;
    }

    /**
     * First of two chained requests: creates a single-quantity order for the commodity under the
     * doctor's id, then calls the checkout matching the type, with any non-"ART" type going to the
     * IDE variant.
     */
    private void postExchangeOrder() {
        KKHVolleyClient.newConnection(String.format("exchange/order/%d/", mCommodity.getPk()))
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("quantity", 1)
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        ExchangeOrderInfo exOrderInfo = GsonUtils.parseObject(json.toString(),
                                ExchangeOrderInfo.class);
                        // Stored before checkout so onActivityResult can report this order, since
                        // the payment result does not carry it.
                        mOrderNum = exOrderInfo.getOrder_num();
                        if ("ART".equals(mCommodity.getType())) {
                            postExchangeCommodityPayment(exOrderInfo.getOrder_num());
                        } else {
                            postExchangeCommodityPaymentIDE(exOrderInfo.getOrder_num());
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                            JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ExchangeCommodityPaymentActivity.this, "创建订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Requests a charge for the order on mChannel with the delivery address id; the returned JSON
     * is passed whole to Pingpp.createPayment, whose result later arrives in onActivityResult.
     */
    private void postExchangeCommodityPayment(long orderPk) {
        KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/checkout/pay/", orderPk))
                .addParameter("address_id", getAddressPk())
                .addParameter("channel", mChannel)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        Pingpp.createPayment(ExchangeCommodityPaymentActivity.this, json.toString());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                            JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ExchangeCommodityPaymentActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same checkout as postExchangeCommodityPayment but without an address_id parameter, for
     * commodities that are not delivered.
     */
    private void postExchangeCommodityPaymentIDE(long orderPk) {
        KKHVolleyClient.newConnection(String.format("exchange/commodity/%d/checkout/pay/", orderPk))
                .addParameter("channel", mChannel)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        Pingpp.createPayment(ExchangeCommodityPaymentActivity.this, json.toString());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                            JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ExchangeCommodityPaymentActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the doctor's saved addresses and keeps only the first entry of "objects"; an empty or
     * missing list just hides the address rows without showing the hint.
     */
    private void getDoctorExchangAddress() {
        KKHVolleyClient.newConnection(String.format("exchange/address/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        JSONArray array = json.optJSONArray("objects");
                        if (array != null && array.length() > 0) {
                            mAddress = new Address(array.optJSONObject(0));
                            bindAddress();
                        } else {
                            mAddressLayout.setVisibility(View.GONE);
                        }

                    }

                });
    }

    /**
     * Replaces the address with the one chosen elsewhere and rebinds the rows or the hint.
     */
    @SuppressWarnings("unused")
    public void onEvent(AddressSelectedEvent event) {
        mAddress = event.getAddress();
        bindAddress();
    }

    /**
     * Closes this screen when an exchange success is announced from elsewhere.
     */
    @SuppressWarnings("unused")
    public void onEvent(ExchangeCommoditySuccessEvent event) {
        finish();
    }

}
