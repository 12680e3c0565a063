/*
 * Hosts a CommodityFragment below this screen's own action bar and passes it the source page,
 * patient pk and chat pk from the starting intent. The right button of the action bar opens
 * SetmealListActivity with the same three values, each sent only when set.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.setmeal.SetmealListActivity;
import com.alvitra.fragment.CommodityFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Commodity;
import com.alvitra.view.PullToRefreshListView;

import java.util.HashSet;

public class CommodityActivity extends BaseActivity implements View.OnClickListener
{
	PullToRefreshListView mListView;
	GridView mGridView;
	int mPageNum;
	boolean mHasNextPage;
	HashSet<Long> mCommodityPkSet = new HashSet<Long>();
	HashSet<Commodity> mCommodities = new HashSet<Commodity>();
	int mCurrentRequestPage = 0;
	
	// 来源界面，传给CommodityFragment和SetmealListActivity
	private String mSourcePage = null;						
	/**
	 * 0 and null mean the value was not supplied; onClick skips such values.
	 */
	private long mPatientPk = 0;
	private String mChatPk = null;
	
	private CommodityFragment commodityFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_4_commodity);
		checkParam();
		initActionBar();
		initViews();
	}
	
	private void checkParam()
	{
		// 来源界面
		mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
		// 患者PK
		mPatientPk = getIntent().getLongExtra("patient_pk", 0);
		// 会话PK
		mChatPk = getIntent().getStringExtra("chat_pk");
	}
	
	private void initActionBar()
	{
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back_commodity);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.commodity_library);
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.actionbar_main_commodityfragment_right_view).setOnClickListener(this);
		findViewById(R.id.actionbar_main_commodityfragment_right_view).setVisibility(View.VISIBLE);
	}
	
	private void initViews()
	{
		Bundle bundle = new Bundle();
		// Tells the fragment not to show its own action bar, since this screen already has one.
		bundle.putBoolean("noActiconBar", true);
		// 当前界面的CommodityFragment不需要ActionBar
		bundle.putString("source_4_commodity_recommend", mSourcePage);
		bundle.putLong("patient_pk", mPatientPk);
		bundle.putString("chat_pk", mChatPk);
		commodityFragment = new CommodityFragment();
		commodityFragment.setArguments(bundle);
		// Replacing means the container holds only this fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment, commodityFragment).commit();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.left:
				finish();
				break;
			case R.id.actionbar_main_commodityfragment_right_view:
				Intent intent = new Intent(this, SetmealListActivity.class);
				if (mSourcePage != null)
					intent.putExtra("source_4_commodity_recommend", mSourcePage);
				// A patient pk of 0 is treated as absent and not forwarded.
				if (mPatientPk != 0)
					intent.putExtra("patient_pk", mPatientPk);
				if (mChatPk != null)
					intent.putExtra("chat_pk", mChatPk);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
