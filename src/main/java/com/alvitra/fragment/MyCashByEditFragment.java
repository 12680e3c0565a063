/*
 * Lists the doctor's saved Alipay and bank payout accounts for editing or deletion.
 * onActivityCreated sets up the action bar and fetches the accounts; the response becomes
 * mPayment, and bindData fills the list from it. Tapping a row opens the matching add fragment
 * with the account fields as arguments. A row's delete icon asks for confirmation in a dialog,
 * posts the delete, removes the row and flashes a success overlay for two seconds.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Banks;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Payment;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyCashByEditFragment extends BaseListFragment {
    /**
     * Last fetched payment set. It is null until the first request returns.
     */
    Payment mPayment;
    /**
     * Overlay shown after a successful delete and hidden again by launchCountdown.
     */
    FrameLayout mSuccessFrameLayout;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_cash_edit, null);
        mSuccessFrameLayout = (FrameLayout) view.findViewById(R.id.success_frame);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        getPayments();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every branch passes the payment pk and type 1 to the target fragment, and the other keys
        // differ by kind. For example, a bank row adds the card id, bank code, holder name and
        // branch name.
        Payment payment = (Payment) mItems.getItem(position).getData();
        Bundle bundle = new Bundle();
        bundle.putLong("pk", payment.getPk());
        bundle.putInt("type", 1);
        if ("ALI".equals(payment.getType())) {
            MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Edit_AliPay");
            bundle.putString("account_id", payment.getAlipayId());
            Fragment fragment = new AddAlipayFragment();
            fragment.setArguments(bundle);
            // The replacement is added to the back stack, so pressing back returns to this list.
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
        } else if ("BAK".equals(payment.getType())) {
            MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Edit_BankAccount");
            bundle.putString("account_id", payment.getCardId());
            bundle.putString("bank_code", payment.getBankCode());
            bundle.putString("holder_name", payment.getHolderName());
            bundle.putString("branch_name", payment.getBranchName());
            Fragment fragment = new AddBankFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
        } else if ("PHE".equals(payment.getType())) {
            bundle.putString("phone_num", payment.getPhoneNum());
            Fragment fragment = new AddMobileMatchFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
        }
    }

    private void bindData() {
        // Only ALI and BAK entries become rows; any other type in the response is left out.
        mItems.clear();
        for (Payment payment : mPayment.getList()) {
            if ("ALI".equals(payment.getType())) {
                mItems.addItem(new ListItem(payment));
            }
            if ("BAK".equals(payment.getType())) {
                mItems.addItem(new ListItem(payment));
            }
        }
        // The adapter is set after filling the rows, which also covers the first load when the
        // list has no adapter yet.
        setListAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.edit);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // The right action-bar button is hidden on this screen.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }

    private void getPayments() {
        final Long doctorId = DoctorProfile.getPK();
        KKHVolleyClient
                .newConnection(String.format("doctors/%d/payments/", doctorId))
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        mPayment = (new Payment(json));
                        bindData();

                    }
                });
    }

    /**
     * An inner, non-static class, so each row can reach the fragment's manager and deletePayments.
     */
    class ListItem extends GenericListItem<Payment> {
        static final int LINE_LAYOUT = R.layout.cash_list_edit_item;

        public ListItem(Payment data) {
            super(data, R.layout.cash_list_edit_item, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView mDeleteImg = (ImageView) view.findViewById(R.id.delete);
            ImageView logo = (ImageView) view.findViewById(R.id.logo);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView cardId = (TextView) view.findViewById(R.id.card_id);
            // The delete icon is reset to hidden on every bind, then shown only for Alipay and
            // bank rows.
            mDeleteImg.setVisibility(View.INVISIBLE);
            if ("ALI".equals(getData().getType())) {
                mDeleteImg.setVisibility(View.VISIBLE);
                cardId.setText(getData().getAlipayId());
                name.setText(Banks.EBanks.getName("ALIPAY"));
                logo.setImageResource(Banks.EBanks.getLogo("ALIPAY"));
            } else if ("BAK".equals(getData().getType())) {
                mDeleteImg.setVisibility(View.VISIBLE);
                cardId.setText(getData().getCardId());
                name.setText(Banks.EBanks.getName(getData().getBankCode()));
                logo.setImageResource(Banks.EBanks.getLogo(getData().getBankCode()));
            } else if ("PHE".equals(getData().getType())) {
                cardId.setText(getData().getPhoneNum());
                name.setText(Banks.EBanks.getName("PHONE"));
                logo.setImageResource(Banks.EBanks.getLogo("PHONE"));
            }
            mDeleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String alert;
                    // The prompt and the analytics event depend on whether an Alipay id is
                    // present, not on the type field. Any row without one gets the bank-card text.
                    if (StringUtil.isNotBlank(getData().getAlipayId())) {
                        MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Delete_AliPay_Account");
                        alert = "确定删除支付宝信息吗?";
                    } else {
                        MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Delete_Bank_Account");
                        alert = "确定删除银行卡信息吗?";
                    }
                    KKHAlertDialogFragment mAlertDialog = new KKHAlertDialogFragment();
                    mAlertDialog.setMessage(alert);
                    mAlertDialog.setNegativeButtonText("取消");
                    mAlertDialog.setPositiveButtonText("确定");
                    // Only the confirm button deletes. Cancelling or tapping the negative button
                    // leaves the account in place.
                    mAlertDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deletePayments(getData());
                        }
                    });
                    mAlertDialog.setSupportCancel(true);
                    // The dialog is shown by adding it as a fragment with the tag ALERT.
                    getFragmentManager().beginTransaction().add(mAlertDialog, "ALERT").commit();
                }
            });

        }
    }

    private void deletePayments(final Payment payment) {
        KKHVolleyClient
                .newConnection(String.format("payments/%d/delete/", payment.getPk()))
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        // The row is located by looking up the payment object in the collection,
                        // and it is removed only after the server confirms the delete.
                        mItems.removeItem(mItems.getItem(mItems.indexOf(payment)));
                        mAdapter.notifyDataSetChanged();
                        mSuccessFrameLayout.setVisibility(View.VISIBLE);
                        launchCountdown();
                    }
                });
    }

    private void launchCountdown() {
        // A two-second timer that ticks every second. onTick does nothing, so the timer's only
        // effect is hiding the overlay in onFinish.
        CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                mSuccessFrameLayout.setVisibility(View.GONE);
            }
        };
        mCountDownTimer.start();
    }
}
