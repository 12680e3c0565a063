/*
 * Hosts a promotional web page in a WebView and links the page to the device's shake sensor and a
 * native share panel. The page talks to the app through the js_bridge object. need_shake turns on
 * shake handling, need_share shows the share button, and return_jsonstr supplies the share
 * content. A detected shake vibrates the device and plays a sound. Once the page has loaded, the
 * shake is also passed back to the page as a JavaScript event. Flags set from the JavaScript
 * bridge, the WebViewClient callbacks and the sensor listener are shared through plain fields, and
 * UI work is posted to myHandler.
 */
package com.alvitra.activity;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.squareup.seismic.ShakeDetector;
import com.squareup.seismic.ShakeDetector.Listener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class WebViewWithShakeAndShareActivity extends BaseWebViewActivity implements Listener {

	String mUrl;
	String mBenefitType;
	String mTitleId;

	JsBridgeShare jsBridgeShare = new JsBridgeShare();
	TextView mRightView;

	/**
	 * Set only by the page through need_shake and cleared on every page start, so shakes are
	 * handled only on pages that ask for them.
	 */
	boolean isShakeFromServer;
	/**
	 * Tells return_jsonstr that the reply comes from a tap on the share button rather than from
	 * the page on its own; it is cleared after every reply.
	 */
	boolean isManualShare;
	/**
	 * Set on page finish but never cleared by onPageStarted, so after the first load it stays true
	 * for later pages.
	 */
	boolean isFinished;
	/**
	 * Debounce flag that stays true for 2000 ms after a handled shake.
	 */
	boolean mIsShakingFromClient = false;

	Vibrator mVibrator;
	private SoundPool soundPool;
	private ShakeDetector mShakeDetector;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getIntent().getStringExtra("PROMOTIONS_SHAKE_URL");
		mBenefitType = getIntent().getStringExtra("BENEFIT_TYPE");
		mTitleId = getIntent().getStringExtra("TITLE_ID");
		mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		initActionBar();
		initData();
		startSensor();
	}

	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		if (mShakeDetector != null) {
			mShakeDetector.stop();
		}
		isShakeFromServer = false;
		isFinished = false;
		// Leaving this true makes any shake callback arriving after destruction a no-op in
		// hearShake.
		mIsShakingFromClient = true;
	}

	public void onResume() {
		super.onResume();
		KeyboardHideManager.hideKeyboardByForce();
	}

	public void startVibrato() {
		// The pattern waits 500 ms, vibrates 200 ms, waits 500 ms, then vibrates 200 ms; -1 means
		// it plays once.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
		// A sample cannot play until it has loaded, so playback happens in the completion
		// listener. Every shake loads the sample again.
		soundPool.load(this, R.raw.shake, 1);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundPool.play(sampleId, 1, 1, 0, 0, 1);
			}

		});
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView mTitleTextView = (TextView) findViewById(R.id.title);
		if (StringUtil.isNotBlank(mTitleId)) {
			mTitleTextView.setText(mTitleId);
		}
		mRightView = (TextView) findViewById(R.id.right);
		mRightView.setText(R.string.share);
		// Stays hidden until the page calls need_share.
		mRightView.setVisibility(View.INVISIBLE);
		mRightView.setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (CommonUtils.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.left:
			goBack();
			break;
		case R.id.right:
			// Set before asking the page, so the share panel opens when the reply arrives even if
			// the page did not request an automatic share.
			isManualShare = true;
			shareCall();
			break;
		}
	}

	private void goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	private void startSensor() {
		// ShakeDetector initialization
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mShakeDetector = new ShakeDetector(this);
		mShakeDetector.start(sensorManager);
	}

	private void initData() {
		// Page scripts reach the JsInterface methods through the global name js_bridge.
		mWebView.addJavascriptInterface(new JsInterface(), "js_bridge");
		mWebView.setWebViewClient(new MyCustomWebViewClient());
		mWebView.loadUrl(mUrl);
	}

	private void shakeCall() {
		// Fires a jQuery custom event on body, so the page's own handler decides what a shake
		// does.
		String call = "javascript:$(\"body\").trigger(\"greenapple:shake\")";
		mWebView.loadUrl(call);
	}

	private void shareCall() {
		// Nothing is shared here; the page's reply comes back later through return_jsonstr.
		String call = "javascript:greenapple_share()";
		mWebView.loadUrl(call);
	}

	public class JsInterface {
		@JavascriptInterface
		public void return_jsonstr(String message) {
			try {
				// If the JSON is malformed, the exception is logged, the earlier jsBridgeShare is
				// kept, and isManualShare is still reset below.
				JSONObject jsonObject = new JSONObject(message);
				jsBridgeShare = new JsBridgeShare(jsonObject);

				// Touch share icon
				if (isManualShare) {
					showShare(jsBridgeShare);
				}

				// Page asks for an automatic share
				else if (jsBridgeShare.isNeedAutoShare()) {
					showShare(jsBridgeShare);
				}
			} catch (Exception e) {
				LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
			}
			isManualShare = false;
		}

		@JavascriptInterface
		public void need_share() {
			// Bridge methods are not called on the UI thread, so the view change is posted to
			// myHandler.
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					if (jsBridgeShare != null && StringUtil.isNotBlank(jsBridgeShare.getRightItemTitle())) {
						mRightView.setText(jsBridgeShare.getRightItemTitle());
					}

					mRightView.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void need_shake() {
			// Only arms shake handling; the response itself happens in hearShake.
			isShakeFromServer = true;
		}

	}

	@Override
	public void hearShake() {
		// 是来自服务器的摇晃 && 不是来自客户端的摇晃
		if (isShakeFromServer && !mIsShakingFromClient) {
			// Example: a shake at 0 s is handled, one at 1.5 s is ignored, and one at 2.1 s is
			// handled again.
			mIsShakingFromClient = true;
			myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIsShakingFromClient = false;
				}
			}, 2000);

			startVibrato();
			// Vibration and sound happen even while loading; the page event is fired only after
			// the page finishes, when its handler can exist.
			if (isFinished) {
				MobclickAgent.onEvent(myHandler.getActivity(), "My_Benefit_Web_Shake");
				shakeCall();
			}
		}

	}

	private void showShare(JsBridgeShare jsBridgeShare) {

		if (StringUtil.isNotBlank(mBenefitType)) {
			MobclickAgent.onEvent(myHandler.getActivity(), "My_Benefit_Web_Share");
		}

		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		// Sina Weibo is left out of the share panel.
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

		share.setTitle(jsBridgeShare.getTitle());
		share.setTitleUrl(jsBridgeShare.getUrl());
		share.setText(jsBridgeShare.getDescription());

		// 若网页未提供分享图片则使用默认的（分享给朋友）
		if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
			// Loads on the calling thread; if no bitmap comes back, the image URL is handed to the
			// share instead.
			Bitmap bitmap = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());
			// 加载图片失败时使用网络图片
			if (bitmap == null) {
				share.setImageUrl(jsBridgeShare.getImgUrl());
			} else {
				share.setBitmap(bitmap);
			}
		} else {
			DoctorProfile.getInstance();
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.wechat_invite);
			share.setBitmap(bitmap);
		}

		// 分享的Url
		share.setUrl(jsBridgeShare.getUrl());
		// 分享记录
		SharedLog sharedLog = new SharedLog();
		// The share log is tagged with the benefit type, which is null when the intent carried
		// none.
		sharedLog.setSharedType(mBenefitType);
		share.setSharedLog(sharedLog);

		shareSDKManager.show(share);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps every link inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			isFinished = true;
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each new page must call need_shake again, and the share button is hidden until that
			// page calls need_share.
			isShakeFromServer = false;
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mRightView.setVisibility(View.INVISIBLE);
				}
			});
		};

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogWrapper.getInstance().e(LogWrapper.getTraceInfo(),
					String.format("failingUrl=%s; errorCode=%d", failingUrl, errorCode));
		};
	}
}
