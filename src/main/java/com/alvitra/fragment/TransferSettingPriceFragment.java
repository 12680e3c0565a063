/*
 * Lets the doctor choose how many apples to offer for a patient transfer, either from a preset
 * list or by typing a custom number. selectedPrice holds the chosen preset and is -1 when the
 * arguments give none. isItemSelected tells whether a preset is chosen, and bindData rebuilds the
 * rows, setting it when a preset matches. The back arrow and NoDataSelectedEvent both go through
 * setStatus, which leaves only when some price is set. onDestroy then posts the chosen value in an
 * UpdatePatientTransferPriceEvent.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.NoDataSelectedEvent;
import com.alvitra.event.UpdatePatientTransferPriceEvent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.Gift;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

public class TransferSettingPriceFragment extends BaseListFragment {

	/**
	 * Set to 0 while the custom field has text, so no preset row shows its tick.
	 */
	int selectedPrice;
	
	EditText mUserDefinedEdit;
	ImageView mUserDefinedTickImage;
	
	boolean isItemSelected;
	
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	/**
	 * Lets the first bindData attach the adapter, while later calls only notify it.
	 */
	boolean isFirstTimeBindData = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedPrice = getArguments().getInt("SELECTED_PRICE", -1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_patient_transfer_price_setting, null);
		
		mUserDefinedTickImage = (ImageView) view.findViewById(R.id.user_defined_tick_img);
		mUserDefinedEdit = (EditText) view.findViewById(R.id.user_defined_edit);
		
		mUserDefinedEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a non-empty custom field selects it again, clearing the preset choice
				// and its tick.
				if (StringUtil.isNotBlank(mUserDefinedEdit.getText().toString())) {
					selectedPrice = 0;
					mUserDefinedTickImage.setVisibility(View.VISIBLE);
					isItemSelected = false;
					bindData();
				}
			}
		});
		
		mUserDefinedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					MobclickAgent.onEvent(myHandler.activity, "Services_Transfer_Apple_Edit");
				}
			}
		});
		
		mUserDefinedEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard on Done; returning false leaves the editor's default Done
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					KeyboardHideManager.hideSoftInput(getActivity());
					return false;
				}
				return false;
			}
		});
		
		mUserDefinedEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-blank text takes over from a preset. Clearing the text only hides the
				// custom tick and leaves isItemSelected false, so setStatus would then ask for a
				// price.
				if (StringUtil.isNotBlank(s.toString())) {
					selectedPrice = 0;
					mUserDefinedTickImage.setVisibility(View.VISIBLE);
					isItemSelected = false;
					bindData();
				}
				else {
					mUserDefinedTickImage.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		
		mUserDefinedEdit.requestFocus();
		
		bindData();
		// Must follow the first bindData so the adapter is attached once, and must come before
		// setText below, whose text listener calls bindData again.
		isFirstTimeBindData = false;
		
		// a preset price that is not in the list goes into the custom field
		if (!isItemSelected) {
			// For example, SELECTED_PRICE 7 with no preset of 7 puts "7" in the field; the text
			// listener then sets selectedPrice to 0 and isItemSelected to false.
			if (selectedPrice != -1) {
				mUserDefinedEdit.setText(String.valueOf(selectedPrice));
				mUserDefinedEdit.setSelection(mUserDefinedEdit.getText().length());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
	}
	
	private void bindData() {
		int[] prices_for_patient_transfer = Gift.getArrayResource(Gift.ResourceType.TRANSFER);
		mItems.clear();
		for (int i=0; i<prices_for_patient_transfer.length; i++) {
			// isItemSelected is only set here, never cleared; callers clear it first when the
			// custom field takes over.
			if (prices_for_patient_transfer[i] == selectedPrice){
				isItemSelected = true;
			}
			mItems.addItem(new PriceItem(prices_for_patient_transfer[i]));
		}
		
		if (isFirstTimeBindData) {
			setListAdapter(mAdapter);
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
		
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.gift_amount_willing_to_send);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatus();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A chosen preset wins over custom text; the custom text is parsed as a decimal integer.
		if (isItemSelected) {
			eventBus.post(new UpdatePatientTransferPriceEvent(selectedPrice));
		}
		else {
			if (StringUtil.isNotBlank(mUserDefinedEdit.getText().toString())) {
				eventBus.post(new UpdatePatientTransferPriceEvent(Integer.parseInt(mUserDefinedEdit.getText().toString())));
			}
		}
	}
	
	public void onEvent(NoDataSelectedEvent event) {
		setStatus();
	}
	
	private void setStatus() {
		// Leaving is allowed only with a preset or non-blank custom text; otherwise a
		// non-cancelable alert asks for a price and the screen stays.
		if (isItemSelected || StringUtil.isNotBlank(mUserDefinedEdit.getText().toString())) {
			getFragmentManager().popBackStack();
		}
		else {
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			alert.setMessage(ResUtil.getStringRes(R.string.please_set_the_price));
			alert.setPositiveButtonText(ResUtil.getStringRes(R.string.ok));
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alert.setSupportCancel(false);
			MyHandlerManager.showDialog(myHandler, alert);
		}
	}
	
	private class PriceItem extends GenericListItem<Integer> {
		static final int LAYOUT = R.layout.virtual_patient_price_item;
		
		public PriceItem(int price) {
			super(price, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			
			ImageView appleImage = (ImageView) view.findViewById(R.id.apple_img);
			TextView priceView = (TextView) view.findViewById(R.id.price_show);
			ImageView tickImage = (ImageView) view.findViewById(R.id.tick_img);
			
			appleImage.setVisibility(View.VISIBLE);
			
			priceView.setText(String.format(ResUtil.getStringRes(R.string.apple_count), getData()));
			
			// Only the row equal to selectedPrice shows its tick.
			if ((int)getData() == selectedPrice) {
				tickImage.setVisibility(View.VISIBLE);
			}
			else {
				tickImage.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MobclickAgent.onEvent(myHandler.activity, "Services_Transfer_Apple_Choose");
		// The item's data is the preset value. The custom text stays in the field, but onDestroy
		// prefers the preset while isItemSelected is true.
		selectedPrice = (int) mItems.getItem(position).getData();
		
		isItemSelected = true;
		
		mUserDefinedTickImage.setVisibility(View.INVISIBLE);
		
		bindData();
	}
}
