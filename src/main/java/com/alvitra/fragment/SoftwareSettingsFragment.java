/*
 * Builds the software settings screen and sends each tapped row to its action. Two rows open a
 * WebSiteFragment with a url and titleId bundle, and the about row opens AboutFragment. The
 * version row asks the server for update info and shows a dialog, the message row runs two
 * DBServer steps and re-downloads messages, and logoff asks for confirmation first. Screens opened
 * here replace R.id.main and are pushed onto the back stack, and the activity's back text pops
 * that stack.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.UpgradeActivity;
import com.alvitra.db.DBServer;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.model.Message;
import com.alvitra.model.UpdateInfo;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

/**
 * 设置部分嵌套Fragment，Fragment构造函数不可以带参数
 *
 */
public class SoftwareSettingsFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Inflates the layout, registers this fragment as the click listener for all six tappable
	 * rows, then applies the theme; a row not registered here never reaches onClick.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_software_settings, null);

		view.findViewById(R.id.new_feature_layout).setOnClickListener(this);
		view.findViewById(R.id.faq_layout).setOnClickListener(this);
		view.findViewById(R.id.check_version_layout).setOnClickListener(this);
		view.findViewById(R.id.about_us_layout).setOnClickListener(this);
		view.findViewById(R.id.btnLogoff).setOnClickListener(this);
		view.findViewById(R.id.upload_message_layout).setOnClickListener(this);

		ThemeUtil.applyTheme(view);

		return view;
	}
	/**
	 * The top bar lives in the activity, so it is configured here, after the activity's views
	 * exist, rather than in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBarView();
	}

	@Override
	public void onClick(View v) {
		// A fresh bundle is made for each tap; only the two web cases fill it, and WebSiteFragment
		// reads it in its onCreate.
		final Bundle args= new Bundle();
		switch (v.getId()) {
		case R.id.new_feature_layout:
			FlurryAgent
					.logEvent("Setting_New_Feature");

			Fragment fragment1=new WebSiteFragment();
			args.putString("url", "http://www.doctorapp.example/features/v1-19/android/");	
			args.putInt("titleId",R.string.setting_new_feature);
			fragment1.setArguments(args);
			// Adding the replace to the back stack lets the back text, which calls popBackStack,
			// return to this screen.
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, fragment1)
			.addToBackStack(null)
			.commit();
			break;

		case R.id.faq_layout:
			FlurryAgent.logEvent("Settings_FAQ");
			args.putString("url", "http://www.doctorapp.example/faq/doctor/");	
			args.putInt("titleId",R.string.setting_faq);
			
			Fragment fragment2=new WebSiteFragment();
			fragment2.setArguments(args);
			
			FragmentManager fm=getFragmentManager();
			fm.beginTransaction()
				.replace(R.id.main, fragment2)
				.addToBackStack(null)
				.commit();
			break;

		case R.id.upload_message_layout:
			// deleteDB and then getAllData run, in that order, before getMessages starts the
			// download.
			DBServer server = new DBServer();
			server.deleteDB();
			server.getAllData();
			getMessages();
			break;
		case R.id.check_version_layout:
			FlurryAgent.logEvent("Settings_Check_Updates");
			getCheckVersion();
			break;

		case R.id.about_us_layout:
			FlurryAgent.logEvent("Settings_About_Us");
			
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, new AboutFragment())
			.addToBackStack(null)
			.commit();
			break;
		case R.id.btnLogoff:
			// The confirm dialog can be cancelled and is shown by adding it in a transaction under
			// the tag ALERT; the negative button only gets text here, no listener.
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			alert.setMessage("是否确定退出");
			alert.setNegativeButtonText("返回");
			alert.setPositiveButtonText("确定");
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryAgent.logEvent("Settings_Exit_Button");
					// The app session is logged off before the login screen starts, and finishing
					// this activity keeps back from returning to it.
					MyApplication.getInstance().logoff();
					Intent i = new Intent(getActivity(), MyLoginActivity.class);
					startActivity(i);
					getActivity().finish();					
				}
			});
			alert.setSupportCancel(true);
			getFragmentManager().beginTransaction().add(alert, "ALERT")
					.commit();
			break;
		}
	}
	/**
	 * Sends installed_version in a signed GET to the checkupdate path and builds an UpdateInfo
	 * from the update_info object in the response; a blank download url is taken to mean there is
	 * no newer version.
	 */
	private void getCheckVersion() {
		KKHHttpClient.newConnection("apps/green_doctor/android/checkupdate/")
				.addParameter("installed_version",
						SystemServiceUtil.getVersion())
				.doGet(new KKHIOAgent(getFragmentManager(),LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						final UpdateInfo updateInfo = new UpdateInfo(json
								.optJSONObject("update_info"));
						
						KKHAlertDialogFragment alert = null;
						
						// No-update case: a notice that cannot be cancelled, with one do-nothing
						// button; otherwise a cancellable custom-layout dialog whose title is V
						// followed by getLatestVersion() and whose body is getWhatsNew().
						if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
							alert = new KKHAlertDialogFragment();
							alert.setMessage("当前已是最新版本");
							alert.setPositiveButton(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							});
							alert.setSupportCancel(false);
						} else {
							alert = new KKHAlertDialogFragment();
							alert.setTitle(String.format("发现新版本：V%s",
									updateInfo.getLatestVersion()));
							alert.setMessage(updateInfo.getWhatsNew());
							alert.setNegativeButtonText(ResUtil
									.getStringRes(R.string.cancel));
							alert.setPositiveButtonText(ResUtil
									.getStringRes(R.string.update_now));
							alert.setNegativeButton(new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
								}
							});
							alert.setPositiveButton(new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
									gotoUpgradeActivity(updateInfo);
								}

							});
							alert.setLayoutId(R.layout.frag_alert_custom);
							alert.setSupportCancel(true);
						}
						MyHandlerManager.showDialog(myHandler, alert);
					}

					// The failure override does nothing, so a failed or timed-out check shows no
					// dialog from this method.
					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						return;
					}
				});
	}
	/**
	 * Passes forceUpgrade, latestVersion, whatsNew and url as extras; getActivity() must still be
	 * non-null when the update button is pressed.
	 */
	private void gotoUpgradeActivity(UpdateInfo updateInfo) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				UpgradeActivity.class);
		intent.putExtra("forceUpgrade", updateInfo.isForceUpgrade());
		intent.putExtra("latestVersion", updateInfo.getLatestVersion());
		intent.putExtra("whatsNew", updateInfo.getWhatsNew());
		intent.putExtra("url", updateInfo.getDownloadUrl());
		startActivity(intent);
	}

	/**
	 * Sets the activity-owned top bar: the software settings title, the left text as a back
	 * button, and the right text and avatar hidden. All three views must exist in the activity, or
	 * the calls that follow throw a NullPointerException.
	 */
	private void initActionBarView() {
		getActivity().setTitle(R.string.software_settings);
		TextView leftText = (TextView) getActivity().findViewById(R.id.left);
		TextView rightText = (TextView) getActivity().findViewById(R.id.right);
		ImageView rightImage = (ImageView) getActivity().findViewById(
				R.id.avatar);
		leftText.setText(R.string.back);
		leftText.setVisibility(View.VISIBLE);
		leftText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		rightText.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);
	}

	/**
	 * Both callbacks recount unread messages and post UpdateBadgeDotEvent(0, count) on eventBus,
	 * so the badge refreshes whether or not the download worked; only the toast differs (download
	 * finished versus download failed).
	 */
	private void getMessages() {
		MessageIOAgent iOAgent = new MessageIOAgent(
				new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						int unReadCount = Message.getUnReadCount();
						eventBus.post(new UpdateBadgeDotEvent(0,
								unReadCount));
						ToastUtil.showMidShort(getActivity(), "下载聊天记录完成");
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						int unReadCount = Message.getUnReadCount();
						eventBus.post(new UpdateBadgeDotEvent(0,
								unReadCount));
						ToastUtil.showMidShort(getActivity(), "下载聊天记录失败");
					}
				});
		iOAgent.get();
	}
}
