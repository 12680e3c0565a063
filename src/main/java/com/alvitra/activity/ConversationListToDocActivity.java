/*
 * Shows the doctor-to-doctor conversation list and keeps it in the application session under
 * CONVERSATION_LIST_TO_DOC, so a resumed screen can show the cached list at once. Each resume, and
 * each UpdateConversationListToDocEvent, starts a refresh chain. It fetches chat friends newer
 * than a stored timestamp, then pulls new messages, then reloads the list from the local
 * repository on a background task and rebinds it on the UI thread. A long-press menu toggles a
 * conversation's top flag or deletes it, and both end in the same reload. Rows with no stored name
 * fetch the doctor's details and update that row in place.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateConversationListToDocEvent;
import com.alvitra.event.UpdatePrivateMessageEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Doctor;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.DoctorRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorForDoctor;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConversationListToDocActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Used both as the session key for the cached list and as the CURRENT_FRAGMENT_NAME marker set
     * in onCreate.
     */
    public static final String CONVERSATION_LIST_TO_DOC = "CONVERSATION_LIST_TO_DOC";
    /**
     * Set in onCreateContextMenu to the long-pressed row's conversation and read back in
     * onMenuItemClick.
     */
    Conversation mCurrentConversation;
    Executor mExecutor;
    ListView mListView;
    /**
     * Passed unchanged to the KKHIOAgent in getNewMessages; nothing here reassigns it.
     */
    int mLoadingMode = 2;
    SimpleListItemCollection<ConversationItem> mItems = new SimpleListItemCollection<ConversationItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * The adapter is attached once, when the list first has items; after that bindData only
     * notifies it of changes.
     */
    boolean isSetAdapter = false;
    /**
     * Sent as the second value of UpdateBadgeDotEvent after each reload.
     */
    int totalBadgeNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_LIST_TO_DOC;
        setContentView(R.layout.conversation_list_to_doc);
        mExecutor = Executors.newSingleThreadExecutor();
        // Published in the session under the key "executor" so it can be looked up by that key.
        MyApplication.getInstance().session.put("executor", mExecutor);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A list left in the session by an earlier load is shown at once; otherwise the repository
        // is read in the background. Either way the network refresh below follows and ends in
        // another reload.
        if (MyApplication.getInstance().session.get(CONVERSATION_LIST_TO_DOC) != null) {
            bindData();
        } else {
            initData();
        }
        getDoctorCircleChatFriends();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.post(new UpdatePrivateMessageEvent());
    }

    private void getNewMessages() {
        // The list is reloaded whether the fetch succeeds or fails, so local conversations still
        // appear without a network. failure calls super first to keep the agent's default error
        // handling.
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent(myHandler.activity, mLoadingMode, false) {

            @Override
            public void success(JSONObject json) {
                initData();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                initData();
            }
        });
        agent.get();
    }

    /**
     * Incremental fetch: afterts comes from the stored ObjectTs of type DOCTOR_LIST_AFTER_TS, and
     * the returned objects array is handed to the Doctor constructor.
     */
    private void getDoctorCircleChatFriends() {
        final ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("DOCTOR_LIST_AFTER_TS");
        KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_circle/chat_friends/", DoctorProfile.getPK()))
                .addParameter("afterts", objectTs.getTs()).doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                JSONObject meta = json.optJSONObject("meta");
                new Doctor(json.optJSONArray("objects"));
                // The next afterts is meta.ts when it is non-zero; a missing meta or a ts of 0
                // falls back to the current time. For example, meta {"ts": 0} stores now. The
                // value is saved so the next request asks only for later changes.
                objectTs.setType("DOCTOR_LIST_AFTER_TS");
                if (meta != null) {
                    long ts = meta.optLong("ts");
                    if (0 != ts) {
                        objectTs.setTs(ts);
                    } else {
                        objectTs.setTs(DateTimeUtil.getNowTS());
                    }
                } else {
                    objectTs.setTs(DateTimeUtil.getNowTS());
                }
                ObjectTsRepository.insertOrUpdate(objectTs);
                getNewMessages();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Failure still continues the chain, so messages and the list refresh even when
                // the friend fetch fails.
                getNewMessages();
            }
        });
    }

    /**
     * The local delete and the reload run only in the success callback, after newer messages are
     * fetched. isTop is passed through to the repository delete.
     */
    private void getNewMessagesAfterDelete(final String chatId, final boolean isTop) {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                ConversationRepository.deleteConversationWithChatId(chatId, isTop);
                initData();
            }
        });
        agent.get();
    }

    private void initView() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTextView;
        mTextView = (TextView) findViewById(R.id.title);
        mTextView.setText(R.string.private_msg);
        findViewById(R.id.left).setOnClickListener(this);
        mListView = (ListView) findViewById(android.R.id.list);
        // Registering the list gives long-pressed rows the pin and delete menu built in
        // onCreateContextMenu.
        registerForContextMenu(mListView);
        mListView.setDivider(ResUtil.getDrawable(R.drawable.divider_grouped_15));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation) mItems.getItem(position).getData();
                MobclickAgent.onEvent(myHandler.activity, "Doctor_Message_List_Select");
                Intent intent = new Intent(getApplicationContext(), ConversationDetailActivity.class);
                intent.putExtra("CHAT_ID", conversation.getChatId());
                startActivity(intent);
            }
        });
    }

    /**
     * A new task is made on each call because an AsyncTask instance can execute only once.
     */
    private void initData() {
        LoadConversationListTask loadConversationListTask = new LoadConversationListTask();
        loadConversationListTask.run();
    }

    /**
     * Precondition: the session holds a List<Conversation> under CONVERSATION_LIST_TO_DOC. Three
     * cases: if the adapter is attached, it is notified even when the list is now empty; if it is
     * not attached and the list is empty, the ListView is hidden; otherwise the view is shown and
     * the adapter attached.
     */
    @SuppressWarnings("unchecked")
    private void bindData() {
        List<Conversation> conversationList = (List<Conversation>) MyApplication.getInstance().session.get(CONVERSATION_LIST_TO_DOC);
        mItems.clear();
        for (Conversation conversation : conversationList) {
            mItems.addItem(new ConversationItem(conversation));
        }
        if (isSetAdapter) {
            mAdapter.notifyDataSetChanged();
        } else if (mItems.isEmpty()) {
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
            isSetAdapter = true;
        }
    }

    /**
     * Runs on the background thread and replaces the session entry that bindData later reads.
     */
    private void loadConversationList() {
        List<Conversation> conversationList = ConversationRepository.getDocToDocConversationList();
        MyApplication.getInstance().session.put(CONVERSATION_LIST_TO_DOC, conversationList);
    }

    /**
     * Shows a LoadingDialog while it runs. On success the response is parsed into DoctorForDoctor
     * and the doctor is read back from the repository by id. If a reload has since replaced the
     * rows, indexOf returns -1 and nothing is changed.
     */
    private void getDoctorDetail(final long doctorId, final Conversation conversation) {
        KKHVolleyClient.newConnection(String.format("doctorsfordoctor/%d/", DoctorProfile.getPK())).
                addParameter("doctor_id", doctorId).addParameter("utype", "DOC").addParameter("uid", DoctorProfile.getPK())
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                new DoctorForDoctor(json);
                final Doctor doctor = DoctorRepository.getDoctorForId(doctorId);
                int position = mItems.indexOf(conversation);
                if (-1 != position) {
                    conversation.getConversationExtra().setName(doctor.getName());
                    conversation.getConversationExtra().setPicUrl(doctor.getHeaderPicUrl());
                    conversation.getConversationExtra().setDepartment(doctor.getDepartment());
                    mItems.getItem(position).setData(conversation);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position comes from AdapterContextMenuInfo, so it matches the index in mItems.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        mCurrentConversation = (Conversation) mItems.getItem(position).getData();
        // Item id 1 carries a label chosen by the current top flag, and onMenuItemClick reads that
        // same flag to decide which way to flip it. Item id 2 is delete.
        if (mCurrentConversation.getIsTop()) {
            MenuItem item = menu.add(0, 1, 1, "取消置顶");
            item.setOnMenuItemClickListener(this);
        } else {
            MenuItem item = menu.add(0, 1, 1, "置顶");
            item.setOnMenuItemClickListener(this);
        }
        menu.add(0, 2, 2, "删除").setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (mCurrentConversation.getIsTop()) {
                    ConversationRepository.setTop(mCurrentConversation.getChatId(), false);
                } else {
                    ConversationRepository.setTop(mCurrentConversation.getChatId(), true);
                }
                initData();
                break;
            case 2:
                MobclickAgent.onEvent(myHandler.activity, "Chat_List_Delete");
                getNewMessagesAfterDelete(mCurrentConversation.getChatId(), mCurrentConversation.getIsTop());
                break;
        }
        // Returning false leaves the click unconsumed, so the platform continues its normal menu
        // dispatch.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
        }
    }

    /**
     * Event-bus subscriber: re-runs the whole refresh chain from the friend fetch onward.
     */
    public void onEvent(UpdateConversationListToDocEvent updateConversationListToDocEvent) {
        getDoctorCircleChatFriends();
    }

    private class LoadConversationListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task instance creates its own cached pool, so reloads started close together can
         * run at the same time.
         */
        ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

        @Override
        protected Void doInBackground(Void... arg0) {
            loadConversationList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The badge event is posted before the rows are rebound.
            eventBus.post(new UpdateBadgeDotEvent(0, totalBadgeNum));
            bindData();
            super.onPostExecute(result);
        }

        public void run() {
            executeOnExecutor(FULL_TASK_EXECUTOR);
        }

    }

    public class ConversationItem extends GenericListItem<Conversation> {
        static final int LAYOUT = R.layout.item_conversation_to_doc;

        public ConversationItem(Conversation data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(final View view) {
            super.prepareView(view);
            final Conversation conversation = getData();

            // Unknown doctor: store a placeholder locally and fetch the details
            if (StringUtil.isBlank(conversation.getConversationExtra().getName())) {
                // The chat id is mapped to a doctor pk by Message.getPkByUserName.
                long doctortId = Message.getPkByUserName(conversation.getChatId());
                Doctor doctorLocal = DoctorRepository.getDoctorForId(doctortId);
                // Any stored doctor row, even a placeholder, blocks a second request. The name
                // then stays blank until getDoctorDetail fills it in.
                if (doctorLocal == null) {
                    Doctor doctor = new Doctor(doctortId);
                    DoctorRepository.insertOrUpdate(doctor);
                    getDoctorDetail(doctortId, conversation);
                }
            }
            final ViewHolder holder;
            // A recycled view keeps its holder in the tag, which the ViewHolder constructor sets.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageView mHeader = (ImageView) view.findViewById(R.id.image);
            // Fallback name for the generated circular image, used when the stored name is blank.
            String name = "医";
            if (StringUtil.isNotBlank(conversation.getConversationExtra().getName())) {
                name = conversation.getConversationExtra().getName();
            }
            ImageManager.imageLoader(conversation.getConversationExtra().getPicUrl(),
                    mHeader, BitmapUtil.createCircularImageByName(name, mHeader));

            if (conversation.getIsTop()) {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_message));
            } else {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
            }
            holder.dateTextView.setText(conversation.getLastMessageTime());
            holder.extraInfoShow.setText(conversation.getConversationExtra().getDepartment());
            if (StringUtil.isNotBlank(conversation.getConversationExtra().getName())) {
                holder.nameTextView.setText(conversation.getConversationExtra().getName());
            } else {
                holder.nameTextView.setText("");
            }
            holder.msgTextView.setText(conversation.getMessageText());

            // Badge rule: 150 shows "99+", 7 shows "7", and 0 or a negative count makes the badge
            // INVISIBLE, which keeps its layout space.
            int count = conversation.getBadgeNum();
            if (count > 99) {
                holder.badgeNum.setText("99+");
                holder.badgeNum.setVisibility(View.VISIBLE);
            } else if (count > 0) {
                holder.badgeNum.setText("" + count);
                holder.badgeNum.setVisibility(View.VISIBLE);
            } else {
                holder.badgeNum.setVisibility(View.INVISIBLE);
            }
        }

        class ViewHolder {
            View outLayout;
            TextView badgeNum, nameTextView, extraInfoShow;
            TextView msgTextView;
            View noticeGiftLayout;
            ImageView noticeGiftGlow;
            TextView dateTextView;

            /**
             * Hides the gift layout, makes the message text visible, and stores itself as the
             * view's tag for reuse.
             */
            ViewHolder(View view) {
                outLayout = view.findViewById(R.id.out_layout);
                badgeNum = (TextView) view.findViewById(R.id.badge_num);
                nameTextView = (TextView) view.findViewById(R.id.name);
                extraInfoShow = (TextView) view.findViewById(R.id.extra_info_show);
                msgTextView = (TextView) view.findViewById(R.id.msg);
                noticeGiftLayout = view.findViewById(R.id.gift_layout);
                noticeGiftGlow = (ImageView) view.findViewById(R.id.noti_gift_glow);
                dateTextView = (TextView) view.findViewById(R.id.date);
                noticeGiftLayout.setVisibility(View.GONE);
                msgTextView.setVisibility(View.VISIBLE);
                view.setTag(this);
            }
        }
    }

}
