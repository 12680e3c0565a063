/*
 * Shows the doctor's message list: a list of conversation rows under a rotating promotion banner,
 * with a lucky button and an add popup in the action bar. Rows come from the local
 * ConversationRepository through LoadConversationListTask, which hands each loaded page over
 * through the application session map under CONVERSATION_LIST; bindMoreData turns that page into
 * rows and then puts null back. On resume the fragment reloads the list, fetches the banner, the
 * latest duty-room message and the newest assigned question, and runs the chain group rooms →
 * followers → messages → notices, which ends in another reload. Synthetic rows (duty room,
 * question, notices, one merged virtual-patient row) are told apart by chat ID, and each kind
 * opens its own screen and gets its own context menu.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AddPatientActivity;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.ConversationVirtualListActivity;
import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.MyNoticeActivity;
import com.alvitra.activity.SearchableActivity;
import com.alvitra.activity.askquestion.AskQuestionListActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.DeleteConversationItemEvent;
import com.alvitra.event.GetNewAskQuestionEvent;
import com.alvitra.event.GetNewNoticeEvent;
import com.alvitra.event.RefreshConversationListPatientEvent;
import com.alvitra.event.ScrollTopChatsEvent;
import com.alvitra.event.ShowLuckyButtonEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateConversationListEvent;
import com.alvitra.event.UpdateFollowerEvent;
import com.alvitra.event.UpdateMessageTabRedEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.greenDao.repository.NoticeRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.http.GroupRoomsIOAgent;
import com.alvitra.http.HttpUrlType;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.http.PatientIOAgent;
import com.alvitra.model.ConversationExtra;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Promotion;
import com.alvitra.model.askquestion.AskQuestionList;
import com.alvitra.model.askquestion.Question;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.encrypt.MD5Util;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.DropDownListView;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Serves as both the plain click listener and the menu-item listener. onClick handles the
 * action-bar add layout and the three popup entries. onMenuItemClick handles the context-menu
 * items that addMenuItem registers.
 */
public class ConversationListFragment extends BaseFragmentV4 implements MenuItem.OnMenuItemClickListener,View.OnClickListener {

    /**
     * Key used for the chat ID both in Intent extras and in the Bundle that getConversationBundle
     * builds.
     */
    public static final String CHAT_ID = "CHAT_ID";
    public static final String PATIENT_PK = "PATIENT_PK";
    /**
     * Used as the session-map key for a pending page of conversations and also as the value of
     * CURRENT_FRAGMENT_NAME.
     */
    public static final String CONVERSATION_LIST = "CONVERSATION_LIST";
    /**
     * Page size for list loads. A page of exactly 20 makes bindMoreData prefetch the next page. A
     * shorter page turns the list's bottom style off.
     */
    public static final int PAGE_SIZE_CACHE_CONVERSATION_LIST = 20;
    public static final String CONVERSATION_PK = "CONVERSATION_PK";
    /**
     * Compared with equals, so only this exact chat ID opens the notice screen and gets the notice
     * avatar.
     */
    public static final String NOTICE_CHAT_ID = "not_0";
    public static final int NOTICE_CHAT_ID_OLD = -300;
    /**
     * loadConversationList gives this chat ID to the merged row that stands for all virtual
     * conversations.
     */
    public static final String VIRTUAL_CHAT_ID = "vir_0";
    private static final String DUTYROOM_CHAT_ID = "dur_01";
    /**
     * Prefix, not a full ID: any chat ID starting with it is treated as a group chat.
     */
    private static final String GROUP_CHAT_ID = "grp";
    private static final String QUESTION_CHAT_ID = "que_0";
    /**
     * The three load modes for LoadConversationListTask. CACHE_DATA fills the session slot without
     * binding. REFRESH_DATA rebuilds the list. LOAD_MORE_DATA appends rows.
     */
    private final int CACHE_DATA = 0;
    private final int REFRESH_DATA = 1;
    private final int LOAD_MORE_DATA = 2;
    DropDownListView mListView;
    View header;
    ViewPager mPager;
    CirclePageIndicator mContainer;
    /**
     * Set by onCreateContextMenu and read later by onMenuItemClick and the blacklist dialog, so it
     * holds the row that was long-pressed.
     */
    Conversation mCurrentConversation;
    /**
     * One object shared by addDutyroomItem and getDoctorDutyroomMessagesLatest, so fetched text,
     * time and new flag survive each rebuild of the list.
     */
    Conversation mDutyroomConversation;
    ImageView mLuckyBtn;
    PopupWindow mPopupWindow;
    /**
     * Stays null until getPromotions succeeds. The banner handler, handleHeaderView and
     * PromotionAdapter all read it.
     */
    Promotion promotions;
    //轮播图
    private final int SWITCH_PROMOTION_DELAYED_TIME = 5000;
    /**
     * The Message.what used to advance the banner. Each switch is posted
     * SWITCH_PROMOTION_DELAYED_TIME (5000 ms) after the last.
     */
    private final int SWITCH_PROMOTION_START = 1;

    /**
     * Rows behind mAdapter. The list view has a header at position 0, so list position p maps to
     * item p - 1.
     */
    SimpleListItemCollection<ConversationItem> mItems = new SimpleListItemCollection<ConversationItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * A single-thread executor published into the session map under "executor".
     */
    Executor mExecutor;
    /**
     * Starts as an empty Question so addAskQuestionItem has something to read before
     * getQuestionList replaces it with the newest question.
     */
    Question mQuestion = new Question();

    /**
     * False until bindMoreData first calls setAdapter. After that, updates go through
     * notifyDataSetChanged.
     */
    boolean isSetAdapter = false;
    /**
     * Loading mode passed to the KKHIOAgent constructors. It is 2 normally and 4 on first launch,
     * and clearFirstIntoAppFlag resets it after the notice fetch.
     */
    int mLoadingMode = 2;

