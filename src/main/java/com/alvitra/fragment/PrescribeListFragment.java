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
import com.alvitra.activity.PrescribeDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePrescribeListEvent;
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

public class PrescribeListFragment extends BaseFragmentV4 {

    PullToRefreshListView mTodoListView;
    GenericListAdapter mAdapter;
    /**
     * The adapter is built over this same collection in the constructor, so clearing and refilling
     * mItems changes what the list shows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    XListViewFooter footView;
    XListViewHeader headerView;
    View emptyView;

    /**
     * Both lists are replaced by new instances on every initData call, and each holds only "ORD"
     * tasks.
     */
    List<Task> mCompletedList;
    List<Task> mTaskList;

    public PrescribeListFragment() {
        mAdapter = new GenericListAdapter(mItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_todo_list, null);
        mTodoListView = (PullToRefreshListView) rootView.findViewById(R.id.todo_list);
        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());
        mTodoListView.setHeaderView(headerView);
        mTodoListView.setFooterView(footView);
        emptyView = rootView.findViewById(android.R.id.empty);
        ThemeUtil.applyTheme(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load-more is switched off, which is why onLoadMore does nothing; pulling is the only
        // gesture used.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One is subtracted from the position to skip the header row that sits ahead of
                // the items. Task rows open the detail screen, and every other row (the dividers)
                // collapses to the pending view.
                if (mItems.getItem(position - 1).getData() instanceof Task) {
                    Task task = (Task) mItems.getItem(position - 1).getData();
                    Intent intent = new Intent(getActivity(), PrescribeDetailActivity.class);
                    intent.putExtra("pk", task.getPk());
                    startActivity(intent);
                } else {
                    // Unlike refreshView, this rebuild always adds the "view completed" divider,
                    // whatever the counts are.
                    mItems.clear();
                    mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
                    for (Task task : mTaskList) {
                        mItems.addItem(new ScheduleFragment.TodoItem(task));
                    }
                    if (mTaskList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Setting the adapter again makes the list redraw from the rebuilt mItems.
                    mTodoListView.setAdapter(mAdapter);
                }
            }
        });

        getTodoList(false, LoadingDialog.class);
    }

    private void getTodoList(final boolean isCompleted,
                             Class<? extends DialogFragment> dialogFragment) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(
                String.format("doctors/%d/todos/", DoctorProfile.getPK()));
        if (isCompleted) {
            client.addParameter("completed", 1);
        }
        client.doGet(new KKHIOAgent() {
            @Override
            public void success(final JSONObject json) {
                // The response is handled 500 ms later through myHandler, not right away in the
                // callback.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Task task = new Task(json);
                        if (isCompleted) {
                            mTodoListView.stopRefresh();
                            MyApplication.getInstance().session.put("FINISHED_LIST", task);
                            // The fresh completed result is merged with the previously cached
                            // unfinished result.
                            initData(task, (Task) MyApplication.getInstance().session.get("UNFINISHED_LIST"));
                        } else {
                            boolean isPull = false;
                            MyApplication.getInstance().session.put("UNFINISHED_LIST", task);
                            // Passing null for the finished task leaves mCompletedList empty, so
                            // only pending items are built.
                            initData(null, (Task) MyApplication.getInstance().session.get("UNFINISHED_LIST"));
                            // Pull is enabled only when the order count is larger than the
                            // filtered pending count. For example, a count of 5 with 3 pending
                            // "ORD" tasks gives 2 > 0, so pull is enabled.
                            if (task.getOrderCount() - mTaskList.size() > 0) {
                                isPull = true;
                            }
                            mTodoListView.setPullRefreshEnable(isPull);
                        }
                        refreshView(isCompleted, task.getOrderCount());
                    }
                }, 500);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Stops the pull header on failure so it does not stay in the refreshing state.
                mTodoListView.stopRefresh();
            }
        });
    }

    /**
     * Only tasks whose type is exactly "ORD" are kept. A null finishedTask is allowed, but
     * unFinishedTask must not be null.
     */
    private void initData(Task finishedTask, Task unFinishedTask) {
        mCompletedList = new ArrayList<>();
        mTaskList = new ArrayList<>();
        if (finishedTask != null) {
            for (Task task : finishedTask.getList()) {
                if ("ORD".equals(task.getType())) {
                    mCompletedList.add(task);
                }
            }
        }
        for (Task task : unFinishedTask.getList()) {
            if ("ORD".equals(task.getType())) {
                mTaskList.add(task);
            }
        }
    }

    /**
     * In completed mode the order is completed items, then a "collapse" divider if any exist, then
     * pending items. In pending mode it is an optional "view completed" divider followed by
     * pending items.
     */
    private void refreshView(boolean isCompleted, int totalCount) {
        mItems.clear();
        if (isCompleted) {
            for (Task task : mCompletedList) {
                mItems.addItem(new ScheduleFragment.CompletedItem(task));
            }
            if (mCompletedList.size() != 0) {
                mItems.addItem(new ScheduleFragment.DiviterItem("收起已完成事项"));
            }
            // In completed mode the empty view is hidden even when both lists are empty.
            emptyView.setVisibility(View.GONE);
        } else {
            // The prompt divider appears only when totalCount is larger than the number of pending
            // items.
            if (totalCount - mTaskList.size() > 0) {
                mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
            }
            if (mTaskList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        for (Task task : mTaskList) {
            mItems.addItem(new ScheduleFragment.TodoItem(task));
        }
        mTodoListView.setAdapter(mAdapter);
    }

    /**
     * Event-bus handler that refetches the pending list without showing a dialog.
     */
    public void onEvent(UpdatePrescribeListEvent event) {
        getTodoList(false, null);
    }
}
