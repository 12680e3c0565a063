/*
 * Wraps platform services reached through the MyApplication instance: service managers, package
 * and version data, screen metrics, network state and the soft keyboard. initSystemParams gathers
 * version, OS release, model, device id and a checked channel code and writes them into
 * MyApplication. Screen width, height and density are read together from the default display into
 * static fields, which each getter reloads while its value is still 0.
 */
package com.alvitra.utility;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;

import java.util.Timer;
import java.util.TimerTask;

public class SystemServiceUtil
{
	public static final String SERVICE_PHONE_NUM = "4000000000";

	private static int width = 0;
	private static int height = 0;
	private static float density = 0.0f;

	/**
	 * Channel codes accepted from the CHANNEL manifest meta-data; any other value falls back to
	 * "a00".
	 */
	private static String[] channels = new String[]{"a00","A_YYB_01","A_360_01","A_WDJ_01","A_XMI_01","A_BDU_01","A_OTH_01"};

	public static SearchManager getSearchManager(){
		return (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	}

	public static InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static WifiManager getWifiManager() {
		return (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	public static LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The four typed manager getters above go through here, so they use the application context
	 * rather than an activity.
	 */
	public static Object getSystemService(String name) {
		return MyApplication.getInstance().getSystemService(name);
	}

	public static PackageManager getPackageManager() {
		return MyApplication.getInstance().getPackageManager();
	}

	/**
	 * On NameNotFoundException it logs and returns an empty PackageInfo, so callers get a non-null
	 * object with unset fields.
	 */
	public static PackageInfo getPackageInfo(Context ctx){
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info = null;
		try{
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
		}catch (NameNotFoundException e){
			MLog.e(e.getLocalizedMessage());
			info = new PackageInfo();
		}
		return info;
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersion(){
		Application app = MyApplication.getInstance();
		String version = "";
		try {
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {}
		return version;
	}

	/**
	 * Defaults are set first so that a failure part way through the try block still leaves every
	 * value below assigned.
	 */
	public static void initSystemParams(){
		String version = "";
		int versionCode = 0;
		String osVersion = "";
		String mobileType = "";
		String deviceid = "000000000000000";
		String channelCode = "a00";

		Application app = MyApplication.getInstance();
		// An exception at any step skips the steps after it, e.g. a failing package lookup leaves
		// the channel at "a00" and the device id at its default.
		try {
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
			osVersion = Build.VERSION.RELEASE;
			mobileType = Build.MODEL;
			// A blank or unlisted code keeps "a00"; only an exact, case-sensitive match against
			// channels is taken.
			String code = getChannelCode();
			if(StringUtil.isNotBlank(code)){
				for(int i =0;i<channels.length;i++){
					if(code.equals(channels[i])){
						channelCode = code;
						break;
					}
				}
			}
			deviceid = getDeviceId();
		} catch (Exception e) {
			MLog.e(e);
		}

		MyApplication.getInstance().version = version;
		MyApplication.getInstance().osVersion = osVersion;
		MyApplication.getInstance().mobileType = mobileType;
		MyApplication.getInstance().deviceid = deviceid;
		MyApplication.getInstance().setVersionCode(versionCode);
		MyApplication.getInstance().channelCode = channelCode;
	}

	private static String getChannelCode() {
		Application app = MyApplication.getInstance();
		try {
			ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data bundle throws inside the try and, like a missing key, ends in
			// the empty result; toString turns values of any type into text.
			Object value = ai.metaData.get("CHANNEL");
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
			// Ignore, use default
		}
		return "";
	}

	/**
	 * Falls back to SPECIAL_IMEI when no TelephonyManager is available or it reports a blank id.
	 */
	private static String getDeviceId() {
		String SPECIAL_IMEI = "000000000000000";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = SPECIAL_IMEI;
		if (telephonyManager != null) {
			deviceid = telephonyManager.getDeviceId();
			if (StringUtil.isBlank(deviceid)) {
				deviceid = SPECIAL_IMEI;
			}
		}
		return deviceid;
	}

	public static Display getDisplay() {
		WindowManager wm = (WindowManager) MyApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * Fills all three cached values from one DisplayMetrics read, so calling any getter below
	 * loads all of them.
	 */
	public static void loadDisplayMetrics() {
		WindowManager wm = (WindowManager) MyApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
	}

	/**
	 * 0 marks not loaded yet, so a display reporting 0 would be queried again on each call.
	 */
	public static int getWidth() {
		if (width == 0)
			loadDisplayMetrics();
		return width;
	}

	public static int getHeight() {
		if (height == 0)
			loadDisplayMetrics();
		return height;
	}

	public static float getDensity() {
		if (0.0f == density)
			loadDisplayMetrics();
		return density;

	}

	// 检查网络的连接状态
	public static boolean checkNetworkStatus(Context context) {
		// A null context counts as no connection.
		if (context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Any connected active network counts as connected before the per-type checks.
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			// An active network of any type that is connected returns true before the WiFi and
			// mobile checks run.
			if (activeInfo != null && activeInfo.isConnected())
				return true;
			// WiFi连接

			NetworkInfo mWiFiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected()) {
				return true;
			}

			// MOBILE连接
			NetworkInfo mMobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected()) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static void hideKeyBoard(IBinder token) {
		try {
			getInputMethodManager().hideSoftInputFromWindow(token, 0); // 强制隐藏键盘
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	/**
	 * Toggles rather than hides, and only when the input method reports an active view.
	 */
	public static void hideKeyBoard() {
		try {
			InputMethodManager imm = getInputMethodManager();
			boolean isOpen = imm.isActive();
			if (isOpen) {
				imm.toggleSoftInput(
						0, 
						InputMethodManager.HIDE_NOT_ALWAYS
						); // 切换键盘显示状态
			}
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	/**
	 * Issues the same toggle as hideKeyBoard without the isActive check, so it hides the keyboard
	 * if it is already shown.
	 */
	public static void showKeyBoard() {
		getInputMethodManager().toggleSoftInput(
				0, 
				InputMethodManager.HIDE_NOT_ALWAYS
				);
	}

	public static void showKeyBoard(final EditText editText) {
		editText.requestFocus();
		// showSoftInput runs 200 ms after requestFocus, on the Timer's own background thread; each
		// call creates a new Timer.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
		}, 200);
	}

	/**
	 * Same as the one-argument overload, with the delay in milliseconds supplied by the caller.
	 */
	public static void showKeyBoard(final EditText editText,int delay) {
		editText.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
		}, delay);
	}

	public static boolean isGreaterThanLevelM(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isGreaterThanLevelN(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 *
	 * 方法：填充布局文件得到view。并把text_show的textview的text设为text
	 */

	public static View addTextView(int layoutId, String text, int maxTextLength) {
		// The layout must hold a TextView with id text_show; otherwise findViewById returns null
		// and setText throws.
		View view = SystemServiceUtil.getLayoutInflater().inflate(layoutId, null);
		TextView textView = (TextView) view.findViewById(R.id.text_show);
		String tagName;

		// Cuts to maxTextLength characters and appends "...", e.g. "Hello world" with 5 gives
		// "Hello..."; text of exactly maxTextLength stays whole.
		if (text.length() > maxTextLength) {
			tagName = String.format("%s...", text.substring(0, maxTextLength));
		} else {
			tagName = text;
		}

		textView.setText(tagName);
		return view;
	}

	public static int getSysVersion(){
		return Build.VERSION.SDK_INT;
	}
}
