/*
 * Shows an upgrade screen built from the url, whatsNew, latestVersion and forceUpgrade intent
 * extras, and shows alert dialogs through showUpgradeDialog, which maps a Constant message id to
 * one of six dialog builders. UpdateAPK reports its outcomes back through resultCode, which uses
 * the same dispatcher. Dialog buttons finish the screen, retry through checkVersion,
 * getCheckUpdate and updateApp, or continue through loadingNext. loadingNext posts the doctor's
 * account status when a PK is stored and then opens the login or main screen. Before leaving the
 * upgrade flow, the back key and the skip or cancel buttons set UpdateAPK's static close flag and
 * clear its update flag.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.fragment.MyLoginFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Constant;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.UpdateInfo;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.UpdateAPK;

import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity implements UpdateAPK.UpgradeCodeListener {

	View mLayoutView;
	Button mCancelButton;
	TextView whatsNewText, titleText;
	/**
	 * Filled once in onCreate from the intent extras, then read by the dialogs to choose
	 * force-upgrade wording and behaviour.
	 */
	UpdateInfo updateInfo;
	/**
	 * Holds this activity so the anonymous callbacks can pass it as the Context for network checks
	 * and toasts.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_upgrade);

		mLayoutView = findViewById(R.id.layout);
		mCancelButton = (Button) findViewById(R.id.cancel_download);
		whatsNewText = (TextView) findViewById(R.id.whats_new);
		titleText = (TextView) findViewById(R.id.download_title);
		ThemeUtil.applyTheme(mLayoutView);

		// Missing string extras become null, and a missing forceUpgrade extra becomes false.
		updateInfo = new UpdateInfo();
		updateInfo.setDownloadUrl(getIntent().getStringExtra("url"));
		updateInfo.setWhatsNew(getIntent().getStringExtra("whatsNew"));
		updateInfo.setLatestVersion(getIntent().getStringExtra("latestVersion"));
		updateInfo.setForceUpgrade(getIntent().getBooleanExtra("forceUpgrade", false));

		// Must run after updateInfo is filled, because initView formats the title with the latest
		// version and shows the what's-new text.
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
	}

    private void initView() {
        titleText.setText(String.format(ResUtil.getStringRes(R.string.download_title), updateInfo.getLatestVersion()));
        whatsNewText.setText(updateInfo.getWhatsNew());
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               backToSplash();
            }
        });
    }

	private void initData() {
		UpdateAPK updateAPK = new UpdateAPK(this, mLayoutView, updateInfo.getDownloadUrl());
		// The threshold is 1024 * 1024 * 10 = 10,485,760 in getSDSize's units. At or below it, the
		// space-not-enough dialog is shown. Above it, a blank URL raises a toast and nothing more
		// happens here.
		if (updateAPK.getSDSize() > 1024 * 1024 * 10) {
			if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
				Toast.makeText(UpgradeActivity.this, "升级网址错误", Toast.LENGTH_SHORT).show();
			}
		} else {
			showUpgradeDialog(Constant.MSG_SHOW_SD_SPACE_NOT_ENOUGH_DIALOG);
		}
	}

	private void backToSplash() {
		// These are the same two UpdateAPK static flags that the skip and cancel buttons set
		// below.
		UpdateAPK.setIsClose(true);
		UpdateAPK.setIsUpdate(false);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is consumed here and returns true without reaching super, so it leaves the
		// upgrade flow the same way as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToSplash();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * check account status and then go to next activity.
	 */
	private void loadingNext() {
		// A PK of 0 means no doctor is stored, so the account check is skipped and the login
		// screen opens.
		if (DoctorProfile.getPK() != 0) {
			postDoctorStatus();
		} else {
			gotoActivity(MyLoginActivity.class);
		}
	}

	private void gotoActivity(Class className) {
		PauseData pauseData = new PauseData();
		pauseData.setClassName(className);
		pauseData.setDelay(300);
		pauseData.setFinish(true);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}

	public void postDoctorStatus() {
		// Sends app, device, channel and announcement details with the stored phone number. On
		// success it saves the returned account JSON and routes through gotoNext.
		KKHVolleyClient
				.newConnection(String.format("doctors/%d/accountstatus/", DoctorProfile.getPK()))
				.addParameter("app_version", MyApplication.getInstance().version)
				.addParameter("device_type", MyApplication.getInstance().mobileType)
				.addParameter("device_id", MyApplication.getInstance().deviceid)
				.addParameter("os", "android")
				.addParameter("os_version", MyApplication.getInstance().osVersion)
				.addParameter("channel", MyApplication.getInstance().channelCode)
				.addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs())
                .addParameter("phone_num", Preference.getString("phone_num", ""))
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						MLog.i("doctor accountstatus %s updated successfully.");
						DoctorProfile.getInstance().setAccount(json);
						gotoNext();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
							JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // This dialog helper runs on every failure, before the retry counter is
                        // checked.
                        MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(myHandler.getActivity(), myHandler,
                                errorCode, errorMsgToUser);
						// The "account_status_failed" preference counts failures. Counts 0, 1 and
						// 2 are raised to 1, 2 and 3, each with a toast and a delayed finish. The
						// next failure sees 3, forgets the PK and opens login.
						if (Preference.getInt("account_status_failed", 0) >= 3) {
							DoctorProfile.forgetPK();
							gotoActivity(MyLoginActivity.class);
						} else {
							Preference.putInt("account_status_failed",
									Preference.getInt("account_status_failed", 0) + 1);
							ToastUtil.showLong(activity, R.string.toast_account_failed);
							PauseData pauseData = new PauseData();
							// 5 * 1000 = 5000 is the delay handed to MyHandlerManager before the
							// activity finishes.
							pauseData.setDelay(5 * 1000);
							MyHandlerManager.finishActivity(myHandler, pauseData);
						}
					}
				});
	}

	private void gotoNext() {

		// A PK of 0, or a status of DCL or NEW, leads to login. Any other status leads to
		// MainActivity, including null, since "DCL".equals(null) is false.
		if (DoctorProfile.getPK() == 0) {
			gotoActivity(MyLoginActivity.class);
		} else if (DoctorProfile.AccountStatus.DCL.name().equals(DoctorProfile.getStatus())
				|| DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())) {
			gotoActivity(MyLoginActivity.class);
		} else {
			gotoActivity(MainActivity.class);
		}
	}

	/**
	 * This is also the target of UpdateAPK's result codes, through resultCode. Unknown ids fall to
	 * the default branch and show nothing.
	 */
	public void showUpgradeDialog(int id) {
		// 复用UpdateAPK.codeListener
		switch (id) {
		case Constant.MSG_SHOW_NEW_VERSION_DIALOG: // new version
			showNewVersionDialog();
			break;
		case Constant.MSG_SHOW_NETWORK_ERROR_DIALOG: // network error
			showNetworkErrorDialog();
			break;
		case Constant.MSG_SHOW_SERVICE_ERROR_DIALOG: // service error
			showServiceErrorDialog();
			break;
		case Constant.MSG_SHOW_NETWORK_PROBLEM_DIALOG: // network problem
			showNetworkProblemDialog();
			break;
		case Constant.MSG_SHOW_SD_SPACE_NOT_ENOUGH_DIALOG: // space not enough
			showSpaceNotEnough();
			break;
		case Constant.MSG_SHOW_APK_ERROR_DIALOG: // apk error
			showApkErrorDialog();
			break;
		default:
			break;
		}
	}

	/** network error */
	private void showNetworkErrorDialog() {
		KKHAlertDialogFragment networkError = new KKHAlertDialogFragment();
		networkError.setTitle(ResUtil.getStringRes(R.string.app_name));
		networkError.setMessage(ResUtil.getStringRes(R.string.network_error_message));
		networkError.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
		networkError.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		networkError.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
		networkError.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry goes through checkVersion, which tests the network again before requesting
				// update info.
				checkVersion();
			}
		});
        networkError.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, networkError);
	}

	/** service error */
	private void showServiceErrorDialog() {
		KKHAlertDialogFragment serviceError = new KKHAlertDialogFragment();
		serviceError.setTitle(ResUtil.getStringRes(R.string.app_name));
		serviceError.setMessage(ResUtil.getStringRes(R.string.service_error_message));
		serviceError.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
		serviceError.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		serviceError.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
		serviceError.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkVersion();
			}
		});
        serviceError.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, serviceError);
	}

	/** space not enough */
	private void showSpaceNotEnough() {
		KKHAlertDialogFragment spaceNotEnough = new KKHAlertDialogFragment();
		spaceNotEnough.setTitle(ResUtil.getStringRes(R.string.app_name));
		spaceNotEnough.setMessage(ResUtil.getStringRes(R.string.space_not_enough));
		spaceNotEnough.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
		spaceNotEnough.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a forced upgrade, the user can only leave the app. Otherwise startup
				// continues without upgrading.
				if (updateInfo.isForceUpgrade()) {
					finish();
				} else {
					loadingNext();
				}
			}
		});
        spaceNotEnough.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, spaceNotEnough);
	}

	/** 网络异常 ，校验版本、下载更新包时，提示重新检查网络重试 */
	private void showNetworkProblemDialog() {
		KKHAlertDialogFragment networkProblem = new KKHAlertDialogFragment();
		networkProblem.setTitle(ResUtil.getStringRes(R.string.app_name));
		networkProblem.setMessage(ResUtil.getStringRes(R.string.network_problem_message));
		// The negative label reads as exit for a forced upgrade and as skip otherwise.
		networkProblem
				.setNegativeButtonText(updateInfo.isForceUpgrade() ? ResUtil
						.getStringRes(R.string.exit_app) : ResUtil
						.getStringRes(R.string.skip_upgrade));
		networkProblem.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (updateInfo.isForceUpgrade()) {
					finish();
				} else {
					loadingNext();
				}
				// The flags are set after routing in both branches.
				UpdateAPK.setIsClose(true);
				UpdateAPK.setIsUpdate(false);
			}
		});
		networkProblem.setPositiveButtonText(ResUtil.getStringRes(R.string.retry_update));
		networkProblem.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With the network up, the retry goes back to initData and the space check.
				// Without it, checkVersion shows this same dialog again.
				if (SystemServiceUtil.checkNetworkStatus(activity)) {
					initData();
				} else {
					checkVersion();
				}
			}
		});
        networkProblem.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, networkProblem);
	}

	private void checkVersion() {
		// Exceptions thrown while building the request give the service-error dialog. No network
		// gives the network-problem dialog.
		if (SystemServiceUtil.checkNetworkStatus(activity)) {
			try {
				getCheckUpdate();
			} catch (Exception e) {
				showUpgradeDialog(Constant.MSG_SHOW_SERVICE_ERROR_DIALOG);
				MLog.e(e);
			}
		} else {
			showUpgradeDialog(Constant.MSG_SHOW_NETWORK_PROBLEM_DIALOG);
		}
	}

	private void getCheckUpdate() {
		KKHVolleyClient.newConnection("apps/green_doctor/android/checkupdate/")
				.addParameter("installed_version", SystemServiceUtil.getVersion())
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// Parses "update_info" into a new local UpdateInfo and reads only its
						// download URL. A blank URL means no update, so startup continues.
						UpdateInfo updateInfo = new UpdateInfo(json.optJSONObject("update_info"));
						if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
							loadingNext();
						} else {
							updateApp();
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
							JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						// If the request failed while the network is up, the network-problem
						// dialog is shown. With no network at all, the app skips ahead to
						// loadingNext.
						if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
							showUpgradeDialog(Constant.MSG_SHOW_NETWORK_PROBLEM_DIALOG);
						} else {
							loadingNext();
						}
					}
				});
	}

	private void updateApp() {
		try {
			// When UpdateAPK's update flag is false, the user is asked first with the new-version
			// dialog. When it is true, the flow goes straight to initData. A NumberFormatException
			// is only logged.
			if (!UpdateAPK.isUpdate()) {
				showUpgradeDialog(Constant.MSG_SHOW_NEW_VERSION_DIALOG);
			} else {
				initData();
			}
		} catch (NumberFormatException e) {
			MLog.i("Server version code is not correct.");
		}
	}

	/** apk error */
	private void showApkErrorDialog() {
		KKHAlertDialogFragment apkError = new KKHAlertDialogFragment();
		apkError.setTitle(ResUtil.getStringRes(R.string.app_name));
		apkError.setMessage(ResUtil.getStringRes(R.string.apk_error_message));
		apkError.setNegativeButtonText(ResUtil.getStringRes(R.string.exit_app));
		apkError.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		// For a forced upgrade, null is passed for both the positive text and the listener,
		// leaving exit as the offered action.
		apkError.setPositiveButtonText(updateInfo.isForceUpgrade() ? null : ResUtil
				.getStringRes(R.string.skip_upgrade));
		apkError.setPositiveButton(!updateInfo.isForceUpgrade() ? new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				UpdateAPK.setIsClose(true);
				UpdateAPK.setIsUpdate(false);
				loadingNext();
			}
		} : null);
        apkError.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, apkError);
	}

	/** new version */
	private void showNewVersionDialog() {
		KKHAlertDialogFragment newVersion = new KKHAlertDialogFragment();
		// Title formats new_version_title with the latest version, and the message is the
		// what's-new text from the extras.
		newVersion.setTitle(String.format(ResUtil.getStringRes(R.string.new_version_title),
				updateInfo.getLatestVersion()));
		newVersion.setMessage(updateInfo.getWhatsNew());
		newVersion.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
		newVersion.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initData();
			}
		});
		newVersion.setNegativeButtonText(updateInfo.isForceUpgrade() ? ResUtil
				.getStringRes(R.string.exit_app) : ResUtil.getStringRes(R.string.cancel));
		newVersion.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Forced upgrade: the screen finishes. Otherwise the flags are cleared for
				// skipping and startup continues.
				if (updateInfo.isForceUpgrade()) {
					finish();
				} else {
					UpdateAPK.setIsClose(true);
					UpdateAPK.setIsUpdate(false);
					loadingNext();
				}
			}
		});
        newVersion.setLayoutId(R.layout.frag_alert_custom);
		MyHandlerManager.showDialog(myHandler, newVersion);
	}

	@Override
	public void resultCode(int resultCode) {
		showUpgradeDialog(resultCode);
	}

	@Override
	public void onBackPressed() {
		// Pops a fragment off the back stack if one is there, and otherwise falls back to the
		// default back behaviour.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}
}
