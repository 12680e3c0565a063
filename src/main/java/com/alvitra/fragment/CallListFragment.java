package com.alvitra.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ServiceVideoOrPhoneActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateCallListEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Task;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallListFragment extends BaseFragmentV4 {

	PullToRefreshListView mTodoListView;
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();

	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/**
	 * Both lists are replaced on each initData call: mCompletedList holds completed PHN/VDO tasks
	 * and mTaskList holds unfinished ones, and either is empty when its response is absent.
	 */
	List<Task> mCompletedList;
	List<Task> mTaskList;

	XListViewHeader headerView;
	XListViewFooter footView;
	View emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_todo_list, null);
		mTodoListView = (PullToRefreshListView) view
				.findViewById(R.id.todo_list);
		headerView = new XListViewHeader(getActivity());
		footView = new XListViewFooter(getActivity());
		mTodoListView.setHeaderView(headerView);
		mTodoListView.setFooterView(footView);
		emptyView = view.findViewById(android.R.id.empty);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only pull-down is used, which matches the empty onLoadMore below.
		mTodoListView.setPullLoadEnable(false);
		mTodoListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				MobclickAgent.onEvent(myHandler.activity, "My_Todo_Pull_Refresh");
				getTodoList(true, null);
			}

			@Override
			public void onLoadMore() {
			}
		});

		mTodoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is shifted by one before indexing mItems, which has no entry for
				// the list's header row. A Task row opens the call screen, and any other row is a
				// divider.
				if (mItems.getItem(position - 1).getData() instanceof Task) {
					Task task = (Task) mItems.getItem(position - 1).getData();
					Intent intent = new Intent(getActivity(),
							ServiceVideoOrPhoneActivity.class);
					intent.putExtra("arg_service_pk", task.getPk());
					// Only PHN maps to the phone screen, and every other type opens the video
					// screen.
					if ("PHN".equals(task.getType())) {
						intent.putExtra("arg_service_type", "service_type_phone");
					} else {
						intent.putExtra("arg_service_type", "service_type_video");
					}
					startActivity(intent);
				} else {
					// A divider tap rebuilds the collapsed view from the current mTaskList and
					// drops the completed rows. Here the expand divider is added without the count
					// check that refreshView applies.
					mItems.clear();
					mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
					for (Task t : mTaskList) {
						mItems.addItem(new ScheduleFragment.CallItem(t));
					}
					if (mTaskList.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
					mTodoListView.setAdapter(mAdapter);
				}
			}
		});

		// Get data
		getTodoList(false, LoadingDialog.class);
	}

	private void getTodoList(final boolean isCompleted,
			Class<? extends DialogFragment> dialogFragment) {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/todos/", DoctorProfile.getPK()));
		if (isCompleted) {
			client.addParameter("completed", 1);
		}
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(final JSONObject json) {

				// Handling waits 500 ms and runs through myHandler rather than directly in the
				// network callback.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Task task = new Task(json);

						// The cached unfinished response is read back from the session. If none is
						// cached, the cast yields null and initData leaves mTaskList empty.
						if (isCompleted) {
							mTodoListView.stopRefresh();
							MyApplication.getInstance().session.put(
									"FINISHED_LIST", task);
							initData(task, (Task) MyApplication.getInstance().session.get("UNFINISHED_LIST"));
						} else {
							boolean isPull = false;
							// The list is built from the new response, so the pull check compares
							// against the current unfinished calls.
							initData(null, task);
							// Pull-to-refresh is enabled only when getCallCount exceeds the calls
							// listed. For example, a count of 5 with 3 PHN/VDO tasks leaves 2 > 0
							// and enables it, while 3 with 3 disables it.
							if ((task.getCallCount() - mTaskList.size()) > 0) {
								isPull = true;
							}
							mTodoListView.setPullRefreshEnable(isPull);
							// The new response is cached for later completed-list refreshes.
							MyApplication.getInstance().session.put("UNFINISHED_LIST", task);
						}
						refreshView(isCompleted, task.getCallCount());
					}
				}, 500);

			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// On failure the refresh indicator is stopped, and the list keeps its previous
				// contents.
				mTodoListView.stopRefresh();
			}

		});
	}

	/**
	 * Either argument may be null, which leaves its list empty, and tasks of types other than PHN
	 * and VDO are dropped from both.
	 */
	private void initData(Task finishedTask, Task unFinishedTask) {
		mCompletedList = new ArrayList<Task>();
		mTaskList = new ArrayList<Task>();

		if (finishedTask != null) {
			for (Task task : finishedTask.getList()) {
				if ("PHN".equals(task.getType())
						|| "VDO".equals(task.getType())) {
					mCompletedList.add(task);
				}
			}
		}

		if (unFinishedTask != null) {
			for (Task task : unFinishedTask.getList()) {
				if ("PHN".equals(task.getType())
						|| "VDO".equals(task.getType())) {
					mTaskList.add(task);
				}
			}
		}
	}

	private void refreshView(boolean isCompleted, int totalCount) {
		mItems.clear();

		// Completed mode lists the completed rows first, then a collapse divider when there are
		// any, then the unfinished calls added after this branch. The empty view stays hidden even
		// if both lists are empty.
		if (isCompleted) {
			for (Task task : mCompletedList) {
				mItems.addItem(new ScheduleFragment.CompletedItem(task));
			}

			if (mCompletedList.size() != 0) {
				mItems.addItem(new ScheduleFragment.DiviterItem("收起已完成事项"));
			}

			emptyView.setVisibility(View.GONE);
		} else {
			// This uses the same comparison as the pull check in getTodoList with the same values,
			// so the expand divider appears exactly when pulling is enabled.
			if ((totalCount - mTaskList.size()) > 0) {
				mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
			}

			if (mTaskList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
		for (Task task : mTaskList) {
			mItems.addItem(new ScheduleFragment.CallItem(task));
		}
		mTodoListView.setAdapter(mAdapter);
	}

	/**
	 * Reloads the unfinished calls without a loading dialog when an UpdateCallListEvent is
	 * delivered.
	 */
	public void onEvent(UpdateCallListEvent event) {
		getTodoList(false, null);
	}

}
