/*
 * Lets the user choose a category for a clinic time slot, from a preset list or a free-text field.
 * The slot description and current category come in as arguments. bindData rebuilds one row per
 * preset and ticks the row matching the category. Tapping a row, or leaving through the header's
 * left view, posts an UpdateTimesLotEvent and closes the activity. The text field's focus drives a
 * separate tick for the custom choice.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateTimesLotEvent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.TimesLot;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

public class TimesLotDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	ListView mListView;
	/**
	 * Preset category labels; a row's list position equals its index here.
	 */
	String[] categorys = ResUtil.getStringArray(R.array.categorys);
    String mTimeLotDesc;
    String mCategoryDesc;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	EditText mCustomTimesLotDescEdit;
	ImageView mTicks4UserDefine;
	/**
	 * Checked by the focus listener but never assigned in this class, so it keeps its default of
	 * false.
	 */
	boolean mIsClickCustom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeLotDesc = getArguments().getString("timesLot_desc");
        mCategoryDesc = getArguments().getString("category_desc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_timeslot_detail, null);
        mListView = (ListView) view.findViewById(R.id.list);
		mCustomTimesLotDescEdit = (EditText) view.findViewById(R.id.custom_timesLotDesc);
		mTicks4UserDefine = (ImageView) view.findViewById(R.id.tick_options_4_user_define);
        mListView.setOnItemClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
		// A category that matches no preset (position -1) is treated as custom text: it is put in
		// the field with the cursor at its end.
		if(-1 == ClinicTime.getCategoryPosition(mCategoryDesc)){
			mCustomTimesLotDescEdit.setText(mCategoryDesc);
			mCustomTimesLotDescEdit.setSelection(mCategoryDesc.length());
		}
		mCustomTimesLotDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus rebuilds the list against an empty description and shows the
				// custom tick; losing focus hides that tick.
				if(hasFocus){
					mTicks4UserDefine.setVisibility(View.VISIBLE);
					bindData("");
				}else {
					mTicks4UserDefine.setVisibility(View.GONE);
				}
				if (!mIsClickCustom){
					MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Category_Custom");
				}
			}
		});
        bindData(mCategoryDesc);
    }

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(),10);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception while hiding the keyboard is swallowed so teardown continues.
		try{
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mCustomTimesLotDescEdit.getWindowToken(), 0);
		}catch(Exception e){

		}
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Category_Clicked");
        TimesLot timesLot = (TimesLot) mItems.getItem(position).getData();
        // The tapped row's TimesLot is marked selected before it is posted, so the receiver gets
        // the chosen category already flagged.
        timesLot.setSelected(true);
        eventBus.post(new UpdateTimesLotEvent(timesLot));
        getActivity().finish();
    }

    /**
     * Rebuilds every row and ticks only the one whose index equals the category's preset position.
     * With -1, no preset is ticked and the custom tick is shown. This method never hides that
     * tick.
     */
    private void bindData(String categoryDesc) {
        mItems.clear();
		int selectPosition = ClinicTime.getCategoryPosition(categoryDesc);
		int length = categorys.length;
		for (int i= 0; i < length; i++){
			if(selectPosition != i) {
				mItems.addItem(new TimesLotDetailItem(new TimesLot(mTimeLotDesc, false, categorys[i])));
			}else{
				mItems.addItem(new TimesLotDetailItem(new TimesLot(mTimeLotDesc, true, categorys[i])));
			}
		}
		if(selectPosition == -1) {
			mTicks4UserDefine.setVisibility(View.VISIBLE);
		}
		mListView.setAdapter(mAdapter);
    }

    private void initActionBar() {
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimesLot timesLot = null;
				// Non-blank custom text wins. Otherwise, if the incoming category was custom (not
				// a preset), categorys[1] is posted instead. If neither holds, nothing is posted
				// and the caller keeps its current value. For example, a custom category whose
				// text was cleared falls back to categorys[1].
				if(StringUtil.isNotBlank(mCustomTimesLotDescEdit.getText().toString())){
					timesLot =new TimesLot(mTimeLotDesc,true,mCustomTimesLotDescEdit.getText().toString());
				}else if(-1 == ClinicTime.getCategoryPosition(mCategoryDesc)){
					timesLot = new TimesLot(mTimeLotDesc, true, categorys[1]);
				}
				if(timesLot != null){
					eventBus.post(new UpdateTimesLotEvent(timesLot));
				}
				getActivity().finish();
			}
		});
    }

    /**
     * Static, so it reads its selection only from its own TimesLot and not from fragment state.
     */
    private static class TimesLotDetailItem extends GenericListItem<TimesLot> {

        static final int LAYOUT = R.layout.times_lot_cell2;

        public TimesLotDetailItem(TimesLot timesLot) {
            super(timesLot, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            ImageView tickOptions = (ImageView) view.findViewById(R.id.tick_options);
            TextView category = (TextView) view.findViewById(R.id.category);
            category.setText(getData().getCategoryDesc());
            // The tick follows the row's own selected flag, which bindData sets on at most one
            // row.
            if (getData().isSelected()) {
                tickOptions.setVisibility(View.VISIBLE);
            } else {
                tickOptions.setVisibility(View.GONE);
            }
        }
    }
}
