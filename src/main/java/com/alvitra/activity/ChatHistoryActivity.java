/*
 * Lists the messages that matched a search within one patient's conversation, then opens the
 * conversation at a tapped message. onCreate takes the query from the "SEARCH_QUERY" intent extra
 * and a ChatsHistory from the application session under "CHATS_HISTORY". initData splits that
 * history into one row per message and binds the rows to the list. Each ChatsHistoryItem row shows
 * the patient's alias or name, an avatar, the message text with the query highlighted, and the
 * message time. A tap builds a Bundle and passes it through MyHandlerManager to
 * ConversationDetailActivity.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.Message;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ChatsHistory;
import com.alvitra.model.PauseData;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryActivity extends BaseActivity implements View.OnClickListener {
    TextView mTitleTextView;
    TextView mTitleShow;
    ListView chatsHistoryList;

    /**
     * The adapter on the next line wraps this same collection, so rows added later in initData
     * show up once the adapter is attached.
     */
    SimpleListItemCollection<ChatsHistoryItem> mChatsHistoryItems = new SimpleListItemCollection<ChatsHistoryItem>();
    GenericListAdapter mChatsHistoryAdapter = new GenericListAdapter(mChatsHistoryItems);
    String mQuery;

    ChatsHistory mChatsHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats_history_activity);

        mTitleShow = (TextView) findViewById(R.id.title_show);
        chatsHistoryList = (ListView) findViewById(R.id.chats_history_list);

        // The query appears in the header count and is the term each row highlights.
        mQuery = getIntent().getStringExtra("SEARCH_QUERY");
        mChatsHistory = (ChatsHistory) MyApplication.getInstance().session.get("CHATS_HISTORY");
        // Without a session entry, neither the action bar title nor the list is set up, and the
        // screen stays empty.
        if(mChatsHistory != null){
            initActionBar();
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the session entry once the screen is finished, so a later screen cannot pick up
        // this search's data; a screen recreated on a configuration change still finds it.
        if (isFinishing()) {
            MyApplication.getInstance().session.put("CHATS_HISTORY", null);
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(mChatsHistory.getPatientName());

        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initData() {
        int size = mChatsHistory.getMessages().size();
        // For example, 3 matches for "abc" read as 3条关联消息 “abc”, joined by a non-breaking space.
        mTitleShow.setText(String.format("%d条关联消息\u00a0“%s”", size, mQuery));


        // Each message gets its own clone of the history, holding a one-element message list. A
        // history with 3 messages yields 3 rows, and row i carries only message i while sharing
        // the patient fields.
        for (int i = 0; i < size; i++) {
            ChatsHistory chatsHistory = mChatsHistory.clone();
            List<Message> messages = new ArrayList<Message>();
            messages.add(mChatsHistory.getMessages().get(i));
            chatsHistory.setMessages(messages);
            mChatsHistoryItems.addItem(new ChatsHistoryItem(chatsHistory));
        }
        // The adapter is attached only after every row has been added.
        chatsHistoryList.setAdapter(mChatsHistoryAdapter);
        chatsHistoryList.setDivider(ResUtil.getDrawable(R.drawable.divider_grouped_search));
        chatsHistoryList.setDividerHeight(1);
        chatsHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatsHistoryItem item = mChatsHistoryItems.getItem(position);
                ChatsHistory chatsHistory = item.getData();
                // Rows whose history has a blank chat id ignore taps. The target chat key is
                // rebuilt from the patient id, not from the chat id.
                if(StringUtil.isNotBlank(chatsHistory.getChatId())){
                    // get(0) holds because initData gave every row's history exactly one message.
                    gotoConversationDetail(chatsHistory.getPatientId(), chatsHistory.getMessages().get(0).getId());
                }
            }
        });
    }

    /**
     * Navigation goes through myHandler, using a PauseData that carries the target activity class
     * and the extras.
     */
    private void gotoConversationDetail(long patientId, long messageId) {
        Bundle bundle = new Bundle();
        bundle.putString("CHAT_ID", Message.combinationPatientType(patientId));
        bundle.putLong("CONVERSATION_MESSAGE_ID", messageId);
        PauseData data = new PauseData();
        data.setBundle(bundle);
        data.setClassName(ConversationDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, data);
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
     * The class is an inner, non-static class, so prepareView can read the activity's mQuery for
     * highlighting.
     */
    class ChatsHistoryItem extends GenericListItem<ChatsHistory> {
        static final int LAYOUT = R.layout.chat_history_item;

        public ChatsHistoryItem(ChatsHistory chatsHistory) {
            super(chatsHistory, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ChatsHistory chatsHistory = getData();

            ImageView avatarImg = (ImageView) view.findViewById(R.id.avatar_img);
            TextView nameShow = (TextView) view.findViewById(R.id.name_show);
            TextView msgShow = (TextView) view.findViewById(R.id.msg_show);
            TextView dateShow = (TextView) view.findViewById(R.id.date_show);
            // The alias wins when it is not blank; otherwise the patient name is shown.
            String name = chatsHistory.getPatientAlias();
            if (StringUtil.isBlank(name)) {
                name = chatsHistory.getPatientName();
            }
            // The patient's avatar image is loaded into the view, with a circular image generated
            // from the patient name passed as the fallback.
            ImageManager.imageLoader(chatsHistory.getPatientAvatar(), avatarImg, BitmapUtil.createCircularImageByName(chatsHistory.getPatientName(), avatarImg));
            nameShow.setText(name);
            String message = chatsHistory.getMessages().get(0).getText();
            msgShow.setText(StringUtil.highLight(message, mQuery));
            dateShow.setText(DateTimeUtil.convertTimeForConversationDetail(chatsHistory.getMessages().get(0).getTs()));
        }
    }
}
