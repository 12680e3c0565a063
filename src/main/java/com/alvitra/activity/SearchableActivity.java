/*
 * Runs a live search over local contacts and message history as the user types, and lists the
 * matches in up to two titled sections. Each non-blank text change calls doMySearch, which clears
 * the two shared item collections and outLayout and then refills them from FollowerRepository and
 * MessageRepository. The click handlers read rows back from those same collections by position, so
 * they must match what is on screen. A contact tap opens its conversation, creating it on the
 * server first if none exists locally. A history tap opens either a list of matching messages or
 * the single matching message. Both row types read searchEdit again to choose and highlight their
 * text.
 */
package com.alvitra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.ChatsHistory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.RoundedImageView;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SearchableActivity extends BaseActivity {

	EditText searchEdit;
	ImageView searchClear;
	/**
	 * Container for the section titles, spacer and ListViews; emptied and rebuilt on every search.
	 */
	LinearLayout outLayout;

	/**
	 * Contact rows shared by mContactAdapter and the contact click handler; cleared and refilled
	 * by doMySearch.
	 */
	SimpleListItemCollection<ContactItem> mContactItems = new SimpleListItemCollection<ContactItem>();
	GenericListAdapter mContactAdapter = new GenericListAdapter(mContactItems);

	/**
	 * History rows shared by mChatsHistoryAdapter and the history click handler; cleared and
	 * refilled by doMySearch.
	 */
	SimpleListItemCollection<ChatsHistoryItem> mChatsHistoryItems = new SimpleListItemCollection<ChatsHistoryItem>();
	GenericListAdapter mChatsHistoryAdapter = new GenericListAdapter(
			mChatsHistoryItems);

	/**
	 * Session key under which a multi-message ChatsHistory is stored before ChatHistoryActivity is
	 * opened.
	 */
	public static final String CHATS_HISTORY = "CHATS_HISTORY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.searchable_activity);

		ActionBarFactory.setActionBar(this, R.layout.actionbar_search_for_chat);
		outLayout = (LinearLayout) findViewById(R.id.out_layout);
		ImageView leftView = (ImageView) findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchableActivity.this.finish();
			}
		});
		searchClear = (ImageView) findViewById(R.id.search_clear);
		searchClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.getActivity(),
						"Chat_Search_Btn_Clear");
				// setText("") also fires onTextChanged with blank text, which runs the same
				// hide-and-clear branch again.
				searchEdit.setText("");
				searchClear.setVisibility(View.INVISIBLE);
				outLayout.removeAllViews();
			}
		});

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Every change reruns the whole search synchronously inside the callback; blank text
			// skips the query and just empties the results.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = s.toString();
				if (StringUtil.isNotBlank(str)) {
					searchClear.setVisibility(View.VISIBLE);
					doMySearch(str);
				} else {
					searchClear.setVisibility(View.INVISIBLE);
					outLayout.removeAllViews();
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(this, 10);
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		// Each view the activity inflates passes through here, so the theme is applied to it as it
		// is created.
		View view = super.onCreateView(parent, name, context, attrs);
		ThemeUtil.applyTheme(view);
		return view;
	}

	/**
	 * Rebuilds the whole result area for one query: contacts first, then an optional spacer, then
	 * message history. The repositories are queried directly and return lists.
	 */
	private void doMySearch(final String query) {

		Map<String, String> map = new HashMap<String, String>();
		// The query is sent to analytics under this exact parameter key.
		map.put("keywors", query);
		MobclickAgent
				.onEvent(myHandler.getActivity(), "Chat_Search_By_Keywords",
						map);

		// Clearing first keeps rows from earlier queries from piling up in the reused collections
		// and adapters.
		outLayout.removeAllViews();
		mContactItems.clear();
		mChatsHistoryItems.clear();

		Log.d("Event", query);

		// The contacts title and list are added only when at least one follower matches.
		List<Follower> followers = FollowerRepository.getFollowerByQuery(query);
		if (!followers.isEmpty()) {
			View searchPanelTitleView = (View) SystemServiceUtil
					.getLayoutInflater().inflate(R.layout.search_panel_title,
							null);
			TextView titleShow = (TextView) searchPanelTitleView
					.findViewById(R.id.title_show);
			titleShow.setText(R.string.search_contact_title);
			outLayout.addView(searchPanelTitleView);

			final ListView contactListView = new ListView(this);
			for (Follower follower : followers) {
				mContactItems.addItem(new ContactItem(follower));
			}

			// The height is fixed at 60dp per row so every row shows inside the LinearLayout
			// without the list scrolling by itself. For example, 3 matches give dip2px(180); the
			// 1px dividers are not counted.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtil.dip2px(mContactItems.count() * 60));
			contactListView.setLayoutParams(layoutParams);
			contactListView.setAdapter(mContactAdapter);
			contactListView.setDivider(ResUtil
					.getDrawable(R.drawable.divider_grouped_search));
			contactListView.setDividerHeight(1);
			contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					MobclickAgent.onEvent(myHandler.getActivity(),
							"Chat_Search_Patients_Select");

					// The list has no header, so the click position indexes mContactItems
					// directly.
					Follower follower = mContactItems.getItem(position)
							.getData();
					final Conversation conversation = ConversationRepository
							.getConversationByChatId(follower.getChatId());
					// A known local conversation is opened by the follower's chat id; otherwise
					// the conversation is created on the server first and then opened.
					if (conversation != null) {
						Intent intent = new Intent(getApplicationContext(),
								ConversationDetailActivity.class);
						intent.putExtra("CHAT_ID", follower.getChatId());
						startActivity(intent);

					} else {
						postAddConversation(follower.getId());
					}
				}
			});
			outLayout.addView(contactListView);
		}

		List<ChatsHistory> chatsHistories = MessageRepository
				.getMessageByQuery(query);

		if (!chatsHistories.isEmpty()) {
			// The 20dp spacer is added only when a contact section sits above the history section.
			if (mContactItems.count() != 0) {
				View emptyView = new View(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						DisplayUtil.dip2px(20));
				emptyView.setLayoutParams(layoutParams);
				emptyView.setBackgroundColor(ResUtil.getResources().getColor(
						R.color.background_plan));
				outLayout.addView(emptyView);
			}

			View searchPanelTitleView = (View) SystemServiceUtil
					.getLayoutInflater().inflate(R.layout.search_panel_title,
							null);
			TextView titleShow = (TextView) searchPanelTitleView
					.findViewById(R.id.title_show);
			titleShow.setText(R.string.search_chats_history_title);
			outLayout.addView(searchPanelTitleView);

			final ListView chatsHistoryListView = new ListView(this);
			for (ChatsHistory chatsHistory : chatsHistories) {
				mChatsHistoryItems.addItem(new ChatsHistoryItem(chatsHistory));
			}
			ViewGroup.LayoutParams layoutParams3 = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtil.dip2px(mChatsHistoryItems.count() * 60));
			chatsHistoryListView.setLayoutParams(layoutParams3);
			chatsHistoryListView.setAdapter(mChatsHistoryAdapter);
			chatsHistoryListView.setDivider(ResUtil
					.getDrawable(R.drawable.divider_grouped_search));
			chatsHistoryListView.setDividerHeight(1);
			chatsHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					MobclickAgent.onEvent(myHandler.getActivity(),
							"Chat_Search_Chats_History_Select");

					ChatsHistory chatsHistory = mChatsHistoryItems.getItem(
							position).getData();

					// More than one matching message opens the history list for this query, with
					// the ChatsHistory passed through the session. Exactly one opens the
					// conversation at that message's id.
					if (chatsHistory.getMessages().size() > 1) {
						MyApplication.getInstance().session.put(CHATS_HISTORY,
								chatsHistory);
						gotoChatsHistoryList(query);
					} else {
						gotoConversationDetail(chatsHistory.getPatientId(),
								chatsHistory.getMessages().get(0).getId());
					}

				}
			});
			outLayout.addView(chatsHistoryListView);
		}

	}

	/**
	 * Posts the patient and doctor keys to create the conversation. Only success is handled here:
	 * it opens the detail with message id 0.
	 */
	private void postAddConversation(final long patientId) {
		KKHVolleyClient.newConnection("conversations/add/")
				.addParameter("patient_pk", patientId)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						gotoConversationDetail(patientId, 0);
					}
				});
	}

	/**
	 * Builds CHAT_ID from the patient id with Message.combinationPatientType, whereas the contact
	 * path with an existing conversation passes follower.getChatId() directly. Navigation goes
	 * through MyHandlerManager with a PauseData rather than startActivity.
	 */
	private void gotoConversationDetail(long patientId, long messageId) {
		Bundle dataBundle = new Bundle();
		dataBundle.putString("CHAT_ID",
				Message.combinationPatientType(patientId));
		dataBundle.putLong("CONVERSATION_MESSAGE_ID", messageId);
		PauseData pauseData = new PauseData();
		pauseData.setClassName(ConversationDetailActivity.class);
		pauseData.setBundle(dataBundle);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}

	private void gotoChatsHistoryList(String query) {
		Intent intent = new Intent(SearchableActivity.this,
				ChatHistoryActivity.class);
		intent.putExtra("SEARCH_QUERY", query);
		startActivity(intent);
	}

	/**
	 * Row for one matching follower: an avatar, a name highlighted by the current query, and an
	 * optional region.
	 */
	class ContactItem extends GenericListItem<Follower> {
		static final int LAYOUT = R.layout.contact_item;

		public ContactItem(Follower follower) {
			super(follower, R.layout.contact_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			Follower follower = getData();

			RoundedImageView avatarImg = (RoundedImageView) view
					.findViewById(R.id.avatar_img);
			TextView nameShow = (TextView) view.findViewById(R.id.name_show);
			TextView regionShow = (TextView) view
					.findViewById(R.id.region_show);
			// The region is hidden first and shown only when the follower has a non-blank region.
			regionShow.setVisibility(View.GONE);

			String name = follower.getAlias();
			if (StringUtil.isBlank(name)) {
				name = "";
			}

			if (StringUtil.isNotBlank(follower.getRegion())) {
				regionShow.setVisibility(View.VISIBLE);
				regionShow.setText(follower.getRegion());
			}

			// Show the real name when the alias doesn't match the query
			String query = searchEdit.getText().toString();
			// Compares case-insensitively in the default locale. Alias "Dr Li" with query "li"
			// keeps the alias. A blank alias becomes "", which never contains the non-blank query,
			// so the real name is shown.
			if (!name.toUpperCase(Locale.getDefault()).contains(
					query.toUpperCase(Locale.getDefault()))) {
				name = follower.getName();
			}

			// The service account gets a fixed drawable. Every other follower loads its picture
			// URL, with a circular image built from the name as a placeholder.
			if (MyApplication.getInstance().getKKHServicePK() == follower
					.getId()) {
				avatarImg.setImageResource(R.drawable.apple_mm);
			} else {
				ImageManager
						.imageLoader(
								follower.getPicUrl(),
								avatarImg,
								BitmapUtil.createCircularImageByName(name,
										avatarImg));
			}
			nameShow.setText(StringUtil.highLight(name, query));
		}

	}

	/**
	 * Row for one patient's matching messages: an avatar, the alias or name, and either the single
	 * message highlighted or a count of matches.
	 */
	class ChatsHistoryItem extends GenericListItem<ChatsHistory> {
		static final int LAYOUT = R.layout.chat_history_item;

		public ChatsHistoryItem(ChatsHistory chatsHistory) {
			super(chatsHistory, R.layout.chat_history_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			ChatsHistory chatsHistory = getData();

			RoundedImageView avatarImg = (RoundedImageView) view
					.findViewById(R.id.avatar_img);
			TextView nameShow = (TextView) view.findViewById(R.id.name_show);
			TextView msgShow = (TextView) view.findViewById(R.id.msg_show);

			// Same avatar rule as contacts, keyed on the patient id; the placeholder is built from
			// the patient's real name.
			if (MyApplication.getInstance().getKKHServicePK() == chatsHistory
					.getPatientId()) {
				avatarImg.setImageResource(R.drawable.apple_mm);
			} else {
				ImageManager
						.imageLoader(
								chatsHistory.getPatientAvatar(),
								avatarImg,
								BitmapUtil.createCircularImageByName(
										chatsHistory.getPatientName(),
										avatarImg));
			}

			String name = chatsHistory.getPatientAlias();
			if (StringUtil.isBlank(name)) {
				name = chatsHistory.getPatientName();
			}
			nameShow.setText(name);

			// Two or more messages show the count text; otherwise the first message's text is
			// shown with the query highlighted. This assumes the list is not empty.
			int size = chatsHistory.getMessages().size();
			if (size > 1) {
				msgShow.setText(String.format("%d条关联消息", size));
			} else {
				String message = chatsHistory.getMessages().get(0).getText();
				String query = searchEdit.getText().toString();
				msgShow.setText(StringUtil.highLight(message, query));
			}
		}

	}

}
