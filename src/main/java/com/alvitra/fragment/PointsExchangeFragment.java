/*
 * Shows one points-mall item with an order form, enables the submit button only when the form is
 * complete, and posts the exchange to the server. The item and the prefill JSON arrive as fragment
 * arguments in onCreate. Views and text watchers are bound in onCreateView, and bindData fills the
 * views in onActivityCreated; after that the watchers recompute the button on every change. Items
 * whose isOnline() is true ask for a remark, others for a region and a street address, and the
 * same split decides which fields postExchange sends. The region comes from
 * ProvinceCityZoneFragment, which replaces this screen, and reaches the form through the view
 * handed to it or through a RegionModifiedEvent.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.event.UpdatePointsMallEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PointsMallItem;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsExchangeFragment extends BaseFragment{
	
	EditText nameEditText, phoneNumEditText, remarkEditText, addressDetailEditText;
	ImageView imageView;
	TextView itemNameTextView, itemPointsTextView, itemDescTextView, addressTextView;
	View remarkView, addressView;
	Button submitBtn;
	PointsMallItem pointsMallItem;
	JSONObject metaJson;
	/**
	 * Set only by the phone watcher and read by checkSubmitBtnEnable, so the regex is not rerun
	 * when other fields change.
	 */
	boolean isPhoneNumFitable;
	/**
	 * Region text carried over from the previous view when onCreateView runs again after the
	 * picker is popped; null on the first creation.
	 */
	String shownRegion;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same item is passed on under this key by gotoExchangeSuccessFragment.
		pointsMallItem = getArguments().getParcelable("OBJECT");
		try {
			// Supplies the prefill values name, phone, region and address that bindData reads; a
			// parse failure is only printed and leaves metaJson null.
			metaJson = new JSONObject(getArguments().getString("META_JSON_STR"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(myHandler.activity, 10);
		KeyboardHideManager.addClickableView(submitBtn, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_points_exchange, null);
		imageView = (ImageView)view.findViewById(R.id.item_img);
		itemNameTextView = (TextView)view.findViewById(R.id.item_name_show);
		itemPointsTextView = (TextView)view.findViewById(R.id.item_points_show);
		itemDescTextView = (TextView)view.findViewById(R.id.item_desc_show);
		nameEditText = (EditText)view.findViewById(R.id.full_name_edit);
		phoneNumEditText = (EditText)view.findViewById(R.id.phone_num_edit);
		remarkView = view.findViewById(R.id.remark_rl);
		remarkEditText = (EditText)view.findViewById(R.id.remark_edit);
		addressView = view.findViewById(R.id.address_rl);
		// The fragment instance outlives its view while the picker replaces it, so the old
		// TextView still holds the region chosen there; it has to be read before the field is
		// reassigned just below.
		if(addressTextView != null){
			shownRegion = addressTextView.getText().toString();
		}
		addressTextView = (TextView)view.findViewById(R.id.address_show);
		addressDetailEditText = (EditText)view.findViewById(R.id.address_detail_edit);
		submitBtn = (Button)view.findViewById(R.id.submit_btn);
		// Opens the region picker in place of this screen with a back-stack entry, so back returns
		// here and onCreateView runs again; the picker gets the current addressTextView to write
		// into.
		addressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProvinceCityZoneFragment fragment = new ProvinceCityZoneFragment();
				fragment.setAddressPCZ(addressTextView);
				getFragmentManager().beginTransaction()
					.replace(R.id.main, 
							 fragment)
					.addToBackStack(null)
					.commit();
				
			}
		});
		// Watchers are attached before bindData runs in onActivityCreated, so the prefill setText
		// calls already drive the button state.
		setListeners();
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}
	
	private void setListeners(){
		nameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkSubmitBtnEnable();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		phoneNumEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 11-digit mobile number starting with 1
				Pattern p = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                Matcher m = p.matcher(s);
                if (m.matches())
                {
                	isPhoneNumFitable = true;
                } 
                else{
                	isPhoneNumFitable = false;
                }
				checkSubmitBtnEnable();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		remarkEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkSubmitBtnEnable();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		addressDetailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkSubmitBtnEnable();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Exchange_Ok");
				postExchange();
			}
		});
	}
	
	/**
	 * Online items need a non-blank name, a matching phone and a non-blank remark; other items
	 * need name, phone, a non-blank region and address detail. With no item the button is left as
	 * it is.
	 */
	private void checkSubmitBtnEnable(){
		if(pointsMallItem != null){
			if(pointsMallItem.isOnline()){
				if(StringUtil.isNotBlank(nameEditText.getText().toString())&&
					isPhoneNumFitable&&
					StringUtil.isNotBlank(remarkEditText.getText().toString())){
					submitBtn.setEnabled(true);
				}
				else{
					submitBtn.setEnabled(false);
				}
			}
			else{
				if(StringUtil.isNotBlank(nameEditText.getText().toString())&&
					isPhoneNumFitable&&
					StringUtil.isNotBlank(addressTextView.getText().toString())&&
					StringUtil.isNotBlank(addressDetailEditText.getText().toString())){
					submitBtn.setEnabled(true);
				}
				else{
					submitBtn.setEnabled(false);
				}
			}
		}
		
	}
	
	private void bindData() {
		if(pointsMallItem != null){
			ImageManager.imageLoader(pointsMallItem.getThumbPicUrl(), imageView, R.drawable.default_profilepic);
			itemNameTextView.setText(pointsMallItem.getName());
			itemPointsTextView.setText(String.valueOf(pointsMallItem.getPoints()));
			itemDescTextView.setText(pointsMallItem.getDesc());
			nameEditText.setText(metaJson.optString("name"));
			phoneNumEditText.setText(metaJson.optString("phone"));
			// The remark section is shown for online items, and the region and address fields for
			// the others.
			if(pointsMallItem.isOnline()){
				remarkView.setVisibility(View.VISIBLE);
			}
			else{
				addressView.setVisibility(View.VISIBLE);
				addressDetailEditText.setVisibility(View.VISIBLE);
				// Prefill from the saved profile unless a region was already shown; these setText
				// calls fire the text watchers, so the button state is recomputed without user input.
				addressTextView.setText(shownRegion != null ? shownRegion : metaJson.optString("region"));
				addressDetailEditText.setText(metaJson.optString("address"));
			}
		}
	}
	
	/**
	 * Doctor and item keys are always sent, with name and phone as typed, then remark or region
	 * plus address, split by isOnline just as the enable check is.
	 */
	private void postExchange(){
		KKHVolleyClient client = KKHVolleyClient.newConnection("promotion/points/buy_item/");
		client.addParameter("doctor_pk", DoctorProfile.getPK());
		client.addParameter("item_pk", pointsMallItem.getPk());
		client.addParameter("name", nameEditText.getText().toString());
		client.addParameter("phone", phoneNumEditText.getText().toString());
		if(pointsMallItem.isOnline()){
			client.addParameter("remark", remarkEditText.getText().toString());
		}
		else{
			client.addParameter("region", addressTextView.getText().toString());
			client.addParameter("address", addressDetailEditText.getText().toString());
		}
		
		client.doPost(new KKHIOAgent(myHandler.activity, KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				gotoExchangeSuccessFragment();
			}
			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject jsonObject) {
				// The base agent handles the failure first; this method adds a dialog only for the
				// five listed codes and does nothing more for any other code.
				super.failure(isTimeout, errorCode,errorMsgToUser, jsonObject);
				KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
				alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
				alert.setSupportCancel(false);
				alert.setMessage(errorMsgToUser);
				if(errorCode == 4011||errorCode == 4012||errorCode == 4014||errorCode == 4015||errorCode == 4016){
					// 4015 finishes the whole host activity on confirm; the other listed codes
					// post UpdatePointsMallEvent and pop this screen, and 4011 is also logged to
					// analytics.
					if(errorCode == 4015){
						alert.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().finish();
							}
						});
					}
					else{
						if(errorCode == 4011){
							MobclickAgent.onEvent(myHandler.activity, "Exchange_Mall_Exchange_Ok_ItemOut_Popup");
						}
						alert.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								eventBus.post(new UpdatePointsMallEvent());
								getFragmentManager().popBackStack();
							}
						});
					}
					MyHandlerManager.showDialog(myHandler, alert);
				}
			}
		});
	}
	
	/**
	 * Replaces this form with the success screen under the tag POINTS_EXCHANGE_SUCCESS; the
	 * back-stack entry added here is the one the success screen's first popBackStack reverses.
	 */
	private void gotoExchangeSuccessFragment() {
		PointsExchangeSuccessFragment fragment = new PointsExchangeSuccessFragment();
		Bundle args = new Bundle();
		args.putParcelable("OBJECT", pointsMallItem);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction()
				.replace(R.id.main, fragment, "POINTS_EXCHANGE_SUCCESS")
				.addToBackStack(null).commit();
	}
	
	private void initActionBar() {
		getActivity().setTitle(R.string.exchange_for_present);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// INVISIBLE, unlike GONE, keeps the space of the right slot in the bar.
		rightView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Handles a newly chosen region by writing it into the current address view.
	 */
	public void onEvent(final RegionModifiedEvent event) {
		// Run on the UI thread, whichever thread delivered the event. Not posted to the view: while
		// the picker is shown that view is detached and a post to it would never run.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// addressTextView has no text watcher, so the enable check must be called by hand
				// after the region changes.
				addressTextView.setText(event.getRegion());
				checkSubmitBtnEnable();
			}
		});
	}
}
