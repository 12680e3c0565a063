/*
 * Shows one exchange order in detail. The launcher passes an ExchangeCommodityRecord as an extra,
 * and onCreate binds the views before requesting exchange/commodity/<order number>/detail/. Gson
 * parses the JSON response into an ExchangeCommodityRecordDetail. refreshDataView then copies its
 * fields into the views, mapping the type code to a section's visibility and the status code to a
 * label and a colour. Without a record extra no request is sent, and the screen keeps its layout
 * defaults.
 */
package com.alvitra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ExchangeCommodityRecord;
import com.alvitra.model.ExchangeCommodityRecordDetail;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.json.GsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ExchangeRecordDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTxtOrderNumId,mTxtStatus;
	private TextView mTxtPrice,mTxtAppleNum,mTxtAppleFail,mTxtReceiverTelNum;
	private TextView mTxtReceiver,mTxtReceiverAddress,mTxtOrderTime;
	private ExchangeCommodityRecord mCoRecord;
	private ImageView mImgPic;
	private TextView mTxtExchangeName,mTxtMarketPrice,mTxtMoneyAmount,mTxtMoneyNum;
	private View mLinearIde;
	private float mMultiple;

	/**
	 * Passes a null record, so the opened screen sends no request and shows only the layout
	 * defaults.
	 */
	public static void startActivity(final Context c) {
		startActvity(c, null);
	}

	/**
	 * checkparam reads the record back with getSerializableExtra, so it travels as a Serializable
	 * extra under the "commodityRecord" key.
	 */
	public static void startActvity(final Context c, ExchangeCommodityRecord coRecord) {
		Intent intent = new Intent(c, ExchangeRecordDetailActivity.class);
		intent.putExtra("commodityRecord", coRecord);
		c.startActivity(intent);
	}
	
	/**
	 * The record list uses this overload; the "multiple_0p15" key must match the one checkparam
	 * reads.
	 */
	public static void startActvity(final Context c, ExchangeCommodityRecord coRecord, float multiple0p15) {
		Intent intent = new Intent(c, ExchangeRecordDetailActivity.class);
		intent.putExtra("commodityRecord", coRecord);
		intent.putExtra("multiple_0p15", multiple0p15);		
		c.startActivity(intent);
	}
	
	private void checkparam() {
		mCoRecord = (ExchangeCommodityRecord)getIntent().getSerializableExtra("commodityRecord");
		// Falls back to 0 when one of the starters without the float was used.
		mMultiple = getIntent().getFloatExtra("multiple_0p15", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_4_exchange_record_detail);

		// checkparam must run before getExchangeRecord, which needs mCoRecord, and initViews must
		// run before it too, since the callback writes into the views.
		checkparam();
		initActionBar();
		initViews();

		getExchangeRecord();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("订单详情");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mTxtStatus = (TextView)findViewById(R.id.txt_exchange_detail_status);
		mImgPic = (ImageView)findViewById(R.id.txt_exchange_detail_pic_img);
		mTxtExchangeName = (TextView)findViewById(R.id.txt_exchange_detail_name_title);
		mTxtMarketPrice = (TextView)findViewById(R.id.txt_exchange_detail_market_price);
		mTxtPrice = (TextView)findViewById(R.id.txt_exchange_detail_price_tv);
		mTxtOrderNumId = (TextView)findViewById(R.id.exchange_record_detail_id);
		
		mTxtAppleNum = (TextView)findViewById(R.id.txt_exchange_detail_apple_num);
		mTxtAppleFail = (TextView)findViewById(R.id.txt_exchange_detail_apple_fail);
		mTxtMoneyAmount = (TextView)findViewById(R.id.txt_exchange_detail_money_num);
		mTxtReceiver = (TextView)findViewById(R.id.txt_exchange_detail_receiver);
		mTxtReceiverAddress = (TextView)findViewById(R.id.txt_exchange_detail_address);
		mTxtReceiverTelNum = (TextView)findViewById(R.id.txt_exchange_detail_telenum);
		mTxtOrderTime = (TextView)findViewById(R.id.txt_exchange_detail_order_time);
		mLinearIde = (LinearLayout)findViewById(R.id.exchange_detail_ide);
	}
	
	private void refreshDataView(ExchangeCommodityRecordDetail coRecordDetail){
		// Only "IDE" hides and "ART" shows the section; any other type leaves its current
		// visibility.
		if (coRecordDetail.getExchange_type().equals("IDE")){
			mLinearIde.setVisibility(View.GONE);
		} else if (coRecordDetail.getExchange_type().equals("ART")){
			mLinearIde.setVisibility(View.VISIBLE);
		}
		String strOrderStatus = null;
		int resId = 0;
		// Reset on every call, so the apple-shortfall line shows only for a REG or REM order whose
		// is_enough_apple is false.
		mTxtAppleFail.setVisibility(View.GONE);
		// Each known status code picks a label and a colour, and only REG uses red_refund. An
		// unrecognised code leaves the label null and the colour 0.
		if (coRecordDetail.getStatus().equals("UPD")) {
			strOrderStatus = "待支付";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("PAD")) {
			strOrderStatus = "已支付";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("DLR")) {
			strOrderStatus = "已发货";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("CMP")) {
			strOrderStatus = "已完成";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("CAN")) {
			strOrderStatus = "已取消";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("REF")) {
			strOrderStatus = "已退货";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		} else if (coRecordDetail.getStatus().equals("REG")) {
			strOrderStatus = "苹果异常，请联系苹果妹妹退款";
			resId = ResUtil.getResources().getColor(R.color.red_refund);
			if (!coRecordDetail.is_enough_apple()){
				mTxtAppleFail.setVisibility(View.VISIBLE);
			}
		} else if (coRecordDetail.getStatus().equals("REM")){
			if (!coRecordDetail.is_enough_apple()){
				mTxtAppleFail.setVisibility(View.VISIBLE);
			}
			strOrderStatus = "已退款";
			resId = ResUtil.getResources().getColor(R.color.gray_afafaf);
		}
		mTxtStatus.setText(strOrderStatus);
		//设置颜色
		mTxtStatus.setTextColor(resId);
		
		ImageManager.imageLoader(coRecordDetail.getExchange_pic_url(), mImgPic);
		mTxtExchangeName.setText(coRecordDetail.getExchange_name());
		//市场价
		mTxtMarketPrice.setText("市场价 ¥" + MathUtil.keepOneDecimals(coRecordDetail.getExchange_original_amount()));
		//兑换价格
		mTxtPrice.setText(MathUtil.roundTen(coRecordDetail.getExchange_amount()));
		//订单号
		mTxtOrderNumId.setText(String.valueOf(coRecordDetail.getOrder_num()));
		//苹果数  钱数
		mTxtAppleNum.setText(String.valueOf(coRecordDetail.getGift_amount()) + "个");
		// The amount is formatted with MathUtil.twoSitCount and a unit suffix, while the gift
		// count is printed as a plain number.
		mTxtMoneyAmount.setText(MathUtil.twoSitCount(coRecordDetail.getAmount()) + "元");
		//收件人
		mTxtReceiver.setText(coRecordDetail.getSend_name());
		//收件人地址
		mTxtReceiverAddress.setText(coRecordDetail.getSend_address());
		//收件人电话
		mTxtReceiverTelNum.setText(coRecordDetail.getSend_phone_num());
		//下单时间
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// create_ts is in seconds. Multiplying by 1000L converts it to milliseconds in long
		// arithmetic, e.g. 1,700 seconds become 1,700,000 ms. The result is formatted in the
		// device's default time zone.
		Date date = new Date(coRecordDetail.getCreate_ts() * 1000L);
		String strTime = simpleDate.format(date);
		mTxtOrderTime.setText(strTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		default:
			break;
		}

	}

	private void getExchangeRecord() {
		if (mCoRecord != null) {
			// The record's order number fills the %d placeholder in the detail path.
			String signPart = String.format("exchange/commodity/%d/detail/", mCoRecord.getOrder_num());
			KKHVolleyClient.newConnection(signPart).doGet(new KKHIOAgent() {

				@Override
				public void success(JSONObject json) {
					// Gson maps the whole response object; a null result skips the update, and the
					// views keep their defaults.
					ExchangeCommodityRecordDetail coRecordDetail = GsonUtils.parseObject(json.toString() , ExchangeCommodityRecordDetail.class);
					if (coRecordDetail != null){
						refreshDataView(coRecordDetail);
					}
				}

			});
		}
	}

}
