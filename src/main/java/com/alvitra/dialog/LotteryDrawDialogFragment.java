/*
 * Dialog for entering a lottery number of the draw's length (2, 3 or 4 characters), confirming the
 * bet, and submitting it to the server. The view has two panels that swap visibility: an entry
 * panel where typed characters are mirrored into per-digit boxes, and a detail panel whose message
 * and buttons are reconfigured for confirmation, recommended alternatives, "all numbers taken" and
 * error states. The flow runs from typing or getRandomNum into the text field, then the play
 * button, then confirm, then draw, with server results routed to reset, setRecommendNums or
 * showErrorMessageToUser. setLotteryDraw must run before the dialog is created, and every
 * dismissal posts UpdateLotteryDrawEvent.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.event.UpdateLotteryDrawEvent;
import com.alvitra.event.UpdatePointsMallEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LotteryDraw;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryDrawDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Supported values of LotteryDraw.getLength(); initData uses them to pick how many digit boxes
     * are shown and which ticket background is used.
     */
    public static final int LotteryDrawLength_2 = 2;
    public static final int LotteryDrawLength_3 = 3;
    public static final int LotteryDrawLength_4 = 4;
    public static final int LotteryDrawStockIndexLength = 6;
    /**
     * Holds one row per recommended number; it is cleared whenever the detail panel is reused so
     * rows from an earlier attempt never linger.
     */
    LinearLayout recommendNumsLayout;
    /**
     * Entry panel; it is always shown or hidden opposite lotteryDrawDetailView.
     */
    View lotteryDrawView;
    EditText editText;
    TextView currentPointsTextView;
    TextView tipsTextView;
    TextView textView1;
    TextView textView2;
    TextView dotTextView;
    TextView textView3;
    TextView textView4;
    Button getRandomNumButton;
    TextView playButton;
    LotteryDraw lotteryDraw;
    /**
     * Visible digit boxes in display order, filled in by initData from the draw length;
     * setTextsAndEnableSubmit writes one typed character into each.
     */
    TextView[] textViews;
    /**
     * Detail panel whose message and two buttons are rewired by confirm, setRecommendNums,
     * getRandomNum and showErrorMessageToUser.
     */
    View lotteryDrawDetailView;
    TextView messageTextView;
    View backgroundView;
    View dividerView;
    Button positiveButton;
    Button negativeButton;

    /**
     * Must be called before the dialog is shown. The draw is kept in the arguments as well, so a
     * dialog the system recreates (e.g. on rotation) has it; onCreateDialog reads it from there.
     */
    public void setLotteryDraw(LotteryDraw lotteryDraw) {
        this.lotteryDraw = lotteryDraw;
        Bundle args = new Bundle();
        args.putSerializable("lottery_draw", lotteryDraw);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        lotteryDraw = (LotteryDraw) getArguments().getSerializable("lottery_draw");
        Dialog dialog = new Dialog(getActivity(), R.style.LotteryDrawDialog);
        //noinspection InflateParams
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_lottery_draw, null);
        lotteryDrawView = view.findViewById(R.id.lottery_draw_ll);
        backgroundView = view.findViewById(R.id.background_rl);
        tipsTextView = (TextView) view.findViewById(R.id.tips_show);
        textView1 = (TextView) view.findViewById(R.id.text_view1);
        textView2 = (TextView) view.findViewById(R.id.text_view2);
        dotTextView = (TextView) view.findViewById(R.id.dot_show);
        textView3 = (TextView) view.findViewById(R.id.text_view3);
        textView4 = (TextView) view.findViewById(R.id.text_view4);
        editText = (EditText) view.findViewById(R.id.edit_text);
        getRandomNumButton = (Button) view.findViewById(R.id.get_random_num_btn);
        playButton = (TextView) view.findViewById(R.id.play_btn);
        currentPointsTextView = (TextView) view.findViewById(R.id.current_points_show);
        lotteryDrawDetailView = view.findViewById(R.id.lottery_draw_detail_ll);
        messageTextView = (TextView) view.findViewById(R.id.message_show);
        recommendNumsLayout = (LinearLayout) view.findViewById(R.id.recommend_nums_ll);
        negativeButton = (Button) view.findViewById(R.id.negativeButton);
        positiveButton = (Button) view.findViewById(R.id.positiveButton);
        dividerView = view.findViewById(R.id.division);
        initData();
        //*************set listener
        view.findViewById(R.id.layout).setOnClickListener(this);
        getRandomNumButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        lotteryDrawView.setOnClickListener(null);
        lotteryDrawDetailView.setOnClickListener(null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        return dialog;
    }

    private void initData() {
        // Requests the soft keyboard for the number field as the dialog opens.
        SystemServiceUtil.showKeyBoard(editText, 200);
        tipsTextView.setText(String.format(ResUtil.getStringRes(R.string.lottery_date),
                DateTimeUtil.tsToString(DateTimeUtil.getSimpleDateFormat(), lotteryDraw.getEndTs())));
        // Boxes are hidden from the left, so a 2-length draw shows only textView3 and textView4,
        // which sit after dotTextView.
        switch (lotteryDraw.getLength()) {
            case LotteryDrawLength_2:
                textView1.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                textViews = new TextView[]{textView3, textView4};
                backgroundView.setBackgroundResource(R.drawable.lottery_draw_ticket_2);
                break;
            case LotteryDrawLength_3:
                textView1.setVisibility(View.GONE);
                textViews = new TextView[]{textView2, textView3, textView4};
                backgroundView.setBackgroundResource(R.drawable.lottery_draw_ticket_3);
                break;
            case LotteryDrawLength_4:
                textViews = new TextView[]{textView1, textView2, textView3, textView4};
                backgroundView.setBackgroundResource(R.drawable.lottery_draw_ticket_4);
                break;
            default:
                break;
        }
        // Caps input at the draw length, so the watcher never sees more characters than there are
        // digit boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lotteryDraw.getLength())});
        // Tapping the field always moves the cursor to the end, so further input appends instead
        // of inserting mid-number.
        editText.setOnClickListener(v -> editText.setSelection(editText.getText().toString().length()));
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //==========trim() to ignore white space
                setTextsAndEnableSubmit(s.toString().trim());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        setPlayBtn();
        currentPointsTextView.setText(String.format(ResUtil.getStringRes(R.string.points_right_now),
                lotteryDraw.getCurrentPoints()));
    }

    /**
     * Builds the play button label from the required-points string and draws its second-to-last
     * character as the pill image. For example, if the formatted text is 6 characters long, the
     * span covers index 4 only.
     */
    private void setPlayBtn() {
        SpannableString content = new SpannableString(String.format(ResUtil.getStringRes(R.string
                .lottery_draw_required_points), lotteryDraw.getRequiredPoints()));
        Drawable d = ResUtil.getDrawable(R.drawable.lottery_draw_pill);
        // An ImageSpan needs bounds set on its drawable; here they are its intrinsic size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        content.setSpan(imageSpan, content.length() - 2, content.length() - 1, Spanned
                .SPAN_INCLUSIVE_EXCLUSIVE);
        playButton.setText(content);
    }

    /**
     * Posts on every dismissal, including the outside-tap dismiss and the cancel in
     * showErrorMessageToUser, so listeners refresh draw data whichever way the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new UpdateLotteryDrawEvent());
    }

    /**
     * Mirrors the trimmed text into the digit boxes and clears the unused ones. For a 3-length
     * draw and input "52", the boxes become "5", "2", "", and play stays disabled until the length
     * reaches exactly 3.
     */
    private void setTextsAndEnableSubmit(String s) {
        for (int i = 0; i < textViews.length; i++) {
            char[] array = s.toCharArray();
            if (i <= array.length - 1) {
                textViews[i].setText(String.valueOf(array[i]));
            } else {
                textViews[i].setText("");
            }
        }
        playButton.setEnabled(s.length() == lotteryDraw.getLength());
    }

    @Override
    public void onClick(View view) {
        // Hides the keyboard before handling any click, including the outside-tap dismiss.
        KeyboardHideManager.hideSoftInput((BaseActivity) getActivity(), editText.getWindowToken());
        switch (view.getId()) {
            case R.id.layout:
                dismiss();
                break;
            case R.id.get_random_num_btn:
                MobclickAgent.onEvent(getActivity(), "Index_Random_Bet");
                getRandomNum();
                break;
            case R.id.play_btn:
                MobclickAgent.onEvent(getActivity(), "Index_Bet");
                confirm();
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the detail panel to confirm the bet. The message shows the required points and the
     * entered value formatted by StringUtil for the draw length. OK sends the raw field text to
     * draw; Cancel returns to the entry panel with the text kept.
     */
    private void confirm() {
        KeyboardHideManager.hideSoftInput((BaseActivity) getActivity(), editText.getWindowToken());
        lotteryDrawView.setVisibility(View.GONE);
        lotteryDrawDetailView.setVisibility(View.VISIBLE);
        // parseLong relies on the play button having been enabled, which only happens once the
        // field holds exactly getLength() characters.
        String selectedValue = StringUtil.convertIntValueToStringWithTwoDecimal(lotteryDraw
                .getLength(), Long.parseLong(editText.getText().toString()));
        messageTextView.setText(String.format(ResUtil.getStringRes(R.string.lottery_draw_confirm),
                lotteryDraw.getRequiredPoints(), selectedValue));
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(v -> {
            MobclickAgent.onEvent(getActivity(), "Index_Bet_Confirm_Cancel");
            reset();
        });
        positiveButton.setText(R.string.sure);
        positiveButton.setOnClickListener(v -> {
            MobclickAgent.onEvent(getActivity(), "Index_Bet_Confirm_OK");
            draw(editText.getText().toString());
        });
        negativeButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.VISIBLE);
    }

    // draw 返回的时候不一定成功，可能需要显示 推荐号
    private void draw(String selectedValue) {
        // Returns at once on a rapid repeat tap, so one bet is not posted twice.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        KKHVolleyClient.newConnection("promotion/points/stock_lottery_draw/create/")
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("selected_value", selectedValue)
                .addParameter("award_pk", lotteryDraw.getAwardPk())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    @Override
                    public void success(JSONObject json) {
                        // A missing "success" key counts as false and leads to the
                        // recommended-numbers path.
                        boolean success = json.optBoolean("success");
                        // 抢到了的提示；
                        if (success) {
                            ToastUtil.showMidLong(LotteryDrawDialogFragment.this.getActivity(),
                                    ResUtil.getStringRes(R.string.lottery_draw_success));
                            // After a successful bet the entry panel returns. Clearing the field
                            // empties the digit boxes and disables play through the text watcher,
                            // the points shown are replaced by the server's current_points, and
                            // the keyboard is reopened for another bet.
                            reset();
                            editText.setText("");
                            currentPointsTextView.setText(String.format(ResUtil.getStringRes(R.string.points_right_now),
                                    json.optInt("current_points")));
                            SystemServiceUtil.showKeyBoard(editText);
                        } else {
                            JSONArray array = json.optJSONArray("random");
                            setRecommendNums(selectedValue, array);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The base agent's failure handling runs first. Only the listed codes also
                        // switch this dialog to the error message panel.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (4018 == errorCode ||
                                4012 == errorCode ||
                                4015 == errorCode ||
                                4019 == errorCode ||
                                4020 == errorCode ||
                                4016 == errorCode ||
                                4014 == errorCode) {
                            showErrorMessageToUser(errorMsgToUser, errorCode);
                        }
                    }
                });
    }

    /**
     * Returns to the entry panel and drops recommended rows; the text field is left as is.
     */
    private void reset() {
        recommendNumsLayout.removeAllViews();
        lotteryDrawView.setVisibility(View.VISIBLE);
        lotteryDrawDetailView.setVisibility(View.GONE);
    }

    /**
     * Shows that the chosen number was taken and lists the server's suggested numbers. Tapping a
     * row bets on that number right away through draw, skipping the confirm step. A null array
     * leaves the list empty, with only the Back button.
     */
    private void setRecommendNums(String selectedValue, JSONArray array) {
        messageTextView.setText(String.format(ResUtil.getStringRes(R.string.num_grabbed),
                StringUtil.convertIntValueToStringWithTwoDecimal(lotteryDraw.getLength(),
                        Long.parseLong(selectedValue))));
        recommendNumsLayout.removeAllViews();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final int finalI = i;
                View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_recommend_num, null);
                TextView numTextView = (TextView) view.findViewById(R.id.num_show);
                String num = StringUtil.convertIntValueToStringWithTwoDecimal(lotteryDraw
                        .getLength(), array.optLong(i));
                numTextView.setText(num);
                view.findViewById(R.id.out_layout).setOnClickListener(v -> {
                    MobclickAgent.onEvent(getActivity(), "Index_Bet_Number_Unavailable_Number");
                    // Sends the array element as a string, not the length-formatted text shown in
                    // the row.
                    draw(array.optString(finalI));
                });
                ThemeUtil.applyTheme(view);
                recommendNumsLayout.addView(view);
            }
        }
        // Only one button is kept here. Back restores the entry panel the same way reset does,
        // leaving the typed text in place.
        negativeButton.setVisibility(View.GONE);
        positiveButton.setText(R.string.back);
        positiveButton.setOnClickListener(v -> {
            MobclickAgent.onEvent(getActivity(), "Index_Bet_Number_Unavailable_Cancel");
            recommendNumsLayout.removeAllViews();
            lotteryDrawView.setVisibility(View.VISIBLE);
            lotteryDrawDetailView.setVisibility(View.GONE);
        });
    }

    /**
     * Local queue of random numbers from the last fetch, already formatted for the draw length;
     * each Random tap consumes the head and a new fetch happens only once it is empty.
     */
    List<String> randomNums;

    private void getRandomNum() {
        if (randomNums != null && !randomNums.isEmpty()) {
            // Setting the text goes through the watcher, so the digit boxes fill and play is
            // enabled if the value matches the draw length.
            editText.setText(randomNums.get(0));
            randomNums.remove(0);
            return;
        }
        KKHVolleyClient.newConnection("promotion/points/stock_lottery_draw/random/")
                .addParameter("award_pk", lotteryDraw.getAwardPk())
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        JSONArray array = jsonObject.optJSONArray("random_number");
                        // A missing or empty random_number array means no numbers remain; the
                        // dialog shows that message with a single button that closes it.
                        if (array == null || array.length() == 0) {
                            lotteryDrawView.setVisibility(View.GONE);
                            lotteryDrawDetailView.setVisibility(View.VISIBLE);
                            messageTextView.setText(ResUtil.getStringRes(R.string.all_nums_grabbed));
                            recommendNumsLayout.removeAllViews();
                            negativeButton.setVisibility(View.GONE);
                            positiveButton.setText(R.string.i_know);
                            positiveButton.setOnClickListener(v -> {
                                MobclickAgent.onEvent(LotteryDrawDialogFragment.this.getActivity(),
                                        "Index_Bet_Number_Out_Alert_OK");
                                LotteryDrawDialogFragment.this.dismiss();
                            });
                        } else {
                            // Replaces the queue with the new batch. For example, three numbers
                            // from the server become three queued strings: the first is shown now
                            // and the other two serve the next two taps without a request.
                            randomNums = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                randomNums.add(StringUtil.convertValueToSomeLength(lotteryDraw.getLength(), array.optLong(i)));
                            }
                            editText.setText(randomNums.get(0));
                            randomNums.remove(0);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        // This list of codes is shorter than the one in draw's failure handler;
                        // other codes get only the base handling.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (4018 == errorCode ||
                                4015 == errorCode ||
                                4019 == errorCode ||
                                4014 == errorCode) {
                            showErrorMessageToUser(errorMsgToUser, errorCode);
                        }
                    }
                });
    }

    /**
     * Turns the detail panel into a one-button error notice showing the server's message. For
     * codes 4015 and 4014 the button posts UpdatePointsMallEvent and finishes the host activity.
     * Otherwise it cancels the dialog, which also dismisses it and so triggers onDismiss.
     */
    final void showErrorMessageToUser(String errorMsgToUser, int errorCode) {
        lotteryDrawView.setVisibility(View.GONE);
        lotteryDrawDetailView.setVisibility(View.VISIBLE);
        messageTextView.setText(errorMsgToUser);
        recommendNumsLayout.removeAllViews();
        negativeButton.setVisibility(View.GONE);
        positiveButton.setText(R.string.i_know);
        positiveButton.setOnClickListener(v -> {
            if (4015 == errorCode ||
                    4014 == errorCode) {
                EventBus.getDefault().post(new UpdatePointsMallEvent());
                getActivity().finish();
            } else {
                getDialog().cancel();
            }

        });
    }

}
