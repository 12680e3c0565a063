/*
 * Shows a commodity catalog screen with four parts: a row of specialty tabs, an expandable grid of
 * the same tabs, a banner pager in the list header, and a two-column staggered list of commodities
 * loaded page by page. Once the activity exists, it requests the banners and the specialty list,
 * and the specialty reply resets paging and asks for page one of the chosen tab. Tab clicks and
 * reaching the bottom of the list both go through getQPGShopCommodities. That method shares
 * mPageNum, mCurrentPosition and the pk set with the tab handlers, so each tab change resets them
 * before requesting. A handler message loop advances the banner every five seconds, and the
 * onEvent methods reload the screen or update favorite flags.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.CommodityCollectionActivity;
import com.alvitra.activity.CommodityDetailActivity;
import com.alvitra.activity.setmeal.SetmealListActivity;
import com.alvitra.adapter.CommodityHorizonGridAdapter;
import com.alvitra.adapter.CommodityRecyclerviewHorizonListAdapter;
import com.alvitra.adapter.StaggeredHomeAdapter;
import com.alvitra.dialog.CommodityFragmentSetmealRemindDialog;
import com.alvitra.event.UpdateCommodityDetailEvent;
import com.alvitra.event.UpdateCommodityEvent;
import com.alvitra.event.UpdateCommodityTabEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.BannerCommodity;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.SpecialtyType;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.PullToRefreshListView;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityFragment extends BaseFragmentV4 implements View.OnClickListener {
    /**
     * The 1-based page of commodities for the current tab. It is reset to 1 on every tab change or
     * reload, raised by the scroll listener, and lowered again when a later page fails.
     */
    int mPageNum = 1;
    PullToRefreshListView mListView;
    /**
     * Pks of commodities already listed for the current tab, used to skip repeats across pages. It
     * is cleared together with mPageNum whenever the list restarts at page one.
     */
    HashSet<Long> mCommodityPkSet = new HashSet<Long>();
    /**
     * The same Commodity objects that were appended to mListDatas, kept so that
     * onEvent(UpdateCommodityDetailEvent) can change their favorite flag in place.
     */
    HashSet<Commodity> mCommodities = new HashSet<Commodity>();
    /**
     * The page last requested within the past 100 ms, where 0 means no recent request. A second
     * call for the same page inside that window is dropped.
     */
    int mCurrentRequestPage = 0;
    private RecyclerView mRecyclerView;
    private StaggeredHomeAdapter mStaggeredHomeAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Backing list handed to mStaggeredHomeAdapter. The click handler reads it at position - 1
     * because the adapter's header view comes first.
     */
    private List<Commodity> mListDatas = new ArrayList<Commodity>();
    private TextView mTxtNodata;
    /**
     * 0 means no patient was passed in the arguments; only a nonzero value is forwarded to the
     * screens this fragment starts.
     */
    private long mPatientPk = 0;
    private String mChatPk = null;
    private String mSourcePage = null;
    /**
     * Specialty tabs from the last successful specialty reply. mCurrentPosition indexes into this
     * list, and both tab adapters are filled from it.
     */
    private List<SpecialtyType> mSpecialtyList = new ArrayList<SpecialtyType>();
    private CommodityRecyclerviewHorizonListAdapter mHorizonListAdapter;
    private RecyclerView mHorizonLstView;
    private GridView mHorizonGridView;
    private CommodityHorizonGridAdapter mHorizonGridAdapter;
    private RelativeLayout mRelativeHorizontal;
    private RelativeLayout mRelativeGrid;
    /**
     * Index of the selected tab in mSpecialtyList. handleBanner shows the banner views only while
     * this is 0.
     */
    private int mCurrentPosition = 0;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    /**
     * Taken from the meta of the last accepted commodity page; the scroll listener asks for
     * another page only while it is true.
     */
    boolean mHasNextPage;
    ArrayList<BannerCommodity> mBanners;
    private View mDivider;
    private CommodityFragmentSetmealRemindDialog setmealDialog;
    /**
     * The is_entitled flag from the last accepted page, passed on to the detail screen.
     */
    private boolean mIsEntitled;
    /**
     * Default factory; the resulting fragment sets up the host activity's action bar.
     */
    public static CommodityFragment newInstance() {
        return newInstance(false);
    }
    /**
     * Stores the flag under noActiconBar. When it is true, onActivityCreated leaves the host
     * activity's action bar untouched.
     */
    public static CommodityFragment newInstance(boolean isNoActicon) {
        Bundle args = new Bundle();
        args.putBoolean("noActiconBar", isNoActicon);
        CommodityFragment fragment = new CommodityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the fragment container are applied
        // to the root view.
        View view = inflater.inflate(R.layout.fragment_4_commodity_fragment, null);
        initViews(view);
        // The guide dialog appears only once per install. The preference flag is set before the
        // dialog is shown, so every later view creation skips it.
        if (!Preference.isGuideShow(getActivity(), "is_commodity_guide_show")) {
            Preference.setGuideShow(getActivity(), "is_commodity_guide_show", true);
            showGuideDialog();
        }
        return view;
    }
    private void showGuideDialog(){
        setmealDialog = new CommodityFragmentSetmealRemindDialog();
        // Kept in setmealDialog so that closeGuideDialog can dismiss this same instance when the
        // screen reloads.
        MyHandlerManager.showDialog(myHandler, setmealDialog);
    }
    private void closeGuideDialog(){
        // setmealDialog stays null unless the guide was shown by this fragment instance.
        if (setmealDialog!=null){
            setmealDialog.dismiss();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the action bar is always set up. With arguments, the patient, chat and
        // source values are read first and noActiconBar then decides.
        if (getArguments() != null) {
            checkParam();
            boolean noActiconBar = getArguments().getBoolean("noActiconBar", false);
            if (!noActiconBar) {
                initActionBar();
            }
        } else {
            initActionBar();
        }
        // 商城最上层轮播图接口
        getQPGShopBannerCommodity();
        // 获取商品预选
        getQPGSpecialty(0);
    }
    /**
     * Missing keys leave mPatientPk at 0 and the two strings null, which the click handlers treat
     * as not supplied.
     */
    private void checkParam() {
        Bundle bundle = getArguments();
        mPatientPk = bundle.getLong("patient_pk", 0);
        mChatPk = bundle.getString("chat_pk");
        mSourcePage = bundle.getString("source_4_commodity_recommend");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Returns to the single-row tab strip each time the fragment resumes, so an expanded grid
        // does not stay open after coming back from another screen.
        closeGridView();
    }
    @Override
    public void onDestroyView() {
        // Removes the pending banner message. Without this, the delayed loop would keep touching
        // the pager after the views are gone.
        mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
        super.onDestroyView();
    }
    private void showShare() {
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setTitle("分享");
        oks.setTitleUrl("http://sharesdk.cn");  // 标题的超链接
        oks.setText("我是分享文本");  //text是分享文本
        oks.setImagePath("/sdcard/test.jpg");   //分享sd卡中的图片
        oks.setUrl("http://sharesdk.cn");   //分享链接
        oks.setComment("我是测试评论文本");

        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://sharesdk.cn");
        oks.show(getActivity());
    }
    private void initActionBar() {
        // Hides the action bar controls of the host activity's other screens, then shows this
        // screen's own bar. Each lookup assumes the host layout contains these ids.
        getActivity().findViewById(R.id.search_btn).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);
        getActivity().findViewById(R.id.left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.lucky_money_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_badge_dot).setVisibility(View.GONE);
        getActivity().findViewById(R.id.remind_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.conversataionFragment_add_layout).setVisibility(View.GONE);

        getActivity().findViewById(R.id.actionbar_main_commodityfragment).setVisibility(View.VISIBLE);
        // Both sides route to onClick: the left view opens the collection screen and the right
        // view opens the set meal list.
        getActivity().findViewById(R.id.actionbar_main_commodityfragment_left_view).setOnClickListener(this);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment_right_view).setOnClickListener(this);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment_right_view).setVisibility(View.VISIBLE);

        ((TextView) getActivity().findViewById(R.id.title)).setText("商品库");

        // Initializes the sharing SDK with the application's key and secret each time the action
        // bar is set up.
        MobSDK.init(MyApplication.getInstance(), MyApplication.getInstance().getShareSDKKey(), MyApplication.getInstance().getShareSDKSecret());

        getActivity().findViewById(R.id.actionbar_main_commodityfragment_left_view).setVisibility(View.VISIBLE);
    }

    private void initViews(View view) {
        //商品的预选列表
        mHorizonLstView = (RecyclerView) view.findViewById(R.id.horizontal_listView);
        // These two controls switch between the one-row tab strip and the expanded tab grid.
        view.findViewById(R.id.click_view_open).setOnClickListener(this);
        view.findViewById(R.id.click_view_close).setOnClickListener(this);

        mRelativeHorizontal = (RelativeLayout) view.findViewById(R.id.relative_horizontal);
        mRelativeGrid = (RelativeLayout) view.findViewById(R.id.view_horizontal_gridview);
        // A click on the grid container itself also collapses the grid.
        mRelativeGrid.setOnClickListener(this);
        mLinearHeader = (LinearLayout) view.findViewById(R.id.gridview_header);

        //横向扩展的预选列表
        mHorizonGridView = (GridView) view.findViewById(R.id.horizontal_gridview);

        //商品的内容列表
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_mall);
        mTxtNodata = (TextView) view.findViewById(R.id.recyclerview_no_data);
        //设置Item增加、移除动画
        mHorizonLstView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mHorizonLstView.setItemAnimator(new DefaultItemAnimator());
        // Both tab adapters start empty and are filled by the specialty reply. They receive the
        // selected index so that they can style the current tab.
        mHorizonListAdapter = new CommodityRecyclerviewHorizonListAdapter(getActivity(), new ArrayList<SpecialtyType>(), mCurrentPosition);
        mHorizonLstView.setAdapter(mHorizonListAdapter);
        mHorizonGridAdapter = new CommodityHorizonGridAdapter(getActivity(), new ArrayList<SpecialtyType>(), mCurrentPosition);
        mHorizonGridView.setAdapter(mHorizonGridAdapter);

        //预选点击事件
        mHorizonListAdapter.setOnItemClickLitener(new CommodityRecyclerviewHorizonListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Selecting a tab restarts paging. The page number, seen pks and commodity set are
                // reset before the request, so the reply is handled as page one and replaces the
                // list.
                if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
                    mCurrentPosition = position;
                    mPageNum = 1;
                    mCommodityPkSet.clear();
                    mCommodities.clear();
                    // The chosen specialty's id selects which commodities are fetched. The banners
                    // are fetched again afterwards so that handleBanner can show or hide them for
                    // the new tab.
                    getQPGShopCommodities(mSpecialtyList.get(position).getSpecialty_id());
                    //刷新列表当前选择的样式
                    mHorizonListAdapter.refreshItem(mCurrentPosition);

                    // 商城最上层轮播图接口
                    getQPGShopBannerCommodity();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        //商品展会列表的点击事件
        mHorizonGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
                    mCurrentPosition = position;
                    mPageNum = 1;
                    mCommodityPkSet.clear();
                    mCommodities.clear();
                    // Follows the same reset-then-request order as the row tab click, so either
                    // control leads to the same list state.
                    getQPGShopCommodities(mSpecialtyList.get(position).getSpecialty_id());
                    //关闭展示列表
                    closeGridView();
                    //刷新列表当前选择的样式
                    mHorizonGridAdapter.refreshItem(mCurrentPosition);
                    // Both tab views are restyled so that the row and the grid agree on the
                    // selection after the grid closes.
                    mHorizonListAdapter.refreshItem(mCurrentPosition);
                    //滚动到选择的位置
                    mHorizonLstView.smoothScrollToPosition(mCurrentPosition);
                    // 商城最上层轮播图接口
                    getQPGShopBannerCommodity();
                }
            }
        });
        //商品内容
        mStaggeredHomeAdapter = new StaggeredHomeAdapter(getActivity(), mListDatas);
        //设置布局管理器
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        //为了解决间隙
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        //设置Item增加、移除动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        //设置Adapter
        mRecyclerView.setAdapter(mStaggeredHomeAdapter);

        // Must run after mStaggeredHomeAdapter is created, since the header is attached to that
        // adapter.
        setHeader(mRecyclerView);
        //滑到底部时加载下一页
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the latest scroll, set on each onScrolled call from the sign of dy.
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 获得recyclerView的layoutManager
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // 如果是闲置状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获得最后一个可见的item index
                    int[] into = new int[manager.getSpanCount()];
                    // Fills one last-visible position per column. The largest is the bottom-most
                    // item; for example, columns ending at 17 and 18 give 18.
                    manager.findLastVisibleItemPositions(into);
                    int lastVisiblePos = MathUtil.getMaxElem(into);
                    //获得总条数
                    int totalItemCount = manager.getItemCount();
                    //判断lastVisiblePos是不是最后一个位置，并且是向下滑动
                    if (lastVisiblePos == (totalItemCount - 1) && isSlidingToLast) {
                        // A page is requested only when the final item is visible, the last scroll
                        // moved downward and the server reported another page. For example, with
                        // 21 adapter items the last visible position must be 20.
                        if (mHasNextPage) {
                            // mPageNum is raised before the request; failure() steps it back if
                            // the request for this page fails.
                            mPageNum++;
                            // Uses the tab selected at this moment, so a next-page request always
                            // belongs to mCurrentPosition.
                            getQPGShopCommodities(mSpecialtyList.get(mCurrentPosition).getSpecialty_id());
                        }
                    }
                    // Recomputes column assignments once scrolling stops, alongside
                    // GAP_HANDLING_NONE in the layout manager setup.
                    manager.invalidateSpanAssignments();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0 counts as not downward, so a scroll event without vertical movement
                // clears the flag and cannot trigger loading.
                if (dy > 0) {
                    isSlidingToLast = true;
                } else {
                    isSlidingToLast = false;
                }
            }
        });

        //商品点击事件
        mStaggeredHomeAdapter.setOnItemClickLitener(new StaggeredHomeAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 is the header, so position - 1 maps an item position onto mListDatas;
                // for example, the third item is at position 3 and index 2.
                if (mListDatas != null && mListDatas.get(position - 1) != null) {
                    Commodity commodity = mListDatas.get(position - 1);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("title", commodity.getTitle());
                    // Logs an analytics event carrying the commodity title before opening its
                    // detail screen.
                    MobclickAgent.onEvent(myHandler.activity, "Commodity_Select", params);
                    Intent intent = new Intent(getActivity(), CommodityDetailActivity.class);
                    intent.putExtra("commodity", commodity);
                    intent.putExtra("is_entitled", mIsEntitled);
                    // The detail screen gets the caller's source tag, or commodity_page when none
                    // was supplied. The patient and chat keys are added only when present.
                    if (mSourcePage != null) {
                        intent.putExtra("source_4_commodity_recommend", mSourcePage);
                    } else {
                        intent.putExtra("source_4_commodity_recommend", "commodity_page");
                    }
                    if (mPatientPk != 0){
                        intent.putExtra("patient_pk", mPatientPk);
                    }
                    if (mChatPk != null) {
                        intent.putExtra("chat_pk", mChatPk);
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }
    private void getQPGShopBannerCommodity() {
        // Requests banner data for the current doctor, and both success and failure end in
        // handleBanner. On failure the earlier mBannerSize is used, which is 0 until a banner
        // reply has succeeded.
        KKHVolleyClient.newConnection("qpgshop/activity/").addParameter("user_type", "DOC").addParameter("doctor_id", DoctorProfile.getPK()).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                // Replaces mBanners and mBannerSize together, since BannerAdapter and the switch
                // loop read both.
                mBanners = GsonUtils.parseToArrayList(array.toString(), BannerCommodity.class);
                mBannerSize = mBanners.size();
                handleBanner();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                handleBanner();
            }
        });
    }

    /**
     * Page count for BannerAdapter and the wrap point of the auto-advance loop.
     */
    int mBannerSize = 0;

    private void setHeader(RecyclerView view) {
        // 头视图在adapter里设置，不在recycleview里设置
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_4_commodity_recycler, view, false);
        mPager = (ViewPager) header.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) header.findViewById(R.id.container);
        mDivider = header.findViewById(R.id.divider);

        mStaggeredHomeAdapter.setHeaderView(header);
    }

    private void removeHeader() {
        if (mStaggeredHomeAdapter.getHeaderView() != null) {
            mStaggeredHomeAdapter.removeHeadView();
        }
    }

    private void showBanner() {
        mPager.setVisibility(View.VISIBLE);
        mIndicator.setVisibility(View.VISIBLE);
        mDivider.setVisibility(View.VISIBLE);
    }

    private void goneBanner() {
        mPager.setVisibility(View.GONE);
        mIndicator.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
    }

    /**
     * Runs after every banner request. For example, with 3 banners on tab 0 the pager, indicator
     * and divider all show. On tab 2 they are hidden, but the pager still gets an adapter and the
     * loop still starts.
     */
    private void handleBanner() {
        if (mBannerSize > 0) {// 存在轮播图
            // 只在第一个预选下展示轮播图
            if (mCurrentPosition != 0) {
                goneBanner();
            } else {
                showBanner();
            }
            // A single banner has no other pages to point to, so only the indicator is hidden
            // while the pager stays visible.
            if (mBannerSize == 1) {
                mIndicator.setVisibility(View.GONE);
            }

            // A new adapter is set on each call, so the pager reads the latest mBanners and
            // mBannerSize.
            FragmentStatePagerAdapter adapter = new BannerAdapter(getChildFragmentManager());
            mPager.setAdapter(adapter);
            mIndicator.setViewPager(mPager);
            // 启动handler持续发送changeview信息
            mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
        } else {// 不存在轮播图
            goneBanner();
        }
    }

    /**
     * Builds one BannerCommodityFragment per banner and passes its picture, link, type and title
     * as arguments. FragmentStatePagerAdapter may destroy and later recreate pages, so getItem
     * reads mBanners each time.
     */
    private class BannerAdapter extends FragmentStatePagerAdapter {

        public BannerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new BannerCommodityFragment();
            Bundle args = new Bundle();
            args.putString("picUrl", mBanners.get(position).getPic_url());
            args.putString("url", mBanners.get(position).getUrl());
            args.putString("type", mBanners.get(position).getType());
            args.putString("title", mBanners.get(position).getTitle());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mBannerSize;
        }
    }

    private final int SWITCH_PROMOTION_START = 1;
    /**
     * Delay between banner advances in milliseconds: 5000 gives five seconds per banner.
     */
    private final int SWITCH_PROMOTION_DELAYED_TIME = 5000;
    /**
     * Each handled message schedules the next one, forming a loop that runs until onDestroyView
     * removes the pending message.
     */
    Handler mSwitchPagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);// handler对每次的事件捕获是单独的一次一次切换的，所以上一次的要先取消
            super.handleMessage(msg);
            int currentPosition = mPager.getCurrentItem();
            switch (msg.what) {
                case SWITCH_PROMOTION_START:
                    // mBanners is null until a banner reply succeeds, so a message arriving before
                    // that does nothing and ends the loop.
                    if (mBanners != null) {
                        // Wraps back to the first banner after the last one. With 3 banners,
                        // position 2 goes to 0 and position 1 goes to 2.
                        int toPosition = currentPosition == mBannerSize - 1 ? 0 : currentPosition + 1;
                        if (toPosition > mBannerSize - 1) {
                            toPosition = 0;
                        }
                        if (mIndicator == null || mPager == null) {
                            return;
                        }
                        // The indicator was bound to mPager in handleBanner, so moving the
                        // indicator also turns the pager's page.
                        mIndicator.setCurrentItem(toPosition);
                        // Schedules the next advance only after a successful move; the early
                        // return above ends the loop.
                        mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
                    }
                    break;
            }
        }

        ;
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Favorite_Click");
                Intent intent = new Intent(getActivity(), CommodityCollectionActivity.class).putExtra("source_4_commodity_recommend", "commodity_page");
                startActivity(intent);
                break;
            // The set meal list gets the source tag, patient key and chat key only when they were
            // supplied, without the commodity_page fallback used for the detail screen.
            case R.id.actionbar_main_commodityfragment_right_view:
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Package_Click");
                Intent intent1 = new Intent(getActivity(), SetmealListActivity.class);
                if (mSourcePage != null) {
                    intent1.putExtra("source_4_commodity_recommend", mSourcePage);
                }
                if (mPatientPk != 0) {
                    intent1.putExtra("patient_pk", mPatientPk);
                }
                if (mChatPk != null) {
                    intent1.putExtra("chat_pk", mChatPk);
                }
                startActivity(intent1);
                break;
            case R.id.actionbar_main_commodityfragment_left_view:
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Favorite_Click");
                Intent intent2 = new Intent(getActivity(), CommodityCollectionActivity.class).putExtra("source_4_commodity_recommend", "commodity_page");
                startActivity(intent2);
                break;
            case R.id.click_view_open:
                // The grid adapter is filled only when the grid expands, so it shows the tab list
                // and selection as they are at the moment of opening.
                openGridView();
    /* 扩展标签加载数据 */
                if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
                    mHorizonGridAdapter.refreshData(mSpecialtyList, mCurrentPosition);
                }
                break;
            case R.id.click_view_close:
                closeGridView();
                break;
            case R.id.view_horizontal_gridview:
                closeGridView();
                break;
        }
    }

    private LinearLayout mLinearHeader;
    /**
     * Replaces the one-row strip with the grid and its header; closeGridView reverses all three
     * visibility changes.
     */
    private void openGridView() {
        mRelativeHorizontal.setVisibility(View.GONE);
        mLinearHeader.setVisibility(View.VISIBLE);
        mRelativeGrid.setVisibility(View.VISIBLE);
        mRelativeGrid.setFocusable(true);
    }

    /**
     * Each view is checked for null, so this can be called even when initViews has not set them.
     */
    private void closeGridView() {
        if (mRelativeHorizontal != null) {
            mRelativeHorizontal.setVisibility(View.VISIBLE);
        }
        if (mLinearHeader != null) {
            mLinearHeader.setVisibility(View.GONE);
        }
        if (mRelativeGrid != null) {
            mRelativeGrid.setVisibility(View.GONE);
        }
    }

    /**
     * 获取商品预选
     */
    private void getQPGSpecialty(final int type) {
        // Loads the specialty tabs, replaces mSpecialtyList and restarts paging. Type 0 selects
        // the first tab and scrolls to it, while type 1 keeps mCurrentPosition and reloads that
        // tab's commodities. A failure leaves the tabs and the list unchanged.
        KKHVolleyClient.newConnection("qpgshop/specialty/").doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                List<SpecialtyType> list = GsonUtils.parseList(array.toString(), SpecialtyType.class);
                int len = list.size();
                List<SpecialtyType> lists = new ArrayList<>();
                // Each tab is rebuilt from specialty_id and name alone; a missing id becomes 0
                // through optInt.
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        SpecialtyType sType = new SpecialtyType();
                        JSONObject jo = array.optJSONObject(i);
                        sType.setSpecialty_id(jo.optInt("specialty_id"));
                        sType.setName(jo.optString("name"));
                        lists.add(sType);
                    }
                }

                // The list is cleared and refilled in place. With an empty reply the tabs become
                // empty and no commodity request follows.
                mSpecialtyList.clear();
                mSpecialtyList.addAll(lists);
                //刷新预选列表
                mHorizonListAdapter.refreshData(mSpecialtyList, mCurrentPosition);

                // Paging is reset before the switch, so the commodity request below is handled as
                // page one.
                mPageNum = 1;
                mCommodityPkSet.clear();
                mCommodities.clear();

                switch (type) {
                    //在第一次获取商品预选时,需要处理
                    case 0:
                        mCurrentPosition = 0;
                        //获取商品
                        if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
                            getQPGShopCommodities(mSpecialtyList.get(mCurrentPosition).getSpecialty_id());
                            //刷新当前选择的样式
                            mHorizonListAdapter.refreshItem(mCurrentPosition);
                            //滚动到选择的位置
                            mHorizonLstView.smoothScrollToPosition(mCurrentPosition);
                        }
                        break;
                    // 保持当前选择的预选
                    case 1:
                        // Type 1 relies on mCurrentPosition still being a valid index into the new
                        // tab list.
                        if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
                            getQPGShopCommodities(mSpecialtyList.get(mCurrentPosition).getSpecialty_id());
                            //刷新当前选择的样式
                            mHorizonListAdapter.refreshItem(mCurrentPosition);
                        }
                        break;
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

            }
        });
    }

    /**
     * 根据商品预选,获取商品列表
     */
    private void getQPGShopCommodities(final int spectialId) {
        // Drops a repeat call for the same page within 100 ms. For example, two calls for page 1
        // in quick succession send one request; once the runnable resets mCurrentRequestPage to 0,
        // page 1 can be requested again.
        if (mPageNum != mCurrentRequestPage) {
            mCurrentRequestPage = mPageNum;
            myHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mCurrentRequestPage = 0;
                }
            }, 100);
            // Records the page this request is for. failure() compares it with mPageNum to decide
            // whether to step back.
            final int requestPage = mPageNum;
            // Requests 10 commodities per page for the current doctor and specialty, showing a
            // centered loading indicator while the request runs.
            KKHVolleyClient.newConnection("qpgshop/commodities/").addParameter("user_type", "DOC").addParameter("user_pk", DoctorProfile.getPK()).addParameter("page_num", mPageNum).addParameter("page_size", 10).addParameter("only_favorite", 0).addParameter("specialty_id", spectialId).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                @Override
                public void success(JSONObject json) {
                    JSONObject meta = json.optJSONObject("meta");
                    // Compared with mPageNum rather than requestPage, so a reply for an older page
                    // is dropped once paging has moved on or been reset.
                    int pageNum = meta.optInt("page_num");
                    // Drops any response whose page_num no longer matches mPageNum, or whose
                    // specialty is no longer the chosen tab. A reply that arrives after a tab
                    // switch is ignored instead of being shown in the new tab's list.
                    if (pageNum == mPageNum
                            && spectialId == mSpecialtyList.get(mCurrentPosition).getSpecialty_id()) {
                        mHasNextPage = meta.optBoolean("has_next_page");
                        mIsEntitled = meta.optBoolean("is_entitled");
                        // Also stored in preferences under is_entitled.
                        Preference.putBoolean("is_entitled", mIsEntitled);
                        JSONArray array = json.optJSONArray("objects");
                        List<Commodity> list = new ArrayList<Commodity>();

                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                Commodity commodity = new Commodity(array.optJSONObject(i));
                                // Skips commodities whose pk was already listed for this tab, so
                                // overlapping pages add nothing twice. For example, a page of 10
                                // with 2 repeats adds 8.
                                if (!mCommodityPkSet.contains(commodity.getPk())) {
                                    mCommodityPkSet.add(commodity.getPk());
                                    mCommodities.add(commodity);
                                    list.add(commodity);
                                }
                            }
                        }

                        // An empty first page replaces the whole list with the no-data text. An
                        // empty later page, or one that held only duplicates, leaves the list as is.
                        if (list.size() > 0) {
                            //显示内容
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mTxtNodata.setVisibility(View.GONE);
                            // Page one replaces the list and later pages append to it.
                            if (mPageNum == 1) {
                                mListDatas.clear();
                                mPageNum = 1;
                            }
                            if (mListDatas == null) {
                                mListDatas = new ArrayList<Commodity>();
                            }
                            mListDatas.addAll(list);
                            //刷新商品列表
                            mStaggeredHomeAdapter.refreshData(mListDatas);
                            //更新之后滚动到顶部
                            if (mPageNum == 1) {
                                ((StaggeredGridLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                            }
                        } else if (mPageNum == 1) {
                            // Empties the adapter and shows the no-data text instead of the list.
                            mStaggeredHomeAdapter.refreshData(new ArrayList<Commodity>());
                            mRecyclerView.setVisibility(View.GONE);
                            mTxtNodata.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    // Steps back only when the failed request is still the current page and past
                    // the first. For example, a failed page 3 returns mPageNum to 2 so the next
                    // scroll to the bottom asks for page 3 again, while a failed page 1 stays at
                    // 1.
                    if (mPageNum == requestPage && mPageNum > 1) {
                        mPageNum--;
                    }
                    Toast.makeText(getActivity(), "数据返回错误", Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    /**
     * Full reload: resets paging, fetches the banners and tabs again, and closes the guide dialog
     * and the expanded grid. The event type selects the first tab (0) or keeps the current one
     * (1).
     */
    public void onEvent(UpdateCommodityEvent event) {
        mPageNum = 1;
        mCommodityPkSet.clear();
        mCommodities.clear();
        //商城最上层轮播图接口
        getQPGShopBannerCommodity();
        //获取商品预选
        getQPGSpecialty(event.getEventType());
        closeGuideDialog();
        closeGridView();
    }

    public void onEvent(UpdateCommodityTabEvent event) {
        // Applies this screen's action bar setup to the host activity again.
        initActionBar();
    }

    public void onEvent(UpdateCommodityDetailEvent event) {
        // mCommodities holds the same objects that were added to mListDatas, so changing the flag
        // here reaches the listed items. Only the first match is updated, because pks are unique
        // in the set.
        for (Commodity commodity : mCommodities) {
            if (commodity.getPk() == event.getPk()) {
                commodity.setFavorite(event.isFavorite());
                break;
            }
        }
    }
}
