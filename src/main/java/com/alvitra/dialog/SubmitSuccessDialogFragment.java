/*
 * Shows a full-screen confirmation dialog whose message text is loaded from the server after the
 * dialog is built. Its single button closes the dialog and, unless the application's current
 * fragment name is "MY_WELFARE_ACTIVITY", opens MyWelfareActivity. Every dismissal posts two
 * global events on the default EventBus.
 */
package com.alvitra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MyWelfareActivity;
import com.alvitra.event.GlobalEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class SubmitSuccessDialogFragment extends DialogFragment{
    /**
     * Set in onAttach and used as the Intent context inside the button listener.
     */
    Activity mActivity;
    Dialog dialog;
    TextView approvedSuccessMessageView;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_doctor_approved,null);
        ThemeUtil.applyTheme(layout);
        approvedSuccessMessageView = (TextView) layout.findViewById(R.id.register_msg_show);
        Button tryBtn = (Button) layout.findViewById(R.id.try_btn);
        // Runs after approvedSuccessMessageView is assigned, because the asynchronous callback
        // writes into it. Until the response arrives, the layout's own text is shown.
        getDynamicText();
        tryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();

                // The constant is on the left, so a null CURRENT_FRAGMENT_NAME compares as unequal
                // and the activity is started. Only the exact name "MY_WELFARE_ACTIVITY" skips the
                // launch.
                if(!"MY_WELFARE_ACTIVITY".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)){
                    Intent intent = new Intent(mActivity, MyWelfareActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Touches outside the dialog do not close it, so the button is the visible way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal path, not only the button click, and posts "reset_running_state"
        // before "launch_a_global_event".
        EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
        EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
    }

    private void getDynamicText(){
        KKHVolleyClient.newConnection(String.format("dynamictext/%s/", "app_new_install_invite_policy")).doGet(new KKHIOAgent(){
            @Override
            public void success(JSONObject jsonObject) {
                // optJSONObject gives null when "dynamic_text" is absent or is not an object, so
                // the text is then left unchanged. A missing "text" key sets an empty string.
                JSONObject contentObj = jsonObject.optJSONObject("dynamic_text");
                if(contentObj != null){
                    approvedSuccessMessageView.setText(contentObj.optString("text"));
                }
            }
        });
    }
}
