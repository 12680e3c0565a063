/*
 * Hosts two tabs for adding a patient, one by scan and one by phone number. Each tab switch swaps
 * a new fragment into R.id.main; the TabHost's own tab content is only an empty placeholder view.
 * The phone-number tab shows a red dot until its first visit. That visit sets a preference flag,
 * hides the dot and posts UpdateAddPatientRedDotEvent. Tab switches are also reported as umeng
 * analytics events.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateAddPatientRedDotEvent;
import com.alvitra.fragment.AddPatientByNumberFragment;
import com.alvitra.fragment.AddPatientByScanFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.utility.Preference;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class AddPatientActivity extends BaseActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener {

	/**
	 * Red dot on the phone-number tab indicator; assigned only while buildTabSpec builds that tab.
	 */
	ImageView mDotView;
	TabHost mTabHost;
	private static final String SCAN = "scan";
	private static final String NUMBER = "phone_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_up);
		initActionBar();
		initViews();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView leftView = (ImageView) findViewById(R.id.left);
		titleView.setText(R.string.add_patient);
		TextView rightView = (TextView) findViewById(R.id.right);
		rightView.setText(R.string.add_patient_share);
		leftView.setOnClickListener(this);
	}

	private void initViews() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		setupTabs();
		// The listener is attached after the tabs exist, so the first tab's initial selection
		// never reaches onTabChanged; the scan fragment is therefore added here directly.
		mTabHost.setOnTabChangedListener(this);
		getFragmentManager().beginTransaction()
				.replace(R.id.main, new AddPatientByScanFragment()).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		MobclickAgent.onEvent(myHandler.getActivity(),
				"My_Transfer_Switch_Tab");
		Fragment fragment = null;
		switch (tabId) {
		case SCAN:
			MobclickAgent.onEvent(myHandler.getActivity(),
					"AddPatient_My_QR");
			fragment = new AddPatientByScanFragment();
			break;

		case NUMBER:
			MobclickAgent.onEvent(myHandler.getActivity(),
					"AddPatient_PhoneNum");
			// Only a visit while the flag is unset hides the dot and posts the event; once set,
			// this block is skipped.
			if (!Preference
					.isFlag("add_patient_little_red_dot")) {
				Preference
						.setFlag("add_patient_little_red_dot");
				mDotView.setVisibility(View.GONE);
				eventBus.post(new UpdateAddPatientRedDotEvent());
			}
			fragment = new AddPatientByNumberFragment();
			break;

		default:
			break;
		}
		// A new fragment instance is created on every switch, so fragment state is not kept across
		// switches.
		getFragmentManager().beginTransaction().replace(R.id.main, fragment)
				.commit();
	}

	/**
	 * Each tab needs a content view, but the real content lives in the fragment container, so each
	 * tab gets a bare View.
	 */
	TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			return new View(MyApplication.getInstance());
		}
	};

	private void setupTabs() {
		mTabHost.setup(); // you must call this before adding your tabs!
		TabHost.TabSpec tab1 = buildTabSpec(mTabHost, SCAN, R.string.add_patient_scan);
		mTabHost.addTab(tab1);
		TabHost.TabSpec tab2 = buildTabSpec(mTabHost, NUMBER,
				R.string.add_patient_phone_number);
		mTabHost.addTab(tab2);
	}

	protected TabHost.TabSpec buildTabSpec(TabHost tabHost, String tag,
			int resLabel) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		View view = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.tab_text, null);
		ThemeUtil.applyTheme(view);
		TextView tabTextview = (TextView) view.findViewById(R.id.label);
		tabTextview.setText(resLabel);
		// Only the phone-number tab gets the badge; its visibility follows the same flag that
		// onTabChanged sets.
		if (tag.equals(NUMBER)) {
			mDotView = (ImageView) view.findViewById(R.id.main_badge_dot);
			if (Preference.isFlag("add_patient_little_red_dot")) {
				mDotView.setVisibility(View.GONE);
			} else {
				mDotView.setVisibility(View.VISIBLE);
			}
		}
		tabSpec.setIndicator(view);
		tabSpec.setContent(dummyTabContentFactory);
		return tabSpec;
	}

}
