/*
 * Lets the user pick a category for a clinic time slot from preset names, or type a custom one.
 * Intent extras give the slot description and the current category. bindData turns the string
 * array into TimesLot rows and ticks the row whose index matches the current category. Tapping a
 * row posts an UpdateTimesLotEvent on eventBus and closes the screen. The footer EditText instead
 * unticks every row on focus, and its text is posted when the back button is pressed. onCreate
 * runs initData and initViews before bindData, because binding needs both descriptions and the
 * footer views.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateTimesLotEvent;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.TimesLot;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

public class SelectClinicTypeActivity extends BaseActivity implements
        View.OnClickListener {

    ListView mListView;
    EditText mCustomView;
    View mCustomTickImg;
    /**
     * Preset category names; their index is what ClinicTime.getCategoryPosition is compared
     * against.
     */
    String[] categorys = ResUtil.getStringArray(R.array.categorys);

    /**
     * Holds only TimesLotDetailItem rows, so the click and focus handlers cast getData() to
     * TimesLot.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    String mCategoryDesc;
    String mTimeLotDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_select_clinic_type);
        initData();
        initActionBar();
        initViews();
        bindData();
    }

    private void initData() {
        mTimeLotDesc = getIntent().getStringExtra("timesLot_desc");
        mCategoryDesc = getIntent().getStringExtra("category_desc");
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("类型");

        View btn = findViewById(R.id.left);
        btn.setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);

        View footerView = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.footer_4_select_clinic_type, null);
        mCustomTickImg = footerView.findViewById(R.id.custom_tick);
        mCustomView = (EditText) footerView.findViewById(R.id.custom_et);

        // The footer is added before bindData sets the adapter; older Android versions require
        // addFooterView to come before setAdapter.
        mListView.addFooterView(footerView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The chosen preset replaces any custom choice, so the custom tick is hidden
                // before the selected TimesLot is posted.
                mCustomTickImg.setVisibility(View.GONE);
                TimesLot timesLot = (TimesLot) mItems.getItem(position)
                        .getData();
                timesLot.setSelected(true);
                eventBus.post(new UpdateTimesLotEvent(timesLot));
                finish();
            }
        });

        mCustomView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the custom field unselects every preset row and redraws the list, so
                // only the custom tick remains.
                if (hasFocus) {
                    mCustomTickImg.setVisibility(View.VISIBLE);
                    for (int i = 0; i < mItems.count(); i++) {
                        TimesLot timesLot = (TimesLot) mItems.getItem(i)
                                .getData();
                        timesLot.setSelected(false);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void bindData() {
        mItems.clear();
        // Each preset gets a new TimesLot with the same slot description, and only the index equal
        // to selectPosition is selected. For example, position 2 ticks the third row. -1 ticks
        // none.
        int selectPosition = ClinicTime.getCategoryPosition(mCategoryDesc);
        int len = categorys.length;
        for (int i = 0; i < len; i++) {
            if (selectPosition != i) {
                mItems.addItem(new TimesLotDetailItem(new TimesLot(mTimeLotDesc,
                        false, categorys[i])));
            } else {
                mItems.addItem(new TimesLotDetailItem(new TimesLot(mTimeLotDesc,
                        true, categorys[i])));
            }
        }
        // Not one of the preset categories: show it as custom text
        if (selectPosition == -1) {
            mCustomTickImg.setVisibility(View.VISIBLE);
            mCustomView.setText(mCategoryDesc);
        }

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            // Leaving with non-blank custom text posts it as the selected category. With blank
            // text the screen just closes and posts nothing.
            if (StringUtil.isNotBlank(mCustomView.getText())) {
                eventBus.post(new UpdateTimesLotEvent(new TimesLot(
                        mTimeLotDesc, true, mCustomView.getText().toString())));
            }
            finish();
            break;

        default:
            break;
        }

    }

    /**
     * Row for one preset category: a tick shown only when selected, with black text, and gray text
     * otherwise.
     */
    static class TimesLotDetailItem extends GenericListItem<TimesLot> {

        static final int LAYOUT = R.layout.times_lot_cell2;

        public TimesLotDetailItem(TimesLot timesLot) {
            super(timesLot, R.layout.times_lot_cell2, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            TimesLot timesLot = getData();

            // The holder is cached in the view's tag by the ViewHolder constructor, so a reused
            // row view skips the findViewById lookups.
            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            holder.typeView.setText(timesLot.getCategoryDesc());

            if (timesLot.isSelected()) {
                holder.tickView.setVisibility(View.VISIBLE);
                holder.typeView.setTextColor(ResUtil.getResources().getColor(
                        R.color.black));
            } else {
                holder.tickView.setVisibility(View.GONE);
                holder.typeView.setTextColor(ResUtil.getResources().getColor(
                        R.color.text_gray));

            }

        }

        class ViewHolder {
            View tickView;
            TextView typeView;

            public ViewHolder(View view) {
                typeView = (TextView) view.findViewById(R.id.category);
                tickView = view.findViewById(R.id.tick_options);
                view.setTag(this);
            }
        }
    }
}
