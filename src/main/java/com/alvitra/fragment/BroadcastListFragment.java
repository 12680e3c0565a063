/*
 * Shows a doctor's sent group broadcasts (text notices and articles) plus drafts in a
 * pull-to-refresh list, with date rows between them. onActivityCreated sets up the title bar and
 * list listeners, then getBroadcastList asks for page 1 with drafts. refreshBroadcasts turns the
 * JSON into DateItem and BroadcastItem rows in mItems, which mAdapter draws. Pulling down raises
 * mCurrentPage and puts the next page above the rows already shown. Deleting, statistics updates
 * and reload events change mItems in place and then notify the adapter; BroadcastItem rows share
 * one popup for share, edit and delete.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.activity.EditBroadcastActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateBroadcastListEvent;
import com.alvitra.event.UpdateMyArticleListItemEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群发列表
 */
public class BroadcastListFragment extends BaseListFragment implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener {

	/**
	 * Row that can't be clicked and shows a ready-made string in item_date; it is used both for
	 * formatted timestamps and for the drafts section label.
	 */
	static class DateItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.item_date;

		public DateItem(String date) {
			super(date, R.layout.item_date, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(getData());
		}
	}

	/**
	 * Row for one Broadcast; it is an inner class because its popup and actions use the fragment's
	 * fields and methods directly.
	 */
	public class BroadcastItem extends GenericListItem<Broadcast> {
		static final int LAYOUT = R.layout.item_broadcast;

