/*
 * Shows one welfare promotion, picked by the PROMOTION_TYPE and PROMOTION_NAME arguments, and
 * loads its picture, title and detail text from the server. For the name-card and table-card types
 * it also loads the doctor's card application. Its button checks the shared DoctorProfile before
 * opening ApplyCardFragment. For the recruit type the button fetches and shows a QR code dialog,
 * and for any other type the button row is hidden. onCreate reads the arguments first, because
 * onCreateView, onActivityCreated and every request branch on mPromotionType.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DoctorDetailActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.QRCodeDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ApplyDocCard;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Promotion;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyWelfarePromotionFragment extends BaseFragment{
	
	ImageView mContentImage;
	TextView mTitleShow;
	TextView mTextShow;
	Button mActivityBtn;
	View mBtnView;
	
	/**
	 * Both are read from the fragment arguments in onCreate and are not changed afterwards.
	 */
	String mPromotionName;
	String mPromotionType;

	/**
	 * Set by getPromotionDetail's callback and read only by bindPromotionData, which runs right
	 * after it is assigned.
	 */
	Promotion promotion;
	/**
	 * Stays null until getDoctorCardDetail succeeds; it is handed as-is to ApplyCardFragment.
	 */
	ApplyDocCard mApplyDocCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle.
		mPromotionType = getArguments().getString("PROMOTION_TYPE");	
		mPromotionName =  getArguments().getString("PROMOTION_NAME");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_promotion, null);
		
		mContentImage = (ImageView) view.findViewById(R.id.content_img);	
		mTitleShow = (TextView) view.findViewById(R.id.title_show);
		mTextShow = (TextView) view.findViewById(R.id.text_show);
		
		mBtnView = view.findViewById(R.id.btn_rl);
		mActivityBtn = (Button) view.findViewById(R.id.activity_btn);
		mActivityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each card type logs its own analytics event and then runs the same profile
				// check; other types do nothing on click.
				if("apply_name_card_promotion".equals(mPromotionType) || "apply_table_card_promotion".equals(mPromotionType)){
					if("apply_table_card_promotion".equals(mPromotionType)){
						MobclickAgent.onEvent(myHandler.activity, "Apply_Desk_Card_Confirm");
					}else{
						MobclickAgent.onEvent(myHandler.activity, "Apply_Card_Confirm");
					}
					isFeatureAndClinicTimeFilled();
				}else if("recruit_patient_stage".equals(mPromotionType)){
					MobclickAgent.onEvent(myHandler.activity, "Recruit_Patient_My_QR");
					getWXQRPicUrl();
				}				
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// This runs after initActionBar, so for the card types it replaces the promotion-name
		// title with a fixed string resource.
		if("apply_name_card_promotion".equals(mPromotionType)||"apply_table_card_promotion".equals(mPromotionType)){
			if("apply_name_card_promotion".equals(mPromotionType)){
				getActivity().setTitle(R.string.apply_name_card);
			}else{
				getActivity().setTitle(R.string.apply_table_card);
			}
			mBtnView.setVisibility(View.VISIBLE);
			mActivityBtn.setText(R.string.apply_for_free);
			// Loads the existing card application so the button can be disabled if one is already
			// in progress.
			getDoctorCardDetail();
		}else if("recruit_patient_stage".equals(mPromotionType)){
			mBtnView.setVisibility(View.VISIBLE);
			mActivityBtn.setText(R.string.my_qr_code);
		}else{
			mBtnView.setVisibility(View.GONE);
		}
		// The promotion content is requested for every type, including those whose button row is
		// hidden.
		getPromotionDetail();
	}


	/**
	 * A blank name is taken to mean the profile is not loaded yet. In that case it fetches the
	 * profile and calls itself again from the callback; if the fetched name is still blank, it
	 * stops there.
	 */
	private void isFeatureAndClinicTimeFilled(){
		DoctorProfile profile = DoctorProfile.getInstance();
		if(StringUtil.isNotBlank(profile.getName())){
			// The prompt appears only when clinic times and feature are both missing; if either
			// one is filled in, the flow goes on to the apply form.
			if(profile.getClinicTimeList() == null || profile.getClinicTimeList().isEmpty()){
				if(StringUtil.isBlank(profile.getFeature())){
					// Neither clinic times nor feature filled in: ask the doctor to complete the profile first
					KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
					alert.setMessage(ResUtil.getStringRes(R.string.please_complete_feature_and_clinic_time));
					alert.setPositiveButtonText(ResUtil.getStringRes(R.string.go_to_complete));
					alert.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(),DoctorDetailActivity.class);
							intent.putExtra("DOCTOR_ID",DoctorProfile.getPK());
							startActivity(intent);
						}
					});
					alert.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
					alert.setNegativeButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.setSupportCancel(false);
					MyHandlerManager.showDialog(myHandler, alert);
					return;
				}
			}
			// Replaces the content of R.id.main and adds the transaction to the back stack, so
			// Back returns to this promotion.
			Fragment fragment = new ApplyCardFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("doc_card_detail", mApplyDocCard);
			bundle.putString("PROMOTION_TYPE", mPromotionType);
			fragment.setArguments(bundle);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.main, fragment).addToBackStack(null)
					.commit();
		}else{
			getDoctorProfile();
		}
	}
	
	private void getDoctorProfile() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/",DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getActivity(),
						2) {

					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile
								.getInstance();
						// Updates the shared singleton, so the recursive check then sees the
						// fetched name, clinic times and feature.
						doctor.set(json);
						if(StringUtil.isNotBlank(doctor.getName())){
							isFeatureAndClinicTimeFilled();
						}
					}
				});
	};
	
	private void getDoctorCardDetail(){
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/applycard/detail/",DoctorProfile.getPK()))
				.addParameter("category", "apply_name_card_promotion".equals(mPromotionType) ? 1 : 2)
				.doGet(new KKHIOAgent(getFragmentManager(),
									LoadingDialog.class) {
				@Override
				public void success(JSONObject json) {
					mApplyDocCard = new ApplyDocCard(json);
					// The status is compared against the enum constant's name. A match (INP) turns
					// the button into a disabled "applied" label, and any other status leaves it
					// enabled as "apply for free".
					if(ApplyDocCard.Status.INP.name().equals(mApplyDocCard.getStatus())){
						mActivityBtn.setText(R.string.applied);
						mActivityBtn.setEnabled(false);
					}
				}
		});
	}
	
	private void getWXQRPicUrl(){
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/wxqrpicurl/",DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(),
									LoadingDialog.class) {
				@Override
				public void success(JSONObject json) {
					// optString gives an empty string instead of throwing when the key is missing,
					// so the dialog is still shown.
					String qrUrl = json.optString("qr_url");
					QRCodeDialogFragment alert = new QRCodeDialogFragment();
					alert.setQrCodeUrl(qrUrl);
					MyHandlerManager.showDialog(myHandler, alert);
				}
		});
	}
	
	private void getPromotionDetail(){
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/promotions/%s/",DoctorProfile.getPK(),mPromotionType))
				.doGet(new KKHIOAgent(getFragmentManager(), null) {
					
					@Override
					public void success(JSONObject json) {
						promotion = new Promotion(json);
						bindPromotionData();
					}
		});
	}
	
	private void bindPromotionData(){
		int defaultImgId;
		if("apply_name_card_promotion".equals(mPromotionType)){
			defaultImgId = R.drawable.name_card_inner;
		}else if("apply_table_card_promotion".equals(mPromotionType)){
			defaultImgId = R.drawable.table_card_inner;
		}else{
			defaultImgId = R.drawable.welfare_other_inner;
		}
		
		// A remote picture is loaded with the generic welfare placeholder for every type; the
		// type-specific drawable is used only when no URL is given, and it is set as the
		// background.
		if(StringUtil.isNotBlank(promotion.getContentPicUrl())){
			ImageManager.imageLoader(promotion.getContentPicUrl(), mContentImage, R.drawable.welfare_other_inner);
	    }else{
	    	mContentImage.setBackgroundResource(defaultImgId);
	    }
		
		// A blank title hides its TextView rather than leaving an empty line.
		if(StringUtil.isNotBlank(promotion.getTitle())){
			mTitleShow.setText(promotion.getTitle());
		}else{
			mTitleShow.setVisibility(View.GONE);
		}
		
		mTextShow.setText(promotion.getDetail());
		
	}
	
	private void initActionBar() {
		getActivity().setTitle(mPromotionName);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the hosting activity instead of popping a fragment.
				myHandler.activity.finish();
			}
		});
	}

}
