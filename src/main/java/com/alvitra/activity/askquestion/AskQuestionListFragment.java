/*
 * Shows a paged list of the questions assigned to the signed-in doctor, fetched by POST from the
 * ask host. onActivityCreated sets up the action bar, starts the first fetch and installs an empty
 * adapter. The success callback then fills the shared mQuestionList and hands it to the adapter.
 * Pull-to-refresh resets mPageNum to 1 and load-more increments it, so page 1 replaces the rows
 * while later pages append. An UpdateAskItemEvent bumps the answer count of the matching row in
 * place, and tapping a row opens the detail screen.
 */
package com.alvitra.activity.askquestion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.askquestion.UpdateAskItemEvent;
import com.alvitra.fragment.BaseFragment;
import com.alvitra.http.HttpUrlType;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.askquestion.AskQuestionList;
import com.alvitra.model.askquestion.Question;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.UserInfoUtil;
import com.alvitra.utility.ViewHolder;
import com.alvitra.utility.encrypt.MD5Util;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.RoundedImageView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AskQuestionListFragment extends BaseFragment{

	/**
	 * Starts null and is set by initListAdapter, or by onEvent if an event arrives first.
	 */
	private QuestionAdapter mAdapter = null;
	/**
	 * Accumulates questions across pages and is cleared when a page-1 response arrives;
	 * refreshListData passes this same list object to the adapter, so both read and change one
	 * list.
	 */
	private List<Question> mQuestionList = new ArrayList<Question>();

	PullToRefreshListView mListView = null;
	LinearLayout mViewNodata = null;

	/**
	 * 1-based number of the page to request next; mPageSize asks for 10 rows per request.
	 */
	int mPageNum = 1;
	int mPageSize = 10;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_askquestion_list, null);
		ThemeUtil.applyTheme(view);
		initListView(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The fetch is asynchronous and its success path calls refreshListData, which uses
		// mAdapter, so the adapter must exist before the response is handled.
		getQuestionList();
		initListAdapter();
	}

	/**
	 * If the adapter does not exist yet, a detached empty one is created so the call has a target;
	 * the event then matches no row, and initListAdapter later replaces that adapter.
	 */
	public void onEvent(UpdateAskItemEvent event) {
		if(mAdapter == null) {
			mAdapter = new QuestionAdapter(getActivity(),new ArrayList<Question>());
		}
		mAdapter.refreshQuestionInPosition(event.getQuestion());
	}

	private void initActionBar() {
		// The back arrow is looked up in the host activity's layout rather than this fragment's
		// view, which is why this runs from onActivityCreated.
		getActivity().setTitle("问题列表");
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	private void initListView(View view) {
		mViewNodata = (LinearLayout) view.findViewById(R.id.pull_refresh_nodata);
		mListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_listview);
		//Header and footer
		XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the success handler clear the old rows before adding
				// the new ones.
				mPageNum = 1;
				getQuestionList();
				// Called right after the request starts rather than when the response arrives, so
				// the header closes without waiting for the data.
				mListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				// For example, with pages 1 and 2 shown, mPageNum goes from 2 to 3 and page 3's
				// rows are appended.
				mPageNum ++;
				getQuestionList();
				mListView.stopLoadMore();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mAdapter != null) {
					MobclickAgent.onEvent(getActivity(), "Quiz_List_Select");
					// position includes the pull-to-refresh header row
					AskQuestionDetailActivity.startActivity(getActivity(), mAdapter.getItem(position-1));
				}
			}
		});
	}

	/**
	 * Sends the doctor's credentials and paging values and routes the reply into either the
	 * success or the failure callback below.
	 */
	private void getQuestionList() {
		String kkid = DoctorProfile.getKKID();
		String user_token = DoctorProfile.getUserToken();
		long pk = DoctorProfile.getPK();

		Map<String, String> map = new HashMap<String, String>();
		map.put("kkid", kkid);
		map.put("user_token", user_token);
		map.put("page_num", String.valueOf(mPageNum));
		map.put("page_size", String.valueOf(mPageSize));

		MD5Util.md5(StringUtil.map2String(map), 2);

		// The doctor's pk is placed in the path, so pk 42 gives "qa/42/assign_list".
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_ASK, String.format("qa/%d/assign_list", pk))
				.addParameter("kkid", kkid)
				.addParameter("user_token", user_token)
				.addParameter("page_num", mPageNum)
				.addParameter("page_size", mPageSize)
				.doPost(HttpUrlType.URL_HOST_ASK, new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						// Success is decided by the status field inside the JSON body; any other
						// status is handed to UserInfoUtil.checkLogout.
						if (json.optInt("status") == 200) {
							JSONObject jsonObject = json.optJSONObject("data");
							AskQuestionList questionList = GsonUtils.parseObject(jsonObject.toString(), AskQuestionList.class);
							if (questionList != null && questionList.getList() != null) {
								// Only a page-1 response drops the existing rows; any later page
								// is appended after them.
								if (mPageNum == 1) {
									mQuestionList.clear();
									mPageNum = 1;
								}
								mQuestionList.addAll(questionList.getList());
								refreshListData(mQuestionList);

								// The server's next-page flag turns the load-more footer on or
								// off, so no further page is requested once it is false.
								boolean hasMore = questionList.is_next_page();
								if (hasMore) {
									mListView.setPullLoadEnable(true);
								} else {
									mListView.setPullLoadEnable(false);
								}
							} else {
								// A reply without data or without a list shows the empty view but
								// leaves any rows already loaded in place.
								mViewNodata.setVisibility(View.VISIBLE);
							}
						} else {
							UserInfoUtil.checkLogout(getActivity());
						}
					}
					@Override
					public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject errorMsgToDev) {
						super.failure(timeout, errorCode, errorMsgToUser, errorMsgToDev);
						// Any failure stops the load-more footer and shows the empty view, even
						// when rows from earlier pages are still displayed.
						mListView.stopLoadMore();
						mViewNodata.setVisibility(View.VISIBLE);
						UserInfoUtil.checkLogout(getActivity());
					}
				});
	}

	private void initListAdapter() {
		// Starts with its own empty list; the first successful response swaps in mQuestionList.
		mAdapter = new QuestionAdapter(getActivity(), new ArrayList<Question>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * The list is shown as given, then the empty view is hidden when it has at least one row and
	 * shown when it has zero.
	 */
	private void refreshListData(List<Question> list) {
		if(list != null) {
			mAdapter.refreshData(list);
		}
		if(list.size() > 0){
			mViewNodata.setVisibility(View.GONE);
		}else{
			mViewNodata.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Renders question rows from whichever list reference it currently holds.
	 */
	private class QuestionAdapter extends BaseAdapter{
		private List<Question> mList;
		private Context context;
		/**
		 * Keeps the reference rather than a copy, so later changes made through this adapter also
		 * change the fragment's list.
		 */
		public void refreshData(List<Question> list) {
			mList = list;
			this.notifyDataSetChanged();
		}
		/**
		 * Matches by id; for example, id 7 at index 2 with 3 answers becomes 4 answers and stays
		 * at index 2. An id not in the list is ignored.
		 */
		public void refreshQuestionInPosition(Question question){
			if(isContain(question,mList)){
				int position = getPosition(question,mList);
				Question ques = mList.get(position);
				int num = ques.getAnswer_num();
				ques.setAnswer_num(num+1);
				mList.remove(position);
				mList.add(position, ques);
				this.notifyDataSetChanged();
			}
		}
		/**
		 * Compares ids with == and stops at the first match.
		 */
		private boolean isContain(Question question,List<Question> list){
			Boolean iscontain = false;
			Iterator<Question> item = list.iterator();
			while (item.hasNext()) {
				Question select = item.next();
				if(question.getId() == select.getId()){
					iscontain = true;
					break;
				}
			}
			return iscontain;
		}
		/**
		 * Returns the index of the first id match, or 0 when none matches;
		 * refreshQuestionInPosition checks isContain first.
		 */
		private int getPosition(Question commodity,List<Question> list){
			int position = 0;
			Iterator<Question> item = list.iterator();
			while (item.hasNext()) {
				Question select = item.next();
				if(commodity.getId() == select.getId()){
					position = list.indexOf(select);
					break;
				}
			}
			return position;
		}
		public QuestionAdapter(Context context, List<Question> list) {
			this.context = context;
			mList = list;
		}
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Question getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and every field below is reset from the current
			// question.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_4_askquestion_listpage, null);
			}
			Question question = getItem(position);
			TextView item_question_list_amount = ViewHolder.get(convertView, R.id.item_question_list_amount);
			// For example, an amount of 5 gives "悬赏5个苹果".
			item_question_list_amount.setText("悬赏"+question.getAmount()+"个苹果");
			TextView item_question_list_content = ViewHolder.get(convertView, R.id.item_question_list_content);
			item_question_list_content.setText(question.getContent());
			TextView item_question_list_realname = ViewHolder.get(convertView, R.id.item_question_list_realname);
			item_question_list_realname.setText(question.getReal_name());
			TextView item_question_list_time = ViewHolder.get(convertView, R.id.item_question_list_time);
			item_question_list_time.setText(DateTimeUtil.getDateStringFromTs(question.getCreate_time()));
			TextView item_question_list_answer_num = ViewHolder.get(convertView, R.id.item_question_list_answer_num);
			item_question_list_answer_num.setText("查看回答 ("+question.getAnswer_num()+"条)");
			TextView txtStatus = ViewHolder.get(convertView, R.id.item_question_list_status);
			LinearLayout answerMoreLinear = ViewHolder.get(convertView, R.id.item_question_list_answer_num_linear);

			// The "view answers" link is shown only when there is at least one answer.
			if(question.getAnswer_num() > 0) {
				answerMoreLinear.setVisibility(View.VISIBLE);
			} else {
				answerMoreLinear.setVisibility(View.GONE);
			}
			// "closed" and "correct" show a label and "open" hides it; any other status leaves the
			// view as a recycled row last set it.
			if (question.getStatus().equals("closed")){
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setText("问题已关闭");
			} else if (question.getStatus().equals("open")) {
				txtStatus.setVisibility(View.GONE);
				txtStatus.setText("");
			} else if (question.getStatus().equals("correct")) {
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setText("满意回答");
			}
			ImageView roundedPic = ViewHolder.get(convertView, R.id.item_question_list_pic);
			RoundedImageView roundedHeader = ViewHolder.get(convertView, R.id.item_question_list_header);
			ImageManager.imageLoader(question.getHeader_pic(), roundedHeader, R.drawable.default_points_mall);
			// Only the first picture is shown; with none, the view is hidden and reset to the
			// placeholder so a recycled row drops its earlier image.
			if(question.getPics()!=null && question.getPics().size()>0) {
				roundedPic.setVisibility(View.VISIBLE);
				ImageManager.imageLoader(question.getPics().get(0), roundedPic, R.drawable.default_points_mall);
			} else {
				roundedPic.setVisibility(View.GONE);
				roundedPic.setImageDrawable(context.getResources().getDrawable(R.drawable.default_points_mall));
			}

			return convertView;
		}

		class HolderView {
			ImageView roundedPic;
			RoundedImageView roundedHeader;
			TextView item_question_list_content;
			TextView item_question_list_realname;
			TextView item_question_list_time;
			TextView item_question_list_answer_num;
			TextView item_question_list_amount;
			LinearLayout answerMoreLinear;

			/**
			 * Drops only the picture drawable; the other held views are left as they are.
			 */
			void clear() {
				this.roundedPic.setImageDrawable(null);
			}

		}
	}

}
