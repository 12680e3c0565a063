/*
 * Shows the status of one patient transfer the current doctor has sent. A header shows the
 * patient's avatar, name and sex/age/region from the fragment arguments, and a list shows the
 * doctors the patient was sent to, filled from a GET request. onCreate reads the arguments,
 * onActivityCreated wires the action bar and click handlers and then sends the request, and
 * bindData fills the header and rows when the response arrives. bindData and each row's
 * prepareView share the isShowBtn flag: a received entry hides the transfer-again button and
 * switches the rows to received-style colours. The list is fetched again on an OK activity result
 * or an UpdateTransferSendDetailEvent.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MyPatientActivity;
import com.alvitra.activity.MyTransferActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.TransferDetailForMessageActivity;
import com.alvitra.activity.TransferDoctorDetailActivity;
import com.alvitra.activity.TransferDoctorsActivity;
import com.alvitra.activity.TransferPatientPreviewActivity;
import com.alvitra.activity.TransferSearchDoctorActivity;
import com.alvitra.event.UpdateTransferHistoryListEvent;
import com.alvitra.event.UpdateTransferSendDetailEvent;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Transfer;
import com.alvitra.model.Transfer.TransferSend;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class TransferSendFragment extends BaseListFragment {

	ScrollView mScrollLayout;
	View mPatientHeaderLayout;
	ImageView mAvatarImage;
	TextView mNameShow;
	TextView mSexAgeRegionShow;

	Button mTransferDoctorBtn;
	
	ListView mListView;
	
	static final int TRANSFER_DOCTOR_DETAIL = 101;
	
	/**
	 * bindData rebuilds these rows from the latest response, and mAdapter wraps this same
	 * collection, so clearing and refilling it changes what the list shows.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	/**
	 * mTransferPk forms the request path and is passed on when a row is opened.
	 */
	long mPatientPk;
	long mTransferPk;
	
	/**
	 * These header values come only from the arguments, never from the server response, and are
	 * forwarded unchanged when the patient is transferred again.
	 */
	String mName;
	String mHeaderPic;
	int mAge;
	String mRegion;
	String mSex;
	
	/**
	 * Starts true and is cleared by bindData when any entry has the RCV status; prepareView reads
	 * it to pick row colours, so it must be settled before the adapter draws the rows.
	 */
	boolean isShowBtn = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() returns null when no bundle was set, so this fragment must be created
		// with arguments.
		mPatientPk = getArguments().getLong("PATIENT_PK");
		mTransferPk = getArguments().getLong("PARAMS_TRANSFER_PK");
		
		mName = getArguments().getString("PARAMS_NAME");
		mHeaderPic = getArguments().getString("PARAMS_HEADER_PIC");
		// A missing PARAMS_AGE reads as 0, which bindData treats as no age.
		mAge = getArguments().getInt("PARAMS_AGE");
		mRegion = getArguments().getString("PARAMS_REGION");
		mSex = getArguments().getString("PARAMS_SEX");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views from onCreateView exist by now, so listeners are attached before the request
		// goes out.
		initActionBar();
		initView();
		getTransferDetail();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the transfer history list refresh when this screen goes away.
		eventBus.post(new UpdateTransferHistoryListEvent());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_transfer_send, null);
		
		mScrollLayout =  (ScrollView) view.findViewById(R.id.scroll_layout);
		mPatientHeaderLayout =  view.findViewById(R.id.patient_header_layout);
		mAvatarImage = (ImageView) view.findViewById(R.id.avatar);
		mNameShow = (TextView) view.findViewById(R.id.name_show);
		mSexAgeRegionShow = (TextView) view.findViewById(R.id.sex_age_region_show);
		mTransferDoctorBtn = (Button) view.findViewById(R.id.transfer_doctor_btn);
		mListView =  (ListView) view.findViewById(android.R.id.list);
		
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	
	private void initActionBar() {
		// The left arrow is looked up in the host activity's layout, not in this fragment's view.
		getActivity().setTitle(R.string.transfer_status);
		
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				killActivityAndBackToMyTransfer();
			}
		});
	}

	/**
	 * Finishes each transfer-flow activity still held in its class's static reference and clears
	 * that reference, so the back arrow lands on the transfer list instead of stepping back
	 * through the flow.
	 */
	private void killActivityAndBackToMyTransfer() {
		if (TransferDoctorDetailActivity.getActivity() != null) {
			TransferDoctorDetailActivity.getActivity().finish();
			TransferDoctorDetailActivity.setActivity(null);
		}
		
		if (TransferDoctorsActivity.getActivity() != null) {
			TransferDoctorsActivity.getActivity().finish();
			TransferDoctorsActivity.setActivity(null);
		}
		
		if (TransferPatientPreviewActivity.getActivity() != null) {
			TransferPatientPreviewActivity.getActivity().finish();
			TransferPatientPreviewActivity.setActivity(null);
		}
		
		if (TransferSearchDoctorActivity.getActivity() != null) {
			TransferSearchDoctorActivity.getActivity().finish();
			TransferSearchDoctorActivity.setActivity(null);
		}
		
		if (ConversationDetailActivity.getActivity() != null) {
			ConversationDetailActivity.getActivity().finish();
			ConversationDetailActivity.setActivity(null);
		}
		
		if (PatientDetailActivity.getActivity() != null) {
			PatientDetailActivity.getActivity().finish();
			PatientDetailActivity.setActivity(null);
		}
		
		if (MyPatientActivity.getActivity() != null) {
			MyPatientActivity.getActivity().finish();
			MyPatientActivity.setActivity(null);
		}
		
	    // A new MyTransferActivity is started only when none is recorded; otherwise finishing this
	    // activity uncovers the existing one.
	    if (MyTransferActivity.getActivity() == null) {
			Intent intent = new Intent(getActivity(), MyTransferActivity.class);
			startActivity(intent);
		}
	    getActivity().finish();
	}

	private void initView() {
		mPatientHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Transfer_Patient_Detail_Clicked");
				Intent intent = new Intent(getActivity(), TransferPatientPreviewActivity.class);
				intent.putExtra("PATIENT_PK", mPatientPk);
				intent.putExtra("PARAMS_HAS_TRANSFER", true);
				startActivity(intent);
			}
		});
		
		mTransferDoctorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Transfer_Search_Doctor_Again_Clicked");
				// The search screen gets the same patient data the header shows, plus
				// PARAMS_TRANSFER_AGAIN set to true.
				Intent intent = new Intent(getActivity(), TransferSearchDoctorActivity.class);
				intent.putExtra("PATIENT_PK", mPatientPk);
				intent.putExtra("PARAMS_NAME", mName);
				intent.putExtra("PARAMS_HEADER_PIC", mHeaderPic);
				intent.putExtra("PARAMS_AGE", mAge);
				intent.putExtra("PARAMS_REGION", mRegion);
				intent.putExtra("PARAMS_SEX", mSex);
				intent.putExtra("PARAMS_TRANSFER_AGAIN", true);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each item's data is the TransferSend it was built from in bindData, so the position maps
		// straight back to its entry.
		TransferSend transferSend = (TransferSend) mItems.getItem(position).getData();
		// Calls transferRead with the transfer key and the entry key before the detail screen
		// opens.
		KKHHttpRepository.transferRead(mTransferPk, transferSend.getPk());
		MobclickAgent.onEvent(myHandler.activity, "My_Transfer_Transfer_View_Doctor_Note_Clicked");
		
		Intent intent = new Intent(getActivity(), TransferDetailForMessageActivity.class);
		intent.putExtra("DOCTOR_ID", transferSend.getPk());
		intent.putExtra("transfer_pk", mTransferPk);
		intent.putExtra("transfer_type", "patient_transfer");
		startActivity(intent);
		// The badge is hidden on the tapped row's view at once instead of by rebuilding the list.
		v.findViewById(R.id.badge_dot).setVisibility(View.GONE);
	}
	
	private void getTransferDetail() {
		// Requests doctors/{doctor pk}/patient_transfer/{transfer pk}/; for example, doctor 12 and
		// transfer 345 give doctors/12/patient_transfer/345/. On success the JSON body becomes a
		// TransferSend whose list feeds bindData.
		KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/%d/", DoctorProfile.getPK(), mTransferPk)).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			public void success(JSONObject result) {
				TransferSend mTransferSend = new TransferSend(result);
				bindData(mTransferSend);
			}
		});
	}
	
	private void bindData(TransferSend mTransferSend) {
		// The third argument is a circular image drawn from the name, used as the fallback avatar.
		ImageManager.imageLoader(mHeaderPic, mAvatarImage, BitmapUtil.createCircularImageByName(mName, mAvatarImage));
		
		if (StringUtil.isNotBlank(mName)) {
			mNameShow.setText(mName);
		}
		// Each missing part becomes an empty string but the spaces stay; for example, a blank sex,
		// age 30 and a blank region give " 30岁 ".
		mSexAgeRegionShow.setText(
				String.format("%s %s %s", 
						StringUtil.isNotBlank(mSex) ? mSex : "", 
					    mAge == 0 ? "" : mAge + "岁", 
					    StringUtil.isNotBlank(mRegion) ? mRegion : ""));
		// The line is hidden only when all three parts are empty.
		if (!StringUtil.isNotBlank(mSex) && mAge == 0 && !StringUtil.isNotBlank(mRegion)) {
			mSexAgeRegionShow.setVisibility(View.GONE);
		}
		else {
			mSexAgeRegionShow.setVisibility(View.VISIBLE);
		}
		
		// Clearing first keeps a refetch from appending duplicate rows.
		mItems.clear();
		for (TransferSend transferSend : mTransferSend.getTransferSendList()) {
			// once a doctor has received the patient, transferring again is no longer offered
			if (Transfer.TransferType.RCV.name().equals(transferSend.getStatus())) {
				isShowBtn = false;
			}
			mItems.addItem(new TransferSendItem(transferSend));
		}
		
		// The adapter is set only after the rows and isShowBtn are final, so the rows are drawn
		// with the right colouring.
		setListAdapter(mAdapter);
		
		if (isShowBtn) {
			mTransferDoctorBtn.setVisibility(View.VISIBLE);
		}
		else {
			mTransferDoctorBtn.setVisibility(View.GONE);
		}
		
		// Each bind returns the scroll view to the top.
		scrollToTop();
	}
	
	private void scrollToTop() {
		mScrollLayout.smoothScrollTo(0, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			getTransferDetail();
		}
	}
	
	private class TransferSendItem extends GenericListItem<TransferSend> {
		static final int LAYOUT = R.layout.item_transfer_send;
		
		public TransferSendItem(TransferSend transferSend) {
			super(transferSend, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			
			TransferSend transferSend = (TransferSend) getData();
			
			View outLayout = view.findViewById(R.id.out_layout);
			ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar);
			ImageView badgeDotImage = (ImageView) view.findViewById(R.id.badge_dot);
			TextView nameShow = (TextView) view.findViewById(R.id.name_show);
			TextView titleShow = (TextView) view.findViewById(R.id.title_show);
			TextView dateShow = (TextView) view.findViewById(R.id.date_show);
			TextView statusDescShow = (TextView) view.findViewById(R.id.status_desc_show);
			TextView giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);
			
			// Gift text, background and status colour are reset on every bind, so a reused row
			// view keeps nothing from another entry.
			giftAmountShow.setVisibility(View.GONE);
			
			ImageManager.imageLoader(transferSend.getHeaderUrl(), avatarImage, BitmapUtil.createCircularImageByName(transferSend.getName(), avatarImage));
			
			// The dot shows when the entry is unread or has a new message.
			if (transferSend.isUnread() || transferSend.isHasNewMessage()) {
				badgeDotImage.setVisibility(View.VISIBLE);
			}
			else {
				badgeDotImage.setVisibility(View.GONE);
			}
			nameShow.setText(transferSend.getName());
			titleShow.setText(transferSend.getTitleMed());
			dateShow.setText(DateTimeUtil.convertTimeForArticle(transferSend.getTs()));
			statusDescShow.setText(transferSend.getStatusDesc());
			
			outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
			statusDescShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			
			// Once some doctor has received the patient, the received entry's status turns green
			// and shows the gift count when above zero; for example, 3 shows 赚到3个苹果. Every other
			// entry is greyed out.
			if (!isShowBtn) {
				if (Transfer.TransferType.RCV.name().equals(transferSend.getStatus())) {
					statusDescShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
					if (transferSend.getGiftAmount() > 0) {
						giftAmountShow.setText(String.format("赚到%d个苹果", transferSend.getGiftAmount()));
						giftAmountShow.setVisibility(View.VISIBLE);
					}
				}
				else {
					outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.gray_f8));
				}
			}
			else {
				// While no entry is received, only declined (DCL) entries are greyed.
				if (Transfer.TransferType.DCL.name().equals(transferSend.getStatus())) {
					outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.gray_f8));
				}
			}
		}
	}
	
	/**
	 * Fetches the detail again when an UpdateTransferSendDetailEvent is delivered to this
	 * subscriber method.
	 */
	public void onEvent(UpdateTransferSendDetailEvent event) {
		getTransferDetail();
	}
}
