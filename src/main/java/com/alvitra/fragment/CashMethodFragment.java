/*
 * Lets a doctor review, choose, edit, add and delete withdrawal methods (Alipay and bank card),
 * then either request a cash withdrawal or save the chosen method as the default. The fragment
 * sets up the action bar and then fetches the payment list. Each fetch or delete ends in bindData,
 * which rebuilds the list rows and shows or hides the add rows. In normal mode a row tap marks
 * that method as enabled and records its pk in currentMethodPk; in edit mode it opens an edit
 * screen. The back and left buttons post currentMethodPk as the default, and the withdraw button
 * confirms and then calls the apply endpoint.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ApplyCashSuccessActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdatePaymentMethodEvent;
import com.alvitra.fragment.common.BackHandledListFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Banks;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Payment;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class CashMethodFragment extends BackHandledListFragment
    implements View.OnClickListener {

    /**
     * Server response whose list feeds mItems; its entries are changed in place when a method is
     * ticked and removed in place after a delete.
     */
    Payment payments;
    /**
     * Read from the optional "IS_CUSTOMIZED" argument; when true, bindData leaves the tips text at
     * whatever visibility the layout gives it.
     */
    boolean isCustomized;
    /**
     * Pk of the enabled method; 0 means none has been set, which makes postUpdateDefault use the
     * URL without a method pk.
     */
    long currentMethodPk;

    TextView rightView;
    /**
     * Read by onListItemClick and prepareView to choose between editing rows and ticking them.
     */
    boolean isEditMode;
    /**
     * Stays false until the first successful delete; bindData uses it to decide between installing
     * the adapter and only notifying it.
     */
    boolean isRefresh;
    /**
     * The adapter wraps this collection, so changes only show after setListAdapter or
     * notifyDataSetChanged.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    final static int ALL_METHOD_COUNT = 2; // 一共有2种提现方式

    View mCashMethodAddView, mBankCardAddView, mAlipayAddView, mMethodListView, mWithdrawBtn;
    TextView mCashTipsTextView;

    /**
     * With at least one method listed, saving the default is sent and true is returned; the
     * activity is finished later by the request callback. With no methods, the activity is
     * finished directly.
     */
    @Override
    public boolean onBackPressed() {
        if (mItems.count() != 0) {
            postUpdateDefault();
            return true;
        } else {
            getActivity().finish();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them isCustomized stays false.
        if (getArguments() != null) {
            isCustomized = getArguments().getBoolean("IS_CUSTOMIZED");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_cash_method, null);
        mCashTipsTextView = (TextView) v.findViewById(R.id.cash_tips);
        mMethodListView = v.findViewById(R.id.method_ll);
        mCashMethodAddView = v.findViewById(R.id.cash_method_add_ll);
        mAlipayAddView = v.findViewById(R.id.alipay_add_rl);
        mBankCardAddView = v.findViewById(R.id.bank_card_add_rl);
        mWithdrawBtn = v.findViewById(R.id.withdraw_btn);
        mWithdrawBtn.setOnClickListener(this);
        // Both add rows replace the R.id.main container and go onto the back stack, so pressing
        // back returns to this list.
        mAlipayAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Add_AliPay");
                getFragmentManager().beginTransaction().replace(R.id.main, new AddAlipayFragment())
                        .addToBackStack(null).commit();
            }
        });
        mBankCardAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Add_Bank_Account");
                getFragmentManager().beginTransaction().replace(R.id.main, new AddBankFragment())
                        .addToBackStack(null).commit();
            }
        });
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActionBar must run first, because bindData, reached from the fetch callback, uses
        // rightView.
        initActionBar();
        getPaymentMethods();
    }

    private void getPaymentMethods() {
        // For doctor pk 7 the request path is "doctors/7/payments/"; the agent shows a centered
        // loading indicator while the request runs.
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/payments/", Long.valueOf(DoctorProfile.getPK())))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        payments = new Payment(json);
                        bindData();
                    }
                });
    }

    /**
     * Rebuilds the rows from payments. Both add rows are shown first, and each is then hidden if a
     * method of its type is already present.
     */
    private void bindData() {
        if (!isCustomized) {
            mCashTipsTextView.setVisibility(View.VISIBLE);
        }
        mAlipayAddView.setVisibility(View.VISIBLE);
        mBankCardAddView.setVisibility(View.VISIBLE);
        mItems.clear();
        if (payments != null) {
            if (payments.getList().size() > 0) {
                mMethodListView.setVisibility(View.VISIBLE);
            } else {
                mMethodListView.setVisibility(View.GONE);
            }
            // The "default_cash_method" preference is applied as a one-shot. "ALI" enables Alipay
            // entries and "BANK" enables entries whose type is "BAK". The flag is cleared after
            // the first match, so later rebinds do not re-enable the method.
            for (Payment p : payments.getList()) {
                //激活默认提现方式
                if ("ALI".equals(Preference.getString("default_cash_method"))) {
                    if ("ALI".equals(p.getType())) {
                        p.setEnable(true);
                        Preference.clearFlag("default_cash_method");
                    }
                } else if ("BANK".equals(Preference.getString("default_cash_method")) &&
                        "BAK".equals(p.getType())) {
                    p.setEnable(true);
                    Preference.clearFlag("default_cash_method");
                }
                mItems.addItem(new CashMethodItem(p));
                // If several entries are enabled, the last one in the list sets currentMethodPk.
                if (p.isEnable()) {
                    currentMethodPk = p.getPk();
                }
                if ("ALI".equals(p.getType())) {
                    mAlipayAddView.setVisibility(View.GONE);
                } else if ("BAK".equals(p.getType())) {
                    mBankCardAddView.setVisibility(View.GONE);
                }
            }
        }
        // Example: a list holding one "ALI" entry hides the Alipay add row, and since a count of 1
        // differs from ALL_METHOD_COUNT, the add section stays visible. With both types present,
        // the whole add section is hidden.
        if (mItems.count() == 0) {
            isEditMode = false;
            rightView.setVisibility(View.GONE);
        } else {
            rightView.setVisibility(View.VISIBLE);
            if (mItems.count() == ALL_METHOD_COUNT) {
                mCashMethodAddView.setVisibility(View.GONE);
            } else {
                mCashMethodAddView.setVisibility(View.VISIBLE);
            }
        }
        // The first bind installs the adapter; a rebind after a delete only notifies it.
        if (!isRefresh) {
            setListAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each row's data is the Payment it was built from, so taps act on that object.
        final Payment payment = (Payment) mItems.getItem(position).getData();
        if (isEditMode) {
            //微信是不可以编辑的
            if (!"WX".equals(payment.getType())) {
                // Edit screens get "type" 1 and the existing account fields, so the form opens
                // pre-filled for that pk.
                Bundle args = new Bundle();
                if ("ALI".equals(payment.getType())) {
                    MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Edit_AliPay");
                    args.putLong("pk", payment.getPk());
                    args.putInt("type", 1);
                    args.putString("account_id", payment.getAlipayId());
                    Fragment fragment = new AddAlipayFragment();
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                            .addToBackStack(null).commit();
                } else if ("BAK".equals(payment.getType())) {
                    MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Edit_BankAccount");
                    args.putLong("pk", payment.getPk());
                    args.putInt("type", 1);
                    args.putString("account_id", payment.getCardId());
                    args.putString("bank_code", payment.getBankCode());
                    args.putString("holder_name", payment.getHolderName());
                    args.putString("branch_name", payment.getBranchName());
                    Fragment fragment = new AddBankFragment();
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                            .addToBackStack(null).commit();
                }
            }
        } else {
            // Selection mode clears the enable flag on every entry in payments, then sets it on
            // the tapped one, so the tick moves to this row on redraw.
            currentMethodPk = payment.getPk();
            for (Payment payment1 : payments.getList()) {
                payment1.setEnable(false);
            }
            payment.setEnable(true);
            mItems.getItem(position).setData(payment);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title and wires the left button to behave like back. It also keeps rightView, which
     * bindData later shows or hides.
     */
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.title)).setText("提现");
        ImageView leftView = ((ImageView) getActivity().findViewById(R.id.left));
        rightView = ((TextView) getActivity().findViewById(R.id.right));
        ImageView badgeDotView = (ImageView) getActivity().findViewById(R.id.badge_dot);
        rightView.setVisibility(View.VISIBLE);
        // The right label names the action the next tap performs: "finish" while editing, "edit"
        // otherwise.
        if (isEditMode) {
            rightView.setText(R.string.finish);
        } else {
            rightView.setText(R.string.edit);
        }
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItems.count() != 0) {
                    postUpdateDefault();
                } else {
                    getActivity().finish();
                }
            }
        });
        // Each tap swaps the label, rebinds the rows and then flips isEditMode.
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditMode) {
                    rightView.setText(R.string.finish);
                } else {
                    rightView.setText(R.string.edit);
                }
                bindData();
                isEditMode = !isEditMode;
            }
        });

        if (badgeDotView != null) {
            badgeDotView.setVisibility(View.GONE);
        }
    }

    /**
     * One list row bound to a Payment. Its look depends on the payment type and on the fragment's
     * isEditMode.
     */
    class CashMethodItem extends GenericListItem<Payment> {
        static final int LAYOUT = R.layout.cash_method_item;

        public CashMethodItem(Payment payment) {
            super(payment, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView deleteView = (ImageView) view.findViewById(R.id.delete_img);
            ImageView logoView = (ImageView) view.findViewById(R.id.payment_logo);
            TextView paymentTypeView = (TextView) view.findViewById(R.id.payment_type_show);
            TextView accountDetailView = (TextView) view.findViewById(R.id.account_detail_show);
            ImageView tickView = (ImageView) view.findViewById(R.id.tick_img);
            ImageView navigationView = (ImageView) view.findViewById(R.id.navigation);
            // Alipay rows use the fixed "ALIPAY" key for name and logo, and bank rows use their
            // bank code. Other types leave these views as they are.
            if ("ALI".equals(getData().getType())) {
                accountDetailView.setText(getData().getAlipayId());
                paymentTypeView.setText(Banks.EBanks.getName("ALIPAY"));
                logoView.setImageResource(Banks.EBanks.getLogo("ALIPAY"));
            } else if ("BAK".equals(getData().getType())) {
                accountDetailView.setText(getData().getCardId());
                paymentTypeView.setText(Banks.EBanks.getName(getData().getBankCode()));
                logoView.setImageResource(Banks.EBanks.getLogo(getData().getBankCode()));
            }
            // In edit mode the delete icon is shown and the tick hidden, and the navigation arrow
            // appears only for "WX". In normal mode only the enabled entry shows a tick.
            if (isEditMode) {
                deleteView.setVisibility(View.VISIBLE);
                if ("WX".equals(getData().getType())) {
                    navigationView.setVisibility(View.VISIBLE);
                } else {
                    navigationView.setVisibility(View.GONE);
                }
                tickView.setVisibility(View.GONE);
            } else {
                if (getData().isEnable()) {
                    tickView.setVisibility(View.VISIBLE);
                } else {
                    tickView.setVisibility(View.GONE);
                }
                deleteView.setVisibility(View.GONE);
                navigationView.setVisibility(View.GONE);
            }
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String confirmMessage = "";
                    String eventId = "";
                    // The message and analytics event come from whichever account field is
                    // non-blank, with Alipay checked first. If both are blank, both strings stay
                    // empty.
                    if (StringUtil.isNotBlank(getData().getAlipayId())) {
                        eventId = "PayMent_Method_Delete_AliPay_Account";
                        confirmMessage = "确定删除支付宝信息吗?";
                    } else if (StringUtil.isNotBlank(getData().getCardId())) {
                        eventId = "PayMent_Method_Delete_Bank_Account";
                        confirmMessage = "确定删除银行卡信息吗?";
                    }
                    final String uMengStr = eventId;
                    final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage(confirmMessage);
                    alert.setNegativeButtonText("取消");
                    alert.setPositiveButtonText("确定");
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MobclickAgent.onEvent(myHandler.activity, uMengStr);
                            // The delete request is sent only after the positive button confirms
                            // it.
                            deletePayments(getData());
                        }
                    });
                    alert.setSupportCancel(true);
                    getFragmentManager().beginTransaction()
                            .add(alert, "ALERT").commit();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.withdraw_btn:
                // A withdrawal needs a ticked method. The confirmation cannot be cancelled by
                // tapping outside, and only its positive button sends the request.
                if (checkTick()) {
                    KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                    dialogFragment.setMessage("苹果收入将于次月6日打款至你所选择的提现方式，若期间发生苹果消耗，以收入发放日苹果数为准");
                    dialogFragment.setPositiveButtonText("确定");
                    dialogFragment.setLayoutId(R.layout.dialog_4_apply_cash);
                    dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getDoctorApplyCash();
                        }
                    });
                    dialogFragment.setNegativeButtonText("取消");
                    dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogFragment.setSupportCancel(false);
                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                } else {
                    DialogUtil.showTipAlertDialog(getActivity(), "请先选择提现方式", "好的");
                }
                break;
        }
    }

    /**
     * Returns true as soon as any row's payment is enabled; an empty list returns false.
     */
    private boolean checkTick() {
        if (mItems.count() != 0) {
            for (int i = 0; i < mItems.count(); i++) {
                CashMethodItem item = (CashMethodItem) mItems.getItem(i);
                Payment p = item.getData();
                if (p.isEnable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getDoctorApplyCash() {
        // For doctor pk 7 this sends a GET to "exchange/applycash/7/". On success it opens the
        // success screen, passing currentMethodPk, and finishes this activity.
        KKHVolleyClient.newConnection(
                String.format("exchange/applycash/%d/", Long.valueOf(DoctorProfile.getPK())))
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        Intent intent = new Intent(getActivity(), ApplyCashSuccessActivity.class);
                        intent.putExtra("currentMethodPk", currentMethodPk);
                        startActivity(intent);
                        getActivity().finish();
                    }

                    @Override
                    public void failure(boolean isTimeout,int errorCode, String errorMsgToUser,JSONObject jsonObject) {
                        // The base failure handling runs first; error code 4001 then adds a notice
                        // that this month's request was already submitted.
                        super.failure(isTimeout,errorCode, errorMsgToUser,jsonObject);
                        // 本月已提交过提现申请
                        if (4001 == errorCode) {
                            DialogUtil.showTipAlertDialog(getActivity(), "本月提现申请已提交，请勿重复申请", "知道了");
                        }
                    }
                });
    }

    /**
     * Example: doctor pk 7 with currentMethodPk 0 posts to "doctors/7/payments/default/"; with
     * currentMethodPk 12 it posts to "doctors/7/payments/12/default/".
     */
    private void postUpdateDefault() {
        String url;
        if (currentMethodPk == 0) {
            url = String.format("doctors/%d/payments/default/",
                    Long.valueOf(DoctorProfile.getPK()));
        } else {
            url = String.format("doctors/%d/payments/%d/default/",
                    Long.valueOf(DoctorProfile.getPK()), Long.valueOf(currentMethodPk));
        }
        KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // Other screens listening on the event bus are told that the payment method
                // changed before this activity closes.
                eventBus.post(new UpdatePaymentMethodEvent());
                getActivity().finish();
            }

            @Override
            public void failure(boolean isTimeout,int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // On failure a toast reports that saving the method failed, the back stack is
                // popped and the activity still finishes.
                super.failure(isTimeout,errorCode, errorMsgToUser,jsonObject);
                ToastUtil.showMidShort(getActivity(), "网络不好，保存提现方式失败");
                MyHandlerManager.fragmentPopBackStack(myHandler);
                getActivity().finish();
            }
        });
    }

    /**
     * Posts to "payments/<pk>/delete/". On success the same Payment object is removed from
     * payments and the rows are rebound with isRefresh set, so the existing adapter is notified.
     */
    private void deletePayments(final Payment payment) {
        KKHVolleyClient.newConnection(
                String.format("payments/%d/delete/", Long.valueOf(payment.getPk())))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        payments.getList().remove(payments.getList().indexOf(payment));
                        isRefresh = true;
                        bindData();
                    }
                });
    }
}
