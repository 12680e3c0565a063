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
import com.alvitra.activity.CustomServiceDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateAppointListEvent;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomServiceListFragment extends BaseFragmentV4 {
	
	PullToRefreshListView mTodoListView;
	XListViewFooter footView;
	XListViewHeader headerView;
	
	View emptyView;
	
	/**
	 * Pending and completed OTH tasks; initData replaces both lists on every successful response.
	 */
	List<Task> mTaskList;
	List<Task> mCompletedList;
	
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_todo_list, null, false);
		mTodoListView = (PullToRefreshListView) v.findViewById(R.id.todo_list);
		headerView = new XListViewHeader(getActivity());
		footView = new XListViewFooter(getActivity());
		mTodoListView.setHeaderView(headerView);
		mTodoListView.setFooterView(footView);
		emptyView = v.findViewById(android.R.id.empty);
		ThemeUtil.applyTheme(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Load-more is off. Only pull-down refresh is used, and it loads completed tasks.
		mTodoListView.setPullLoadEnable(false);
		mTodoListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
					
					@Override
					public void onRefresh() {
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
				// Subtracting one maps the list position onto mItems, skipping the row before the
				// first item. Any row whose data is not a Task is treated as a divider and
				// collapses the completed section without a new request.
				if (mItems.getItem(position - 1).getData() instanceof Task) {
					Task t = (Task) mItems.getItem(position - 1).getData();
					Intent intent = new Intent(getActivity(),
							CustomServiceDetailActivity.class);
					intent.putExtra("pk", t.getPk());
					startActivity(intent);
				} else {
					mItems.clear();
					mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
					for (Task t : mTaskList) {
						mItems.addItem(new ScheduleFragment.TodoItem(t));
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
		getTodoList(false, LoadingDialog.class);
	}
	
	private void getTodoList(final boolean isCompleted, final Class<? extends DialogFragment> dialogFragment) {
		KKHVolleyClient rq = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/todos/", DoctorProfile.getPK()));
		if (isCompleted) {
			rq.addParameter("completed", 1);
		}
		rq.doGet(new KKHIOAgent() {
			@Override
			public void success(final JSONObject obj) {
				// Results are applied after a 500 ms delay on myHandler. For completed tasks, the
				// pending Task cached in the session is reused, so the pending rows are empty if
				// no pending response has arrived yet.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Task task = new Task(obj);
						if (isCompleted) {
							mTodoListView.stopRefresh();
							MyApplication.getInstance().session.put("FINISHED_LIST", task);
							initData(task,(Task)MyApplication.getInstance().session.get("UNFINISHED_LIST"));
							
						} else {
							MyApplication.getInstance().session.put("UNFINISHED_LIST", task);
							initData(null, (Task)MyApplication.getInstance().session.get("UNFINISHED_LIST"));
							// Pull-down is enabled only when getElseCount exceeds the pending OTH
							// count. For example, elseCount 5 with 3 pending tasks gives 2, so
							// pulling is allowed; elseCount 3 with 3 pending tasks gives 0, and
							// pulling is disabled.
							boolean isPull = false;
							if (task.getElseCount() - mTaskList.size() > 0) {
								isPull = true;
							}
							mTodoListView.setPullRefreshEnable(isPull);
						}
						refreshView(isCompleted, task.getElseCount());
					}
				}, 500);
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// Stopping the refresh here lets the pull header reset after a failed request as
				// well.
				mTodoListView.stopRefresh();
			}
		});
	}
	
	/**
	 * A null argument leaves the matching list empty, and tasks of any type other than OTH are
	 * dropped.
	 */
	private void initData(Task completedTask, Task unCompletedTask) {
		mCompletedList = new ArrayList<Task>();
		mTaskList = new ArrayList<Task>();
		
		if (completedTask != null) {
			for (Task task : completedTask.getList()) {
				if ("OTH".equals(task.getType())) {
					mCompletedList.add(task);
				}
			}
		}

		if (unCompletedTask != null) {
			for (Task task : unCompletedTask.getList()) {
				if ("OTH".equals(task.getType())) {
					mTaskList.add(task);
				}
			}
		}
	}

	private void refreshView(boolean isCompleted, int elseCount) {
		mItems.clear();
		// Completed mode puts completed rows first, then the collapse divider only if there were
		// any, and hides the empty view. Pending rows are appended after this branch in both
		// modes.
		if (isCompleted) {
			for(Task task :mCompletedList){
				mItems.addItem(new ScheduleFragment.CompletedItem(task));
			}
			if(mCompletedList.size()!=0){
				mItems.addItem(new ScheduleFragment.DiviterItem("收起已完成事项"));
			}
			emptyView.setVisibility(View.GONE);
		} else {
			// Uses the same elseCount test as getTodoList to decide whether the pull-down hint
			// divider appears.
			if (elseCount - mTaskList.size() > 0) {
				// have completed
				mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
			}

			if (mTaskList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
		for (Task t : mTaskList) {
			mItems.addItem(new ScheduleFragment.TodoItem(t));
		}
		// The adapter is set again after each rebuild, so the list shows the new rows.
		mTodoListView.setAdapter(mAdapter);
	}
	
	/**
	 * An UpdateAppointListEvent reloads the pending list, which also re-evaluates whether
	 * pull-down is enabled and rebuilds the rows.
	 */
	public void onEvent(UpdateAppointListEvent event) {
		getTodoList(false, null);
	}
	
}
