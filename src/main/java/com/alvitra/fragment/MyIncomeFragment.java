/*
 * Shows the doctor's income screen: total historic earnings, apple gift balance, cash balance, and
 * a cash button whose route depends on membership level and white-list status. Once the activity
 * exists, the screen shows spinners and requests the doctor record from the server. It stores the
 * reply in the shared DoctorProfile singleton and then binds every view from that singleton.
 * Tapping the income area, or passing IS_GO_TO_INCOME_DETAIL in the arguments, pushes
 * GiftDetailFragment into the same R.id.main container on the back stack, so back returns here.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Income;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyIncomeFragment extends BaseFragment implements View.OnClickListener {

	ImageView mTotalEarningLoadingImg;
	ImageView mTotalAppleAmountLoadingImg;
	TextView mTotalEarningTextView;
	TextView mAppleAmountTextView;
	TextView mAppleValueTextView;
	TextView mCashTipsTextView;
	Button mCashBtn;
	RelativeLayout mMyIncomeLayout;
	
	/**
	 * Read from the IS_GO_TO_INCOME_DETAIL argument; when true the detail screen opens as soon as
	 * the fragment is created.
	 */
	boolean isGoToIncomeDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isGoToIncomeDetail = getArguments().getBoolean("IS_GO_TO_INCOME_DETAIL");
			// Acts only on a fresh creation: after recreation savedInstanceState is non-null and
			// the fragment manager restores the back stack, so pushing GiftDetailFragment again
			// would stack a second copy.
			if (isGoToIncomeDetail && savedInstanceState == null)
				goToIncomeDetail();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_income, null);
		mTotalEarningTextView = (TextView)view.findViewById(R.id.total_earning_show);
		mAppleAmountTextView = (TextView)view.findViewById(R.id.apple_amount_show);
		mAppleValueTextView = (TextView)view.findViewById(R.id.apple_value_show);
		mCashTipsTextView = (TextView)view.findViewById(R.id.cash_tips);
		mCashBtn = (Button)view.findViewById(R.id.cash_btn);
		mMyIncomeLayout = (RelativeLayout) view.findViewById(R.id.my_income);
		mTotalEarningLoadingImg = (ImageView)view.findViewById(R.id.total_earning_loading_img);
		mTotalAppleAmountLoadingImg = (ImageView)view.findViewById(R.id.total_apple_amount_loading_img);
		
		// Gates cash withdrawal: a profile whose membership level is not SNR gets a confirm dialog
		// instead of a cash screen, and only SNR continues to the white-list check below.
		mCashBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Profile_My_Payment_Methods");
				if (!DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())) {
					// Sent with both dialog button events, so analytics can tell which function
					// raised the limit dialog.
					final Map<String, String> params = new HashMap<String, String>();
					params.put("function", "income");
					KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
					alert.setMessage("这个功能需要高级验证后才可以享用。立刻完善验证资料？");
					alert.setNegativeButtonText("取消");
					alert.setNegativeButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MobclickAgent.onEvent(myHandler.activity, "Register_Function_Limit_Cancel", params);
						}
					});
					alert.setPositiveButtonText("立刻完善");
					alert.setPositiveButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MobclickAgent.onEvent(myHandler.activity, "Register_Function_Limit_Update", params);
							Intent intent = new Intent(getActivity(), UploadVerifyDataActivity.class);
							startActivity(intent);
							// Finishes the hosting activity after launching verification, so back
							// from the verification screen does not land here.
							getActivity().finish();
						}
					});
					alert.setSupportCancel(true);
			    	getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
					return;
				}
				// White-listed doctors go to CustomCashFragment and others to CashMethodFragment,
				// matching the button text and tips set in bindData.
				if (DoctorProfile.getInstance().isInWhiteList())
					getFragmentManager().beginTransaction().replace(R.id.main, new CustomCashFragment()).addToBackStack(null).commit();
				else
					getFragmentManager().beginTransaction().replace(R.id.main, new CashMethodFragment()).addToBackStack(null).commit();
			}
		});
		
		mMyIncomeLayout.setOnClickListener(this);
		
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Spinners start before the request; this needs the views found in onCreateView, which
		// runs before onActivityCreated.
		setLoading(false);
		getDoctorProfile();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_income:
			MobclickAgent.onEvent(myHandler.activity,"Profile_My_Income_Detail");
			goToIncomeDetail();
			break;
			
		default:
			break;
		}
	}
	
    /**
     * Shows the loading indicators while the data is requested, hides them once it is there.
     * @param hasLoaded whether the data has been loaded
     */
    private void setLoading(boolean hasLoaded) {
    	// false shows the two rotating images in place of the earnings and apple text views; true
    	// reverses that and stops the rotation. One Animation instance drives both images.
    	if (hasLoaded == false) {  // no data yet, show loading
    		mTotalEarningLoadingImg.setVisibility(View.VISIBLE);
    		mTotalAppleAmountLoadingImg.setVisibility(View.VISIBLE);
    		mTotalEarningTextView.setVisibility(View.GONE);
    		mAppleAmountTextView.setVisibility(View.GONE);
    		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
    		mTotalEarningLoadingImg.startAnimation(anim);
    		mTotalAppleAmountLoadingImg.startAnimation(anim);
    	} else {  // data is there, show it and hide loading
    		mTotalEarningLoadingImg.setVisibility(View.GONE);
    		mTotalAppleAmountLoadingImg.setVisibility(View.GONE);
    		mTotalEarningTextView.setVisibility(View.VISIBLE);
    		mAppleAmountTextView.setVisibility(View.VISIBLE);
    		mTotalEarningLoadingImg.clearAnimation();
    		mTotalAppleAmountLoadingImg.clearAnimation();
    	}
    }
    
    private void goToIncomeDetail() {
    	this.getFragmentManager().beginTransaction().replace(R.id.main, new GiftDetailFragment()).addToBackStack(null).commit();
    }
    
    void getDoctorProfile() {
		final KKHVolleyClient connection = KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()));
		connection.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				DoctorProfile doctorProfile = DoctorProfile.getInstance();
				// Updates the shared singleton first, because bindData reads everything from
				// DoctorProfile.getInstance() rather than from this json.
				doctorProfile.set(json);
				bindData();
			}
			
			@Override
			public void failure(boolean fromOffline, int errorStatus, String errorString, JSONObject json) {
				super.failure(fromOffline, errorStatus, errorString, json);
				// On failure the spinners are still swapped for the text views, which keep
				// whatever text they already had.
				setLoading(true);  // hide loading if the request failed
			}
		});
    }
    
    void bindData() {
    	setLoading(true); // hide loading
    	// total earnings
    	final DoctorProfile doctor = DoctorProfile.getInstance();
    	if (doctor != null) {
    		Income income = doctor.getIncome();
    		if (income != null) {
    			Map<String, Income> incomeMap = income.getIncomeMap();
    			if (incomeMap != null) {
    				// historic total earnings
    				Income incomeHistory = incomeMap.get("history_total");
    				if (incomeHistory != null)
    					mTotalEarningTextView.setText(String.format("\u00a5%s", incomeHistory.getAmount()));
    				else 
    					mTotalEarningTextView.setText("\u00a50");
    			}
    		} else {
    			mTotalEarningTextView.setText("\u00a50");
    		}
    	}
    	// apple balance
    	if (doctor.getGiftBalance() >= 10000)
    		mAppleAmountTextView.setText("(" + doctor.getGiftBalance() / 10000.0 +"万个苹果)" );
    	else
    		mAppleAmountTextView.setText("(" + doctor.getGiftBalance() + "个苹果)" );
    	changeTextSize(mAppleValueTextView, String.format("%s 元", doctor.getCashBalance()));
    	// Mirrors the routing of the cash button: white-listed doctors see the plain cash label
    	// and no tips, others see the method-choice label and a tip formatted with the value 50.
    	if (doctor.isInWhiteList()) {
    		mCashTipsTextView.setVisibility(View.GONE);
    		mCashBtn.setText(R.string.cash);
    	} else {
    		mCashTipsTextView.setText(String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit_min), 50));
    		mCashTipsTextView.setVisibility(View.VISIBLE);
    		mCashBtn.setText(R.string.select_cash_method);
    	}
    }
    
    /**
     * Enlarges every character except the last to 2.25 times its size; for "12.5 元" (length 6) the
     * span covers indices 0 to 5, so the number and the space grow while the trailing unit stays
     * normal.
     */
    private void changeTextSize(TextView view, String str) {
    	Spannable span = new SpannableString(str);
    	span.setSpan(new RelativeSizeSpan(2.25f), 0, str.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	view.setText(span);
    }
    
    private void initActionBar() {
		// Title and action-bar buttons belong to the hosting activity, so they are reached through
		// getActivity(); the left button returns a result via MyHandlerManager and the right one
		// is hidden.
		getActivity().setTitle(ResUtil.getStringRes(R.string.my_income));
		ImageView left = (ImageView) getActivity().findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyHandlerManager.finishActivityReturnResult(myHandler);
			}
		});
		getActivity().findViewById(R.id.right).setVisibility(View.GONE);
	}
}
