/*
 * Shows the virtual-patient conversation list and keeps it current. On resume it binds any list
 * already cached in the application session, then requests new messages through MessageIOAgent.
 * When that request succeeds, it reloads the virtual conversations from the repository on a
 * background task and binds them again. The session entry keyed by
 * CONVERSATION_ONLINE_LIST_FRAGMENT is the shared state that the loader writes and the binder
 * reads. Rows with an unexpired gift run a countdown timer kept per date TextView; timers are
 * replaced when a row is redrawn and cancelled on pause. A long press records the row so that the
 * delete and block menu actions, including the asynchronous block request, act on that row.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.DeleteConversationItemEvent;
import com.alvitra.event.UpdateConversationListEvent;
import com.alvitra.event.UpdateConversationVirtualListEvent;
import com.alvitra.event.UpdateFollowerEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.DropDownListView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConversationVirtualListFragment extends BaseListFragment implements MenuItem.OnMenuItemClickListener {

    /**
     * Serves two roles: the value written to CURRENT_FRAGMENT_NAME and the session key under which
     * the loaded conversation list is cached.
     */
    public final static String CONVERSATION_ONLINE_LIST_FRAGMENT = "CONVERSATION_ONLINE_LIST_FRAGMENT";

    /**
     * bindData refills this collection in place, so the same adapter instance stays valid across
     * refreshes.
     */
    SimpleListItemCollection<ConversationItem> mItems = new SimpleListItemCollection<ConversationItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Both fields are set in onCreateContextMenu and read by onMenuItemClick and by the block
     * request's success callback.
     */
    Conversation mCurrentConversation;
    int mCurrentPosition;
    /**
     * Keyed by the row's date TextView rather than by conversation, so a recycled row view carries
     * at most one live timer.
     */
    private HashMap<TextView, CountDownTimer> counters = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_ONLINE_LIST_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_list, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        registerForContextMenu(getListView());
        getListView().setDivider(ResUtil.getDrawable(R.drawable.divider_grouped_64));
        getListView().setDividerHeight(1);
        ((DropDownListView) getListView()).hideFooterLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_ONLINE_LIST_FRAGMENT;
        // With a cached list the rows appear at once and are refreshed afterwards; without one,
        // only the network path runs, and the list is bound after the load task finishes, because
        // bindData needs a non-null session list.
        if (MyApplication.getInstance().session.get(CONVERSATION_ONLINE_LIST_FRAGMENT) != null) {
            bindData();
            getNewMessages();
        } else {
            getNewMessages();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Running countdowns are stopped here; onResume rebinds the rows, which starts them again.
        for (CountDownTimer timer : counters.values()) {
            timer.cancel();
        }
        counters.clear();
    }

    private void getNewMessages() {
        // Only success triggers a reload; failures fall through to KKHIOAgent's own handling and
        // leave the current rows as they are.
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                initData();
            }
        });
        agent.get();
    }

    private void initData() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        LoadConversationListTask loadConversationListTask = new LoadConversationListTask();
        loadConversationListTask.run();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.virtual_patient);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void loadVirtualConversationList() {
        // Only refreshes the session cache and never touches the adapter. It runs from
        // doInBackground and also from a timer's onFinish, and in both cases the rows change only
        // when bindData runs next.
        List<Conversation> conversations = ConversationRepository.getVirtualConversationList();
        MyApplication.getInstance().session.put(CONVERSATION_ONLINE_LIST_FRAGMENT, conversations);
    }

    private void bindData() {
        // Unchecked cast of the session value; callers must make sure a list has been stored
        // first, or the loop below fails on null.
        List<Conversation> conversationList = (List<Conversation>) MyApplication.getInstance().session.get(CONVERSATION_ONLINE_LIST_FRAGMENT);
        mItems.clear();
        for (Conversation conversation : conversationList) {
            // Blocked conversations are skipped, so an index into mItems does not match the same
            // index in the session list.
            if (!conversation.getConversationExtra().isBlock()) {
                mItems.addItem(new ConversationItem(conversation));
            }
        }
        // The adapter is attached on the first bind only; later binds just notify it of the
        // changed contents.
        if (isSetAdapter) {
            mAdapter.notifyDataSetChanged();
        } else {
            setListAdapter(mAdapter);
            isSetAdapter = true;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        MobclickAgent.onEvent(myHandler.activity, "Chat_List_Select");
        // The click position is used directly as an index into mItems.
        Conversation conversation = mItems.getItem(position).getData();
        Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
        intent.putExtra("CHAT_ID", conversation.getChatId());
        startActivity(intent);

    }

    boolean isSetAdapter;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // These ids match the two menu items added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 1:
                MobclickAgent.onEvent(myHandler.activity, "Chat_List_Delete");
                // The delete event goes out with the chat id, and the row is removed locally
                // straight away without waiting for any result.
                eventBus.post(new DeleteConversationItemEvent(mCurrentConversation.getChatId()));
                mItems.removeItem(mItems.getItem(mCurrentPosition));
                mAdapter.notifyDataSetChanged();
                break;
            case 2:
                Map<String, String> params = new HashMap<String, String>();
                params.put("block", "true");
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Block_Setting", params);
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage("加入黑名单, 您将不再收到患者的消息, 您可在设置里更改黑名单状态");
                alert.setNegativeButtonText("取消");
                alert.setPositiveButtonText("确定");
                alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                // On confirm, a Follower is built with only its id, taken from the conversation's
                // chat id, and the block is posted to the server.
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Follower follower = new Follower();
                        follower.setId(Message.getPkByUserName(mCurrentConversation.getChatId()));
                        postDoctorBlock(follower);
                    }
                });
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                break;
        }
        // Returning false leaves the click unconsumed, so other menu handling can still run.
        return false;
    }

    final class ConversationItem extends GenericListItem<Conversation> {

        static final int LAYOUT = R.layout.conversation_item;

        /**
         * Caches the child view lookups and stores itself as the row's tag, so a recycled row
         * skips the findViewById calls.
         */
        class ViewHolder {
            TextView badgeNum;
            TextView nameTextView;
            TextView msgTextView;
            View noticeGiftLayout;
            ImageView noticeGiftGlow;
            TextView dateTextView;
            TextView sexAndAgeShow;
            ImageView badgeImg;
            ImageView msgNoticeGiftGlow;

            ViewHolder(View view) {
                badgeNum = (TextView) view.findViewById(R.id.badge_num);
                nameTextView = (TextView) view.findViewById(R.id.name);
                msgTextView = (TextView) view.findViewById(R.id.msg);
                noticeGiftLayout = view.findViewById(R.id.gift_layout);
                noticeGiftGlow = (ImageView) view.findViewById(R.id.noti_gift_glow);
                dateTextView = (TextView) view.findViewById(R.id.date);
                sexAndAgeShow = (TextView) view.findViewById(R.id.sex_and_age_show);
                badgeImg = (ImageView) view.findViewById(R.id.badge_img);
                msgNoticeGiftGlow = (ImageView) view.findViewById(R.id.msg_noti_gift_glow);
                view.setTag(this);
            }
        }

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

            // A tag that is not a ViewHolder is treated like a missing one, and the row gets a
            // fresh holder.
            if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);

            // Row views are recycled, so every optional element is hidden first and shown again
            // only when this conversation needs it.
            holder.noticeGiftLayout.setVisibility(View.GONE);
            holder.sexAndAgeShow.setVisibility(View.GONE);
            holder.badgeImg.setVisibility(View.GONE);
            holder.msgTextView.setText(conversation.getMessageText());

            // The circular image generated from the name is the fallback passed to the loader
            // alongside the picture URL.
            ImageManager.imageLoader(conversation.getConversationExtra().getPicUrl(), imageView, BitmapUtil.createCircularImageByName(conversation.getConversationExtra().getName(), imageView));

            if (StringUtil.isNotBlank(conversation.getConversationExtra().getName())) {
                holder.nameTextView.setText(conversation.getConversationExtra().getName());
            } else {
                holder.nameTextView.setText("");
            }

            holder.sexAndAgeShow.setVisibility(View.VISIBLE);
            // Example: sex "男" and age "30" give "男 30"; age alone gives "30"; sex alone gives "男
            // " with a trailing space; neither gives an empty label.
            StringBuffer sb = new StringBuffer();
            if (StringUtil.isNotBlank(conversation.getConversationExtra().getSex())) {
                sb.append(conversation.getConversationExtra().getSex()).append(" ");
            }
            if (StringUtil.isNotBlank(conversation.getConversationExtra().getAge())) {
                sb.append(conversation.getConversationExtra().getAge());
            }
            holder.sexAndAgeShow.setText(sb.toString());

            // isCharge returns a Boolean that may be null, and null is treated as not charged. A
            // charge amount of 0 shows the free badge; any other amount shows the special-fee
            // badge.
            if (conversation.getConversationExtra().isCharge() != null &&
                    conversation.getConversationExtra().isCharge()) {
                holder.badgeImg.setVisibility(View.VISIBLE);
                if (conversation.getConversationExtra().getChargeAmount() == 0) {
                    holder.badgeImg.setImageResource(R.drawable.badge_fee_free);
                } else {
                    holder.badgeImg.setImageResource(R.drawable.badge_fee_special);
                }
            }
            // The countdown owns the date text: it shows the remaining gift time while a gift is
            // active, or the last message time otherwise.
            launchCountDown(conversation.getChatId(), conversation, conversation.getGiftTs(),
                    holder.dateTextView, conversation.getLastMessageTime(), holder.noticeGiftLayout,
                    holder.noticeGiftGlow);

            // The colour logic repeats the expiry check: FGT gifts get the fast artwork and red
            // text, other gifts green, and expired or absent gifts gray.
            if (conversation.getGiftTs() > DateTimeUtil.getNowTS()) {
                if (Message.MessageType.FGT.ordinal() == conversation.getGiftType()) {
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

            // Example: 150 shows "99+", 5 shows "5", and 0 or less makes the badge INVISIBLE, so
            // it keeps its space in the layout.
            int count = conversation.getBadgeNum();
            if (count > 99) {
                holder.badgeNum.setText("99+");
                holder.badgeNum.setVisibility(View.VISIBLE);
            } else if (count > 0) {
                holder.badgeNum.setText(count + "");
                holder.badgeNum.setVisibility(View.VISIBLE);
            } else {
                holder.badgeNum.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Saved here because the menu click callbacks receive no position; delete and block both
        // act on this index.
        mCurrentPosition = info.position;
        mCurrentConversation = mItems.getItem(mCurrentPosition).getData();
        MenuItem item = menu.add(Menu.NONE, 1, 1, "删除");
        item.setOnMenuItemClickListener(this);

        MenuItem blockItem = menu.add(Menu.NONE, 2, 2, "加入黑名单");
        blockItem.setOnMenuItemClickListener(this);
    }

    private void postDoctorBlock(Follower follower) {
        // The path is built from the doctor's PK and the follower id; both go through %d, so they
        // must be integer types.
        KKHVolleyClient.newConnection(String.format("doctors/%d/followers/%d/doctorblock/",
                DoctorProfile.getPK(), follower.getId())).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The local follower record is marked blocked, with a timestamp in seconds, only
                // after the server reports success.
                follower.setIsBlock(true);
                follower.setTs(new Date().getTime() / 1000);
                FollowerRepository.update(follower.getId(), FollowerRepository.convertFollowerForUpdateBlock(follower));
                // Removes the row at the position saved when the context menu opened.
                mItems.removeItem(mItems.getItem(mCurrentPosition));
                mAdapter.notifyDataSetChanged();
                eventBus.post(new UpdateConversationListEvent());
                ToastUtil.showMidShort(getActivity(), "加入成功, 请在＂设置->更多->患者黑名单＂中查看");
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // The default failure handling runs first, then the block-specific toast is shown.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showMidShort(getActivity(), "加入黑名单失败");
            }
        });
    }

    private void launchCountDown(final String chatId, Conversation conversation, long giftTs,
                                 final TextView expiredTsTV, final String mLastMessageTime,
                                 final View noticeGiftLayout, final ImageView noticeGiftGlow) {
        // Any timer already bound to this TextView belongs to whatever the recycled row showed
        // before, so it is cancelled before a new one starts.
        CountDownTimer cdt = counters.get(expiredTsTV);

        // Cancel previous countdown
        if (cdt != null) {
            cdt.cancel();
        }
        // Timestamps are in seconds while the timer works in milliseconds. Example: giftTs 90 s
        // ahead of now gives 90000 ms; a past or equal giftTs gives 0 or less and takes the else
        // branch.
        long duringTs = (giftTs - DateTimeUtil.getNowTS()) * 1000;
        if (duringTs > 0) {
            // The timer runs until the chat's earliest gift expiry from the repository, not until
            // giftTs. Example: an earliest expiry 30 s away gives a 30000 ms countdown even when
            // giftTs is further off.
            final long minGiftTs = MessageRepository.getMinGiftExpiredTs(chatId, conversation);
            final long minDuringTs = (minGiftTs - DateTimeUtil.getNowTS()) * 1000;
            noticeGiftLayout.setVisibility(View.VISIBLE);
            Animation noti_gift_glow = AnimationUtils.loadAnimation(getActivity(), R.anim.noti_gift_glow);
            noticeGiftGlow.startAnimation(noti_gift_glow);
            CountDownTimer timer = new CountDownTimer(minDuringTs, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String dateStr;
                    // The cast applies before the division and the division truncates. Example:
                    // 5,400,000 ms gives "剩1h", 150,000 ms gives "剩2m", and 45,000 ms gives
                    // "剩45s".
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
                    // When the countdown ends, the label falls back to the last message time and
                    // the gift highlight and glow animation are removed.
                    if (StringUtil.isNotBlank(mLastMessageTime)) {
                        expiredTsTV.setText(mLastMessageTime);
                    } else {
                        expiredTsTV.setText("");
                    }
                    noticeGiftLayout.setVisibility(View.GONE);
                    noticeGiftGlow.clearAnimation();
                    // When this condition holds, the session list is reloaded for the next bind;
                    // the rows on screen are not rebuilt here.
                    if (minGiftTs != duringTs) {
                        loadVirtualConversationList();
                    }
                }
            };
            // Recorded so that a later redraw of this row, or onPause, can cancel the timer.
            counters.put(expiredTsTV, timer);
            timer.start();
        } else {
            // With no active gift, no timer is created and the label shows the last message time,
            // or an empty string.
            if (StringUtil.isNotBlank(mLastMessageTime)) {
                expiredTsTV.setText(mLastMessageTime);
            } else {
                expiredTsTV.setText("");
            }
        }
    }

    private class LoadConversationListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task instance creates its own cached thread pool, and run executes the task there
         * instead of on AsyncTask's default executor.
         */
        ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

        @Override
        protected Void doInBackground(Void... params) {
            loadVirtualConversationList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so bindData can touch the adapter safely only
            // from here.
            bindData();
        }

        public void run() {
            this.executeOnExecutor(FULL_TASK_EXECUTOR);
        }

    }

    /**
     * Event-bus handler: a virtual-list update event starts the full path again, a message request
     * followed by a repository reload and a bind.
     */
    public void onEvent(UpdateConversationVirtualListEvent event) {
        getNewMessages();
    }

    /**
     * A follower update only redraws the existing rows; nothing is reloaded.
     */
    public void onEvent(UpdateFollowerEvent event) {
        mAdapter.notifyDataSetChanged();
    }
}
