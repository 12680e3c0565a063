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
import com.alvitra.activity.AppointDetailActivity;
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
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class AppointListFragment extends BaseFragmentV4 {

    PullToRefreshListView mTodoListView;
    View emptyView;
    XListViewHeader headerView;
    XListViewFooter footView;

    /**
     * Single collection backing mAdapter; refreshView and the divider click both clear and refill
     * it in place instead of replacing it.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View v = inflater.inflate(R.layout.frag_todo_list, null);

        mTodoListView = (PullToRefreshListView) v.findViewById(R.id.todo_list);
        footView = new XListViewFooter(getActivity());
        headerView = new XListViewHeader(getActivity());
        mTodoListView.setHeaderView(headerView);
        mTodoListView.setFooterView(footView);
        emptyView = v.findViewById(android.R.id.empty);
        ThemeUtil.applyTheme(v);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load-more is switched off, which is why onLoadMore can stay empty; only the pull-down
        // gesture triggers requests.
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

                // The click position is reduced by one to index mItems, offsetting the header view
                // set on the list in onCreateView.
                if (mItems.getItem(position - 1).getData() instanceof Task) {
                    Task task = (Task) mItems.getItem(position - 1).getData();

                    Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
                    intent.putExtra("pk", task.getPk());
                    startActivity(intent);
                } else {
                    // Any row whose data is not a Task is a divider; tapping it rebuilds the list
                    // from the cached unfinished result alone, hiding completed items without a
                    // new request.
                    mItems.clear();

                    mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
                    Task task = ((Task) MyApplication.getInstance().session.get("UNFINISHED_LIST"));
                    // If no unfinished result has been cached yet, the list is only cleared and
                    // nothing is re-added.
                    if (task != null) {
                        for (Task t : task.getAppointList()) {
                            mItems.addItem(new ScheduleFragment.TodoItem(t));
                        }

                        if (task.getAppointList().size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else
                            emptyView.setVisibility(View.GONE);
                        mTodoListView.setAdapter(mAdapter);
                    }
                }
            }
        });

        getTodoList(false, LoadingDialog.class);
    }

    /**
     * Adds completed=1 only when isCompleted is true, caches the parsed Task in the session under
     * the matching key, then redraws from both cached results. On failure the agent's default
     * handling runs first and the refresh animation is stopped.
     */
    private void getTodoList(final boolean isCompleted, Class<? extends DialogFragment> dialogFragment) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/todos/",
                DoctorProfile.getPK()));

        if (isCompleted) {
            client.addParameter("completed", 1);
        }
        client.doGet(new KKHIOAgent() {

            public void success(final JSONObject json) {
                // The parsed result is applied through myHandler after a 500 ms delay, so the
                // views are updated from that handler rather than from the network callback.
                myHandler.postDelayed(new Runnable() {

                    public void run() {
                        Task task = new Task(json);

                        if (isCompleted) {
                            mTodoListView.stopRefresh();
                            MyApplication.getInstance().session.put("FINISHED_LIST", task);
                        } else {
                            // Pull-to-refresh is enabled only when the reported appointment count
                            // exceeds the listed items; a count of 8 with 5 listed gives diff 3
                            // and enables it, while 5 of 5 gives 0 and disables it.
                            int diff = task.getAppointCount() - task.getAppointList().size();
                            boolean isPull = false;
                            if (diff > 0) {
                                isPull = true;
                            }
                            mTodoListView.setPullRefreshEnable(isPull);
                            MyApplication.getInstance().session.put("UNFINISHED_LIST", task);
                        }

                        // Both results are read back from the session, so a completed fetch still
                        // shows the cached unfinished items beneath it.
                        refreshView(isCompleted,
                                ((Task) MyApplication.getInstance().session.get("FINISHED_LIST")),
                                ((Task) MyApplication.getInstance().session.get("UNFINISHED_LIST")));
                    }
                }, 500);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                mTodoListView.stopRefresh();
            }
        });
    }

    /**
     * Completed mode lists only APT-type completed items followed by a "collapse completed items"
     * divider; unfinished mode adds a "pull down to view completed" divider when more appointments
     * exist than are listed. Both modes then append every unfinished item.
     */
    private void refreshView(boolean isCompleted, Task finishedTask, Task unFinishedTask) {
        mItems.clear();

        if (isCompleted) {
            if (finishedTask != null) {
                for (Task task : finishedTask.getAppointList()) {
                    if (task.getType().equals("APT"))
                        mItems.addItem(new ScheduleFragment.CompletedItem(task));
                }

                mItems.addItem(new ScheduleFragment.DiviterItem("收起已完成事项"));
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // This branch runs only right after an unfinished fetch has stored its result, so
            // unFinishedTask is present here.
            int diff = unFinishedTask.getAppointCount() - unFinishedTask.getAppointList().size();
            if (diff > 0) {
                mItems.addItem(new ScheduleFragment.DiviterItem("查看已完成事项(往下拉)"));
            }

            // The empty view follows the unfinished list alone; in completed mode it is hidden
            // once a finished result exists.
            if (unFinishedTask.getAppointList().size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        }

        if (unFinishedTask != null) {
            for (Task task : unFinishedTask.getAppointList()) {
                mItems.addItem(new ScheduleFragment.TodoItem(task));
            }
        }

        // The adapter is set again after every rebuild so the list shows the new contents of
        // mItems.
        mTodoListView.setAdapter(mAdapter);
    }

    public void onEvent(UpdateAppointListEvent event) {
        getTodoList(false, null);
    }

}