    /**
     * Moves the banner one page forward, then queues the next move, which gives a 5-second loop
     * until onPause removes the message.
     */
    Handler mSwitchPagerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Drops any other pending switch first, so only one is queued even when
            // handleHeaderView posts again while a loop is already running.
            mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
            super.handleMessage(msg);
            int currentPosition = mPager.getCurrentItem();
            switch (msg.what) {
                case SWITCH_PROMOTION_START:
                    int likePosition;
                    if (promotions != null) {
                        // 到最后一页时回到第一页
                        if (currentPosition == promotions.getPromotionList().size() - 1) {
                            likePosition = 0;
                        } else {
                            likePosition = currentPosition + 1;
                        }

                        // Covers a list that shrank under the pager. With 2 promotions and current
                        // page 4, the next value 5 is past the last index 1, so it resets to 0.
                        if (likePosition > promotions.getPromotionList()
                                .size() - 1) {
                            likePosition = 0;
                        }

                        // The next switch is queued only when both views exist; otherwise the loop
                        // stops here.
                        if (mContainer != null && mPager != null) {
                            mContainer.setCurrentItem(likePosition);
                            mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START,
                                    SWITCH_PROMOTION_DELAYED_TIME);
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_LIST;

        // The executor is created once per fragment instance and stored before any load runs.
        mExecutor = Executors.newSingleThreadExecutor();
        MyApplication.getInstance().session.put("executor", mExecutor);
        // On first launch the agents get loading mode 4 until the notice request finishes.
        if (Preference.isFlag("FIRST_TIME_INTO_APP")) {
            mLoadingMode = 4;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_list, null);
        mListView = (DropDownListView) view.findViewById(android.R.id.list);
        mLuckyBtn = (ImageView) view.findViewById(R.id.lucky_btn);
        // Applies the app theme to the freshly inflated tree before it is returned.
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is added to the list here, before bindMoreData sets the adapter.
        // initActionBar needs the host activity, which exists by this callback.
        initHeaderView();
        initView();
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the lucky button each time the fragment comes back, since the profile's button
        // URL may have changed.
        bindData();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_LIST;
        // First shows what the local database holds. The server requests below end in more
        // REFRESH_DATA loads once their data is stored.
        loadData(REFRESH_DATA);

        getPromotions();
        getAllData();
        getDoctorDutyroomMessagesLatest();
        getQuestionList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the banner loop while paused. getPromotions in onResume restarts it through
        // handleHeaderView.
        mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
    }

    /**
     * Hides the host activity's shared action-bar views and shows only this screen's title and add
     * button. UpdateConversationListEvent calls it again to restore this state.
     */
    private void initActionBar() {
        //隐藏ActionBar中的控件
        getActivity().findViewById(R.id.search_btn).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right).setVisibility(View.GONE);
        getActivity().findViewById(R.id.left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.right_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.lucky_money_img).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_badge_dot).setVisibility(View.GONE);
        getActivity().findViewById(R.id.remind_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.GONE);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment).setVisibility(View.GONE);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment_left_view).setVisibility(View.GONE);
        getActivity().findViewById(R.id.actionbar_main_commodityfragment_right_view).setVisibility(View.GONE);
        getActivity().setTitle(R.string.messages);
        // This comes after the GONE above, so the right view ends INVISIBLE and keeps its space in
        // the bar.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
        View addView = getActivity().findViewById(R.id.conversataionFragment_add_layout);
        addView.setVisibility(View.VISIBLE);
        // Taps on the add layout reach onClick, which toggles the popup.
        addView.setOnClickListener(this);
    }

    private void initHeaderView() {
        // Guard so the banner header is inflated and added to the list only once.
        if (header == null) {
            header = SystemServiceUtil.getLayoutInflater().inflate(R.layout.view_pager_promotion, null);
            mPager = (ViewPager) header.findViewById(R.id.pager);
            mContainer = (CirclePageIndicator) header.findViewById(R.id.container);
            mListView.addHeaderView(header);
        }
    }

    private void initView() {


        // Runs when the list reaches its bottom. If a prefetched page is waiting in the session it
        // is bound at once; otherwise the next page is queried.
        mListView.setOnBottomListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //全局缓存不为空时直接绑定，否则加载更多
                if (MyApplication.getInstance().session.get(CONVERSATION_LIST) != null) {
                    // On an empty list the duty-room and question rows are added first, so they
                    // stay at the top.
                    if (mItems.count() == 0) {
                        addDutyroomItem();
                        addAskQuestionItem();
                    }
                    bindMoreData();
                } else {
                    loadData(LOAD_MORE_DATA);
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Conversation conversation;
                // Position minus one, because the banner header takes position 0.
                conversation = mItems.getItem(position - 1).getData();
                if (NOTICE_CHAT_ID.equals(conversation.getChatId())) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_List_Select_SystemMsg");
                    Intent intent = new Intent(getActivity(), MyNoticeActivity.class);
                    startActivity(intent);
                } else if (VIRTUAL_CHAT_ID.equals(conversation.getChatId())) {
                    Intent intent = new Intent(getActivity(), ConversationVirtualListActivity.class);
                    startActivity(intent);
                } else if (DUTYROOM_CHAT_ID.equals(conversation.getChatId())) {
                    Intent intent = new Intent(getActivity(), DutyroomActivity.class);
                    startActivity(intent);
                } else if (conversation.getChatId().startsWith(GROUP_CHAT_ID)) {
                    MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Clicked");
                    Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                    intent.putExtra(CHAT_ID, conversation.getChatId());
                    startActivity(intent);
                } else if (QUESTION_CHAT_ID.equals(conversation.getChatId())) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Quiz_Click");
                    Intent intent = new Intent(getActivity(), AskQuestionListActivity.class);
                    // Clears the question row's dot in memory and in preferences before opening
                    // the list, so the dot is gone on return.
                    askItemConverstation.setHasNewMessage(false);
                    Preference.putBoolean("isAskQuestionDot", false);
                    startActivity(intent);
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_List_Select");
                    Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
                    intent.putExtra(CHAT_ID, conversation.getChatId());
                    startActivity(intent);
                }
            }
        });

        registerForContextMenu(mListView); // 上下文菜单
    }

    private void bindData() {
        // The lucky button needs a non-blank URL. It becomes visible only when its image finishes
        // loading, and it is hidden when the URL is blank or loading is cancelled.
        if (StringUtil.isNotBlank(DoctorProfile.getInstance().getLuckyButtonUrl())) {
            mLuckyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_url", DoctorProfile.getInstance().getLuckyButtonUrl());
                    startActivity(intent);
                }
            });

            if (StringUtil.isNotBlank(DoctorProfile.getInstance().getLuckyButtonPicUrl())) {
                ImageLoader
                        .getInstance()
                        .displayImage(DoctorProfile.getInstance().getLuckyButtonPicUrl(), mLuckyBtn,
                                ImageManager.getImageOptions(R.drawable.broken_image),
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        // 加载失败时刷新图片地址
                                        if (s != null
                                                && s.startsWith("http")) {
                                            ImageManager
                                                    .postRefreshPicUrl(
                                                            s, (ImageView)view);
                                        }

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        mLuckyBtn.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                        mLuckyBtn.setVisibility(View.GONE);
                                    }
                                });
            }
        } else {
            mLuckyBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Works as a toggle: a second tap on the add layout while the popup is showing dismisses it
     * and drops the reference, and the next tap builds a new one.
     */
    private void showPopupWindow(View view) {

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_4_add, null);

            contentView.findViewById(R.id.add_patient_tv).setOnClickListener(this);
            contentView.findViewById(R.id.group_send_tv).setOnClickListener(this);
            contentView.findViewById(R.id.search_tv).setOnClickListener(this);

            // Focusable popup that accepts outside touches and has a background drawable, so a
            // touch outside it can dismiss it.
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_4_group));
            // Shown below the anchor, shifted 75 dp to the left and 5 dp down.
            mPopupWindow.showAsDropDown(view, -DisplayUtil.dip2px(75), DisplayUtil.dip2px(5));

            //透明背景
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 0.7f;
            getActivity().getWindow().setAttributes(lp);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                }
            });

        }

    }

    /**
     * Reuses mDutyroomConversation, so the text and time from getDoctorDutyroomMessagesLatest stay
     * when the list is rebuilt. Name and chat ID are reset each time, and isTop gives the row the
     * pinned background.
     */
    private void addDutyroomItem() {
        if (mDutyroomConversation == null) {
            mDutyroomConversation = new Conversation();
        }
        ConversationExtra extra = new ConversationExtra();
        extra.setName("值班室");
        mDutyroomConversation.setConversationExtra(extra);
        mDutyroomConversation.setChatId(DUTYROOM_CHAT_ID);
        mDutyroomConversation.setIsTop(true);
        mItems.addItem(new ConversationItem(mDutyroomConversation));
    }

    /**
     * Copies the current mQuestion text and time into the row. It leaves hasNewMessage alone, so a
     * dot set by getQuestionList survives rebuilds.
     */
    private void addAskQuestionItem() {
        if (askItemConverstation == null) {
            askItemConverstation = new Conversation();
        }
        ConversationExtra conversationExtra = new ConversationExtra();
        conversationExtra.setName("提问");
        askItemConverstation.setConversationExtra(conversationExtra);
        askItemConverstation.setMessageText(mQuestion.getContent());
        askItemConverstation.setMessageTs(mQuestion.getCreate_time());
        askItemConverstation.setChatId(QUESTION_CHAT_ID);
        mItems.addItem(new ConversationItem(askItemConverstation));
    }


    @Override
    public void onClick(View v) {
        // Each popup entry dismisses the popup before starting its screen, which also lets the
        // dismiss listener restore the window alpha.
        switch (v.getId()) {
            case R.id.conversataionFragment_add_layout:

                showPopupWindow(v);

                break;
            case R.id.add_patient_tv:
                mPopupWindow.dismiss();
                Intent intent = new Intent(getActivity(), AddPatientActivity.class);
                startActivity(intent);
                break;
            case R.id.group_send_tv:
                mPopupWindow.dismiss();
                Intent intent2 = new Intent(getActivity(), BroadcastListActivity.class);
                startActivity(intent2);
                break;
            case R.id.search_tv:
                mPopupWindow.dismiss();
                Intent intent3 = new Intent(getActivity(), SearchableActivity.class);
                startActivity(intent3);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the banner when there are no promotions. The page indicator is shown only for two or
     * more pages: with one promotion the pager is visible and the indicator is gone. Each call
     * builds a new adapter and queues the first switch.
     */
    private void handleHeaderView() {

        if (promotions == null || promotions.getPromotionList().isEmpty()) {
            mPager.setVisibility(View.GONE);
            mContainer.setVisibility(View.GONE);
            return;
        } else {
            mPager.setVisibility(View.VISIBLE);
        }
        if (promotions.getPromotionList().size() != 1) {
            mContainer.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.GONE);
        }

        FragmentStatePagerAdapter adapter = new PromotionAdapter(
                getChildFragmentManager());
        mPager.setAdapter(adapter);
        mContainer.setViewPager(mPager);

        // 轮播图动画
        mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START,
                SWITCH_PROMOTION_DELAYED_TIME);
    }

    /**
     * Each page is a PromotionFragment that gets the whole Promotion plus its page index. The
     * count is read from the live promotions field, so it follows the latest response.
     */
    private class PromotionAdapter extends FragmentStatePagerAdapter {
        public PromotionAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PromotionFragment();
            Bundle args = new Bundle();
            args.putParcelable("PROMOTIONS", promotions);
            args.putInt("PARAMS_POSITION", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return promotions.getPromotionList().size();
        }

    }

    /**
     * Rebuilds the list from scratch: the duty-room and question rows go first, then whatever page
     * is in the session cache. A missing cache returns early and leaves the current rows on screen.
     */
    private void refreshData() {
        List<Conversation> conversationList = (List<Conversation>) MyApplication.getInstance().session.get(CONVERSATION_LIST);
        if (conversationList == null)
            return;
        mItems.clear();
        addDutyroomItem();
        addAskQuestionItem();
        // bindMoreData returns early on an empty page without notifying, so this notify is what
        // makes the cleared list show just the two synthetic rows.
        if (conversationList.isEmpty() && isSetAdapter) {
            mAdapter.notifyDataSetChanged();
        }
        bindMoreData();
    }

    /**
     * Appends the pending session page to the rows, then consumes it. Example: a page of 20 turns
     * bottom style on and prefetches the next page, while a page of 7 turns it off. A null or
     * empty page only ends the bottom-loading state.
     */
    private void bindMoreData() {
        List<Conversation> conversationList = (List<Conversation>) MyApplication.getInstance().session.get(CONVERSATION_LIST);
        if (conversationList == null || conversationList.isEmpty()) {
            mListView.onBottomComplete();
            return;
        } else {
            if (conversationList.size() < PAGE_SIZE_CACHE_CONVERSATION_LIST) {
                mListView.setOnBottomStyle(false);
            } else {
                mListView.setOnBottomStyle(true);

            }
        }
        for (Conversation conversation : conversationList) {
            mItems.addItem(new ConversationItem(conversation));
        }

        // The adapter is set on the first bind only; later binds just refresh it.
        if (isSetAdapter) {
            mAdapter.notifyDataSetChanged();
        } else {
            mListView.setAdapter(mAdapter);
            isSetAdapter = true;
        }

        // Clears the slot so the same page is not appended twice, for example by the bottom
        // listener.
        MyApplication.getInstance().session.put(CONVERSATION_LIST, null);

        mListView.onBottomComplete();

        //加载下一页
        if (conversationList.size() == PAGE_SIZE_CACHE_CONVERSATION_LIST) {
            loadData(CACHE_DATA);
        }
    }


    /**
     * Starts a new task each time. Its run method runs it on the task's own thread pool.
     */
    private void loadData(int loadDataType) {
        LoadConversationListTask loadConversationListTask = new LoadConversationListTask(loadDataType);
        loadConversationListTask.run();
    }

    private class LoadConversationListTask extends AsyncTask<Void, Void, Void> {
        int loadDataType;
        List<Conversation> loadedList;
        ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

        public LoadConversationListTask(int loadDataType) {
            this.loadDataType = loadDataType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A class-wide lock, so loads from any task run one at a time. The lock covers both
            // the query that writes the session slot and the read back, so loadedList is this
            // task's own result.
            synchronized (LoadConversationListTask.class) {
                if (REFRESH_DATA == loadDataType) { //刷新加载全部查过的数量
                    // A refresh reloads from the top with limit = current row count minus one.
                    // Example: 22 rows on screen gives limit 21, offset 0.
                    loadConversationList(mItems.count() - 1, 0);
                } else if (LOAD_MORE_DATA == loadDataType || loadDataType == CACHE_DATA) { //加载更多
                    // Paging uses offset = row count minus one, or 0 when empty. Example: 22 rows
                    // gives 20 conversations from offset 21.
                    loadConversationList(PAGE_SIZE_CACHE_CONVERSATION_LIST, mItems.count() == 0 ? 0 : mItems.count() - 1);
                }
                loadedList = (List<Conversation>) MyApplication.getInstance().session.get(CONVERSATION_LIST);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A refresh puts the result back into the slot and rebuilds the list, then posts
            // UpdateBadgeDotEvent with 0.
            if (REFRESH_DATA == loadDataType) { //刷新
                MyApplication.getInstance().session.put(CONVERSATION_LIST, loadedList);
                refreshData();
                eventBus.post((new UpdateBadgeDotEvent(0)));
            } else if (LOAD_MORE_DATA == loadDataType) { //加载更多
                MyApplication.getInstance().session.put(CONVERSATION_LIST, loadedList);
                bindMoreData();
            }

        }

        public void run() {
            executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }

    /**
     * Runs after the notice request, success or failure. Later agents get mode 2, and the
     * first-launch flag is cleared in preferences.
     */
    private void clearFirstIntoAppFlag() {
        mLoadingMode = 2;
        Preference.clearFlag("FIRST_TIME_INTO_APP");
    }

    /**
     * Fetches messages and reloads the list only on success. The agent's default failure handling
     * applies otherwise.
     */
    private void getNewMessagesForEventBus() {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                loadData(REFRESH_DATA);
            }
        });
        agent.get();
    }

    /**
     * Reads one page from the repository and builds the list that is shown. Blocked conversations
     * are dropped, the service account's conversation is renamed, and every virtual conversation
     * is merged into one row. The result goes into the session slot, not a return value.
     */
    private void loadConversationList(int limit, int offset) {
        List<Conversation> conversationList;
        List<Conversation> conversations = ConversationRepository.getConversationList(
                limit, offset);
        conversationList = new ArrayList<Conversation>();
        int virtualBadgeNum = 0;
        boolean isFirstVirtual = false;
        Conversation virtualConversation = null;
        long minGiftTs = 0L;
        int giftType = 0;
        for (Conversation conversation : conversations) {
            if (conversation.getConversationExtra().isBlock()) {
                continue;
            }
            // A chat whose user PK equals the service PK gets the customer-service string as its
            // display name.
            if (com.alvitra.greenDao.Message.getPkByUserName(conversation.getChatId()) == MyApplication.getInstance().getKKHServicePK()) {
                conversation.getConversationExtra().setName(ResUtil.getStringRes(R.string.green_apple_customer_service));
            }
            if (conversation.getConversationExtra().isVirtual()) {
                // Every virtual conversation adds its badge count here, before any gift check can
                // skip it, so the merged row shows the total.
                virtualBadgeNum += conversation.getBadgeNum();
                if (!isFirstVirtual) {
                    // The first virtual conversation itself is changed into the merged row: its
                    // chat ID becomes VIRTUAL_CHAT_ID, and its own gift time and type start the
                    // earliest-gift search.
                    virtualConversation = conversation;
                    isFirstVirtual = true;
                    virtualConversation.setChatId(VIRTUAL_CHAT_ID);
                    virtualConversation.getConversationExtra().setName(
                            ResUtil.getStringRes(R.string.virtual_patient));
                    virtualConversation.getConversationExtra().setPicUrl("");
                    virtualConversation.getConversationExtra().setVirtual(
                            conversation.getConversationExtra().isVirtual());
                    virtualConversation.setMessageText(conversation.getMessageText());
                    virtualConversation.setLastMessageTime(conversation.getLastMessageTime());
                    minGiftTs = virtualConversation.getGiftTs();
                    giftType = conversation.getGiftType();
                    conversationList.add(virtualConversation);
                } else {
                    // Later virtual conversations count toward the gift only with a gift time
                    // still in the future; zero or past times are skipped.
                    if (conversation.getGiftTs() == 0
                            || conversation.getGiftTs() <= DateTimeUtil
                            .getNowTS()) {
                        continue;
                    } else { // 对于当前时间之前，小于当前时间的gift，则不做处理
                        // Keeps the earliest future gift time and its type. Example: first gift 0,
                        // then now+600, then now+300 gives 0 → now+600 → now+300, with the third
                        // one's type.
                        if (minGiftTs == 0) {
                            minGiftTs = conversation.getGiftTs();
                            giftType = conversation.getGiftType();
                        } else if (minGiftTs > conversation.getGiftTs()) {
                            minGiftTs = conversation.getGiftTs();
                            giftType = conversation.getGiftType();
                        }
                    }
                }
            } else {
                conversationList.add(conversation);
            }
        }
        // The totals are written once after the loop, because the merged row is added to the list
        // before all virtual conversations are seen.
        if (virtualConversation != null) {
            virtualConversation.setBadgeNum(virtualBadgeNum);
            virtualConversation.setGiftTs(minGiftTs);
            virtualConversation.setGiftType(giftType);
        }
        // The caller reads this back under the same lock.
        MyApplication.getInstance().session.put(CONVERSATION_LIST, conversationList);
    }


    /**
     * Builds an argument Bundle holding only the chat ID under CHAT_ID.
     */
    public static Bundle getConversationBundle(String chatId) {
        Bundle args = new Bundle();
        args.putString(CHAT_ID, chatId);
        return args;
    }

    /**
     * Position minus one skips the header. Item IDs are index + 1 in each set: virtual gets delete
     * (1); notice or service gets top (1); group gets top (1) and delete (2); every other chat
     * gets top (1), blacklist (2) and delete (3).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        mCurrentConversation = mItems.getItem(position - 1).getData();
        if (VIRTUAL_CHAT_ID.equals(mCurrentConversation.getChatId())) {
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_delete), 0);
        } else if (isNoticeOrAppleMMConversation()) {
            addTopMenuItem(menu);
        } else if (mCurrentConversation.getChatId().startsWith(GROUP_CHAT_ID)) {
            addTopMenuItem(menu);
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_delete), 1);
        } else {
            addTopMenuItem(menu);
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_move_to_black_list), 1);
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_delete), 2);
        }
    }

    /**
     * True for the notice row or the service account's chat. Both can only be pinned.
     */
    private boolean isNoticeOrAppleMMConversation() {
        return NOTICE_CHAT_ID.equals(mCurrentConversation.getChatId())
                || MyApplication.getInstance().getKKHServicePK() == com.alvitra.greenDao.Message.getPkByUserName(mCurrentConversation.getChatId());
    }

    /**
     * Uses itemPosition + 1 as both item ID and order, and those IDs are what onMenuItemClick
     * switches on.
     */
    private void addMenuItem(ContextMenu menu, String itemName, int itemPosition) {
        menu.add(Menu.NONE, itemPosition + 1, itemPosition + 1, itemName)
                .setOnMenuItemClickListener(this);
    }

    /**
     * The label depends on the current pin state: pinned rows offer to unpin.
     */
    private void addTopMenuItem(ContextMenu menu) {
        if (mCurrentConversation.getIsTop()) {
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_top_cancel), 0);
        } else {
            addMenuItem(menu, ResUtil.getStringRes(R.string.menu_top), 0);
        }
    }

    /**
     * Gets the latest duty-room message. Missing keys fall back to the org.json defaults (empty
     * text, false, 0), and a time of 0 leaves the row's date untouched in prepareView.
     */
    private void getDoctorDutyroomMessagesLatest() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/duty_office/messages/latest/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                String text = json.optString("text");
                boolean hasNew = json.optBoolean("has_new");
                long ts = json.optLong("ts");
                if (mDutyroomConversation == null) {
                    mDutyroomConversation = new Conversation();
                }
                mDutyroomConversation.setMessageText(text);
                mDutyroomConversation.setHasNewMessage(hasNew);
                mDutyroomConversation.setMessageTs(ts);

                // Notifies only once the list has an adapter. Before that, the data waits in the
                // shared object until the row is built.
                if (mListView.getAdapter() != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shared question-row object, created on first need by addAskQuestionItem or getQuestionList.
     */
    Conversation askItemConverstation;

    /**
     * Asks for page 1 with page size 1, so only the newest assigned question comes back. Its
     * creation time is compared with the one stored under "ask_question_time" to decide whether
     * the row gets a new-message dot.
     */
    private void getQuestionList() {
        int mPageNum = 1;
        int mPageSize = 1;
        long pk = DoctorProfile.getPK();
        String kkid = DoctorProfile.getKKID();
        String user_token = DoctorProfile.getUserToken();
        Map<String, String> map = new HashMap<String, String>();
        map.put("kkid", kkid);
        map.put("user_token", user_token);
        map.put("page_num", String.valueOf(mPageNum));
        map.put("page_size", String.valueOf(mPageSize));
        MD5Util.md5(StringUtil.map2String(map), 2);
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_ASK, String.format("qa/%d/assign_list", pk))
                .addParameter("kkid", kkid).addParameter("user_token", user_token)
                .addParameter("page_num", mPageNum).addParameter("page_size", mPageSize)
                .doPost(HttpUrlType.URL_HOST_ASK,new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The status checked here is the one inside the JSON body, not the HTTP
                        // status.
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            AskQuestionList questionList = GsonUtils.parseObject(jsonObject.toString(), AskQuestionList.class);
                            if (questionList != null && questionList.getList() != null && questionList.getList().size() > 0) {
                                if (askItemConverstation == null) {
                                    askItemConverstation = new Conversation();
                                }
                                mQuestion = questionList.getList().get(0);
                                askItemConverstation.setMessageText(mQuestion.getContent());
                                askItemConverstation.setMessageTs(mQuestion.getCreate_time());


                                String longtime = Preference.getString("ask_question_time");
                                if (!TextUtils.isEmpty(longtime)) {
                                    // Example: stored 1000 and newest 1200 sets the dot, stores
                                    // 1200 and turns the message tab red. An equal time changes
                                    // nothing.
                                    if (questionList.getList().get(0).getCreate_time() > Long.valueOf(longtime)) {

                                        askItemConverstation.setHasNewMessage(true);

                                        Preference.putString("ask_question_time", String.valueOf(questionList.getList().get(0).getCreate_time()));

                                        if (mListView.getAdapter() != null) {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        eventBus.post(new UpdateMessageTabRedEvent(true));
                                    }
                                } else {
                                    // With no stored time, the first response is saved as the
                                    // baseline without a dot.
                                    Preference.putString("ask_question_time", String.valueOf(questionList.getList().get(0).getCreate_time()));
                                    if (mListView.getAdapter() != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    /**
     * The room PK comes from the chat ID, and is_top is sent as 1 or 0. On success both the
     * group-room and conversation tables are updated, and then the list is reloaded (1 is
     * REFRESH_DATA).
     */
    private void postGroupChatSettingUpdate(final String chatId, final boolean isTop) {
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/settings/update/", com.alvitra.greenDao.Message.getPkByUserName(chatId)))
                .addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK())
                .addParameter("is_top", isTop ? 1 : 0)
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        GroupRoomRepository.setTop(chatId, isTop);
                        ConversationRepository.setTop(chatId, isTop);
                        loadData(1);
                    }
                });
    }

    /**
     * The meaning of an item ID depends on the row type, matching onCreateContextMenu. ID 1
     * deletes a virtual row, toggles a group's pin on the server, or toggles any other pin
     * locally. ID 2 deletes a group or blacklists a patient. ID 3 deletes. It returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:  //置顶
                if (VIRTUAL_CHAT_ID.equals(mCurrentConversation.getChatId())) { //删除虚拟联系人
                    MobclickAgent.onEvent(myHandler.activity, "Chat_List_Delete");
                    deleteConversation(mCurrentConversation.getChatId(), mCurrentConversation.getIsTop());
                } else if (mCurrentConversation.getChatId().startsWith(GROUP_CHAT_ID)) { //群组，设置置顶
                    postGroupChatSettingUpdate(mCurrentConversation.getChatId(), mCurrentConversation.getIsTop() ? false : true);
                } else {
                    // A local pin toggle is stored in the repository, and a reload then re-sorts
                    // and restyles the rows.
                    ConversationRepository.setTop(mCurrentConversation.getChatId(), !mCurrentConversation.getIsTop());
                    loadData(REFRESH_DATA);
                }
                break;
            case 2:  //拉入黑名单
                if (mCurrentConversation.getChatId().startsWith(GROUP_CHAT_ID)) { //删除群组
                    deleteConversation(mCurrentConversation.getChatId(), mCurrentConversation.getIsTop());
                } else { //拉入黑名单
                    popDialogBlackList();
                }
                break;
            case 3: //删除
                MobclickAgent.onEvent(myHandler.activity, "Chat_List_Delete");
                deleteConversation(mCurrentConversation.getChatId(), mCurrentConversation.getIsTop());
                break;
        }
        return false;
    }

    /**
     * Logs the analytics event, then asks for confirmation. Only the positive button sends the
     * block request, with a Follower whose ID is taken from the long-pressed chat's user PK.
     */
    private void popDialogBlackList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("block", "true");
        MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Block_Setting", params);
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("加入黑名单, 您将不再收到患者的消息, 您可在设置里更改黑名单状态");
        alert.setNegativeButtonText("取消");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                final Follower follower = new Follower();
                follower.setId(com.alvitra.greenDao.Message.getPkByUserName(mCurrentConversation.getChatId()));
                postDoctorBlock(follower);
            }
        });
        alert.setSupportCancel(true);
        // Shown through the platform FragmentManager, not the support one this fragment uses.
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        android.app.FragmentTransaction t = manager.beginTransaction();
        t.add(alert, "ALERT").commit();
    }

    /**
     * On success the follower is marked blocked with a timestamp in seconds and stored locally.
     * The reload then drops the chat, because loadConversationList skips blocked conversations.
     */
    private void postDoctorBlock(final Follower follower) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/doctorblock/", DoctorProfile.getPK(), follower.getId()))
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        follower.setIsBlock(true);
                        follower.setTs(new Date().getTime() / 1000);
                        FollowerRepository.update(follower.getId(), FollowerRepository.convertFollowerForUpdateBlock(follower));
                        loadData(REFRESH_DATA);
                        ToastUtil.showMidShort(getActivity(), "加入成功, 请在＂设置->更多->患者黑名单＂中查看");
                    }

                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        ToastUtil.showMidShort(getActivity(), "加入黑名单失败");
                    }
                });
    }

    /**
     * One countdown per date TextView. Row views are reused, so a timer still bound to a reused
     * TextView has to be found and cancelled first.
     */
    private HashMap<TextView, CountDownTimer> counters = new HashMap<TextView, CountDownTimer>();

    /**
     * giftTs is in seconds and the timer works in milliseconds. A future gift shows the glowing
     * gift layout and a countdown; a zero or past one shows only the last message time.
     */
    private void launchCountDown(long giftTs, final TextView expiredTsTV, final String mLastMessageTime, final View noticeGiftLayout, final ImageView noticeGiftGlow) {
        CountDownTimer cdt = counters.get(expiredTsTV);
        if (cdt != null) {
            cdt.cancel();
        }
        // Example: giftTs = now + 90 gives 90000 ms.
        long duringTs = (giftTs - DateTimeUtil.getNowTS()) * 1000;
        if (duringTs > 0) {
            noticeGiftLayout.setVisibility(View.VISIBLE);
            Animation giftGlowAnim = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.noti_gift_glow);
            noticeGiftGlow.startAnimation(giftGlowAnim);
            cdt = new CountDownTimer(duringTs, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String dateStr;
                    // The text uses the largest unit that fits, truncated by integer division.
                    // Example: 5400000 ms shows 1 hour, 90000 ms shows 1 minute, 45000 ms shows 45
                    // seconds.
                    if (millisUntilFinished > 3600 * 1000) {
                        int hour = (int) millisUntilFinished / (3600 * 1000);
                        dateStr = String.format("剩%dh", hour);
                    } else if (millisUntilFinished > 60 * 1000) {
                        int minute = (int) millisUntilFinished / (60 * 1000);
                        dateStr = String.format("剩%dm", minute);
                    } else {
                        int second = (int) millisUntilFinished / 1000;
                        dateStr = String.format("剩%ds", second);
                    }
                    expiredTsTV.setText(dateStr);
                }

                @Override
                public void onFinish() {
                    if (StringUtil.isNotBlank(mLastMessageTime)) {
                        expiredTsTV.setText(mLastMessageTime);
                    } else {
                        expiredTsTV.setText("");
                    }
                    noticeGiftLayout.setVisibility(View.GONE);
                    noticeGiftGlow.clearAnimation();
                    loadData(REFRESH_DATA);
                }
            };
            counters.put(expiredTsTV, cdt);
            cdt.start();
        } else {
            if (StringUtil.isNotBlank(mLastMessageTime)) {
                expiredTsTV.setText(mLastMessageTime);
            } else {
                expiredTsTV.setText("");
            }
        }

    }

    /**
     * Asks for promotions shown with messages and as a banner. Both outcomes call
     * handleHeaderView, so after a failure the banner follows the promotions already held, or is
     * hidden if none.
     */
    private void getPromotions() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/promotions/", DoctorProfile.getPK()))
                .addParameter("message_show", 1).addParameter("is_show_banner", 1)
                .doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                promotions = new Promotion(json);
                handleHeaderView();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode,
                                String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                handleHeaderView();
            }

        });
    }


    /**
     * Starts the sync chain, whose steps run in a fixed order: group rooms, followers, new
     * messages, notices.
     */
    private void getAllData() {
        getGroupChatRooms();
    }

    private void getGroupChatRooms() {
        // Each step moves on in both success and failure, so a failed request does not stop the
        // chain before the notice step and its reload.
        GroupRoomsIOAgent agent = new GroupRoomsIOAgent(new KKHIOAgent(getActivity(), mLoadingMode, false) {

            @Override
            public void success(JSONObject json) {
                getFollowers();
            }

            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                getFollowers();
            }
        });
        agent.get();
    }

    private void getFollowers() {
        PatientIOAgent agent = new PatientIOAgent(new KKHIOAgent(myHandler.activity, mLoadingMode, false) {

            @Override
            public void success(JSONObject json) {
                getNewMessages();
            }

            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                getNewMessages();
            }

        });
        agent.get();
    }

    private void getNewMessages() {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent(myHandler.activity, mLoadingMode, false) {

            @Override
            public void success(JSONObject json) {
                getNotices();
            }

            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                getNotices();
            }
        });
        agent.get();
    }

    private void getNotices() {
        // Captures the mode at call time for this request.
        final int LOADING_MODE = mLoadingMode;
        // The notice request asks only for items after the timestamp stored under the
        // NOTICE_AFTER_TS type.
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("NOTICE_AFTER_TS");
        KKHVolleyClient.newConnection(String.format("doctors/%s/notice/", DoctorProfile.getPK())).addParameter("afterts", objectTs.getTs())
                .doGet(new KKHIOAgent(myHandler.activity, LOADING_MODE, true) {
                    @Override
                    public void success(JSONObject json) {
                        // Saves the notices before the reload, so the notice row reflects them.
                        NoticeRepository.saveNotices(json);
                        loadData(REFRESH_DATA);
                        clearFirstIntoAppFlag();
                    }

                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        loadData(REFRESH_DATA);
                        clearFirstIntoAppFlag();
                    }
                });
    }

    /**
     * Fetches messages first and deletes locally only on success. The virtual ID removes all
     * virtual conversations; any other ID removes that one chat, with its pin state passed along.
     * A reload follows.
     */
    private void deleteConversation(final String chatId, final boolean isTop) {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                if (VIRTUAL_CHAT_ID.equals(chatId)) {
                    ConversationRepository.deleteVirtualConversations();
                } else {
                    ConversationRepository.deleteConversationWithChatId(chatId, isTop);
                }
                loadData(REFRESH_DATA);
            }

        });
        agent.get();
    }

    /**
     * Refreshes patients and reloads the list on success only.
     */
    private void getNewPatient() {
        PatientIOAgent agent = new PatientIOAgent(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                loadData(REFRESH_DATA);
            }

        });
        agent.get();
    }

    /**
     * List row wrapping a Conversation with the conversation_item layout. prepareView fills a
     * recycled or new view from the conversation's type and state.
     */
    public class ConversationItem extends GenericListItem<Conversation> {

        final static int LAYOUT = R.layout.conversation_item;

        public ConversationItem(Conversation conversation) {
            super(conversation, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Conversation conversation = getData();
            ViewHolder holder;
            // Reuses the holder stored in the view's tag. A view with no holder gets one, and the
            // new holder tags itself.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // Resets every optional view first, because recycled views still show the previous
            // row's state.
            holder.noticeGiftLayout.setVisibility(View.GONE);
            holder.msgTextView.setVisibility(View.VISIBLE);
            holder.sexAndAgeShow.setVisibility(View.GONE);
            holder.badgeImg.setVisibility(View.GONE);
            holder.groupSign.setVisibility(View.GONE);
            holder.noDisturb.setVisibility(View.GONE);
            holder.badgeDot.setVisibility(View.GONE);


            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // The avatar is chosen by the first match in this order: virtual, duty room, notice,
            // service account, group prefix, question, then an ordinary patient.
            if (VIRTUAL_CHAT_ID.equals(conversation.getChatId())) {
                imageView.setImageResource(R.drawable.strange_pt);
            } else if (DUTYROOM_CHAT_ID.equals(conversation.getChatId())) {
                imageView.setImageResource(R.drawable.dutyoffice_icon);
            } else if (NOTICE_CHAT_ID.equals(conversation.getChatId())) {
                imageView.setImageResource(R.drawable.sys_info);
            } else if (MyApplication.getInstance().getKKHServicePK() == com.alvitra.greenDao.Message.getPkByUserName(conversation.getChatId())) {
                imageView.setImageResource(R.drawable.apple_mm);
            } else if (conversation.getChatId().startsWith(GROUP_CHAT_ID)) {
                imageView.setImageResource(R.drawable.msg_group);
                // Group rows also load the room picture into the small group sign. A circular
                // placeholder drawn from the doctor profile's name is shown until then.
                ImageManager.imageLoader(conversation.getConversationExtra().getPicUrl(), holder.groupSign, BitmapUtil.createCircularImageByName(DoctorProfile.getInstance().getName(), holder.groupSign));
                holder.groupSign.setVisibility(View.VISIBLE);
                if (conversation.getIsNoDisturb()) {
                    holder.noDisturb.setVisibility(View.VISIBLE);
                }
            } else if (QUESTION_CHAT_ID.equals(conversation.getChatId())) {
                imageView.setImageResource(R.drawable.doctors_ask_question_icon);
            } else {
                holder.sexAndAgeShow.setVisibility(View.VISIBLE);
                // Builds "sex age", leaving out blank parts. Example: "F" and "30" give "F 30"; a
                // blank sex gives just "30".
                StringBuffer sb = new StringBuffer();
                if (StringUtil.isNotBlank(conversation.getConversationExtra().getSex())) {
                    sb.append(conversation.getConversationExtra().getSex()).append(" ");
                }
                if (StringUtil.isNotBlank(conversation.getConversationExtra().getAge())) {
                    sb.append(conversation.getConversationExtra().getAge());
                }
                holder.sexAndAgeShow.setText(sb.toString());
                ImageManager
                        .imageLoader(
                                conversation.getConversationExtra().getPicUrl(),
                                imageView,
                                BitmapUtil
                                        .createCircularImageByName(
                                                conversation
                                                        .getConversationExtra()
                                                        .getName(),
                                                imageView));

                // Checks for null before unboxing. A paid chat shows the free badge when the
                // amount is 0 and the special badge otherwise.
                if (conversation.getConversationExtra().isCharge() != null) {
                    if (conversation.getConversationExtra().isCharge()) {
                        holder.badgeImg.setVisibility(View.VISIBLE);
                        if (conversation.getConversationExtra().getChargeAmount() == 0) {
                            holder.badgeImg.setImageResource(R.drawable.badge_fee_free);
                        } else {
                            holder.badgeImg
                                    .setImageResource(R.drawable.badge_fee_special);
                        }
                    }
                }
            }

            // Pinned rows, including the duty room, get the message background; others get the
            // main background.
            if (conversation.getIsTop()) {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_message));
            } else {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
            }

            // The countdown decides the date text first; the lines below only set the gift icons
            // and the date color.
            launchCountDown(conversation.getGiftTs(), holder.dateTextView, conversation.getLastMessageTime(), holder.noticeGiftLayout, holder.noticeGiftGlow);
            if (conversation.getGiftTs() > DateTimeUtil.getNowTS()) {
                // The FGT gift type gets the fast-gift icons and red text; any other future gift
                // gets the standard gift icons and green text.
                if (com.alvitra.greenDao.Message.MessageType.FGT.ordinal() == conversation.getGiftType()) {
                    holder.msgNoticeGiftGlow.setImageResource(R.drawable.msg_fast_noti);
                    holder.noticeGiftGlow.setImageResource(R.drawable.noti_fast_gift_flow);
                    holder.dateTextView.setTextColor(ResUtil.getResources().getColor(R.color.red));
                } else {
                    holder.msgNoticeGiftGlow.setImageResource(R.drawable.msg_gifts_notices);
                    holder.noticeGiftGlow.setImageResource(R.drawable.msg_gifts_notices_glow);
                    holder.dateTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                }
            } else {
                holder.dateTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
            }
            if (StringUtil.isNotBlank(conversation.getConversationExtra().getName())) {
                holder.nameTextView.setText(conversation.getConversationExtra().getName());
            } else {
                holder.nameTextView.setText("");
            }
            holder.msgTextView.setText(conversation.getMessageText());

            int count = conversation.getBadgeNum();
            // A no-disturb row never shows a number, only a dot when count > 0. Otherwise counts
            // are capped: 150 shows "99+", 5 shows "5", and 0 hides the badge.
            if (conversation.getIsNoDisturb()) {
                holder.badgeNum.setVisibility(View.GONE);
                if (count > 0) {
                    holder.badgeDot.setVisibility(View.VISIBLE);
                    holder.badgeNum.setVisibility(View.GONE);
                }
            } else {
                if (count > 99) {
                    holder.badgeNum.setText("99+");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                } else if (count > 0) {
                    holder.badgeNum.setText("" + count);
                    holder.badgeNum.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeNum.setVisibility(View.GONE);
                }
            }
            // Duty-room and question rows replace the dot and date with their own hasNewMessage
            // flag and message time, in gray. A time that is null or not above 0 keeps whatever
            // the countdown wrote.
            if (DUTYROOM_CHAT_ID.equals(conversation.getChatId())) {
                if (conversation.getHasNewMessage()) {
                    holder.badgeDot.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeDot.setVisibility(View.GONE);
                }

                if (conversation.getMessageTs() != null && conversation.getMessageTs() > 0) {
                    holder.dateTextView.setText(DateTimeUtil.convertTimeForConversationList(conversation
                            .getMessageTs()));
                }
                holder.dateTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
            } else if (QUESTION_CHAT_ID.equals(conversation.getChatId())) {
                if (conversation.getHasNewMessage()) {
                    holder.badgeDot.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeDot.setVisibility(View.GONE);
                }

                if (conversation.getMessageTs() != null && conversation.getMessageTs() > 0) {
                    holder.dateTextView.setText(DateTimeUtil.convertTimeForConversationList(conversation
                            .getMessageTs()));
                }
                holder.dateTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
            }
        }

        /**
         * Caches the row's child views. The constructor stores the holder as the view's tag, which
         * prepareView checks next time.
         */
        class ViewHolder {
            View outLayout;
            TextView badgeNum;
            TextView nameTextView;
            TextView msgTextView;
            View noticeGiftLayout;
            ImageView noticeGiftGlow;
            TextView dateTextView;
            TextView sexAndAgeShow;
            ImageView badgeImg;
            RoundedImageView groupSign;
            ImageView noDisturb;
            View badgeDot;
            ImageView msgNoticeGiftGlow;

            ViewHolder(View view) {
                outLayout = view.findViewById(R.id.out_layout);
                badgeNum = (TextView) view.findViewById(R.id.badge_num);
                nameTextView = (TextView) view.findViewById(R.id.name);
                msgTextView = (TextView) view.findViewById(R.id.msg);
                noticeGiftLayout = view.findViewById(R.id.gift_layout);
                noticeGiftGlow = (ImageView) view.findViewById(R.id.noti_gift_glow);
                dateTextView = (TextView) view.findViewById(R.id.date);
                sexAndAgeShow = (TextView) view.findViewById(R.id.sex_and_age_show);
                badgeImg = (ImageView) view.findViewById(R.id.badge_img);
                groupSign = (RoundedImageView) view.findViewById(R.id.group_sign);
                noDisturb = (ImageView) view.findViewById(R.id.no_disturb);
                badgeDot = view.findViewById(R.id.badge_dot);
                msgNoticeGiftGlow = (ImageView) view.findViewById(R.id.msg_noti_gift_glow);
                view.setTag(this);
            }
        }
    }

    /**
     * Reapplies this screen's action bar, then refreshes messages, the duty room and the newest
     * question; the message fetch ends in a reload.
     */
    public void onEvent(UpdateConversationListEvent event) {

        initActionBar();

        getNewMessagesForEventBus();
        getDoctorDutyroomMessagesLatest();
        getQuestionList();
    }

    /**
     * Checks the newest question again, which may set the question row's dot and the message tab's
     * red mark.
     */
    public void onEvent(GetNewAskQuestionEvent event) {
        getQuestionList();
    }

    /**
     * Rebinds the lucky button from the current profile.
     */
    public void onEvent(ShowLuckyButtonEvent event) {
        bindData();
    }

    /**
     * Deletes through the same path as the context menu, always passing false as the pin state.
     */
    public void onEvent(DeleteConversationItemEvent event) {
        deleteConversation(event.getChatId(), false);
    }

    public void onEvent(ScrollTopChatsEvent event) {
        // Jumps to the first position only when there are rows; position 0 is the banner header.
        if (mItems.count() > 0) {
            mListView.setSelection(0);
        }
    }

    public void onEvent(GetNewNoticeEvent event) {
        // Notice fetching is handed to KKHHttpRepository instead of this fragment's chain.
        KKHHttpRepository.getNotices();
    }

    public void onEvent(RefreshConversationListPatientEvent event) {
        // Refreshes patients, then reloads the list.
        getNewPatient();
    }

    public void onEvent(UpdateFollowerEvent event) {
        // Redraws the rows without reloading, so changed follower data shows right away.
        mAdapter.notifyDataSetChanged();
    }
}
