/*
 * Shows a doctor's recommended-commodity records as a list grouped by month, with each month's
 * header pinned while its rows scroll. onCreate sets the layout, reads the launch type, wires the
 * back button and builds the list around an empty AdapterListView, then posts one request. The
 * response callback flattens the months into a single list of headers and commodity rows and hands
 * it to the adapter. The activity's mListPinner list becomes the very object the adapter holds, so
 * clearing it also changes what the adapter shows.
 */
package com.alvitra.activity.applepage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.applepage.adapter.AdapterListView;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.applemine.BasePinnerModel;
import com.alvitra.model.applemine.RecommendBean;
import com.alvitra.model.applemine.RecommendListModel;
import com.alvitra.model.applemine.RecommendTitleBean;
import com.alvitra.utility.json.FastJsonUtils;
import com.alvitra.view.pinnedsectionlistview.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendCommodityListActivity extends BaseActivity implements View.OnClickListener {
    private AdapterListView adapter;
    private boolean addPadding;
    private boolean isFastScroll;
    private boolean hasHeaderAndFooter;
    private boolean isShadowVisible = true;

    private static final String FROMETYPE = "fromType";
    private static final int defaultType = 0;


    /**
     * Opens the screen with the default launch type 0.
     */
    public static void startActivity(Context context) {
        startActivity(context, defaultType);
    }

    /**
     * The type travels as an int extra under the fromType key, and checkParam reads it back when
     * the activity is created.
     */
    public static void startActivity(Context context, int fromType) {
        Intent starter = new Intent(context, RecommendCommodityListActivity.class);
        starter.putExtra(FROMETYPE, fromType);
        context.startActivity(starter);
    }

    /**
     * Stays 0 unless the launching intent carries a different fromType value.
     */
    private int mFromType = defaultType;

    private void checkParam() {
        mFromType = getIntent().getIntExtra(FROMETYPE, defaultType);
    }

    private PinnedSectionListView listview;

    /**
     * Keeps the four display flags across recreation; onRestoreInstanceState reads them back under
     * the same keys, so the key strings must match in both methods.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFastScroll", isFastScroll);
        outState.putBoolean("addPadding", addPadding);
        outState.putBoolean("isShadowVisible", isShadowVisible);
        outState.putBoolean("hasHeaderAndFooter", hasHeaderAndFooter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isFastScroll = savedInstanceState.getBoolean("isFastScroll");
        addPadding = savedInstanceState.getBoolean("addPadding");
        isShadowVisible = savedInstanceState.getBoolean("isShadowVisible");
        hasHeaderAndFooter = savedInstanceState.getBoolean("hasHeaderAndFooter");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_recommend_list);
        // The order matters: the layout must be set before any findViewById, and initView must run
        // before postRecommendList because the response callback writes into the adapter created
        // there.
        checkParam();
        initActionBar();
        initView();
        postRecommendList();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("推荐商品记录");
        // The left view of the back action bar goes through onClick, which leaves the screen via
        // onBackPressed.
        findViewById(R.id.left).setOnClickListener(this);
    }

    @SuppressLint("NewApi")
    private void initView() {
        listview = (PinnedSectionListView) findViewById(R.id.pinnedSectionListView1);
        listview.setAdapter(null);
        listview.setFastScrollEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The always-visible fast-scroll setter only exists from API 11, hence the version
            // check and the NewApi suppression on this method.
            listview.setFastScrollAlwaysVisible(true);//始终显示快速滚动指示器
        }
        initAdapter();
        initializePadding();
    }

    /**
     * 初始化列表添加adapter
     */
    private void initAdapter() {
        // Starts empty; rows arrive later through refresh once the request succeeds.
        adapter = new AdapterListView(this, new ArrayList<>());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(getListenerForListView());

    }

    /**
     * ListView条目的点击事件
     */
    private AdapterView.OnItemClickListener getListenerForListView()
    {
        return new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position > 0)
                {
                    BasePinnerModel bean = (BasePinnerModel) adapter.getItem(position - 1);
                    if (bean.getType() == 0){

                    }

                }
            }
        };
    }
    /**
     * Rebuilt on every successful response: cleared, then filled with headers of type 1 and
     * commodity rows of type 0 in server order.
     */
    private List<BasePinnerModel> mListPinner = new ArrayList<>();

    private void initializePadding()
    {
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px on each side; with addPadding
        // false the padding is 0.
        float density = getResources().getDisplayMetrics().density;
        int padding = addPadding ? (int) (16 * density) : 0;
        listview.setPadding(padding, padding, padding, padding);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left:
                onBackPressed();
                break;
        }
    }

    /**
     * A null list is ignored so the current rows stay on screen.
     */
    private void refreshListData(List<BasePinnerModel> list) {
        if (list != null) {
            adapter.refresh(list);
        }
    }


    /**
     * 获取推荐商品列表
     */
    private void postRecommendList() {
        // Posts the logged-in doctor's id; the KKHIOAgent created with CENTER_LOADING is what
        // receives the success or failure callback.
        KKHVolleyClient.newConnection("doctor/point/recommend_list/").addParameter("doctor_id", DoctorProfile.getPK()).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                String jsonString = json.toString();
                // Only status 200 rebuilds the list; any other status leaves the existing rows
                // untouched.
                if (json.optInt("status") == 200) {
                    JSONArray jsonArray = json.optJSONObject("data").optJSONArray("list");
                    List<RecommendListModel> list = FastJsonUtils.parseList(jsonArray.toString(), RecommendListModel.class);
                    mListPinner.clear();
                    for (RecommendListModel recommendListModel : list){
                        // 每个月份一个标题头，后面跟该月的商品
                        RecommendTitleBean recommendTitleBean = new RecommendTitleBean();
                        recommendTitleBean.setType(1);
                        recommendTitleBean.setMonth(recommendListModel.getMonth());
                        recommendTitleBean.setTotal_amount(recommendListModel.getTotal_amount());
                        mListPinner.add(recommendTitleBean);
                        for (RecommendBean recommendBean : recommendListModel.getCommodity_list()){
                            // The type is set here rather than taken from the JSON, because the
                            // adapter picks the layout and the cast from it. Example: two months
                            // with three and one commodities yield six rows: header, three rows,
                            // header, one row.
                            recommendBean.setType(0);
                            mListPinner.add(recommendBean);
                        }
                    }
                    // Passing mListPinner makes the adapter hold this same list object.
                    refreshListData(mListPinner);
                }

            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Failure handling is left entirely to the base agent.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }
        });
    }
}
