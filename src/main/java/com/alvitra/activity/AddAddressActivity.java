/*
 * Lets the user create a new postal address, or edit or delete an existing one; a positive pk on
 * the address passed in the launching intent means an existing one. Four flags record whether
 * name, phone, region and detail are non-blank, and every change recomputes the save button's
 * enabled state from all four. Name, phone and detail update their flags through text watchers.
 * Region is filled only through onEvent(RegionModifiedEvent) after the region picker is opened.
 * Save, delete and both back paths post UpdateAddressListEvent and finish.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.event.UpdateAddressListEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Address;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Address being edited; never null after initData, and a pk above zero marks an existing
	 * server record.
	 */
	Address mAddress;
	EditText mNameView;
	EditText mPhoneNumView;
	TextView mRegionView;
	EditText mAddressView;
	Button mDeleteBtn;
	Button mSavaBtn;
	/**
	 * Per-field non-blank flags; the save button is enabled only when all four are true.
	 */
	boolean hasName;
	boolean hasPhone;
	boolean hasRegion;
	boolean hasAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_add_address);
		// initData must run first because initActionBar, initViews and bindData all read
		// mAddress's pk.
		initData();
		initActionBar();
		initViews();
		bindData();
	}
	
	private void initData() {
		// A missing extra falls back to an empty Address, which is treated as new unless its pk is
		// positive.
		mAddress = getIntent().getParcelableExtra("data");
		if (mAddress == null) {
			mAddress = new Address();
		}
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		// The title and the delete button's visibility both use pk > 0 as the edit-mode test.
		if (mAddress != null && mAddress.getPk()>0) {
			titleView.setText("修改地址");	
		} else {
			titleView.setText("新增地址");
		}
		findViewById(R.id.left).setOnClickListener(this);
	}
	
	private void initViews() {
		mRegionView = (TextView) findViewById(R.id.region_tv);
		mNameView = (EditText) findViewById(R.id.name_et);
		mPhoneNumView = (EditText) findViewById(R.id.phone_num_et);
		mAddressView = (EditText) findViewById(R.id.address_et);
		mSavaBtn = (Button) findViewById(R.id.save_btn);
		mDeleteBtn = (Button) findViewById(R.id.delete_btn);
		if (mAddress != null && mAddress.getPk() > 0) {
			mDeleteBtn.setVisibility(View.VISIBLE);
		} else {
			mDeleteBtn.setVisibility(View.GONE);
		}
		mSavaBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mNameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (StringUtil.isNotBlank(s)) {
					hasName=true;
				} else {
					hasName=false;
				}
				// Recomputed on every text change from all four flags, so clearing any one field
				// disables save again.
				mSavaBtn.setEnabled(hasRegion & hasPhone & hasAddress & hasName);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mPhoneNumView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (StringUtil.isNotBlank(s)) {
					hasPhone=true;
				} else {
					hasPhone=false;
				}
				mSavaBtn.setEnabled(hasRegion & hasPhone & hasAddress & hasName);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mAddressView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (StringUtil.isNotBlank(s)) {
					hasAddress=true;
				} else {
					hasAddress=false;
				}
				mSavaBtn.setEnabled(hasRegion & hasPhone & hasAddress & hasName);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		findViewById(R.id.region_layout).setOnClickListener(this);
	}
	
	private void bindData() {
		// Only an existing address is copied into the form. Each setText on an EditText fires its
		// text watcher, so hasName, hasPhone and hasAddress are set here too. The region view is a
		// plain TextView with no watcher, so its flag is set by hand.
		if (mAddress.getPk() > 0) {
			mNameView.setText(mAddress.getName());
			mPhoneNumView.setText(mAddress.getPhoneNum());
			mRegionView.setText(mAddress.getRegion());
			if(mRegionView.getText().length()>0){
			    hasRegion=true;
			    mRegionView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
			} else {
				hasRegion=false;
			}
			// Detail is set last, after hasRegion, so its watcher's recompute sees all four flags.
			// The name and phone watchers ran while hasRegion was still false and left save
			// disabled.
			mAddressView.setText(mAddress.getAddress());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// The back arrow and the hardware back key both set this flag and post a list refresh
			// before finishing; keep the two paths identical.
			Preference.setFlag("flag_4_add_address");
			eventBus.post(new UpdateAddressListEvent());
			finish();
			break;
		case R.id.region_layout:
			// The chosen region does not come back as an activity result; it is applied in
			// onEvent(RegionModifiedEvent).
			Intent intent = new Intent(AddAddressActivity.this, SelectRegionActivity.class);
			startActivity(intent);
			break;
		case R.id.save_btn:
			postSaveAddress();
			break;
		case R.id.delete_btn:
			KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
			dialogFragment.setMessage("确定删除？");
			dialogFragment.setPositiveButtonText("删除");
			dialogFragment.setLayoutId(R.layout.dialog_4_delete);
			dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Only the positive button sends the delete request; the negative listener
					// does nothing beyond the dialog's own dismissal.
					postDeleteAddress();
				}
			});
			dialogFragment.setNegativeButtonText("取消");
			dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialogFragment.setSupportCancel(false);
			MyHandlerManager.showDialog(
					myHandler,
					dialogFragment);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here replaces the default finish, so the flag and refresh event
		// are sent, as with the back arrow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Preference.setFlag("flag_4_add_address");
			eventBus.post(new UpdateAddressListEvent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void postSaveAddress() {
		
		// Phone format is checked only at save time; the watchers only require non-blank text.
		if (!StringUtil.isPhoneNum(mPhoneNumView.getText().toString())) {
			DialogUtil.showTipAlertDialog(this, "您输入的手机号不正确", "知道了");
		} else {
			// EDIT versus ADD follows the same pk test as the title. The pk also goes into the
			// path, so a new address with pk 0 posts to exchange/editaddress/0/.
			String type = null;		
			if (mAddress.getPk() > 0) {
				type = "EDIT";
			} else {
				type = "ADD";
			}
			KKHVolleyClient.newConnection(String.format("exchange/editaddress/%d/", mAddress.getPk()))
					.addParameter("type", type)
					.addParameter("doctor_id", DoctorProfile.getPK())
					.addParameter("name", mNameView.getText().toString())
					.addParameter("phone_num", mPhoneNumView.getText().toString())
					.addParameter("region", mRegionView.getText().toString())
					.addParameter("address_detail", mAddressView.getText().toString())
					.doPost(new KKHIOAgent(){

						@Override
						public void success(JSONObject json) {
							// Only success closes the screen. Failure is left to KKHIOAgent's
							// default handling, so the form stays open with its input.
							eventBus.post(new UpdateAddressListEvent());
							finish();
						}				
					});

		}
	}
	
	private void postDeleteAddress() {
		// Delete reuses the edit endpoint with type DEL. It is reachable only through the delete
		// button, which is visible only when pk > 0.
		KKHVolleyClient.newConnection(String.format("exchange/editaddress/%d/", mAddress.getPk()))
				.addParameter("type", "DEL")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.doPost(new KKHIOAgent(){
					@Override
					public void success(JSONObject json) {
						eventBus.post(new UpdateAddressListEvent());
						finish();
					}				
			});
	}
	
	public void onEvent(RegionModifiedEvent event) {
		// Blankness is tested on the trimmed region, but the untrimmed text is what gets
		// displayed.
		if(StringUtil.isNotBlank(event.getRegion().trim())) {
			mRegionView.setText(event.getRegion());
			// Black text marks the field as holding a real value; bindData does the same for a
			// loaded region.
			mRegionView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
			hasRegion=true;
		} else {
			hasRegion=false;
		}
		// Same four-flag check as in the text watchers.
		mSavaBtn.setEnabled(hasRegion & hasPhone & hasAddress & hasName);
	}

}
