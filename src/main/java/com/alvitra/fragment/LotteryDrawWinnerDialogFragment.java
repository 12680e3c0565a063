/*
 * Popup telling the doctor about a draw win. It shows the win date and award name taken from the
 * JSON that LotteryDrawStartFragment hands over. That JSON is saved as a string in the instance
 * state so a recreated dialog can rebuild it before the views are filled. The button logs an
 * analytics event and cancels the dialog.
 */
package com.alvitra.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryDrawWinnerDialogFragment extends DialogFragment {

    /**
     * Must be set before the dialog is shown; onCreateDialog restores it from the saved state
     * after recreation and otherwise reads it without a null check.
     */
    JSONObject winnerJson;

    public void setWinnerJson(JSONObject winnerJson) {
        this.winnerJson = winnerJson;
    }

    private static final String KEY_WINNER_JSON = "winner_json";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no JSON was set, so a recreated dialog then finds no key to
        // restore.
        if (winnerJson != null) {
            outState.putString(KEY_WINNER_JSON, winnerJson.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A value already set takes priority over the saved state. Text that fails to parse leaves
        // the field null.
        if (winnerJson == null && savedInstanceState != null) {
            String saved = savedInstanceState.getString(KEY_WINNER_JSON);
            if (saved != null) {
                try {
                    winnerJson = new JSONObject(saved);
                } catch (JSONException e) {
                    winnerJson = null;
                }
            }
        }
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

        View view = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.dialog_lottery_draw_winner, null);
        TextView dateTextView = (TextView) view.findViewById(R.id.date_show);
        TextView awardNameTextView = (TextView) view.findViewById(R.id.award_show);
        Button rogerBtn = (Button) view.findViewById(R.id.roger_btn);

        dateTextView.setText(String.format(ResUtil.getStringRes(R.string.stock_lottery_draw_winner_date),
                DateTimeUtil.tsToString(DateTimeUtil.getSimpleDateFormat(), winnerJson.optLong("ts"))));
        awardNameTextView.setText(winnerJson.optString("award_name"));

        rogerBtn.setOnClickListener(v -> {

            MobclickAgent.onEvent(getActivity(), "Index_Bet_Win");

            dialog.cancel();
        });

        // Tapping outside also closes the dialog, but the analytics event is sent only from the
        // button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);

        ThemeUtil.applyTheme(view);
        return dialog;
    }
}