		public BroadcastItem(Broadcast broadcast) {
			super(broadcast, R.layout.item_broadcast, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		/**
		 * Row views are recycled, so every toggled view and the more icon are first reset to
		 * hidden or default states before the type and draft branches turn the needed parts back
		 * on.
		 */
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final Broadcast broadcast = getData();
			View mNoticeLayout = view.findViewById(R.id.notice_layout);
			View mLeftPadding = view.findViewById(R.id.left_padding);
			TextView mNoticeMsg = (TextView) view.findViewById(R.id.notice_msg);
			TextView mNoticeTagInfo = (TextView) view
					.findViewById(R.id.notice_tag_info);
			View mArticleLayout = view.findViewById(R.id.article_layout);
			ImageView mImage = (ImageView) view.findViewById(R.id.article_img);
			TextView mTitle = (TextView) view
					.findViewById(R.id.article_title_show);
			View moreLayout = view.findViewById(R.id.more_layout);
			ImageView deleteImg = (ImageView) view
					.findViewById(R.id.delete_img);
			TextView extraInfoShow = (TextView) view
					.findViewById(R.id.extra_info_show);
			TextView mTagNameAndNumShow = (TextView) view
					.findViewById(R.id.article_tag_name_and_num_show);
			final ImageView mMoreSelectedImg = (ImageView) view
					.findViewById(R.id.more_selected_img);

			deleteImg.setVisibility(View.GONE);
			moreLayout.setVisibility(View.GONE);
			mNoticeLayout.setVisibility(View.GONE);
			mArticleLayout.setVisibility(View.GONE);
			mNoticeTagInfo.setVisibility(View.VISIBLE);
			mMoreSelectedImg.setImageResource(R.drawable.more_article);

			// Article-type broadcasts show title, cover image, target tag with sent count and
			// browse/vote/comment totals; any other type is drawn as a text notice bubble.
			if (Message.MessageType.ART.name().equals(broadcast.getType())) {
				mLeftPadding.setVisibility(View.GONE);
				mArticleLayout.setVisibility(View.VISIBLE);
				mTitle.setText(broadcast.getTitle());
				ImageManager.imageLoader(broadcast.getPicUrl(), mImage,
						R.drawable.article_nopic);
				mTagNameAndNumShow.setText(String.format("%s（%s）",
						broadcast.getSentTagName(), broadcast.getSentCount()));
				extraInfoShow.setText(String.format(
						ResUtil.getStringRes(R.string.browse_voted_comment),
						broadcast.getBrowseCount(), broadcast.getVotedCount(),
						broadcast.getCommentCount()));
			} else {
				mLeftPadding.setVisibility(View.VISIBLE);
				mNoticeLayout.setVisibility(View.VISIBLE);
				mNoticeMsg.setText(broadcast.getText());
				mNoticeTagInfo.setText(String.format("%s(%d)人",
						broadcast.getSentTagName(), broadcast.getSentCount()));
				mNoticeLayout
						.setBackgroundResource(R.drawable.background_msg_text_dr);
			}

			// Drafts take the "[草稿] " prefix and never get the more button, so the share/edit
			// popup is only reachable for sent broadcasts.
			if (broadcast.isDraft()) {
				if (Message.MessageType.ART.name().equals(broadcast.getType())) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							String.format("[草稿] %s", broadcast.getTitle()));
					// The red span covers indexes 0 to 4, which is exactly the four characters
					// '[', '草', '稿', ']' of the prefix.
					style.setSpan(
							new ForegroundColorSpan(ResUtil.getResources()
									.getColor(R.color.notify_red)), 0, 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mTitle.setText(style);
					// For draft articles the stats line is replaced by the formatted timestamp,
					// and a delete icon that opens the confirm dialog is shown.
					extraInfoShow.setText(DateTimeUtil
							.convertTimeForArticle(broadcast.getTs()));
					deleteImg.setVisibility(View.VISIBLE);
					deleteImg
							.setOnClickListener(v -> showArticleDeleteDialog(broadcast));
				} else {
					// Draft notices hide the tag and count line because nothing has been sent yet.
					mNoticeTagInfo.setVisibility(View.GONE);
					SpannableStringBuilder style = new SpannableStringBuilder(
							String.format("[草稿] %s", broadcast.getText()));
					style.setSpan(
							new ForegroundColorSpan(ResUtil.getResources()
									.getColor(R.color.notify_red)), 0, 4,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mNoticeMsg.setText(style);
				}
			} else {
				moreLayout.setVisibility(View.VISIBLE);
				mMoreSelectedImg
						.setOnClickListener(v -> {
							// A single PopupWindow is kept in a fragment field and shared by all
							// rows; it is built the first time any row's more icon is tapped.
							if (mArticlePopupWindow == null) {
								mMoreSelectedImg
										.setImageResource(R.drawable.more_selected_article);
								View layout = SystemServiceUtil
										.getLayoutInflater().inflate(
												R.layout.pop_article_menu, null);
								// The menu's text views are stored in fields so later taps from
								// other rows can rebind their listeners without inflating the
								// layout again.
								mShareView = (TextView) layout
										.findViewById(R.id.share_show);
								mEditView = (TextView) layout
										.findViewById(R.id.edit_show);
								mDeleteView = (TextView) layout
										.findViewById(R.id.delete_show);
								mShareView.setOnClickListener(shareView -> {
									MobclickAgent.onEvent(myHandler.activity, "MyArticle_Share_Article");
									showShare(broadcast);
									mArticlePopupWindow.dismiss();
								});
								mEditView.setOnClickListener(editView -> {
									MobclickAgent.onEvent(myHandler.activity, "MyArticle_Edit_Article");
									// Articles with a non-blank source URL can't be edited; the
									// toast is shown and the popup stays open.
									if (StringUtil.isNotBlank(broadcast.getSourceUrl())) {
										ToastUtil.showShort(getActivity(), "该文章不能编辑");
									} else { 
										editBroadcast(broadcast);
										mArticlePopupWindow.dismiss();
									}
								});
								mDeleteView.setOnClickListener(deleteView -> {
									if(broadcast.isDraft()){
										MobclickAgent.onEvent(myHandler.activity, "MyArticle_Delete_Draft");
									}else
									{
										MobclickAgent.onEvent(myHandler.activity, "MyArticle_Delete_Article");
									}
									showArticleDeleteDialog(broadcast);
									mArticlePopupWindow.dismiss();
								});
								ThemeUtil.applyTheme(layout);
								// The window is focusable (last argument true), so it takes key
								// input and touches while shown.
								mArticlePopupWindow = new PopupWindow(layout,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										true);
								mArticlePopupWindow
										.setBackgroundDrawable(new ColorDrawable());
								mArticlePopupWindow
										.setOutsideTouchable(false);
								int[] location = new int[2];
								mMoreSelectedImg.getLocationOnScreen(location);
								// X is a fixed 75dp from the screen's left edge and Y is the
								// icon's top on screen, so the menu lines up with the tapped row.
								mArticlePopupWindow
										.showAtLocation(
												mMoreSelectedImg,
												Gravity.NO_GRAVITY,
												DisplayUtil.dip2px(75),
												location[1]);
								// On dismissal the adapter redraws every row, and prepareView
								// resets the icon from more_selected_article back to more_article.
								mArticlePopupWindow.setOnDismissListener(
										() -> mAdapter.notifyDataSetChanged());
							} else {
								// A tap while the popup is open closes it, so the more icon works
								// as a toggle.
								if (mArticlePopupWindow.isShowing()) {
									mArticlePopupWindow.dismiss();
								} else {
									// The listeners are rebound here because the shared popup was
									// built with the broadcast of whichever row opened it first;
									// reassigning them makes share, edit and delete act on this
									// row's broadcast.
									mShareView.setOnClickListener(shareView -> {
										MobclickAgent.onEvent(myHandler.activity, "MyArticle_Share_Article");
										showShare(broadcast);
										mArticlePopupWindow.dismiss();
									});
									mEditView.setOnClickListener(editView -> {
										MobclickAgent.onEvent(myHandler.activity, "MyArticle_Edit_Article");
										if (StringUtil.isNotBlank(broadcast.getSourceUrl())) {
											ToastUtil.showShort(getActivity(), "该文章不能编辑");
										} else { 
											editBroadcast(broadcast);
											mArticlePopupWindow.dismiss();
										}
									});
									mDeleteView.setOnClickListener(deleteView -> {
										if(broadcast.isDraft()){
											MobclickAgent.onEvent(myHandler.activity, "MyArticle_Delete_Draft");
										}else
										{
											MobclickAgent.onEvent(myHandler.activity, "MyArticle_Delete_Article");
										}
										showArticleDeleteDialog(broadcast);
										mArticlePopupWindow.dismiss();
									});
									mMoreSelectedImg
											.setImageResource(R.drawable.more_selected_article);
									int[] location = new int[2];
									mMoreSelectedImg.getLocationOnScreen(location);
									mArticlePopupWindow
											.showAtLocation(
													mMoreSelectedImg,
													Gravity.NO_GRAVITY,
													DisplayUtil.dip2px(75),
													location[1]);
								}
							}

						});
			}

		}

	}

