package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateMyCashEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Banks;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Payment;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Lists the doctor's withdrawal methods (Alipay, bank card, phone top-up) and lets the user pick
 * which one is the default; the pick is sent to the server when the user leaves the screen.
 */
public class MyCashFragment extends BaseListFragment {

    public static final String MY_CASH_FRAGMENT = "MY_CASH_FRAGMENT";
    View mAddLayout;
    View mAddAlipayLayout;
    View mAddBankLayout;
    View mDividingLine;
    View mDividingLineAboveAddBank;
    View mDividingLineBelowAddAlipay;
    TextView mRightView;


    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    Payment mPayment;
    /**
     * Pk of the method that carries the tick; 0 means the phone top-up entry, which is built
     * locally and has no server pk.
     */
    long currentPaymentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_cash, null);

        mAddLayout = view.findViewById(R.id.add_layout);
        mAddBankLayout = view.findViewById(R.id.add_bank_layout);
        mAddAlipayLayout = view.findViewById(R.id.add_alipay_layout);
        mDividingLine = view.findViewById(R.id.dividing_line);
        mDividingLineAboveAddBank=view.findViewById(R.id.divider_line_above_add_bank_layout);
        mDividingLineBelowAddAlipay=view.findViewById(R.id.divider_line_below_add_alipay_layout);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        mAddBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Add_Bank_Account");
                getFragmentManager().beginTransaction().replace(R.id.main, new AddBankFragment()).addToBackStack(null).commit();
            }
        });
        mAddAlipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Add_AliPay");
                getFragmentManager().beginTransaction().replace(R.id.main, new AddAlipayFragment()).addToBackStack(null).commit();
            }
        });

        getPayments();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows are stored in the same order as mItems, so a list position maps straight to its
        // Payment.
        Payment payment = (Payment) mItems.getItem(position).getData();
        currentPaymentId = payment.getPk();
        DoctorProfile profile = DoctorProfile.getInstance();
        if (StringUtil.isNotBlank(payment.getAlipayId())) {
            MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Alipay_Select");
            profile.setPaymentMethod(Banks.EBanks.getName("ALIPAY"));
        } else if (StringUtil.isNotBlank(payment.getCardId())) {
            MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Bank_Select");
            profile.setPaymentMethod(Banks.EBanks.getName(payment.getBankCode()));
        } else if (0 == currentPaymentId) {
            MobclickAgent.onEvent(myHandler.activity, "Payment_Method_Phone_Select");
            profile.setPaymentMethod(Banks.EBanks.getName("PHONE"));
        }

        // Redraws every row so the tick moves to the row whose pk now matches currentPaymentId.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Saves currentPaymentId as the default. The phone entry has no pk, so it uses its own path
     * without an id.
     */
    private void postUpdateDefault() {
        String template = "";
        if (currentPaymentId == 0) {
            template = "doctors/%d/payments/default/";
        } else {
            template = "doctors/%d/payments/%d/default/";
        }
        // With a doctor pk of 7 and a payment pk of 12 the url is
        // "doctors/7/payments/12/default/". For the phone path the extra argument is ignored by
        // the format string.
        String url = String.format(template, DoctorProfile.getPK(), currentPaymentId);
        KKHVolleyClient.newConnection(url).doPost(
                new KKHIOAgent(){
                    @Override
                    public void success(JSONObject json) {
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                    }

                    @Override
                    public void failure(boolean reason, int status, String message, JSONObject json) {
                        super.failure(reason, status, message, json);
                        ToastUtil.showMidShort(getActivity(), "网络不好，保存提现方式失败");
                        // The screen is popped on failure as well as success, so the user is never
                        // stuck here; the toast is the only sign that the save did not happen.
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                    }
                }
        );
    }

    private void initActionBar() {
        getActivity().setTitle("提现方式");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        ImageView mBadgeDotView = (ImageView) getActivity().findViewById(R.id.badge_dot);
        mLeftView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The back button saves the choice before leaving, so there is no separate save
                // action.
                postUpdateDefault();
            }
        });

        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.edit);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before opening the edit screen so the app no longer treats this fragment
                // as the current one.
                MyApplication.getInstance().CURRENT_FRAGMENT_NAME="";
                getFragmentManager().beginTransaction().replace(R.id.main, new MyCashByEditFragment()).addToBackStack(null).commit();
            }
        });
        // The badge dot belongs to the shared action bar and may still be showing from the
        // previous screen, so it is hidden here.
        mBadgeDotView.setVisibility(View.INVISIBLE);
    }

    private void getPayments() {
        String url = String.format("doctors/%d/payments/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(
                new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                mPayment = new Payment(json);
                bindData();
            }
        }

        );
    }

    /**
     * Rebuilds the whole list from mPayment. Each "add" layout is hidden once an item of that type
     * exists, so each type can be added only once from this screen. The phone row is always
     * appended last.
     */
    private void bindData() {
        mItems.clear();
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        boolean initPhoneDefault = true;
        String phoneNum = DoctorProfile.getMobile();
        mAddLayout.setVisibility(View.VISIBLE);
        // If several items are enabled, the last one in the list sets both currentPaymentId and
        // the payment method.
        for (Payment payment : mPayment.getList()) {
            if ("ALI".equals(payment.getType())) {
                if (payment.isEnable()) {
                    doctorProfile.setPaymentMethod(Banks.EBanks.getName("ALIPAY"));
                }
                mAddAlipayLayout.setVisibility(View.GONE);
                mItems.addItem(new ListItem(payment));
            }
            if ("BAK".equals(payment.getType())) {
                if (payment.isEnable()) {
                    doctorProfile.setPaymentMethod(Banks.EBanks.getName(payment.getBankCode()));
                }
                mAddBankLayout.setVisibility(View.GONE);
                mItems.addItem(new ListItem(payment));
            }
            if ("PHE".equals(payment.getType())) {
                // A phone item from the server only supplies the number; it is not added as a row,
                // because the local phone row below stands in for it.
                phoneNum = payment.getPhoneNum();
            }
            // Runs for every item type, phone items included.
            if (payment.isEnable()) {
                initPhoneDefault = false;
                currentPaymentId = payment.getPk();
            }
        }
        // Dividers are hidden to match the add layouts still showing: both hidden removes all
        // three dividers; only Alipay showing drops the bank divider; only bank showing drops the
        // Alipay divider.
        if(  mAddAlipayLayout.getVisibility()==View.GONE &&  mAddBankLayout.getVisibility()==View.GONE){
            mDividingLine.setVisibility(View.GONE);
            mDividingLineAboveAddBank.setVisibility(View.GONE);
            mDividingLineBelowAddAlipay.setVisibility(View.GONE);
        }else if( mAddAlipayLayout.getVisibility()==View.VISIBLE && mAddBankLayout.getVisibility()==View.GONE){
            mDividingLineAboveAddBank.setVisibility(View.GONE);
        }else if( mAddAlipayLayout.getVisibility()==View.GONE &&  mAddBankLayout.getVisibility()==View.VISIBLE){
            mDividingLineBelowAddAlipay.setVisibility(View.GONE);
        }
        // With no saved methods there is nothing to edit, so the edit action is hidden.
        if (mPayment.getList().size() == 0) {
            mRightView.setVisibility(View.INVISIBLE);
        }
        // The phone row has no pk of its own, so its pk equals the 0 that currentPaymentId uses
        // for phone. It is enabled only when no server item is enabled.
        Payment phoneNumPayment = new Payment();
        phoneNumPayment.setType("PHE");
        phoneNumPayment.setPhoneNum(phoneNum);
        phoneNumPayment.setEnable(initPhoneDefault);
        if (phoneNumPayment.isEnable()) {
            doctorProfile.setPaymentMethod(Banks.EBanks.getName("PHONE"));
        }
        mItems.addItem(new ListItem(phoneNumPayment));
        setListAdapter(mAdapter);
    }

    /**
     * Event handler for UpdateMyCashEvent; it saves the current choice in the same way as the back
     * button.
     */
    public void onEvent(UpdateMyCashEvent event) {
        postUpdateDefault();
    }

    class ListItem extends GenericListItem<Payment> {
        static final int LINE_LAYOUT = R.layout.cash_list_item;

        public ListItem(Payment data) {
            super(data, LINE_LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView logo = (ImageView) view.findViewById(R.id.logo);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView cardIdView = (TextView) view.findViewById(R.id.card_id);
            ImageView tickView = (ImageView) view.findViewById(R.id.tick);
            if ("ALI".equals(getData().getType())) {
                cardIdView.setText(getData().getAlipayId());
                nameView.setText(Banks.EBanks.getName("ALIPAY"));
                logo.setImageResource(Banks.EBanks.getLogo("ALIPAY"));
            } else if ("BAK".equals(getData().getType())) {
                cardIdView.setText(getData().getCardId());
                nameView.setText(Banks.EBanks.getName(getData().getBankCode()));
                logo.setImageResource(Banks.EBanks.getLogo(getData().getBankCode()));
            } else if ("PHE".equals(getData().getType())) {
                cardIdView.setText(getData().getPhoneNum());
                nameView.setText(Banks.EBanks.getName("PHONE"));
                logo.setImageResource(Banks.EBanks.getLogo("PHONE"));
            }
            // Only one row shows the tick: the one whose pk equals currentPaymentId.
            if (currentPaymentId == getData().getPk()) {
                tickView.setVisibility(View.VISIBLE);
            } else {
                tickView.setVisibility(View.GONE);
            }
        }
    }
}
