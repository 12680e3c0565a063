/*
 * Result screen shown after paying for an exchange. onCreate reads the order number, the commodity
 * and the cancel flag, shows a centred loading dialog, and calls getExchangeRecord 1600 ms later.
 * A cancelled payment goes straight to the cancel view. Otherwise the order detail is fetched, and
 * its status picks the success or the failure view; the loading is stopped on both success and
 * failure responses. Leaving through the back button or the finish button posts
 * ExchangeCommoditySuccessEvent before finishing.
 */
package com.alvitra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.CenterLoading;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ExchangeCommoditySuccessEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.model.ExchangeCommodityRecordDetail;
import com.alvitra.utility.json.GsonUtils;

import org.json.JSONObject;

public class ExchangeSuccessActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTipsView;
	private TextView mTipsTitle;
	private ImageView mTipImg;
	private Button mTipfinish;
	private TextView mTitleBar;
	private long mOrderNum;

	private ExchangeCommodity mCommodity;
	private CenterLoading mCenterLoading;

	public static void startActivity(final Context c, long mOrderNum, ExchangeCommodity mCommodity, boolean isCancel) {
		Intent intent = new Intent(c, ExchangeSuccessActivity.class);
		intent.putExtra("order_num", mOrderNum);
		intent.putExtra("data", mCommodity);
		intent.putExtra("is_cancel", isCancel);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_exchange_success);
		checkParam();
		initActionBar();
		initViews();

		// The loading stays on through the whole 1600 ms delay and is stopped only inside
		// getExchangeRecord's branches.
		mCenterLoading = CenterLoading.getInstance(getFragmentManager(), LoadingDialog.class);
		mCenterLoading.startAnimation();
		myHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getExchangeRecord();
			}
		}, 1600);
	}

	private boolean mIsCancelBack = false;
	private void checkParam() {
		mOrderNum = getIntent().getLongExtra("order_num", 0);
		// Read as a Parcelable, matching the putExtra call in startActivity.
		mCommodity = (ExchangeCommodity) getIntent().getParcelableExtra("data");
		mIsCancelBack = getIntent().getBooleanExtra("is_cancel", false);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleBar = (TextView) findViewById(R.id.title);
		findViewById(R.id.left).setOnClickListener(this);
	}


	private void initViews() {
		mTipsView = (TextView) findViewById(R.id.exchange_result_content);
		mTipsTitle = (TextView) findViewById(R.id.exchange_result_title);
		mTipImg = (ImageView) findViewById(R.id.exchange_result_logo);
		mTipfinish = (Button) findViewById(R.id.finish_btn);
		mTipfinish.setOnClickListener(this);
	}

	private void getExchangeRecord() {
		// The commodity check gates both branches, which is what lets showExchangeSuccess call
		// mCommodity.getType() without its own null check.
		if (mCommodity != null) {
			if (mIsCancelBack) {
				mCenterLoading.stopAnimation();
				showExchangeCancel();
			} else {
				// mOrderNum is 0 when the order_num extra was absent.
				String signPart = String.format("exchange/commodity/%d/detail/", mOrderNum);
				KKHVolleyClient.newConnection(signPart).doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						mCenterLoading.stopAnimation();
						ExchangeCommodityRecordDetail coRecordDetail = GsonUtils.parseObject(json.toString() , ExchangeCommodityRecordDetail.class);
						if (coRecordDetail != null){
							refreshDataView(coRecordDetail);
						}
					}

					@Override
					public void failure(boolean isTimeout,
							int errorCode, String errorMsgToUser,
							JSONObject jsonObject) {
						// The base failure handling runs first, then the loading is dismissed, as
						// in success.
						super.failure(isTimeout, errorCode,
								errorMsgToUser, jsonObject);
						mCenterLoading.stopAnimation();
					}

				});
			}
		}
	}

	private void refreshDataView(ExchangeCommodityRecordDetail coRecordDetail) {
		// Only "PAD" and "REG" change the screen; any other status leaves the layout's default
		// texts and image.
		if (coRecordDetail.getStatus().equals("PAD")) {
			showExchangeSuccess();
		} else if (coRecordDetail.getStatus().equals("REG")) {
			showExchangeFail();
		}
	}
	
	private void showExchangeSuccess(){
		// "IDE" selects one tip text and every other type the other; the comparison starts from
		// the constant, so a null type takes the else branch.
		if ("IDE".equals(mCommodity.getType())) {
			mTipsView.setText("请耐心等待苹果妹妹联系，与您沟通具体细节，谢谢");
		} else {
			mTipsView.setText("我们将尽快为您发货");
		}
		mTipsTitle.setText("兑换成功");
		mTipsTitle.setTextColor(getResources().getColor(R.color.apple_green));
		mTipImg.setImageDrawable(getResources().getDrawable(R.drawable.tick_selected_big_icon));
		mTipfinish.setText("完成");
		// The title bar has no text until one of the three show methods sets it.
		mTitleBar.setText("兑换成功");
	}

	private void showExchangeFail() {
		mTipImg.setImageDrawable(getResources().getDrawable(R.drawable.tick_abnormal));
		mTipsTitle.setText("苹果异常");
		mTipsTitle.setTextColor(getResources().getColor(R.color.red_refund));
		mTipsView.setText("您的苹果余额不足，扣除失败。已支付钱款请联系苹果妹妹退款");
		mTipfinish.setText("好的");
		mTitleBar.setText("兑换失败");
	}
	
	private void showExchangeCancel() {
		mTipImg.setImageDrawable(getResources().getDrawable(R.drawable.tick_cancel));
		mTipsTitle.setText("支付取消");
		mTipsTitle.setTextColor(getResources().getColor(R.color.text_black));
		mTipsView.setText("您取消了支付，请再次尝试支付，或选择其他支付方式");
		mTipfinish.setText("好的");
		mTitleBar.setText("支付取消");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
		case R.id.finish_btn:
			// Posted on every exit through these two controls, whatever the outcome, so listeners
			// are notified after a failure or a cancel as well.
			eventBus.post(new ExchangeCommoditySuccessEvent());
			finish();
			break;
		default:
			break;
		}
	}

}