	/**
	 * Rows in display order: sent broadcasts with date rows, then the drafts label and drafts.
	 * Every list change goes through this collection and then mAdapter.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	PullToRefreshListView mListView;
	/**
	 * Page to request next. onRefresh raises it before loading, and the server's meta.current_page
	 * replaces it after each success.
	 */
	int mCurrentPage = 1;
	/**
	 * Broadcast under the last long-pressed row, set in onCreateContextMenu and read by
	 * onMenuItemClick.
	 */
	Broadcast mBroadcast;
	/**
	 * Broadcast that started the most recent date row; later broadcasts within 3600 of its
	 * timestamp share that row.
	 */
	Broadcast mLastBroadcast;
	PopupWindow mArticlePopupWindow;
	TextView mShareView;
	TextView mEditView;
	TextView mDeleteView;
	/**
	 * Row count before the drafts section, used on page 1 to scroll the list to where the newest
	 * sent broadcast meets the drafts.
	 */
	int mScrollPosition = 0;

	/**
	 * Load-more at the bottom is turned off; extra pages come only through the pull-to-refresh
	 * header, which refreshBroadcasts enables or disables from the server's has_next_page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_msg_bc_list, null);

		mListView = (PullToRefreshListView) view
				.findViewById(android.R.id.list);
		XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		view.findViewById(R.id.add_broadcast_show).setOnClickListener(this);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initView();
		getBroadcastList();
	}

	private void initView() {
		registerForContextMenu(mListView);
		mListView.setDivider(null);
		mListView
				.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
					@Override
					public void onRefresh() {
						// A pull asks for the next page instead of reloading page 1;
						// getBroadcastList's failure handler steps the counter back down.
						mCurrentPage++;
						getBroadcastList();
					}

					@Override
					public void onLoadMore() {

					}
				});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is offset by 1 because the pull-to-refresh header occupies row 0.
				// Date rows hold no broadcast and open nothing.
				Object data = mItems.getItem(position - 1).getData();
				if (!(data instanceof Broadcast)) {
					return;
				}
				final Broadcast broadcast = (Broadcast) data;
				if (Message.MessageType.ART.name().equals(broadcast.getType())) {
					if (broadcast.isDraft()) {
						Intent intent = new Intent(getActivity(),
								BroadcastNoticeAndArticleByEditActivity.class);
						intent.putExtra("PARAMS_BROADCAST", broadcast);
						startActivity(intent);
					} else {
						Intent intent2 = new Intent(getActivity(),
								BroadcastArticleDetailActivity.class);
						intent2.putExtra("PARAMS_BROADCAST", broadcast);
						startActivity(intent2);
						// After a sent article opens, its browse count is raised by one locally
						// after 500 ms, so the row shows the visit without another request.
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								broadcast.setBrowseCount(broadcast.getBrowseCount()+1);
								mAdapter.notifyDataSetChanged();
							}
						}, 500);
					}
				} else {
					// Sent notices have no detail screen, so only draft notices open, in the edit
					// activity.
					if (broadcast.isDraft()) {
						Intent intent = new Intent(getActivity(),
								BroadcastNoticeAndArticleByEditActivity.class);
						intent.putExtra("PARAMS_BROADCAST", broadcast);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Uses the host activity's title bar: the left view finishes the activity and the right view
	 * is hidden, leaving its space in place.
	 */
	private void initActionBar() {
		getActivity().setTitle(R.string.broadcast_title);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds rows from one page of JSON. A missing broadcast_list is treated as an empty array, so
	 * an empty or partial response still clears or redraws the list.
	 */
	private void refreshBroadcasts(JSONObject json) {
		JSONArray array = json.optJSONArray("broadcast_list");
		if (array == null)
			array = new JSONArray();

		// Page 1 replaces everything, draft section included; later pages are merged above the
		// existing rows.
		if (mCurrentPage == 1) {
			mItems.clear();
			int i;
			// The array is walked from its last element to its first, so the last JSON entry ends
			// up as the top row.
			for (i = array.length() - 1; i >= 0; i--) {
				Broadcast broadcast = new Broadcast(array.optJSONObject(i));
				// A date row is added when no anchor exists yet or the gap from the anchor's ts is
				// over 3600: with an anchor at 1000, a broadcast at 4000 (gap 3000) shares its
				// row, while one at 4700 (gap 3700) gets a new row and becomes the anchor.
				if (mLastBroadcast == null
						|| broadcast.getTs() - mLastBroadcast.getTs() > 3600) {
					mItems.addItem(new DateItem(DateTimeUtil
							.convertTimeForConversationDetail(broadcast
									.getTs())));
					mLastBroadcast = broadcast;
				}
				mItems.addItem(new BroadcastItem(broadcast));
			}

			JSONArray draftArray = json.optJSONArray("draft_list");
			if (draftArray == null)
				draftArray = new JSONArray();
			// Saved before drafts are appended, so it counts only the date and broadcast rows of
			// the sent section.
			mScrollPosition = mItems.count();
			if (draftArray.length() != 0) {
				mItems.addItem(new DateItem("--草稿箱--"));
			}
			for (i = 0; i < draftArray.length(); i++) {
				Broadcast broadcast = new Broadcast(draftArray.optJSONObject(i));
				mItems.addItem(new BroadcastItem(broadcast));
			}

			mListView.setAdapter(mAdapter);
			// Since the pull header takes list row 0, selecting index mScrollPosition lands on the
			// last sent broadcast just above the drafts section.
			mListView.setSelection(mScrollPosition);
		} else {
			// For later pages the current rows are copied out, the new page is built first, and
			// the old rows follow it, so new content shows above what was already shown.
			List<Object> oldItems = new ArrayList<Object>();
			int i;
			for (i = 0; i < mItems.count(); i++)
				oldItems.add(mItems.getItem(i));

			// The anchor is reset so the new page's date rows are worked out only among its own
			// broadcasts.
			mLastBroadcast = null;
			mItems.clear();
			for (i = array.length() - 1; i >= 0; i--) {
				Broadcast broadcast = new Broadcast(array.optJSONObject(i));
				if (mLastBroadcast == null
						|| broadcast.getTs() - mLastBroadcast.getTs() > 3600) {
					mItems.addItem(new DateItem(DateTimeUtil
							.convertTimeForConversationDetail(broadcast
									.getTs())));
					mLastBroadcast = broadcast;
				}
				mItems.addItem(new BroadcastItem(broadcast));
			}
			// Grows by the number of broadcasts on the page; date rows added for the page are not
			// counted.
			mScrollPosition = mScrollPosition + array.length();
			// Old rows are rebuilt as new item objects around the same data; rows that are neither
			// DateItem nor BroadcastItem are not carried over.
			for (Object item : oldItems) {
				if (item instanceof DateItem)
					mItems.addItem(new DateItem(((DateItem) item).getData()));
				else if (item instanceof BroadcastItem)
					mItems.addItem(new BroadcastItem(
							((BroadcastItem) item).getData()));
			}

			mAdapter.notifyDataSetChanged();
		}

		// A response without meta turns pulling off, so no more pages can be requested until a
		// reload.
		JSONObject meta = json.optJSONObject("meta");
		if (meta != null) {
			mCurrentPage = meta.optInt("current_page");
			boolean hasNextPage = meta.optBoolean("has_next_page");
			mListView.setPullRefreshEnable(hasNextPage);
		} else {
			mListView.setPullRefreshEnable(false);
		}

	}

	/**
	 * Requests one page of the doctor's broadcasts of type PUB. The result goes to
	 * refreshBroadcasts on success, and failures roll back the page counter.
	 */
	private void getBroadcastList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/broadcasts/", DoctorProfile.getPK()));
		// The server is asked for drafts only with the first page, because only page 1 rebuilds
		// the draft section.
		if (1 == mCurrentPage) {
			client.addParameter("get_draft", 1);
		}
		client.addParameter("type", "PUB");
		client.addParameter("page", mCurrentPage);
		client.addParameter("utype", "DOC");
		client.addParameter("uid", DoctorProfile.getPK());
		// The refresh header is stopped whether the request succeeds or fails.
		client.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				mListView.stopRefresh();
				refreshBroadcasts(json);
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				mListView.stopRefresh();
				// The page bumped by onRefresh is rolled back, so the next pull asks for it again.
				if (mCurrentPage > 1) {
					mCurrentPage--;
				}
			}
		});
	}

	/**
	 * Loads drafts from a separate endpoint and appends them after the current rows under a drafts
	 * label, adding the label only when at least one draft came back.
	 */
	private void getBroadcastDraftList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/broadcastsdraft/", DoctorProfile.getPK()));
		client.addParameter("utype", "DOC");
		client.addParameter("uid", DoctorProfile.getPK());
		client.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("objects");
				// The Broadcast constructor taking a JSONArray yields a holder whose getList gives
				// the parsed drafts.
				Broadcast broadcasts = new Broadcast(array);
				if (!broadcasts.getList().isEmpty()) {
					mItems.addItem(new DateItem("--草稿箱--"));
				}
				for (Broadcast item : broadcasts.getList()) {
					mItems.addItem(new BroadcastItem(item));
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Item 1 copies an article's content or a notice's text to the clipboard as plain text; item 2
	 * logs a draft-delete event for the type and deletes without a confirm dialog.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			String text = null;
			if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
				text = mBroadcast.getContent();
			} else {
				text = mBroadcast.getText();
			}
			ClipboardManager cmb = (ClipboardManager) getActivity()
					.getSystemService(Activity.CLIPBOARD_SERVICE);
			cmb.setPrimaryClip(ClipData.newPlainText(null, text));
			break;

		case 2:
			if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
				MobclickAgent.onEvent(myHandler.activity, "Group_Article_Draft_Delete");
			}else
			{
				MobclickAgent.onEvent(myHandler.activity, "Group_Message_Draft_Delete");
			}
			deleteArticle(mBroadcast);
			break;
		}
		// Returning false leaves the click unconsumed, so the menu's normal dispatch, such as
		// onContextItemSelected, can still run.
		return false;
	}

	/**
	 * The adapter position is shifted down by one for the pull header. "复制内容" (copy) is always
	 * added, and "删除" (delete) only when the pressed row holds a draft broadcast.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int position = info.position - 1;
		MenuItem item = menu.add(Menu.NONE, 1, 1, "复制内容");
		item.setOnMenuItemClickListener(BroadcastListFragment.this);
		if (mItems.getItem(position).getData() instanceof Broadcast) {
			mBroadcast = (Broadcast) mItems.getItem(position).getData();
			if (mBroadcast.isDraft()) {
				item = menu.add(Menu.NONE, 2, 2, "删除");
				item.setOnMenuItemClickListener(BroadcastListFragment.this);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_broadcast_show:
			MobclickAgent.onEvent(myHandler.activity, "Group_Message_Create");
			Intent intent = new Intent(getActivity(),
					EditBroadcastActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Opens the share sheet for an article. Sina Weibo is hidden when its client isn't valid on
	 * the device, and a SharedLog of type article with the broadcast pk is attached to the share.
	 */
	private void showShare(final Broadcast article) {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
		if (!sina.isClientValid()) {
			shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		}

		share.setTitle(article.getTitle());
		// Title link and share URL are built from the same format string with the app's host, port
		// and the article pk, so both point to the same page.
		share.setTitleUrl(String.format(ResUtil
				.getStringRes(R.string.share_art_url), MyApplication
				.getInstance().getUrlhost(), MyApplication.getInstance()
				.getUrlPort(), article.getPk()));
		share.setText(article.getContent());
		String picUrl = article.getPicUrl();
		if (StringUtil.isNotBlank(picUrl)) {
			share.setImageUrl(picUrl);
		} else {
			// Articles without a picture URL are shared with the bundled wechat_invite image
			// decoded as a bitmap.
			Bitmap bitmap = BitmapFactory
					.decodeResource(getResources(), R.drawable.wechat_invite);
			share.setBitmap(bitmap);
		}
		share.setUrl(String.format(
				ResUtil.getStringRes(R.string.share_art_url), MyApplication
						.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort(), article.getPk()));

		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.article.name());
		sharedLog.setSharedTypeId(String.valueOf(article.getPk()));
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}

	private void editBroadcast(Broadcast broadcast) {
		Intent intent = new Intent(getActivity(),
				BroadcastNoticeAndArticleByEditActivity.class);
		intent.putExtra("PARAMS_BROADCAST", broadcast);
		startActivity(intent);
	}

	/**
	 * The confirm button calls deleteArticle; cancel does nothing beyond closing the dialog.
	 */
	private void showArticleDeleteDialog(final Broadcast article) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.sure_to_delete));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteArticle(article);
			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
		alert.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * Drafts and sent broadcasts are deleted through different endpoints, picked by isDraft, both
	 * keyed by doctor pk and broadcast pk.
	 */
	private void deleteArticle(final Broadcast broadcast) {
		String url = null;
		if (broadcast.isDraft()) {
			url = "doctors/%d/broadcastsdraft/%d/delete/";
		} else {
			url = "doctors/%d/broadcasts/%d/delete/";
		}
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				url, DoctorProfile.getPK(), broadcast.getPk()));
		client.doPost(new KKHIOAgent(getActivity().getFragmentManager(),
				LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				ToastUtil
						.showMidShort(getActivity(), ResUtil.getStringRes(R.string.delete_success));
				// On success the row is found by looking up the broadcast's index in mItems,
				// removed, and the list is redrawn; on failure the list is left as it was.
				mItems.removeItem(mItems.getItem(mItems.indexOf(broadcast)));
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Fetches fresh browse, vote and comment counts for one broadcast and writes them into every
	 * row whose broadcast pk matches, redrawing after each match.
	 */
	private void getArticleNotificationItem(final long broadcastPk) {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/broadcasts/%d/statistics/", DoctorProfile.getPK(),
				broadcastPk));
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				if (json != null && mItems != null && mItems.count() > 0) {
					for (int i = 0; i < mItems.count(); i++) {
						if (mItems.getItem(i).getData() instanceof Broadcast) {
							Broadcast item = (Broadcast) mItems.getItem(i)
									.getData();
							if (item.getPk() == broadcastPk) {
								item.setBrowseCount(json
										.optInt("browse_count"));
								item.setVotedCount(json.optInt("vote_count"));
								item.setCommentCount(json
										.optInt("comment_count"));
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Reload request: the date anchor and page are reset so the list is rebuilt from page 1 with
	 * drafts, the same as the first load.
	 */
	public void onEvent(UpdateBroadcastListEvent event) {
		mLastBroadcast = null;
		mCurrentPage = 1;
		getBroadcastList();
	}
	
	/**
	 * Updates only the counts of the single article named by the event, leaving the rest of the
	 * list unchanged.
	 */
	public void onEvent(UpdateMyArticleListItemEvent event) {
		getArticleNotificationItem(event.getBroadcastPk());
	}
}
