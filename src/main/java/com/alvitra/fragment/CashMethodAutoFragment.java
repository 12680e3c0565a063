/*
 * Shows a doctor's withdrawal methods (Alipay account and bank card) in a list fetched from the
 * server, and lets the user pick the active one, edit or delete entries, turn automatic cash-out
 * on or off, and apply for a withdrawal. onCreate reads arguments, onCreateView wires the switch
 * and add rows, and onActivityCreated sets up the action bar and then starts the fetch. The fetch
 * callback stores the result in payments and calls bindData, which rebuilds the list rows from it.
 * Taps, deletes and the switch change the shared fields payments, currentMethodPk, isEditMode and
 * mIsAutoOpen, and several of them post auto-cash requests. Leaving the screen saves the chosen
 * default and then finishes the activity.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ApplyCashSuccessActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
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
import com.alvitra.view.SwitchButtonView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class CashMethodAutoFragment extends BackHandledListFragment implements
        OnClickListener {

    TextView mCashTipsTextView;

    /**
     * Container for the list; bindData shows it only when the server returned at least one method.
     */
    View mMethodListView;

    /**
     * Section holding both add rows; it is hidden once the list holds ALL_METHOD_COUNT entries.
     */
    View mCashMethodAddView;
    View mAlipayAddView;
    View mBankCardAddView;

    View mWithdrawBtn;
    /**
     * Pk of the currently ticked method; 0 means none was chosen, which makes postUpdateDefault
     * use the URL without a payment pk. It is also passed on to the success screen after applying.
     */
    long currentMethodPk;

    /**
     * Rows backing mAdapter; bindData clears and refills them from payments on every bind.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Right-hand action bar label; assigned in initActionBar and dereferenced by bindData, so
     * initActionBar must run first.
     */
    TextView rightView;

    /**
     * Toggled by the right label; prepareView and onListItemClick read it to choose between edit
     * and select behaviour.
     */
    boolean isEditMode;
    /**
     * Read from the IS_CUSTOMIZED argument; when true, bindData leaves the tips text at its layout
     * visibility instead of showing it.
     */
    boolean isCustomized;

    /**
     * One Alipay row plus one bank card row; with two rows there is nothing left to add.
     */
    static final int ALL_METHOD_COUNT = 2;
    /**
     * Server result whose getList holds the methods; null until the first fetch succeeds.
     */
    Payment payments;
    /**
     * False for the first bind, so the adapter gets attached; deletePayments sets it so later
     * binds only notify the adapter.
     */
    boolean isRefresh;

    private LinearLayout mLinearDescription;
    private RelativeLayout mRelativeTonguo;
    private SwitchButtonView mSwitchButtonView;
    /**
     * Mirrors the switch; starts from the isautoopen argument and is reset to false when a member
     * below SNR tries to turn it on.
     */
    private boolean mIsAutoOpen = false;

    /**
     * With methods listed, postUpdateDefault saves the default and finishes the activity from its
     * callback, so the press is consumed; with no methods the activity is finished at once and
     * false is returned.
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

        // Arguments are optional; missing keys read as false through getBoolean.
        if (getArguments() != null) {
            isCustomized = getArguments().getBoolean("IS_CUSTOMIZED");
            mIsAutoOpen = getArguments().getBoolean("isautoopen");
        }

    }

    /**
     * Swaps which header block is visible: the description block while auto cash-out is off, the
     * mRelativeTonguo block while it is on.
     */
    private void showViewPayment(boolean isAuto) {
        if(isAuto){
            paymentViewOpen();
        }else{
            paymentViewClose();
        }
    }

    private void paymentViewClose() {
        mLinearDescription.setVisibility(View.VISIBLE);
        mRelativeTonguo.setVisibility(View.GONE);
    }

    private void paymentViewOpen() {
        mLinearDescription.setVisibility(View.GONE);
        mRelativeTonguo.setVisibility(View.VISIBLE);
    }
    /**
     * Posts an auto-cash open request for the first enabled payment in list order and stops there;
     * when nothing is enabled or the list is empty, no request is sent.
     */
    private void selectDefaultView(){
        if (payments != null && payments.getList() != null &&payments.getList().size()>0) {
            for (Payment p: payments.getList()) {
                if(p.isEnable()){//默认卡
                    postAutocash(p.getPk(), Payment.AUTO_STAUT_TIXIAN_OPEN);
                    return;
                }
            }
        }
    }
    /**
     * Binds the header views and the switch, sets the starting state from mIsAutoOpen, and reacts
     * to each change. Turning off always posts a close request without a payment id.
     */
    private void initSwitchButton(View view) {
        mRelativeTonguo = (RelativeLayout) view.findViewById(R.id.tixian_title_tongguo_relative);
        mLinearDescription = (LinearLayout) view.findViewById(R.id.tixian_title_linear_description_txt);
        mSwitchButtonView = (SwitchButtonView) view.findViewById(R.id.page_mine_wiperSwitch1);
        mSwitchButtonView.setVisibility(View.VISIBLE);
        mSwitchButtonView.setChecked(mIsAutoOpen);
        showViewPayment(mIsAutoOpen);
        mSwitchButtonView.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                mIsAutoOpen = state;
                if (mIsAutoOpen) {
                    // Only members at level SNR may turn it on; others get the verification prompt
                    // and the flag and switch view are turned back off, so no request is made.
                    if(!DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())){
                        showRenzhenDialog();
                        mIsAutoOpen = false;
                        mSwitchButtonView.setCheckedOnlyChangeView(mIsAutoOpen);
                    }else{
                        paymentViewOpen();
                        // The header is switched first and the request follows, so the header
                        // shows "on" even when no payment is enabled to send.
                        selectDefaultView();
                    }
                } else {
                    paymentViewClose();
                    postAutocash(Payment.AUTO_STAUT_TIXIAN_CLOSE);
                }
            }
        });
    }
    /**
     * Builds a cancelable prompt whose positive button opens UploadVerifyDataActivity; the
     * negative listener does nothing beyond the dialog's own handling. It is added through a
     * fragment transaction under the tag ALERT.
     */
    private void showRenzhenDialog() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("这个功能需要高级验证后才可以享用。立刻完善验证资料？");
        alert.setNegativeButtonText("取消");
        alert.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setPositiveButtonText("立刻完善");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), UploadVerifyDataActivity.class);
                startActivity(intent);
            }
        });
        alert.setSupportCancel(true);
        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The switch is wired before the other lookups, and ThemeUtil.applyTheme runs last so it
        // sees the fully wired view.
        View view = inflater.inflate(R.layout.frag_cash_method_auto, null);
        initSwitchButton(view);
        mCashTipsTextView = (TextView) view.findViewById(R.id.cash_tips);
        mMethodListView = view.findViewById(R.id.method_ll);

        mCashMethodAddView = view.findViewById(R.id.cash_method_add_ll);
        mAlipayAddView = view.findViewById(R.id.alipay_add_rl);
        mBankCardAddView = view.findViewById(R.id.bank_card_add_rl);

        mWithdrawBtn = view.findViewById(R.id.withdraw_btn);
        mWithdrawBtn.setOnClickListener(this);

        // Logs an analytics event, then opens AddAlipayAutoFragment in R.id.main on the back stack
        // so back returns here.
        mAlipayAddView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity,
                        "Payment_Method_Add_AliPay");

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main, new AddAlipayAutoFragment())
                        .addToBackStack(null).commit();
            }
        });

        // Same as the Alipay row but opens AddBankAutoFragment.
        mBankCardAddView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity,
                        "Payment_Method_Add_Bank_Account");

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main, new AddBankAutoFragment())
                        .addToBackStack(null).commit();
            }
        });

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initActionBar has to come before the fetch because the fetch's callback runs bindData,
        // which uses rightView.
        initActionBar();

        getPaymentMethods();
    }

    /**
     * Sends a GET to doctors/{pk}/payments/ with a centred loading indicator; on success payments
     * is replaced and the list rebuilt. Failures fall to KKHIOAgent's default handling.
     */
    private void getPaymentMethods() {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/payments/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        payments = new Payment(json);
                        bindData();
                    }
                });
    }

    /**
     * Rebuilds rows and visibility from payments. Example: list [ALI, BAK] hides both add rows
     * and, with count 2, the whole add section; list [ALI] leaves the bank row and add section
     * visible.
     */
    private void bindData() {
        if (!isCustomized) {
            mCashTipsTextView.setVisibility(View.VISIBLE);
        }

        // Both add rows start visible and each is hidden below when a payment of its type is
        // present.
        mAlipayAddView.setVisibility(View.VISIBLE);
        mBankCardAddView.setVisibility(View.VISIBLE);

        mItems.clear();

        if (payments != null) {
            if (payments.getList().size() > 0) {
                mMethodListView.setVisibility(View.VISIBLE);
            } else {
                mMethodListView.setVisibility(View.GONE);
            }

            // A one-shot preference "default_cash_method" marks a newly added method: value ALI
            // enables the ALI payment and value BANK enables the BAK payment, then the flag is
            // cleared so later binds ignore it.
            for (Payment p : payments.getList()) {
                if ("ALI".equals(Preference
                        .getString("default_cash_method"))) {
                    if ("ALI".equals(p.getType())) {
                        p.setEnable(true);
                        Preference.clearFlag("default_cash_method");
                    }
                } else if ("BANK"
                        .equals(Preference.getString("default_cash_method"))) {
                    if ("BAK".equals(p.getType())) {
                        p.setEnable(true);
                        Preference.clearFlag("default_cash_method");
                    }
                }

                mItems.addItem(new CashMethodItem(p));

                // When several payments are enabled, the last one in list order becomes
                // currentMethodPk.
                if (p.isEnable()) {
                    currentMethodPk = p.getPk();
                }
                if("ALI".equals(p.getType())){
                    mAlipayAddView.setVisibility(View.GONE);
                }else if("BAK".equals(p.getType())){
                    mBankCardAddView.setVisibility(View.GONE);
                }


            }
        }

        // With no rows, edit mode is forced off and the edit label hidden, since there is nothing
        // to edit.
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

        // isRefresh is set only by deletePayments, so every other bind, including the edit toggle,
        // attaches the adapter again.
        if (!isRefresh) {
            setListAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row's data object is the same Payment instance held in payments, so enabling it here
        // also changes the list in payments.
        final Payment payment = (Payment) mItems.getItem(position).getData();

        if (isEditMode) {

            // WX entries have no edit screen; only ALI and BAK open one.
            if (!"WX".equals(payment.getType())) {
                Fragment fragment;
                Bundle args = new Bundle();

                if ("ALI".equals(payment.getType())) {
                    MobclickAgent.onEvent(myHandler.activity,
                            "Payment_Method_Edit_AliPay");

                    // Edit screens get the payment pk, type 1 and the current account fields so
                    // they can show and update the existing entry.
                    args.putLong("pk", payment.getPk());
                    args.putInt("type", 1);
                    args.putString("account_id", payment.getAlipayId());

                    fragment = new AddAlipayFragment();
                    fragment.setArguments(args);

                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main, fragment)
                            .addToBackStack(null).commit();

                } else if ("BAK".equals(payment.getType())) {
                    MobclickAgent.onEvent(myHandler.activity,
                            "Payment_Method_Edit_BankAccount");

                    args.putLong("pk", payment.getPk());
                    args.putInt("type", 1);
                    args.putString("account_id", payment.getCardId());
                    args.putString("bank_code", payment.getBankCode());
                    args.putString("holder_name", payment.getHolderName());
                    args.putString("branch_name", payment.getBranchName());

                    fragment = new AddBankFragment();
                    fragment.setArguments(args);

                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main, fragment)
                            .addToBackStack(null).commit();
                }

            }

        } else {
            // Outside edit mode a tap makes this the sole enabled method: every payment is cleared
            // first so at most one tick shows, then auto-cash is pointed at it when it is switched
            // on for an SNR member.
            currentMethodPk = payment.getPk();
            for (Payment p : payments.getList()) {
                p.setEnable(false);
            }
            payment.setEnable(true);
            mItems.getItem(position).setData(payment);
            mAdapter.notifyDataSetChanged();
            // The server is told the new target only while the switch is on and the member is SNR;
            // otherwise the choice stays local until postUpdateDefault.
            if (mIsAutoOpen && DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())) {
                postAutocash(payment.getPk(), Payment.AUTO_STAUT_TIXIAN_OPEN);
            }
        }
    }

    /**
     * Sets the title, makes the left arrow behave like onBackPressed, and makes the right label
     * toggle edit mode.
     */
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.title))
                .setText("提现");

        ImageView leftView = (ImageView) getActivity().findViewById(
                R.id.left);
        rightView = (TextView) getActivity().findViewById(R.id.right);
        ImageView badgeDotView = (ImageView) getActivity().findViewById(
                R.id.badge_dot);

        rightView.setVisibility(View.VISIBLE);

        // Shown text matches the current mode: finish while editing, edit otherwise.
        if (isEditMode) {
            rightView.setText(R.string.finish);
        } else {
            rightView.setText(R.string.edit);
        }

        leftView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mItems.count() != 0) {
                    postUpdateDefault();
                } else {
                    getActivity().finish();
                }
            }
        });

        rightView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label is set for the mode being entered before the flag flips; for example,
                // with isEditMode false the label becomes finish, then the flag turns true.
                if (!isEditMode) {
                    rightView.setText(R.string.finish);
                } else {
                    rightView.setText(R.string.edit);
                }

                bindData();

                isEditMode = !isEditMode;
            }
        });

        // The badge dot may be absent from the host layout, hence the null check.
        if (badgeDotView != null) {
            badgeDotView.setVisibility(View.GONE);
        }

    }

    /**
     * The withdraw button opens a non-cancelable confirmation only when some method is ticked;
     * confirming calls getDoctorApplyCash, otherwise a tip asks the user to pick a method first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.withdraw_btn:
                if (checkTick()) {
                    KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                    dialogFragment
                            .setMessage("苹果收入将于次月6日打款至你所选择的提现方式，若期间发生苹果消耗，以收入发放日苹果数为准");

                    dialogFragment.setPositiveButtonText("确定");
                    dialogFragment
                            .setLayoutId(R.layout.dialog_4_apply_cash);
                    dialogFragment
                            .setPositiveButton(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    getDoctorApplyCash();
                                }
                            });

                    dialogFragment.setNegativeButtonText("取消");
                    dialogFragment
                            .setNegativeButton(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                }
                            });

                    dialogFragment.setSupportCancel(false);

                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                } else {
                    DialogUtil.showTipAlertDialog(getActivity(), "请先选择提现方式", "好的");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true as soon as any row's payment is enabled; an empty list or no enabled row gives
     * false.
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
            return false;
        } else {
            return false;
        }
    }

    /**
     * Sends a GET to exchange/applycash/{pk}/; on success opens ApplyCashSuccessActivity with
     * currentMethodPk and finishes this activity.
     */
    private void getDoctorApplyCash() {
        KKHVolleyClient.newConnection(
                String.format("exchange/applycash/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                Intent intent = new Intent(getActivity(), ApplyCashSuccessActivity.class);
                intent.putExtra("currentMethodPk", currentMethodPk);
                startActivity(intent);
                getActivity().finish();

            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // After the base handling, error code 4001 gets a dialog saying this month's
                // withdrawal application was already submitted.
                if (4001 == errorCode) {
                    DialogUtil.showTipAlertDialog(getActivity(), "本月提现申请已提交，请勿重复申请", "知道了");
                }
            }
        });
    }

    /**
     * Chooses the URL by currentMethodPk: for doctor pk 7, a value of 0 gives
     * doctors/7/payments/default/ and a value of 42 gives doctors/7/payments/42/default/.
     */
    private void postUpdateDefault() {
        String url;
        if (currentMethodPk == 0) {
            url = String.format("doctors/%d/payments/default/",
                    DoctorProfile.getPK());
        } else {
            url = String.format("doctors/%d/payments/%d/default/",
                    DoctorProfile.getPK(), currentMethodPk);
        }

        KKHVolleyClient.newConnection(url)
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        // Other listeners learn the method changed through the event bus before
                        // the activity closes.
                        eventBus.post(new UpdatePaymentMethodEvent());
                        getActivity().finish();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        // On failure the user is told saving failed, the back stack is popped and
                        // the activity still finishes, so leaving never blocks on the network.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        ToastUtil.showMidShort(getActivity(), "网络不好，保存提现方式失败");
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                        getActivity().finish();
                    }
                });

    }

    /**
     * Posts to payments/{pk}/delete/; on success the payment is removed from the local list by
     * indexOf, which depends on it being the same instance stored there.
     */
    private void deletePayments(final Payment payment) {

        KKHVolleyClient.newConnection(
                String.format("payments/%d/delete/", payment.getPk())).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject jsonObject) {
                payments.getList().remove(
                        payments.getList().indexOf(payment));
                if (jsonObject != null) {
                    JSONObject obj = jsonObject.optJSONObject("default_payment");
                    // When the response names a default payment, the local list is replaced by
                    // that single payment and auto-cash is opened for it, so the list then shows
                    // only that entry until the methods are fetched again.
                    if (!obj.isNull("pk")) {
                        Payment defaultPayment;
                        defaultPayment = new Payment(obj.optLong("pk"),
                                obj.optString("bank_code"),
                                obj.optString("branch_name"),
                                obj.optString("card_id"),
                                obj.optString("holder_name"),
                                obj.optString("alipay_id"),
                                obj.optBoolean("default"),
                                obj.optString("type"),
                                obj.optString("phone_num"));
                        payments.getList().clear();
                        payments.getList().add(defaultPayment);
                        postAutocash(defaultPayment.getPk(), Payment.AUTO_STAUT_TIXIAN_OPEN);
                    }

                }
                // Marks later binds as refreshes so the already attached adapter is just notified.
                isRefresh = true;
                bindData();
            }
        });
    }

    /**
     * Posts doctor_id and status to doctor/point/autocash/ without a payment id; used when the
     * switch is turned off.
     */
    private void postAutocash(int statu){
        KKHVolleyClient.newConnection("doctor/point/autocash/")
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("status", statu)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        String result = json.toString();
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject response = json.optJSONObject("data");
                            int auto_status = response.optInt("status");
                        }

                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }
    /**
     * Same endpoint with payment_id added; used when turning the switch on, when tapping a method
     * while the switch is on, and after a delete returns a default payment.
     */
    private void postAutocash(long paymendId, int statu){
        KKHVolleyClient.newConnection("doctor/point/autocash/")
                .addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("payment_id", paymendId)
                .addParameter("status", statu)
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        String result = json.toString();
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject response = json.optJSONObject("data");
                            int auto_status = response.optInt("status");
                        }

                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }
    /**
     * List row for one Payment, inflated from cash_method_item and always interactive, so taps
     * reach onListItemClick.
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

            ImageView deleteView = (ImageView) view
                    .findViewById(R.id.delete_img);
            ImageView logoView = (ImageView) view
                    .findViewById(R.id.payment_logo);
            TextView paymentTypeView = (TextView) view
                    .findViewById(R.id.payment_type_show);
            TextView accountDetailView = (TextView) view
                    .findViewById(R.id.account_detail_show);
             ImageView tickView = (ImageView) view
                 .findViewById(R.id.tick_img);
            ImageView navigationView = (ImageView) view
                    .findViewById(R.id.navigation);

            // ALI rows show the Alipay id with the ALIPAY name and logo; BAK rows show the card id
            // with the name and logo looked up by bank code. Other types leave these views as they
            // are.
            if ("ALI".equals(getData().getType())) {
                accountDetailView.setText(getData().getAlipayId());
                paymentTypeView.setText(Banks.EBanks.getName("ALIPAY"));
                logoView.setImageResource(Banks.EBanks.getLogo("ALIPAY"));
            } else if ("BAK".equals(getData().getType())) {
                accountDetailView.setText(getData().getCardId());
                paymentTypeView.setText(Banks.EBanks.getName(getData()
                        .getBankCode()));
                logoView.setImageResource(Banks.EBanks.getLogo(getData()
                        .getBankCode()));
            }

            // In edit mode the delete icon shows and the tick hides, and the navigation arrow
            // appears only for WX rows.
            if (isEditMode) {
                deleteView.setVisibility(View.VISIBLE);

                if ("WX".equals(getData().getType())) {
                    navigationView.setVisibility(View.VISIBLE);
                } else {
                    navigationView.setVisibility(View.GONE);
                }
                tickView.setVisibility(View.GONE);
            } else {
                // Outside edit mode only enabled payments show a tick, and delete and navigation
                // are hidden.
                if (getData().isEnable()) {
                    tickView.setVisibility(View.VISIBLE);
                } else {
                    tickView.setVisibility(View.GONE);
                }

                deleteView.setVisibility(View.GONE);
                navigationView.setVisibility(View.GONE);

            }

            // The confirmation text and analytics id are chosen by which field is filled, Alipay
            // id first, then card id; with both blank they stay empty. Confirming logs the event
            // and calls deletePayments with this row's payment.
            deleteView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String confirmMessage = "";
                    String eventId = "";
                    if (StringUtil.isNotBlank(getData().getAlipayId())) {
                        eventId = "PayMent_Method_Delete_AliPay_Account";
                        confirmMessage = "确定删除支付宝信息吗?";
                    } else if (StringUtil.isNotBlank(getData().getCardId())) {
                        eventId = "PayMent_Method_Delete_Bank_Account";
                        confirmMessage = "确定删除银行卡信息吗?";
                    }
                    final String uMengStr = eventId;
                    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage(confirmMessage);
                    alert.setNegativeButtonText("取消");
                    alert.setPositiveButtonText("确定");
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            MobclickAgent.onEvent(myHandler.activity, uMengStr);
                            deletePayments(getData());

                        }
                    });

                    alert.setSupportCancel(true);
                    getFragmentManager().beginTransaction().add(alert, "ALERT")
                            .commit();
                }
            });
        }
    }

}
