/*
 * Shows one of two lists of the signed-in doctor's broadcast articles, chosen by the
 * "ARTICLE_POSITION" argument: 0 for published articles and 1 for drafts. Published articles load
 * page by page, each as a date row followed by an article row, and pulling up loads the next page
 * while the server reports one. Drafts load in one request with no date rows. Each published row
 * has a popup menu to share, edit or delete. Deleting, or an UpdateMyArticleListEvent, reloads
 * from page 1, and an UpdateMyArticleListItemEvent refreshes one article's counters in place.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateMyArticleListEvent;
import com.alvitra.event.UpdateMyArticleListItemEvent;
import com.alvitra.event.UpdateProfileEvent;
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
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List fragment whose request, row layout, click target and delete endpoint all branch on
 * mPosition.
 */
public class MyArticleListFragment extends BaseListFragmentV4 {
	PullToRefreshListView mListView;
	/**
	 * 0 selects the published list and 1 the drafts list; branches that test only for 0 treat
	 * every other value as drafts.
	 */
	int mPosition;
	/**
	 * Created on the first tap of any row's "more" button and then reused by all rows, so its menu
	 * views are kept in the fields below.
	 */
	PopupWindow mArticlePopupWindow;
	BadNetworkPopupWindow mBadNetworkPopupWindow;
	/**
	 * mAdapter wraps this same collection, so changing mItems and then notifying or resetting the
	 * adapter is how rows get redrawn.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	/**
	 * The popup's menu entries, kept so that later taps can point their listeners at the row that
	 * was tapped.
	 */
	TextView mShareView;
	TextView mEditView;
	TextView mDeleteView;
	boolean mHasNextPage;
	/**
	 * One-based page of published articles; the server's reply overwrites it, and drafts ignore it
	 * except that it is reset before a reload.
	 */
	int mCurrentPage = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 0, the published list, when the argument is absent.
		mPosition = getArguments().getInt("ARTICLE_POSITION", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.frag_list_article, null);
	    mListView = (PullToRefreshListView)v.findViewById(android.R.id.list);
	    XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		// Both pull gestures start off; load-more is switched on only once the server reports a
		// next page.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		ThemeUtil.applyTheme(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
		mListView.setDivider(null);
		mListView.setBackgroundResource(0);
		// Only the drafts list gets a top margin and 10dp row spacing.
		if(1==mPosition) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mListView.getLayoutParams();
			params.setMargins(0, DisplayUtil.dip2px(15), 0, 0);
			mListView.setLayoutParams(params);
			mListView.setDividerHeight(DisplayUtil.dip2px(10));
		}
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				MobclickAgent.onEvent(myHandler.activity, "MyArticle_Load_More");
				// The page is advanced before the request, and the failure handler steps it back
				// so a retry asks for the same page.
				mCurrentPage++;
				getDoctorArticles();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the article menu is open, a tap on the list only closes it.
				if(null!=mArticlePopupWindow&&mArticlePopupWindow.isShowing()) {
					mArticlePopupWindow.dismiss();
				} else {
					if(mPosition==0) {
					    MobclickAgent.onEvent(myHandler.activity, "MyArticle_Article_Select");
						// The list's header view takes position 0, so positions are shifted by
						// one; date rows carry no Broadcast and are skipped.
						Object data = mItems.getItem(position-1).getData();
						if(data instanceof Broadcast) {
							gotoDetailReadOnly((Broadcast)data);
						}
					} else {
						// Draft rows are all article rows, so the cast holds there.
						gotoDetail((Broadcast)mItems.getItem(position-1).getData());
					}
				}
			}
		});
	}
	
	private void initData() {
		if(mPosition==0) {
			getDoctorArticles();
		} else {
			getBroadcastDraftList();
		}
	}

	//已发文章click事件，只能够查看，不能够编辑
	private void getDoctorArticles() {
		// Asks for one page of published ART broadcasts by this doctor.
		KKHVolleyClient.newConnection(String.format("doctors/%d/broadcasts/",
				DoctorProfile.getPK()))
		.addParameter("page", mCurrentPage)
		.addParameter("category", Message.MessageType.ART.name())
		.addParameter("type", "PUB")
		.addParameter("utype", "DOC")
		.addParameter("uid", DoctorProfile.getPK())
		.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				mListView.stopLoadMore();
				JSONArray jsonsBroadcasts = json.optJSONArray("broadcast_list");
				Broadcast mBroadcasts = new Broadcast(jsonsBroadcasts);
				// Page 1 replaces the list; later pages append to it.
				if(1==mCurrentPage) {
					mItems.clear();
				}
				for (Broadcast broadcast : mBroadcasts.getList()) {
					// Each article adds a date row and then an article row, so 10 articles make 20
					// rows.
					mItems.addItem(new ArticleListFragment.DateItem(DateTimeUtil.convertTimeForConversationDetail(broadcast.getTs())));
			        mItems.addItem(new ArticleItem(broadcast));
				}
				if(1==mCurrentPage) {
					// An empty first page hides the list completely.
					if(0==jsonsBroadcasts.length()) {
						mListView.setVisibility(View.GONE);
					} else {
						mListView.setVisibility(View.VISIBLE);
					}
					// Setting the adapter again on page 1 makes the list redraw from the top.
					mListView.setAdapter(mAdapter);; 
				} else {
					mAdapter.notifyDataSetChanged();
				}
				JSONObject jsonMeta = json.optJSONObject("meta");
				// The server's page number and next-page flag drive the next onLoadMore.
				mCurrentPage = jsonMeta.optInt("current_page");
				mHasNextPage = jsonMeta.optBoolean("has_next_page");
				if(mHasNextPage) {
					mListView.setPullLoadEnable(true);
				} else {
					mListView.setPullLoadEnable(false);
				}
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				mListView.stopLoadMore();
				// Page 1 is never stepped back, so it cannot go below 1.
				if(mCurrentPage>1) {
					mCurrentPage--;
				}
			}
			
		});
	}
	
	/**
	 * Fetches browse, vote and comment counts for one broadcast and writes them into every row
	 * holding that broadcast, without reloading the list.
	 */
	private void getArticleNotificationItem(final long broadcastPk) {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/broadcasts/%d/statistics/",
						DoctorProfile.getPK(), broadcastPk)).doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Nothing to update when there is no reply or the list is empty.
						if(null==json||null==mItems||0>=mItems.count()) {
							return;
						}
						for(int i=0; i<mItems.count(); i++) {
							if(mItems.getItem(i).getData() instanceof Broadcast) {
								Broadcast broadcast = (Broadcast)mItems.getItem(i).getData();
								// The loop does not stop at the first match, so every row with
								// this pk is updated.
								if(broadcast.getPk()==broadcastPk) {
									broadcast.setBrowseCount(json.optInt("browse_count"));
									broadcast.setVotedCount(json.optInt("vote_count"));
									broadcast.setCommentCount(json.optInt("comment_count"));
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
	}

	private void gotoDetailReadOnly(final Broadcast broadcast) {
		Intent intent = new Intent(getActivity(), BroadcastArticleDetailActivity.class);
		intent.putExtra("PARAMS_BROADCAST", broadcast);
		startActivity(intent);
		// Bumps the row's browse count by one locally, 500ms after opening the detail, so the list
		// shows the view without a new request.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				broadcast.setBrowseCount(broadcast.getBrowseCount()+1);
				mAdapter.notifyDataSetChanged();
			}
		}, 500);
	}
	
	//草稿箱click事件，可以编辑
	private void getBroadcastDraftList() {
		// Drafts come back in one request with no page parameter.
		KKHVolleyClient.newConnection(String.format("doctors/%d/broadcastsdraft/", DoctorProfile.getPK()))
		.addParameter("utype", "DOC")
		.addParameter("uid", DoctorProfile.getPK())
		.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				JSONArray jsonsBroadcasts = json.optJSONArray("objects");
				Broadcast mBroadcasts = new Broadcast(jsonsBroadcasts);
				bindData(mBroadcasts.getList());
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// A bad-network popup is shown only for timeouts; other failures get just the
				// default handling.
				if(isTimeout) {
					showBadNetwork();
				}
			}
			
		});
	}
	
	private void showBadNetwork() {
		// The popup is built once, and its refresh action always reloads the drafts list,
		// whichever list first showed it.
		if(null==mBadNetworkPopupWindow) {
			mBadNetworkPopupWindow = new BadNetworkPopupWindow(myHandler.activity) {
				@Override
				protected void onRefreshImageClick() {
					super.onRefreshImageClick();
					getBroadcastDraftList();
				}
			};
			mBadNetworkPopupWindow.show();
		} else if(!mBadNetworkPopupWindow.isShowing()){
			mBadNetworkPopupWindow.show();
		}
	}

	/**
	 * Replaces all rows with the given broadcasts; date rows are added only for the published
	 * list.
	 */
	private void bindData(List<Broadcast> broadcasts) {
		mItems.clear();
		for (Broadcast broadcast : broadcasts) {
			if(mPosition==0) {
				mItems.addItem(new ArticleListFragment.DateItem(DateTimeUtil.convertTimeForConversationDetail(broadcast.getTs())));
			}
	        mItems.addItem(new ArticleItem(broadcast));
		}
		// Setting the adapter again makes the list redraw with the new rows.
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showShare(Broadcast broadcast) {
    	ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        // The Weibo option is hidden when its client app is not usable on the device.
        if(!weibo.isClientValid()) {
        	shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }
		share.setTitle(broadcast.getTitle());
		// The share link is built from a string resource filled with the app's host, port and the
		// article's pk; the same link is set as the share URL below.
		share.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), broadcast.getPk()));
		share.setText(broadcast.getContent());
		String picUrl = broadcast.getPicUrl();
		// A non-blank picture is passed as a URL; the share manager loads it off the UI thread and
		// passes the URL on when it fails to load.
		if(StringUtil.isNotBlank(picUrl)) {
			share.setImageUrl(picUrl);
		} else if(StringUtil.isBlank(picUrl)){
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
			share.setBitmap(bm);
		} else {
			Bitmap bm = ImageManager.loadImageSync(picUrl);
			if(null==bm) {
				share.setImageUrl(picUrl);
			} else {
				share.setBitmap(bm);
			}
		}
		share.setUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), broadcast.getPk()));
		// The share is tagged as an article share with the article's pk.
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.article.name());
		sharedLog.setSharedTypeId(String.valueOf(broadcast.getPk()));
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}

	private void gotoDetail(final Broadcast broadcast) {
		Intent intent = new Intent(getActivity(), BroadcastNoticeAndArticleByEditActivity.class);
		intent.putExtra("PARAMS_BROADCAST", broadcast);
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation first; only the positive button deletes, and cancel does nothing.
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
		// Back and outside taps cannot close it, so one of the two buttons must be chosen.
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}
	
	private void deleteArticle(Broadcast broadcast) {
		// Published articles and drafts are deleted through different endpoints, chosen by
		// mPosition.
		String url = "";
		if(mPosition==0) {
			//已发article
			url = "doctors/%d/broadcasts/%d/delete/";
		} else if(mPosition==1) {
			//草稿article
			url = "doctors/%d/broadcastsdraft/%d/delete/";
		}
		KKHVolleyClient.newConnection(String.format(url, DoctorProfile.getPK(), broadcast.getPk()))
		.doPost(new KKHIOAgent(getActivity().getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				ToastUtil.showMidShort(getActivity(), ResUtil.getStringRes(R.string.delete_article_success));
				// A deleted draft also posts UpdateProfileEvent.
				if(mPosition!=0) {
					eventBus.post(new UpdateProfileEvent());
				}
				// After a delete the list is reloaded from page 1.
				mCurrentPage = 1;
				initData();
			}
			
		});
	}
	
	/**
	 * Event-bus handler that reloads the current list from its first page.
	 */
	public void onEvent(UpdateMyArticleListEvent event) {
		mCurrentPage = 1;
		initData();
	}
	
	/**
	 * Event-bus handler that refreshes one article's counters in place.
	 */
	public void onEvent(UpdateMyArticleListItemEvent event) {
		getArticleNotificationItem(event.getBroadcastPk());
	}
	
	/**
	 * Article row bound to a Broadcast; for published articles it adds the counters line and the
	 * "more" menu, for drafts a delete button and a timestamp.
	 */
	class ArticleItem extends GenericListItem {
	    static final int LAYOUT = R.layout.item_article;

	    public ArticleItem(Broadcast broadcast) {
	        super(broadcast, LAYOUT, true);
	    }

	    /**
	     * Returns false for every article row.
	     */
	    @Override
		public boolean isInteractive() {
			return false;
		}
	    
	    @Override
		public void prepareView(View v) {
	    	super.prepareView(v);
	    	final Broadcast broadcast = (Broadcast)getData();
	    	ImageView mImage = (ImageView)v.findViewById(R.id.article_img);
	    	TextView mTitle = (TextView)v.findViewById(R.id.article_title_show);
	    	View moreLayout = v.findViewById(R.id.more_layout);
	    	ImageView deleteImg = (ImageView)v.findViewById(R.id.delete_img);
	    	TextView extraInfoShow = (TextView)v.findViewById(R.id.extra_info_show);
	    	TextView mTagNameAndNumShow = (TextView)v.findViewById(R.id.article_tag_name_and_num_show);
	    	final ImageView mMoreSelectedImg = (ImageView)v.findViewById(R.id.more_selected_img);
	    	// Delete and "more" start hidden, and the branch for the current list shows the ones
	    	// it uses, so each row's state follows only mPosition.
	    	deleteImg.setVisibility(View.GONE);
	    	moreLayout.setVisibility(View.GONE);
	    	mMoreSelectedImg.setImageResource(R.drawable.more_article);
            mTitle.setText(broadcast.getTitle());
            ImageManager.imageLoader(broadcast.getPicUrl(), mImage, R.drawable.article_nopic);
            // Tag name and sent count, with the count in full-width parentheses, for example
            // "tag（3）".
            mTagNameAndNumShow.setText(String.format("%s（%s）", broadcast.getSentTagName(), broadcast.getSentCount()));
            if(mPosition==0) {
            	extraInfoShow.setText(String.format(
            			ResUtil.getStringRes(R.string.browse_voted_comment), 
            			broadcast.getBrowseCount(),
            			broadcast.getVotedCount(),
            			broadcast.getCommentCount()));
            	
            	moreLayout.setVisibility(View.VISIBLE);
            	// The first tap builds the shared popup for this row, a tap while it is open
            	// closes it, and later taps reopen it pointed at the tapped row.
            	mMoreSelectedImg.setOnClickListener(v1 -> {
					if(null==mArticlePopupWindow) {
						mMoreSelectedImg.setImageResource(R.drawable.more_selected_article);
            			View popView = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pop_article_menu, null);
            	    	mShareView = (TextView)popView.findViewById(R.id.share_show);
            	    	mEditView = (TextView)popView.findViewById(R.id.edit_show);
            	    	mDeleteView = (TextView)popView.findViewById(R.id.delete_show);
            	    	mShareView.setOnClickListener(sv -> {
							MobclickAgent.onEvent(myHandler.activity, "MyArticle_Share_Article");
							showShare(broadcast);
							mArticlePopupWindow.dismiss();
						});
            	    	mEditView.setOnClickListener(ev -> {
							MobclickAgent.onEvent(myHandler.activity, "MyArticle_Edit_Article");
							// Articles with a source URL cannot be edited: a toast is shown and
							// the menu stays open.
							if(StringUtil.isNotBlank(broadcast.getSourceUrl())) {
								ToastUtil.showShort(getActivity(), "该文章不能编辑");
							} else {
								gotoDetail(broadcast);
								mArticlePopupWindow.dismiss();
							}
						});
            	    	mDeleteView.setOnClickListener(dv -> {
							if(mPosition==0) {
								//已发文章
							} else {
								//草稿文章
							}
							showArticleDeleteDialog(broadcast);
							mArticlePopupWindow.dismiss();
						});
            	    	ThemeUtil.applyTheme(popView);
            	    	// Passing true makes the popup focusable.
            	    	mArticlePopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            	    	mArticlePopupWindow.setBackgroundDrawable(new ColorDrawable());
            	    	mArticlePopupWindow.setOutsideTouchable(false);
            	    	int[] location = new int[2];  
						mMoreSelectedImg.getLocationOnScreen(location);
						// The popup opens 75dp from the left, level with the top of the tapped
						// button.
						int left = DisplayUtil.dip2px(75);
            	    	mArticlePopupWindow.showAtLocation(mMoreSelectedImg, Gravity.NO_GRAVITY, left, location[1]);
            	    	// Closing the popup redraws the rows, and prepareView resets each "more"
            	    	// icon to its normal image.
            	    	mArticlePopupWindow.setOnDismissListener(() -> {
							mAdapter.notifyDataSetChanged();
						});
					}else if(mArticlePopupWindow.isShowing()) {
						mArticlePopupWindow.dismiss();
					} else {
						mShareView.setOnClickListener(sv -> {
							MobclickAgent.onEvent(myHandler.activity, "MyArticle_Share_Article");
							showShare(broadcast);
							mArticlePopupWindow.dismiss();
						});
            	    	mEditView.setOnClickListener(ev -> {
							MobclickAgent.onEvent(myHandler.activity, "MyArticle_Edit_Article");
							if(StringUtil.isNotBlank(broadcast.getSourceUrl())) {
								ToastUtil.showShort(getActivity(), "该文章不能编辑");
							} else {
								gotoDetail(broadcast);
								mArticlePopupWindow.dismiss();
							}
						});
            	    	mDeleteView.setOnClickListener(dv -> {
							if(mPosition==0) {
								//已发文章
							} else {
								//草稿文章
							}
							showArticleDeleteDialog(broadcast);
							mArticlePopupWindow.dismiss();
						});
            	    	mMoreSelectedImg.setImageResource(R.drawable.more_selected_article);
            	    	int[] location = new int[2];  
						mMoreSelectedImg.getLocationOnScreen(location);
						int left = DisplayUtil.dip2px(75);
            	    	mArticlePopupWindow.showAtLocation(mMoreSelectedImg, Gravity.NO_GRAVITY, left, location[1]);
					}
				});
            }else if(mPosition==1) {
            	deleteImg.setVisibility(View.VISIBLE);
            	extraInfoShow.setText(DateTimeUtil.convertTimeForArticle(broadcast.getTs()));
            	deleteImg.setOnClickListener(v1 -> {
					showArticleDeleteDialog(broadcast);
				});
            }
		}
	}
	

}
