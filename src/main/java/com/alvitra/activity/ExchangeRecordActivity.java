/*
 * Shows the exchange orders for DoctorProfile.getPK() as a list. onCreate reads a float extra,
 * sets up the back action bar and row clicks, then fetches the records once. The success callback
 * turns each JSON object under "objects" into an ExchangeCommodityRecord, wraps it in a
 * RecordItem, appends it to mItems, and only then attaches mAdapter to the list. Tapping a row
 * opens ExchangeRecordDetailActivity with that row's record and the same float. After a successful
 * response, exactly one of the list and the empty layout is visible.
 */
package com.alvitra.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodityRecord;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRecordActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Backing store shared by mAdapter and the click listener, so a list position indexes straight
	 * into it; rows are only ever appended.
	 */
	ComplexListItemCollection<RecordItem> mItems = new ComplexListItemCollection<RecordItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	View mEmptyLayout;

	ListView mListView;
	private float mMultiple;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_4_simple_list);
		checkParam();
		initActionBar();
		initViews();
		getExchangeRecord();
	}
	
	private void checkParam() {
		// Defaults to 0 when the extra is missing; here the value is only passed on to the detail
		// screen.
		mMultiple = getIntent().getFloatExtra("multiple_0p15", 0);
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("兑换记录");
		findViewById(R.id.left).setOnClickListener(this);
	}
	
	private void initViews() {

		mListView = (ListView) findViewById(R.id.list);
		mEmptyLayout = findViewById(R.id.empty_layout);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map one-to-one onto mItems because no header views are added to this
				// list.
				ExchangeCommodityRecord record = mItems.getItem(position).getData();
				ExchangeRecordDetailActivity.startActvity(ExchangeRecordActivity.this, record, mMultiple);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		default:
			break;
		}

	}

	private void getExchangeRecord() {
		// The doctor key goes both into the request path and into the doctor_id query parameter.
		String signPart = String.format("exchange/record/%d/", DoctorProfile.getPK());
		KKHVolleyClient.newConnection(signPart).addParameter("doctor_id", DoctorProfile.getPK()).doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {

			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("objects");
				// A missing or empty "objects" array counts as no records and shows the empty
				// layout instead of the list.
				if (array != null && array.length() > 0) {
					mEmptyLayout.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) {
						ExchangeCommodityRecord record = new ExchangeCommodityRecord(array.optJSONObject(i));
						// Items are appended without clearing, so a second call would add every
						// row again; the fetch runs once, from onCreate.
						mItems.addItem(new RecordItem(record));
					}
				} else {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
				
				// The adapter is attached in both branches and only after the items are in place,
				// so the list binds with the full data.
				mListView.setAdapter(mAdapter);
			}

		});

	}
	
	/**
	 * Row model that renders one record with the item_4_exchange_record layout; isInteractive
	 * returns false for every row.
	 */
	class RecordItem extends GenericListItem<ExchangeCommodityRecord> {

		static final int LAYOUT = R.layout.item_4_exchange_record;

		public RecordItem(ExchangeCommodityRecord data) {
			super(data, LAYOUT, false);
		}
		
		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View v) {
			super.prepareView(v);
			ExchangeCommodityRecord record = getData();
			ViewHolder holder;
			// A recycled row view carries in its tag the ViewHolder its constructor stored, so the
			// findViewById lookups run only the first time a view is bound.
			if (v.getTag() != null && (v.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) v.getTag();
			} else {
				holder = new ViewHolder(v);
			}

			ImageManager.imageLoader(record.getPicUrl(), holder.picImg);
			holder.nameView.setText(record.getName());
			holder.marketPriceView.setText("市场价 ¥" + MathUtil.keepOneDecimals(record.getOriginalAmount()));
			holder.marketStatusDesc.setText(record.getStatus_desc());
			// Both branches set a colour because row views are reused: without the else, a row
			// recycled from a highlighted one would keep the orange text.
			if ("苹果异常".equals(record.getStatus_desc())) {
				holder.marketStatusDesc.setTextColor(Color.parseColor("#E76131"));
			} else {
				holder.marketStatusDesc.setTextColor(Color.parseColor("#AFAFAF"));
			}
			// The market price keeps one decimal through MathUtil.keepOneDecimals, while the
			// exchange price goes through MathUtil.roundTen; both take the record's raw amounts.
			holder.priceView.setText(MathUtil.roundTen(record.getExchangeAmount()));
			holder.timeView.setText(DateTimeUtil.getDateStringFromTs2(record.getCreateTime()));
		}
		
		class ViewHolder {
			ImageView picImg;
			TextView nameView;
			TextView marketPriceView;
			TextView priceView;
			TextView timeView;
			TextView marketStatusDesc;
			
			public ViewHolder(View v) {
				picImg = (ImageView) v.findViewById(R.id.pic_img);
				nameView = (TextView) v.findViewById(R.id.name_tv);
				marketPriceView = (TextView) v.findViewById(R.id.market_price_tv);
				marketStatusDesc = (TextView) v.findViewById(R.id.market_status_desc);
				priceView = (TextView) v.findViewById(R.id.price_tv);
				timeView = (TextView) v.findViewById(R.id.time_tv);
				// Storing the holder in the tag is what lets prepareView find and reuse it for
				// this view.
				v.setTag(this);
			}

		}
	}

}
