/*
 * Shows the doctor's earnings screen: this month's and total income, the gift amount, the payment
 * method and a tip about that method. onCreateView only finds the widgets. onActivityCreated then
 * configures the host activity's action bar, adds handlers that move to the earning detail or
 * payment-method fragments, and requests the doctor's profile. When the profile arrives it is
 * written into the shared DoctorProfile instance, and bindData reads it back to fill the views.
 * One preference flag controls the badge dot on the detail button, and a second flag stops the
 * payment-method dialog from showing again once it has appeared.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Income;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

import org.json.JSONObject;

public class MyEarningFragment extends BaseFragment {

    View view;
    View mEarningDetailLayout;
    ImageView mBadgeDot;
    TextView mThisMonthAmount;
    TextView mTotalAmount;
    TextView mPaymentsText;
    TextView mGiftAmount;
    View mCashView;
    /**
     * bindData compares this label with getPaymentMethod() to decide whether the earning tip and
     * dialog apply.
     */
    static final String CASH_PHONE = "手机充值";
    static final String CASH_BANK = "银行卡";
    static final String CASH_ALIPAY = "支付宝";
    View mEarningTipsView;
    TextView mEarningTips;
    ImageView mEarningTipsImage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_earning, null);
        mEarningDetailLayout = view.findViewById(R.id.earning_detail_layout);
        mCashView = view.findViewById(R.id.cash_layout);
        mEarningTipsView = view.findViewById(R.id.earning_tips_ll);
        mEarningTipsImage = (ImageView) view.findViewById(R.id.earning_tips_image);
        mEarningTips = (TextView) view.findViewById(R.id.earning_tips_show);
        mThisMonthAmount = (TextView) view.findViewById(R.id.this_month_amount);
        mTotalAmount = (TextView) view.findViewById(R.id.total_amount);
        mGiftAmount = (TextView) view.findViewById(R.id.gift_amount);
        mPaymentsText = (TextView) view.findViewById(R.id.payments_text);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // It runs here because it looks up the activity's own views. It also assigns mBadgeDot,
        // which the detail click handler below uses.
        initActionBar();
        mEarningDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Income_Detail");
                // The flag is cleared and the dot hidden at once, so the next initActionBar check
                // finds the flag clear and keeps the dot hidden.
                Preference.clearFlag("PREFERENCE_MY_EARNING");
                mBadgeDot.setVisibility(View.INVISIBLE);
                // Because of addToBackStack, the back button returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.main, new EarningDetailFragment()).addToBackStack(null).commit();
            }
        });
        mCashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Payment_Methods");
                getFragmentManager().beginTransaction().replace(R.id.main, new MyCashFragment(), MyCashFragment.MY_CASH_FRAGMENT).addToBackStack(null).commit();
            }
        });

        // The views are filled only in the success callback, so until then they keep their layout
        // defaults.
        getDoctorProfile();
    }

    private void initActionBar() {
        getActivity().setTitle("收入结算");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mBadgeDot = (ImageView) getActivity().findViewById(R.id.badge_dot);
        mRightView.setText(R.string.detail);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "Profile_My_Income_Detail");
                Preference.clearFlag("PREFERENCE_MY_EARNING");
                mBadgeDot.setVisibility(View.INVISIBLE);
                // This does the same as the earning detail layout click set up in
                // onActivityCreated.
                getFragmentManager().beginTransaction().replace(R.id.main, new EarningDetailFragment()).addToBackStack(null).commit();
            }
        });
        if (Preference.isFlag("PREFERENCE_MY_EARNING")) {
            mBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mBadgeDot.setVisibility(View.INVISIBLE);
        }
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button finishes the whole activity with RESULT_OK rather than popping a
                // fragment.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }

    void getDoctorProfile() {
        String url = String.format("doctors/%d/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(
                new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctorProfile = DoctorProfile.getInstance();
                        // The shared instance is updated from the response, and bindData then
                        // reads that same instance rather than the json.
                        doctorProfile.set(json);
                        bindData();
                    }
                }

        );
    }


    void bindData() {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        // Both amounts start at 0.0 and are shown right away, so a profile with no income or no
        // income map displays "0.0" for each.
        double thisMonthAmount = 0.0D;
        double totalAmount = 0.0D;
        mThisMonthAmount.setText("" + thisMonthAmount);
        mTotalAmount.setText("" + totalAmount);
        mGiftAmount.setText("" + doctorProfile.getGiftAmount());
        mPaymentsText.setText(doctorProfile.getPaymentMethod());
        if (doctorProfile.getIncome() != null) {
            if (doctorProfile.getIncome().getIncomeMap() != null) {
                // If the this_month entry is missing, thisMonthAmount stays 0.0.
                if (doctorProfile.getIncome().getIncomeMap().get("this_month") != null) {
                    thisMonthAmount = ((Income) doctorProfile.getIncome().getIncomeMap().get("this_month")).getAmount();
                }
                mThisMonthAmount.setText("" + thisMonthAmount);
                // This is the index of the doctor's title in TITLE_MEDS. Titles at positions 0 to
                // 3 go through the payment-tip checks. Any other title, including one not in the
                // array (index -1), gets the alternative tip text.
                int index = Arrays.asList(ResUtil.getStringArray(R.array.TITLE_MEDS)).indexOf(doctorProfile.getTitleMed());
                if (index >= 0 && index <= 3) {
                    mEarningTips.setText(R.string.earning_tips);
                    // The dialog shows only when the flag is unset, the payment method equals
                    // CASH_PHONE and this month's amount is strictly above 50.0. For example, 50.0
                    // does not qualify but 50.01 does.
                    if(!Preference.isFlag("TAG_EARNING_BEYOND_50") &&  CASH_PHONE.equals(doctorProfile.getPaymentMethod()) && thisMonthAmount > 50.0D) {
                        mEarningTipsView.setVisibility(View.VISIBLE);
                        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                         alert.setMessage(ResUtil.getStringRes(R.string.earning_tips));
                         alert.setPositiveButtonText(ResUtil.getStringRes(R.string.modify));
                         alert.setPositiveButton(new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Dialog_Is_Phone_Modify");
                             alert.dismiss();
                             getFragmentManager().beginTransaction()
                                      .replace(R.id.main, new MyCashFragment(),MyCashFragment.MY_CASH_FRAGMENT)
                                      .addToBackStack(null).commit();
                         }
                        });
                        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.sure));
                        alert.setNegativeButton(new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialogInterface, int i) {
                                 MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Dialog_Is_Phone_Confirm");
                             }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler,alert);
                      // The flag is set right after the dialog is shown, so a later visit with the
                      // same conditions takes the next branch: the tip is visible but no dialog
                      // appears.
                      Preference.setFlag("TAG_EARNING_BEYOND_50");
                    } else if (CASH_PHONE.equals(doctorProfile.getPaymentMethod()) && thisMonthAmount > 50.0D) {
                        mEarningTipsView.setVisibility(View.VISIBLE);
                    } else {
                        mEarningTipsView.setVisibility(View.GONE);
                    }
                } else {
                    // This branch always shows the tip, with its image hidden and different text.
                    mEarningTipsView.setVisibility(View.VISIBLE);
                    mEarningTipsImage.setVisibility(View.GONE);
                    mEarningTips.setText(R.string.not_the_four_great_doctors_earning_tips);

                }

                // The total is read only when the income map exists. If the history_total entry is
                // absent, the total stays at the 0.0 written above.
                if (doctorProfile.getIncome().getIncomeMap().get("history_total") != null) {
                    mTotalAmount.setText("" + ((Income) doctorProfile.getIncome().getIncomeMap().get("history_total")).getAmount());
                }
            }
        }
    }
}
