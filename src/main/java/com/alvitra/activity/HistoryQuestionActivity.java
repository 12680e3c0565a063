/*
 * Shows a doctor's history questions in a pull-to-refresh list. The list is seeded from a list and
 * a scroll position passed in the launching intent, then extended page by page from the
 * duty_office/history_questions/ endpoint. setupData and getHistoryQuestions append through the
 * same pk filter, so mBeforePk holds the smallest pk added and serves as the before_pk cursor for
 * the next page. A pull-down refresh resets that cursor and replaces the list only when the
 * server's first question is newer than the one shown. On leaving, beforeFinish puts the list and
 * the scroll position into the application session.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.HistoryQuestion;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryQuestionActivity extends BaseActivity implements
		View.OnClickListener {
	PullToRefreshListView mListView;
	List<HistoryQuestion> mList;
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	/**
	 * Smallest pk added so far, with 0 meaning nothing has been added yet. It filters incoming
	 * questions and is sent as before_pk to page further back.
	 */
	private long mBeforePk = 0;
	int mRecordPosition;
	/**
	 * While true, the next successful batch attaches the adapter; after that, batches only notify
	 * it.
	 */
	boolean isFirstTimeLoad = true;
	/**
	 * Set only by a pull-down refresh, so the next response is compared with the current list
	 * instead of being appended.
	 */
	boolean mIsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_question);
		
		initViews();
		initActionBar();
		initData();
	}

	private void initViews() {
		mListView = (PullToRefreshListView) findViewById(R.id.xlist);
		mListView.setHeaderView(new XListViewHeader(this));
		mListView.setFooterView(new XListViewFooter(this));
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Refresh stays off while this request runs so refreshes cannot overlap; both
				// success and failure switch it back on.
				mListView.setPullRefreshEnable(false);
				// A zero cursor makes the request omit before_pk and fetch the newest page.
				mBeforePk = 0;
				isFirstTimeLoad = true;
				mIsRefresh = true;
				getHistoryQuestions();
			}

			@Override
			public void onLoadMore() {
				getHistoryQuestions();
			}
		});
	}

	private void initData() {
		mList = getIntent().getParcelableArrayListExtra("data_list");
		mRecordPosition = getIntent().getIntExtra("position", 0);
		
		setupData(mList);
		
		// Loading more stays off until getIsHasNextPage learns from the server whether older
		// questions exist.
		mListView.setPullLoadEnable(false);
		getIsHasNextPage();
		
	}
	
	private void setupData(List<HistoryQuestion> list) {
		// An empty or missing list leaves the adapter unattached and isFirstTimeLoad true, so the
		// first fetched batch attaches it.
		if (list != null && list.size() > 0) {
			List<HistoryQuestion> sortedList = HistoryQuestion.sort(list);
			mList = sortedList;
			
			for (int i = 0; i < sortedList.size(); i++) {
				HistoryQuestion q = sortedList.get(i);
				// A question is added only if its pk is below every pk added before it. For pks
				// arriving in the order 49, 45, 60 on a fresh cursor, 49 and 45 are added and 60
				// is skipped.
				if (mBeforePk == 0 || mBeforePk > q.getPk()) {
					mBeforePk = q.getPk();
					mItems.addItem(new HistoryQuestionItem(q));
				}
			}
			
			mListView.setAdapter(mAdapter);
			isFirstTimeLoad = false;
			// Paired with beforeFinish, which saves the first visible position minus one; adding
			// one here restores the same row.
			mListView.setSelection(mRecordPosition + 1);
		}
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView leftView = (ImageView) findViewById(R.id.left);
		titleView.setText(ResUtil.getStringRes(R.string.history_question));
		findViewById(R.id.right).setVisibility(View.INVISIBLE);
		leftView.setOnClickListener(this);
	}
	
	// Requests a single item only to learn whether another page exists
	private void getIsHasNextPage() {
		KKHVolleyClient volleyClient = KKHVolleyClient.newConnection("duty_office/history_questions/");
		volleyClient.addParameter("doctor_pk", DoctorProfile.getPK());
		volleyClient.addParameter("page_size", 1);
		if (mBeforePk != 0) {
			// The bound is one above the oldest shown pk rather than that pk itself, so this probe
			// uses a different cursor than getHistoryQuestions.
			volleyClient.addParameter("before_pk", mBeforePk+1);
		}
		volleyClient.doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				
				JSONObject meta = json.optJSONObject("meta");
				boolean hasNextPage = meta.optBoolean("has_next_page");
				if (hasNextPage) {
					mListView.setPullLoadEnable(true);
				} else {
					mListView.setPullLoadEnable(false);
				}
				// Refresh is re-enabled on success and on failure; on failure, loading more stays
				// off.
				mListView.setPullRefreshEnable(true);
			}

			@Override
			public void failure(boolean networkError, int rc,
					String errString, JSONObject errObject) {
				super.failure(networkError, rc, errString, errObject);
				mListView.stopLoadMore();
				mListView.stopRefresh();
				mListView.setPullLoadEnable(false);
				mListView.setPullRefreshEnable(true);
			}
		});
	}

	private void getHistoryQuestions() {
		
		KKHVolleyClient volleyClient = KKHVolleyClient.newConnection("duty_office/history_questions/");
		volleyClient.addParameter("doctor_pk", DoctorProfile.getPK());
		volleyClient.addParameter("page_size", 20);
		if (mBeforePk != 0) {
			volleyClient.addParameter("before_pk", mBeforePk);
		}
		volleyClient.doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				
				JSONArray questions = json.optJSONArray("objects");
				if (questions != null && questions.length() != 0) {
					List<HistoryQuestion> tempList = new ArrayList<HistoryQuestion>();
					
					for (int i = 0; i < questions.length(); i++) {
						JSONObject obj = questions.optJSONObject(i);
						tempList.add(new HistoryQuestion(obj));
					}					
					tempList = HistoryQuestion.sort(tempList);
					
					// The refresh flag is cleared before the comparison, so a later load-more
					// appends normally.
					if (mIsRefresh) {
						mIsRefresh = false;
						long refreshFirstPk = tempList.get(0).getPk();
						long currentFirstPk = mList.get(0).getPk();
						// If the refreshed first pk is not above the current first pk, nothing is
						// newer. The cursor is restored to the oldest shown pk, because onRefresh
						// zeroed it, and the existing rows are kept. For example, a current first
						// pk of 80 and a refreshed first pk of 80 give the toast and keep the
						// list.
						if (currentFirstPk >= refreshFirstPk) {
							mBeforePk = mList.get(mList.size() - 1).getPk();
							ToastUtil.showMidLong(HistoryQuestionActivity.this, ResUtil.getStringRes(R.string.toast_no_refresh_history_question));
							mListView.setPullRefreshEnable(true);
							return;
						} else {
							// Newer data replaces the whole list; with the cursor at 0, the whole
							// page then passes the filter below.
							mItems.clear();
							mList.clear();
						}
					}
					
					JSONObject meta = json.optJSONObject("meta");
					boolean hasNextPage = meta.optBoolean("has_next_page");
					if (hasNextPage) {
						mListView.setPullLoadEnable(true);
					} else {
						mListView.setPullLoadEnable(false);
					}
					
					// This filter works as in setupData and also appends to mList, which keeps
					// mList in step with the rows handed back in beforeFinish.
					for (int i = 0; i < tempList.size(); i++) {
						HistoryQuestion q = tempList.get(i);
						if (mBeforePk == 0 || mBeforePk > q.getPk()) {
							mBeforePk = q.getPk();
							mItems.addItem(new HistoryQuestionItem(q));
							mList.add(q);
						}
					}
					// The first batch attaches the adapter; later batches reuse it and only notify
					// it of the change.
					if (isFirstTimeLoad) {
						isFirstTimeLoad = false;
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// An empty or missing objects array means no further page, so loading more is
					// switched off.
					mListView.setPullLoadEnable(false);
					if (isFirstTimeLoad) {
					}
				}
				mListView.setPullRefreshEnable(true);
			}

			@Override
			public void failure(boolean networkError, int rc,
					String errString, JSONObject errObject) {
				super.failure(networkError, rc, errString, errObject);
				mListView.stopLoadMore();
				mListView.stopRefresh();
				// A failed refresh puts the cursor back on the oldest shown question, so load-more
				// continues from where the list ends rather than from the newest page.
				if (mIsRefresh) {
					mIsRefresh = false;
					if (mList != null && !mList.isEmpty()) {
						mBeforePk = mList.get(mList.size() - 1).getPk();
						isFirstTimeLoad = false;
					}
				}
				mListView.setPullRefreshEnable(true);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			beforeFinish();
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		beforeFinish();
		super.onBackPressed();
	}

	private void beforeFinish() {
		// The saved position is the first visible position minus one, never below zero; setupData
		// adds the one back.
		int currentPosition = mListView.getFirstVisiblePosition();
		if (currentPosition > 0) {
			currentPosition--;
		}
		// The list, the position and the from_detail flag travel through the application session,
		// not the result intent.
		MyApplication.getInstance().session.put("data_list", mList);
		MyApplication.getInstance().session.put("position", currentPosition);
		MyApplication.getInstance().session.put("from_detail", true);
		
		Intent data = new Intent();
		// The result is set here, before finish or super.onBackPressed, so it is delivered when
		// the activity closes.
		setResult(RESULT_OK, data);
	}

	private static class HistoryQuestionItem extends GenericListItem<HistoryQuestion> {
		public HistoryQuestionItem(HistoryQuestion q) {
			super(q, LAYOUT, true);
		}

		static final int LAYOUT = R.layout.history_question_item;
		
		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			HistoryQuestion q = getData();

			ViewHolder holder;
			// Reused row views keep their ViewHolder in the tag; a missing or foreign tag triggers
			// a fresh lookup.
			if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder();
				holder.headerView = (ImageView) view.findViewById(R.id.patient_avatar);
				holder.patientInfo = (TextView) view.findViewById(R.id.patient_info);
				holder.timeShow = (TextView) view.findViewById(R.id.time_show);
				holder.contentView = (TextView) view.findViewById(R.id.content);
				holder.doctorGrabView = (TextView) view.findViewById(R.id.doctor_grab);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The display name falls back from the real name to the call name, then to a fixed
			// anonymous label.
			String callName = q.getPatientRealName();
			if (StringUtil.isBlank(callName)) {
				callName = q.getCallName();
			}
			if (StringUtil.isBlank(callName)) {
				callName = "匿名";
			}
			ImageManager.imageLoader(q.getPicUrl(), holder.headerView,BitmapUtil.createCircularImageByName(callName,
					holder.headerView));
			
			String sex = q.getPatientSex();
			String age = q.getPatientAge();
			StringBuilder sb = new StringBuilder();
			sb.append(callName);
			// "M" gives the male label, and any other non-blank value gives the female label. For
			// sex "M" and age "30", the text reads name, " | ", the male label, then " 30" with
			// the age unit.
			if (StringUtil.isNotBlank(sex)) {
				if ("M".equals(sex)) {
					sb.append(" | 男");
				} else {
					sb.append(" | 女");
				}
				if (StringUtil.isNotBlank(age)) {
					sb.append(" ").append(age).append("岁");
				}
			} else {
				// Without a sex, the age still gets the " | " separator so the name stays visually
				// apart.
				if (StringUtil.isNotBlank(age)) {
					sb.append(" | ").append(age).append("岁");
				}
			}
			holder.patientInfo.setText(sb.toString());
			holder.timeShow.setText(DateTimeUtil.getDateTimeFromTs(q.getTs()));
			holder.contentView.setText(q.getDesc());
			holder.doctorGrabView.setText(String.format(ResUtil.getStringRes(R.string.grabed_by_doctor), q.getDoctorName()));
		}

		class ViewHolder {
			ImageView headerView;
			TextView patientInfo;
			TextView timeShow;
			TextView contentView;
			TextView doctorGrabView;
		}
	}

}
