/*
 * Main screen of the stock lottery game. It loads the current draw for the doctor, shows the
 * prize, the rules, the play button's state and the recent winners, and handles the action bar and
 * play clicks. getLotteryDrawDetail stores the response in lotteryDraw, shows the winner popup
 * when meta.win is present, and then calls bindData. setPlayBtn and checkPoints both read that
 * same lotteryDraw. Playing passes a verification check and then a time-window and points check
 * before LotteryDrawDialogFragment opens. Receiving an UpdateLotteryDrawEvent reloads the draw
 * without a loading dialog.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.LotteryDrawDialogFragment;
import com.alvitra.event.UpdateLotteryDrawEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LotteryDraw;
import com.alvitra.model.LotteryDrawWinner;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LotteryDrawStartFragment extends BaseFragment implements View.OnClickListener {

    TextView prizeForThisTimeTextView;
    TextView lotteryDrawRulesTextView;
    Button playButton;
    TextView lotteryDrawWinnerTextView;
    TextView lotteryDrawRightNumber;
    TextView earlierWinnerText;
    View winnerView;
    LinearLayout earlierWinnerView;

    /**
     * Set only from a successful response; each reload replaces it with a fresh object, which
     * bindData then changes by removing its first winner.
     */
    LotteryDraw lotteryDraw;

    /**
     * This instance outlives its view. When the user returns from the history screen, the view is
     * rebuilt and onActivityCreated runs again, and this flag stops a second loading dialog after
     * the first success.
     */
    boolean firstTimeLoading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_lottery_draw_start, null);

        prizeForThisTimeTextView = (TextView) view.findViewById(R.id.prize_content_show);
        lotteryDrawRulesTextView = (TextView) view.findViewById(R.id.promotion_rules);
        playButton = (Button) view.findViewById(R.id.play_btn);
        lotteryDrawWinnerTextView = (TextView) view.findViewById(R.id.lottery_draw_winner_show);
        lotteryDrawRightNumber = (TextView) view.findViewById(R.id.lottery_draw_right_no_show);
        winnerView = view.findViewById(R.id.winner_ll);
        earlierWinnerText = (TextView) view.findViewById(R.id.earlier_winner_text_show);
        earlierWinnerView = (LinearLayout) view.findViewById(R.id.earlier_winner_ll);

        playButton.setOnClickListener(this);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on every view rebuild, which restores the right-hand History text that the history
        // screen hides.
        initActionBar();

        // Only the very first load shows a loading dialog; the flag stays true after a failed
        // request, so the next rebuild shows it again.
        getLotteryDrawDetail(firstTimeLoading ? LoadingDialog.class : null);
    }

    private void initActionBar() {

        getActivity().setTitle(R.string.game);

        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.lottery_draw_history);

        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    private void getLotteryDrawDetail(Class<LoadingDialog> loadingDialogClass) {
        KKHVolleyClient.newConnection("promotion/points/stock_lottery_draw/get/")
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(getFragmentManager(), loadingDialogClass) {
                    @Override
                    public void success(JSONObject json) {
                        // Cleared only on success; failures use KKHIOAgent's default handling and
                        // leave the flag as it was.
                        firstTimeLoading = false;
                        lotteryDraw = new LotteryDraw(json);
                        JSONObject metaJson = json.optJSONObject("meta");
                        if (metaJson != null) {
                            // winner popup
                            JSONObject winnerJson = metaJson.optJSONObject("win");
                            if (winnerJson != null) {
                                showWinnerDialog(winnerJson);
                            }
                        }

                        bindData();
                    }
                });
    }

    /**
     * Fills the screen from lotteryDraw, and does nothing if no draw has loaded yet. The first
     * entry of the winner list is shown as the latest winner and the remaining entries as earlier
     * winners.
     */
    private void bindData() {
        if (lotteryDraw != null) {
            prizeForThisTimeTextView.setText(lotteryDraw.getAwardName());
            lotteryDrawRulesTextView
                    .setText(String.format(ResUtil.getStringRes(R.string.lottery_draw_rules),
                            lotteryDraw.getLength(), lotteryDraw.getRequiredPoints()));
            setPlayBtn();

            // bindData runs after every reload, so the earlier-winner rows from the previous load
            // are removed first.
            earlierWinnerView.removeAllViews();

            if (lotteryDraw.getWinnerList() == null || lotteryDraw.getWinnerList().isEmpty()) {
                winnerView.setVisibility(View.GONE);
            } else {
                winnerView.setVisibility(View.VISIBLE);
                LotteryDrawWinner latestWinner = lotteryDraw.getWinnerList().get(0);
                String content = String.format(ResUtil.getStringRes(R.string.winner_and_award),
                        latestWinner.getDoctorName(), latestWinner.getAwardName());
                // The red span covers the first occurrence of the doctor's name in the formatted
                // sentence, from its start up to its length.
                int startIndex = content.indexOf(latestWinner.getDoctorName());
                int endIndex = startIndex + latestWinner.getDoctorName().length();
                DisplayUtil.setColorOfTextInTextView(lotteryDrawWinnerTextView, content, startIndex,
                        endIndex, R.color.red_secondary);

                String rightNumberContent =
                        String.format(ResUtil.getStringRes(R.string.latest_winner_detail),
                                DateTimeUtil.tsToString(DateTimeUtil.getSimpleDateFormat(),
                                        latestWinner.getTs()),
                                StringUtil.convertIntValueToStringWithTwoDecimal(6,
                                        latestWinner.getStockIndex()));
                // The same highlight is applied to the winning index: the formatted index is
                // searched for in the sentence, and its length gives the end of the span.
                int rightNumStartIndex = rightNumberContent.indexOf(
                        StringUtil.convertIntValueToStringWithTwoDecimal(6,
                                latestWinner.getStockIndex()));
                int rightNumEndIndex =
                        rightNumStartIndex
                                + StringUtil.convertIntValueToStringWithTwoDecimal(6,
                                        latestWinner.getStockIndex()).length();
                DisplayUtil.setColorOfTextInTextView(lotteryDrawRightNumber, rightNumberContent,
                        rightNumStartIndex, rightNumEndIndex, R.color.red_secondary);

                // This removes the latest winner from the draw's own list so only earlier winners
                // are left to iterate. It is safe only because bindData runs once for each freshly
                // built LotteryDraw; binding the same object again would drop another winner.
                lotteryDraw.getWinnerList().remove(0);
                if (!lotteryDraw.getWinnerList().isEmpty()) {
                    earlierWinnerText.setVisibility(View.VISIBLE);
                    for (LotteryDrawWinner winner : lotteryDraw.getWinnerList()) {
                        View view =
                                SystemServiceUtil.getLayoutInflater().inflate(
                                        R.layout.item_lottery_draw_winner, null);
                        TextView winnerDetailTextView =
                                (TextView) view.findViewById(R.id.winner_detail_show);
                        TextView winnerNameTextView =
                                (TextView) view.findViewById(R.id.winner_name_show);

                        winnerDetailTextView
                                .setText(String.format(ResUtil.getStringRes(R.string.earlier_winner_detail),
                                DateTimeUtil.getMonthAndDay(winner.getTs()),
                                StringUtil.convertIntValueToStringWithTwoDecimal(6,
                                        winner.getStockIndex()),
                                winner.getAwardName()));
                        winnerNameTextView.setText(winner.getDoctorName());
                        earlierWinnerView.addView(view);
                    }
                } else {
                    earlierWinnerText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setPlayBtn() {

        // A start time of 0 gives the disabled "finished" state. Inside the start–end window the
        // button is enabled unless every number is already taken. Outside the window it is
        // disabled with the per-round finished text.
        if (0L != lotteryDraw.getStartTs()) {
            // current playing
            if (DateTimeUtil.isBetweenStartAndEndTime(lotteryDraw.getStartTs(),
                    lotteryDraw.getEndTs())) {
                if (lotteryDraw.isAllNumGrabbed()) {
                    playButton.setEnabled(false);
                    playButton.setText(R.string.all_num_grabbed);
                } else {
                    playButton.setEnabled(true);
                    playButton.setText(R.string.i_wanna_play);
                }
            } else {
                playButton.setEnabled(false);
                playButton.setText(R.string.lottery_draw_for_this_time_is_finished);
            }
        } else {
            playButton.setEnabled(false);
            playButton.setText(R.string.lottery_draw_is_finished);
        }
    }

    private void showWinnerDialog(JSONObject winnerJson) {
        LotteryDrawWinnerDialogFragment alert = new LotteryDrawWinnerDialogFragment();
        alert.setWinnerJson(winnerJson);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        // One guard covers every click target, so a fast repeat tap cannot open two dialogs or
        // push two history screens.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                // The back arrow here closes the whole activity, while on the history screen it
                // only pops the back stack.
                getActivity().finish();
                break;
            case R.id.right:
                MobclickAgent.onEvent(myHandler.activity, "Index_Bet_History_Click");

                // The history screen replaces this one in R.id.main and is added to the back
                // stack, so back returns to this instance with its fields intact.
                Fragment fragment = new LotteryDrawHistoryFragment();
                getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.play_btn:
                MobclickAgent.onEvent(myHandler.activity, "Index_Enter");

                // Only doctors whose advanced auth picture status equals VRF go on to checkPoints.
                // Everyone else gets an alert that can only be dismissed with its button.
                if (DoctorProfile.AuthPicStatus.VRF.equals(
                        DoctorProfile.getInstance().getAdvancedAuthPicStatus())) {
                    checkPoints();
                } else {
                    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage(ResUtil
                            .getStringRes(R.string.verified_doctor_can_play_this_game));
                    alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    alert.setSupportCancel(false);
                    MyHandlerManager.showDialog(myHandler, alert);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the time window again at tap time, since the button state was worked out at the last
     * load and the window may have closed since then.
     */
    private void checkPoints() {

        if (DateTimeUtil.isBetweenStartAndEndTime(lotteryDraw.getStartTs(), lotteryDraw.getEndTs())) {
            // For example, 80 current points against 100 required shows the not-enough alert,
            // while 100 or more opens the draw dialog.
            if (lotteryDraw.getCurrentPoints() < lotteryDraw.getRequiredPoints()) {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.points_not_enough));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                alert.setSupportCancel(false);
                MyHandlerManager.showDialog(myHandler, alert);
            } else {
                LotteryDrawDialogFragment alert = new LotteryDrawDialogFragment();
                // The dialog gets the same LotteryDraw instance this screen is bound to.
                alert.setLotteryDraw(lotteryDraw);
                MyHandlerManager.showDialog(myHandler, alert);
            }
        } else {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.not_lottery_draw_time));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setSupportCancel(false);
            MyHandlerManager.showDialog(myHandler, alert);
        }
    }

    /**
     * Reloads the draw without a loading dialog; a successful response then rebinds the whole
     * screen and may show the winner popup again.
     */
    public void onEvent(UpdateLotteryDrawEvent event) {
        getLotteryDrawDetail(null);
    }
}
