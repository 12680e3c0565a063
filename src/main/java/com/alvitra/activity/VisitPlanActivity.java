/*
 * Shows one patient's follow-up visit plan. The doctor, patient and template PKs come from the
 * profile and the intent extras, and the plan detail is fetched again on each resume. A successful
 * response becomes mTemplate, and bindData turns its reminders into TimeItem rows. The modify
 * button is shown only while the last reminder starts in the future. Tapping it opens
 * VisitTemplateDetailActivity in edit mode with the same two PKs.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.VisitTemplate;
import com.alvitra.model.VisitTime;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ListViewUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

public class VisitPlanActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * These keys are read from the incoming intent and also forwarded to
	 * VisitTemplateDetailActivity.
	 */
	public static final String ARG_PATIENT_PK = "arg_patient_pk";
	public static final String ARG_TEMPLATE_PK = "arg_template_pk";
	/**
	 * Backs mAdapter, and bindData clears and refills it on each successful fetch.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	long mPatientPk;
	long mTemplatePk;
	ListView mListView;
	View mModifyBtn;

	TextView mTitleView;
	VisitTemplate mTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_visit_plan);
		initData();
		initActionBar();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume means changes made in the detail screen appear when the user
		// returns.
		getPatientVisitPlan();
	}

	private void initData() {
		// Missing extras default to 0, and that 0 goes into the request URL unchanged.
		mPatientPk = getIntent().getLongExtra(ARG_PATIENT_PK, 0);
		mTemplatePk = getIntent().getLongExtra(ARG_TEMPLATE_PK, 0);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleView = (TextView) findViewById(R.id.title);
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);
		mModifyBtn = findViewById(R.id.modify_btn);
		mModifyBtn.setOnClickListener(this);
	}

	private void bindData() {
		mTitleView.setText(mTemplate.getTitle());
		// With no reminders, the list is left as it was and lastTs stays 0, so the modify button
		// is hidden.
		int size = mTemplate.getReminderList().size();
		long lastTs = 0;
		if (size > 0) {
			VisitTime time;
			mItems.clear();
			for (int i = 0; i < size; i++) {
				time = mTemplate.getReminderList().get(i);
				// Only the last reminder's start time is kept. For example, with 3 reminders,
				// lastTs is taken from index 2.
				if (i == (size - 1)) {
					lastTs = time.getStartTs();
				}
				mItems.addItem(new TimeItem(time));
			}
			mListView.setAdapter(mAdapter);
			// Runs after the adapter is set, so it works on the newly added rows.
			ListViewUtil.getListViewHeight(mListView);
		}

		// A last reminder still in the future keeps the plan editable. A start equal to now counts
		// as past.
		if (lastTs > DateTimeUtil.getNowTS()) {
			mModifyBtn.setVisibility(View.VISIBLE);
		} else {
			mModifyBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.modify_btn:
			Intent intent = new Intent(this, VisitTemplateDetailActivity.class);
			// Passes the edit-type value that the detail screen reads under "arg_edit_type".
			intent.putExtra("arg_edit_type", "edit_type_edit_4_patient");
			intent.putExtra(ARG_TEMPLATE_PK, mTemplatePk);
			intent.putExtra(ARG_PATIENT_PK, mPatientPk);
			startActivity(intent);
			break;
		}
	}

	class TimeItem extends GenericListItem<VisitTime> {
		static final int LAYOUT = R.layout.item_4_visit_plan_time;

		public TimeItem(VisitTime data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View convertView) {
			super.prepareView(convertView);
			VisitTime time = getData();
			ViewHolder viewHolder;
			// Reuses the holder stored in the row's tag. A new ViewHolder stores itself as the tag
			// in its constructor.
			if (convertView.getTag() != null
					&& convertView.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder(convertView);
			}

			long nowTs = DateTimeUtil.getNowTS();
			// Reminders that have already started get a green dot. Those starting now or later get
			// a gray one.
			if (nowTs > time.getStartTs()) {
				viewHolder.roundView
						.setBackgroundResource(R.drawable.background_round_green);
			} else {
				viewHolder.roundView
						.setBackgroundResource(R.drawable.background_round_gray);
			}
			viewHolder.timeView.setText(DateTimeUtil.getDateStringFromTs(time
					.getStartTs()));
			viewHolder.contentView.setText(time.getContent());

			// The first row shows the top spacer, and the last row hides the divider line below
			// it.
			if (time.isFirst()) {
				viewHolder.firstHeightView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.firstHeightView.setVisibility(View.GONE);
			}
			if (time.isLast()) {
				viewHolder.dividerView.setVisibility(View.GONE);
			} else {
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
		}

		class ViewHolder {
			View firstHeightView;
			View roundView;
			View dividerView;
			TextView timeView;
			TextView contentView;

			public ViewHolder(View convertView) {
				firstHeightView = convertView
						.findViewById(R.id.first_height_view);
				roundView = convertView.findViewById(R.id.round_view);
				dividerView = convertView.findViewById(R.id.divider_line);
				timeView = (TextView) convertView.findViewById(R.id.time_tv);
				contentView = (TextView) convertView
						.findViewById(R.id.content_tv);
				convertView.setTag(this);
			}
		}
	}

	private void getPatientVisitPlan() {
		KKHVolleyClient
				.newConnection(
						String.format(
								"doctors/%d/followers/%d/interview_plan/%d/detail/",
								DoctorProfile.getPK(), mPatientPk,
								mTemplatePk)).doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// Replaces the template with the new response before rebinding the list
						// and the button.
						mTemplate = new VisitTemplate(json);

						bindData();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						// Failure only runs the base KKHIOAgent handling, so the list keeps its
						// previous rows.
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});
	}
}
