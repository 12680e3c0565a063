/*
 * Shows a shift summary from a JSON object given through setJsonObject: an apple reward derived
 * from income, the working minutes and the number of cases. The object is kept in saved state as a
 * string, so a recreated dialog shows the same numbers. One button opens DutyroomBookingActivity,
 * and the other makes the view set through setDutyroomOutDoorView visible; both then dismiss the
 * dialog.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DutyroomBookingActivity;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/** 离班弹窗 */
public class DutyroomLeaveDialogFragment extends DialogFragment implements View.OnClickListener {

    Dialog dialog;

    private JSONObject jsonObject;
    private View dutyroomOutDoorView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores from saved state only when no object was set; a missing or unparsable string
        // gives an empty object, so every optInt below yields 0. On first creation setJsonObject
        // must already have been called.
        if (jsonObject == null && savedInstanceState != null) {
            try {
                jsonObject = new JSONObject(savedInstanceState.getString("json_object", "{}"));
            } catch (JSONException e) {
                jsonObject = new JSONObject();
            }
        }
        dialog = new Dialog(getActivity(), R.style.Dialog);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_dutyroom_leave, null);
        v.findViewById(R.id.appointment_next_time).setOnClickListener(this);
        v.findViewById(R.id.i_know).setOnClickListener(this);

        //苹果奖励数量显示
        TextView appleRewardAmountShow = (TextView) v.findViewById(R.id.apple_reward_amount_show);
        // Integer division turns income into apples: income 25 shows 2, and income 9 shows 0.
        int appleCount = jsonObject.optInt("income")/10;
        appleRewardAmountShow.setText(String.format("%d个",appleCount));
        
        // A zero reward hides the notice, the amount and the reward row together.
        if(appleCount == 0) {
        	v.findViewById(R.id.notify_layout).setVisibility(View.GONE);
        	appleRewardAmountShow.setVisibility(View.GONE);
        	v.findViewById(R.id.apple_reward_layout).setVisibility(View.GONE);
        }else {
        	v.findViewById(R.id.notify_layout).setVisibility(View.VISIBLE);
        	v.findViewById(R.id.apple_reward_layout).setVisibility(View.VISIBLE);
        	appleRewardAmountShow.setVisibility(View.VISIBLE);
        }
        
        //值班时间显示
        TextView workingTimeShow = (TextView) v.findViewById(R.id.working_time_show);
        // optInt gives 0 when "working_time" is absent, so the label then reads 0 minutes.
        workingTimeShow.setText(String.format("%d分钟",jsonObject.optInt("working_time")));
        
        //病例数量显示
        TextView questionsNumShow =(TextView) v.findViewById(R.id.questions_num_show);
        questionsNumShow.setText(String.format("%d条", jsonObject.optInt("questions_num")));

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, which is why onCreateDialog falls back to "{}".
        if (jsonObject != null) {
            outState.putString("json_object", jsonObject.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
          case R.id.appointment_next_time:
        	  MobclickAgent.onEvent(getActivity(), "DutyOffice_Bill_Book");
        	  Intent intent = new Intent(getActivity(), DutyroomBookingActivity.class);
        	  // Opens the booking screen first, then closes this dialog.
        	  startActivity(intent);
        	  dialog.dismiss();
              break;
          case R.id.i_know:
        	  MobclickAgent.onEvent(getActivity(), "DutyOffice_Bill_Ok");
        	  // The outdoor view is optional, so it is revealed only if a caller supplied one.
        	  if (dutyroomOutDoorView != null) {
        	      dutyroomOutDoorView.setVisibility(View.VISIBLE);
        	  }
        	  dialog.dismiss();
        	  break;
		default:
			break;
		}
    }

	public void setDutyroomOutDoorView(View dutyroomOutDoorView) {
		this.dutyroomOutDoorView = dutyroomOutDoorView;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	

}
