/*
 * Lists the phone numbers bound to the current doctor's account, leaving out the one stored
 * locally, and lets the user remove them or start binding a new one. onActivityCreated first sets
 * up the action bar, which assigns mRightView, and then requests the list; bindData relies on
 * mRightView, so that order matters. Each load clears mItems and rebuilds it, always ending with a
 * null-data row that opens BindNewPhoneNumFragment when tapped. The edit button toggles isEditing,
 * which prepareView reads to show delete icons. A confirmed delete posts to the server and then
 * reloads the list.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfoFragment extends BaseListFragment {

	/**
	 * The activity's right action-bar text button, assigned in initActionBar. bindData shows it
	 * only when at least one other number is bound.
	 */
	TextView mRightView;
	/**
	 * Starts false. The right button flips it, and every row reads it in prepareView.
	 */
	boolean isEditing;
	/**
	 * Rows behind mAdapter. The adapter wraps this same collection, so rebuilding it changes what
	 * the list shows.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	TextView mCurrentPhoneNumTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_account_info, null);
		mCurrentPhoneNumTextView = (TextView) view.findViewById(R.id.current_phone_num_show);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		
		// Runs after initActionBar because bindData uses mRightView.
		getBoundPhoneNums();
	}
	
	private void getBoundPhoneNums() {
		// Builds the path from the doctor's primary key; key 42 gives
		// doctors/42/doctor_bound_info/.
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_bound_info/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				bindData(json);
			}
			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject jsonObject) {
				// Runs the base failure handling, then binds an empty object so the current number
				// and the add row still appear.
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				bindData(new JSONObject());
			}
		});
	}
	
	private void bindData(JSONObject json) {
		// The locally stored number is shown on its own, with an empty default when none is saved.
		mCurrentPhoneNumTextView.setText(Preference.getString("phone_num", ""));
		mItems.clear();
		JSONArray array = json.optJSONArray("bound_account_list");
		// A missing or empty array leaves only the add row.
		if (array == null || array.length() == 0) {
		
		} else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// Skips the entry that matches the stored number, since that number is already
				// shown above the list. With stored number A and entries A and B, only B becomes a
				// row.
				if (!o.optString("account_num").equals(Preference.getString("phone_num", ""))) {
					mItems.addItem(new PhoneNumItem(o));
				}
			}
		}
		// Checked before the add row is appended, so the edit button appears only when there is at
		// least one removable number.
		if (mItems.count() != 0) {
			mRightView.setVisibility(View.VISIBLE);
		} else {
			mRightView.setVisibility(View.GONE);
		}
		// The null-data row always comes last and serves as the bind-new-number entry.
		mItems.addItem(new PhoneNumItem(null));
		// Re-setting the adapter refreshes the list after the rebuild.
		setListAdapter(mAdapter);
	}
	
	/**
	 * One list row. Its data is a bound-account JSON object, or null for the add row.
	 */
	class PhoneNumItem extends GenericListItem<JSONObject> {

		static final int LAYOUT = R.layout.phone_num_item;
		public PhoneNumItem(JSONObject o) {
			super(o, LAYOUT, false);
		}
		
		@Override
		public boolean isInteractive() {
			return false;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			ImageView actionImage = (ImageView) view.findViewById(R.id.action_img);
			TextView phoneNumView = (TextView) view.findViewById(R.id.phone_num_show);
			View dividerView= view.findViewById(R.id.divider);
			// Account rows get a hidden delete icon, black text and a divider. The add row gets a
			// visible add icon, green prompt text and no divider.
			if (getData() != null ) {
				actionImage.setImageResource(R.drawable.delete_patient);
				actionImage.setVisibility(View.GONE);
				phoneNumView.setText(getData().optString("account_num"));
				phoneNumView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
				dividerView.setVisibility(View.VISIBLE);
			} else {
				actionImage.setImageResource(R.drawable.add_patient);
				actionImage.setVisibility(View.VISIBLE);
				phoneNumView.setText(R.string.bind_new_phone_num);
				phoneNumView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
				dividerView.setVisibility(View.GONE);
			}
			// Edit mode only ever reveals the icon. Each bind first resets visibility in the
			// branch above, so leaving edit mode hides the icons again.
			if (isEditing) {
				actionImage.setVisibility(View.VISIBLE);
			} 
			actionImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only account rows react; tapping the add row's icon does nothing here.
					if (getData() != null ) {
						KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
						alert.setMessage(ResUtil.getStringRes(R.string.sure_to_delete_this_phone_num));
						alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
						alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
						alert.setPositiveButton(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletePhoneNum();
							}
						});
						alert.setNegativeButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						alert.setSupportCancel(false);
						MyHandlerManager.showDialog(myHandler, alert);
					}
				}
			});
		}
		
		private void deletePhoneNum() {
			// Deletes by the entry's pk, so doctor 42 and pk 7 give
			// doctors/42/doctor_bound_info/7/delete/. The request uses the CENTER_LOADING mode,
			// and success reloads the whole list.
			KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_bound_info/%d/delete/", DoctorProfile.getPK(), getData().optLong("pk"))).doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
				@Override
				public void success(JSONObject json) {
					getBoundPhoneNums();
				}
			});
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only the null-data add row navigates; tapping an account row does nothing.
		if (mItems.getItem(position).getData() == null) {
			MobclickAgent.onEvent(myHandler.activity, "Account_Num_New");
			// Replaces the main container with the binding screen and adds it to the back stack,
			// so back returns here.
			getFragmentManager().beginTransaction().replace(R.id.main, new BindNewPhoneNumFragment()).addToBackStack(null).commit();
		}
	}
	
	private void initActionBar() {
		getActivity().setTitle(R.string.account_info);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setEnabled(true);
		// Stays hidden until bindData finds a removable number.
		mRightView.setVisibility(View.GONE);
		
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		setCurrentMode();
		
		
	}
	
	private void setCurrentMode() {
		// The label reads finish while editing and edit otherwise.
		mRightView.setText(isEditing? R.string.finish : R.string.edit);
		mRightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap flips the mode, logs an analytics event for entering or leaving it, and
				// relabels the button.
				isEditing = !isEditing;
				if (isEditing) {
					MobclickAgent.onEvent(myHandler.activity, "Account_Num_Edit");
				} else {
					MobclickAgent.onEvent(myHandler.activity, "Account_Num_Save");
				}
				mRightView.setText(isEditing? R.string.finish : R.string.edit);
				// Rebinds all rows so prepareView shows or hides the delete icons for the new
				// mode.
				mAdapter.notifyDataSetChanged();
			}
		});
	}
}
