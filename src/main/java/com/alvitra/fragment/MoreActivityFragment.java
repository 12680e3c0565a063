/*
 * Runs the settings ("more") screen by routing every row click through onClick. A click swaps in
 * another fragment in R.id.main, opens a web page, checks for a new version or confirms logoff.
 * Debug builds show two more rows: a host switcher and a chat-history download. The download path
 * runs in order: confirm dialog, reset the session map, delete and reload table data, then a paged
 * fetch through MessageIOAgent. Each page's meta updates a progress dialog. mHandler's what == 0
 * branch or the agent's failure callback re-enables the row and dismisses the dialog.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.UpgradeActivity;
import com.alvitra.dialog.CommonProgressDialog;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.greenDao.repository.TableRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.manager.KKHNotificationManager;
import com.alvitra.model.UpdateInfo;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class MoreActivityFragment extends BaseFragment implements View.OnClickListener {
    TextView phoneNumView;
    /**
     * Created fresh by each getMessagesPage call. It is null-checked elsewhere because it stays
     * unset until the first download starts.
     */
    CommonProgressDialog mDialog;
    /**
     * Assigned only in the debug branch of onCreateView, so it is null in other builds. Code that
     * touches it runs only after this row has been clicked.
     */
    View downloadMessageLayout;

    /**
     * Created with the no-argument constructor, so the handler is tied to the looper of the thread
     * that builds the fragment. Only what == 0 is handled; it re-enables the download row,
     * dismisses the progress dialog and stores null under the session key. Any other code is
     * ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    downloadMessageLayout.setEnabled(true);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    MyApplication.getInstance().session.put("MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);
                    break;
            }
        }
    };

    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_more_activity, null);
        phoneNumView= (TextView)view.findViewById(R.id.phone_num_show);
        // Every row shares this fragment as its click listener, and onClick tells them apart by
        // view id.
        view.findViewById(R.id.current_phone_num_ll).setOnClickListener(this);
        view.findViewById(R.id.blocked_patients_ll).setOnClickListener(this);
        view.findViewById(R.id.new_feature_layout).setOnClickListener(this);
        view.findViewById(R.id.faq_layout).setOnClickListener(this);
        view.findViewById(R.id.check_version_layout).setOnClickListener(this);
        view.findViewById(R.id.about_us_layout).setOnClickListener(this);
        view.findViewById(R.id.btnLogoff).setOnClickListener(this);
        // The host switcher and message download rows are shown and wired only when the
        // application reports debug mode.
        if (MyApplication.getInstance().isDebug()) {
            view.findViewById(R.id.switch_host_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.switch_host_layout).setOnClickListener(this);

            downloadMessageLayout = view.findViewById(R.id.download_message_layout);
            downloadMessageLayout.setVisibility(View.VISIBLE);
            downloadMessageLayout.setOnClickListener(this);
        }
        // 设置主题
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it looks up views owned by the host
        // activity.
        initActionBarView();
        // Shows the saved phone number, or an empty string if none has been stored.
        phoneNumView.setText(Preference.getString("phone_num", ""));
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.current_phone_num_ll:
                MobclickAgent.onEvent(myHandler.activity, "Account_Num");
                // Each fragment row replaces the content of R.id.main and adds the transaction to
                // the back stack. Pressing back therefore returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.main, new AccountInfoFragment()).addToBackStack(null).commit();
                break;
            case R.id.blocked_patients_ll:
                MobclickAgent.onEvent(myHandler.activity, "Settings_Block_list_Enter");
                getFragmentManager().beginTransaction().replace(R.id.main, new MyBlockListFragment()).addToBackStack(null).commit();
                break;
            case R.id.new_feature_layout:
                // BaseWebViewActivity reads the page address from the arg_url extra and its title
                // from arg_title.
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("arg_url", "http://www.clinic-app.example/features/v6-06/android/");
                intent.putExtra("arg_title", ResUtil.getStringRes(R.string.setting_new_feature));
                startActivity(intent);
                break;
            case R.id.faq_layout:
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("arg_url", "http://www.clinic-app.example/faq/doctor/");
                intent.putExtra("arg_title", ResUtil.getStringRes(R.string.setting_faq));
                startActivity(intent);
                break;
            case R.id.about_us_layout:
                getFragmentManager().beginTransaction().replace(R.id.main, new AboutFragment()).addToBackStack(null).commit();
                break;
            case R.id.check_version_layout:
                getCheckVersion();
                break;
            case R.id.download_message_layout:
                downloadRecords();
                break;
            case R.id.switch_host_layout:
                getFragmentManager().beginTransaction().replace(R.id.main, new SwitchHostFragment()).addToBackStack(null).commit();
                break;
            case R.id.btnLogoff:
                // Positive button steps run in order: log the event, cancel all notifications, log
                // off, open the login screen, and finally call the application's onTerminate.
                KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
                dialog.setMessage("是否确定退出");
                dialog.setNegativeButtonText("返回");
                dialog.setPositiveButtonText("确定");
                dialog.setPositiveButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(myHandler.activity, "Settings_Exit_Button");
                        KKHNotificationManager.getInstance().cancelAll();
                        MyApplication.getInstance().logoff();
                        startActivity(new Intent(getActivity(), MyLoginActivity.class));
                        MyApplication.getInstance().onTerminate();
                    }

                });
                dialog.setSupportCancel(true);
                // The dialog is attached with a fragment transaction under the tag "ALERT" rather
                // than shown directly.
                getFragmentManager().beginTransaction().add(dialog, "ALERT").commit();
                break;
        }
    }

    /**
     * Asks for confirmation before downloading chat history. On confirm, the row is disabled first
     * so it cannot start a second download. Then the session map is replaced with an empty
     * HashMap, the table is deleted and reloaded, and the paged fetch begins. The row stays
     * disabled until mHandler or the failure callback enables it again.
     */
    private void downloadRecords() {
        KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
        dialog.setMessage("确定要下载聊天记录");
        dialog.setNegativeButtonText("取消");
        dialog.setPositiveButtonText("确定");
        dialog.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadMessageLayout.setEnabled(false);
                MyApplication.getInstance().session = new HashMap<String, Object>();
                TableRepository.deleteTable();
                TableRepository.getAllTableData();
                getMessagesPage();
            }
        });
        dialog.setSupportCancel(true);
        getFragmentManager().beginTransaction().add(dialog, "ALERT").commit();
    }

    /**
     * Sends a GET to checkupdate with the installed version as a parameter; the agent is given a
     * LoadingDialog class while the request runs. On success a blank download URL means the app is
     * current, so a non-cancellable notice with a do-nothing button is shown. Otherwise a
     * cancellable dialog titled with the latest version, for example "V2.1", offers to update.
     * Either dialog is shown through MyHandlerManager.
     */
    private void getCheckVersion() {
        KKHVolleyClient.newConnection("apps/green_doctor/android/checkupdate/")
                .addParameter("installed_version", SystemServiceUtil.getVersion()).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    @Override
                    public void success(JSONObject json) {
                        final UpdateInfo updateInfo = new UpdateInfo(json.optJSONObject("update_info"));

                        KKHAlertDialogFragment dialog;
                        if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
                            dialog = new KKHAlertDialogFragment();
                            dialog.setMessage("当前已是最新版本");
                            dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            dialog.setSupportCancel(false);
                        } else {
                            dialog = new KKHAlertDialogFragment();
                            dialog.setTitle(String.format("发现新版本：V%s", updateInfo.getLatestVersion()));
                            dialog.setMessage(updateInfo.getWhatsNew());
                            dialog.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                            dialog.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
                            dialog.setNegativeButton(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Captured final updateInfo lets the click handler pass the
                                    // same parsed data on to the upgrade screen.
                                    gotoUpgradeActivity(updateInfo);
                                }
                            });
                            dialog.setLayoutId(R.layout.frag_alert_custom_default);
                            dialog.setSupportCancel(true);
                        }

                        MyHandlerManager.showDialog(myHandler, dialog);

                    }

                });
    }

    /**
     * Copies the forced-upgrade flag, version, release notes and download URL into extras for
     * UpgradeActivity. The intent is built with the application context.
     */
    private void gotoUpgradeActivity(UpdateInfo updateInfo) {
        Intent intent = new Intent(getActivity().getApplicationContext(), UpgradeActivity.class);
        intent.putExtra("forceUpgrade", updateInfo.isForceUpgrade());
        intent.putExtra("latestVersion", updateInfo.getLatestVersion());
        intent.putExtra("whatsNew", updateInfo.getWhatsNew());
        intent.putExtra("url", updateInfo.getDownloadUrl());
        startActivity(intent);
    }

    /**
     * Sets the activity title, hides the right action bar view and makes the left view finish the
     * activity.
     */
    private void initActionBarView() {
        getActivity().setTitle(R.string.more);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        View rightView = getActivity().findViewById(R.id.right);
        rightView.setVisibility(View.GONE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }

    /**
     * Opens a non-cancellable progress dialog, then starts the paged message fetch. Each success
     * callback reads meta.page_count as the maximum and meta.current_page_count as the progress.
     * With page_count 5 and current_page_count 4, the check 4 + 1 == 5 treats this as the last
     * page: the percentage is hidden and the text changes to a processing message. A response
     * without meta just dismisses the dialog.
     */
    private void getMessagesPage() {
        mDialog = new CommonProgressDialog(getActivity());
        mDialog.setMessage(ResUtil.getStringRes(R.string.downloading));
        mDialog.setCancelable(false);
        mDialog.setProgress(1);
        mDialog.show();
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                JSONObject meta = json.optJSONObject("meta");
                if (meta == null) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    return;
                }
                int pageCount = meta.optInt("page_count");
                int currentPageCount = meta.optInt("current_page_count");
                if (mDialog != null) {
                    mDialog.setMax(pageCount);
                    mDialog.setProgress(currentPageCount);
                }

                if ((currentPageCount + 1) == pageCount) {
                    mDialog.hideProgressPercent();
                    mDialog.setMessage("正在处理数据，请稍后");
                }

            }

            // On failure the base handling runs first, then the row is re-enabled, the dialog is
            // closed and a short toast is shown.
            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject response) {
                super.failure(isTimeout, errorCode, errorMsgToUser, response);
                downloadMessageLayout.setEnabled(true);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                ToastUtil.showMidShort(getActivity(), "下载聊天记录失败");
            }

        });
        // The agent gets mHandler, whose what == 0 branch does the cleanup after a successful
        // download.
        agent.setHandler(mHandler);
        agent.getMsgPage();
    }

}
