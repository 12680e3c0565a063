/*
 * Lists like and comment notifications on the doctor's articles, loaded page by page with a
 * before_ts cursor. onCreate clears the stored red-dot flag, posts an
 * UpdateArticleNotificationRedDotEvent carrying false, then requests the first page; each
 * load-more gesture requests the next. The success handler reads the paging meta, appends parsed
 * ArticleNotification rows to mItems, and on the first response attaches the adapter and picks
 * between the list and the empty view. Tapping a row that has an article URL opens that article in
 * BroadcastArticleDetailActivity.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateArticleNotificationRedDotEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ArticleNotification;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyArticleNotificationsActivity extends BaseActivity implements View.OnClickListener {

    PullToRefreshListView mListView;
    View mEmptyView;

    /**
     * Whether the last response reported another page; on the first load, together with an empty
     * item list, it brings up the empty view.
     */
    boolean mHasNext;
    /**
     * Stays true until the first successful response. It selects the loading mode and makes that
     * response clear mItems and attach the adapter.
     */
    private boolean isFirstTimeLoading = true;
    /**
     * Loading style passed to KKHIOAgent: 4 for the first request and 1 for later ones.
     */
    int mLoadingMode = 1;
    /**
     * Paging cursor taken from the last response's meta. While it is blank, the request goes
     * without before_ts.
     */
    String mBeforeTs = "";

    SimpleListItemCollection<NotificationItem> mItems = new SimpleListItemCollection<NotificationItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_article_notifications);
        initActionBar();
        initViews();
        // The red dot is cleared as soon as the screen opens, before any data arrives.
        Preference.clearFlag("article_notification_red_dot");
        eventBus.post(new UpdateArticleNotificationRedDotEvent(false));
        getNotifications();
    }

    private void initViews() {
        mEmptyView = findViewById(R.id.empty_layout);
        mEmptyView.setVisibility(View.GONE);

        mListView = (PullToRefreshListView) findViewById(R.id.xlist);
        mListView.setHeaderView(new XListViewHeader(this));
        XListViewFooter footer = new XListViewFooter(this);
        footer.setHintViewText(R.string.xlistview_footer_hint_more);
        mListView.setFooterView(footer);

        mListView.setPullRefreshEnable(false);  // 下拉刷新
        mListView.setPullLoadEnable(true);      // 上拉刷新


        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                        // Each load-more gesture is logged as an analytics event before the
                        // request is sent.
                        MobclickAgent.onEvent(myHandler.activity, "MyArticle_Notification_More");
                getNotifications();

            }
        });
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.notification);
        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setVisibility(View.GONE);
    }

    /**
     * No failure override is given, so a failed request goes only through KKHIOAgent's default
     * handling and leaves the cursor unchanged.
     */
    private void getNotifications() {
        if (isFirstTimeLoading) {
            mLoadingMode = 4;
        } else {
            mLoadingMode = 1;
        }
        KKHVolleyClient connection = KKHVolleyClient
                .newConnection(String.format("doctors/%d/article_notifications/", DoctorProfile.getPK()));
        if (StringUtil.isNotBlank(mBeforeTs)) {
            connection.addParameter("before_ts", mBeforeTs);
        }
        connection.doGet(new KKHIOAgent(MyArticleNotificationsActivity.this, mLoadingMode) {

            @Override
            public void success(JSONObject json) {
                // 解析数据
                JSONObject meta = json.optJSONObject("meta");
                // Load-more stays enabled only while has_next_page is true; it counts as false
                // when absent.
                mHasNext = meta.optBoolean("has_next_page", false);
                if (mHasNext) {
                    mListView.setPullLoadEnable(true);
                } else {
                    mListView.setPullLoadEnable(false);
                }
                // The cursor is replaced by whatever meta returns, even when this page has no
                // objects.
                mBeforeTs = meta.optString("before_ts");
                JSONArray array = json.optJSONArray("objects");
                if (array != null && array.length() > 0) {
                    // Only the first successful response clears the collection; later pages append
                    // to it.
                    if (isFirstTimeLoading) {
                        mItems.clear();
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    for (int i = 0; i < array.length(); i++) {
                        ArticleNotification notification = new ArticleNotification(array.optJSONObject(i));
                        mItems.addItem(new NotificationItem(notification));
                    }
                }

                // 更新 View
                if (isFirstTimeLoading) {
                    isFirstTimeLoading = false;
                    mListView.setAdapter(mAdapter);
                    // The empty view is shown only when the first response brings no items and no
                    // next page. Later responses leave visibility to the branch above.
                    if (!mHasNext && mItems.count() <= 0) {
                        mListView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                this.finish();
                break;
        }
    }

    /**
     * getType() selects the like line for VOT and the comment text for COM; any other type changes
     * neither section.
     */
    class NotificationItem extends GenericListItem<ArticleNotification> {

        static final int LAYOUT = R.layout.cell_article_notification;

        public NotificationItem(ArticleNotification notification) {
            super(notification, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final ArticleNotification notification = this.getData();
            ViewHolder holder;
            if (view.getTag() != null && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            // The avatar falls back to a circular image built from the user's name, and the
            // article image to a bundled placeholder.
            ImageManager.imageLoader(notification.getUserHeadPic(), holder.avatarView,
                    BitmapUtil.createCircularImageByName(notification.getUserName(), holder.avatarView));
            holder.nameView.setText(notification.getUserName());
            holder.timeView.setText(notification.getTime());
            ImageManager.imageLoader(notification.getArticlePic(), holder.articleImg, R.drawable.article_nopic);

            switch (notification.getType()) {
                case "VOT":
                    holder.likeView.setVisibility(View.VISIBLE);
                    holder.comment.setVisibility(View.GONE);
                    holder.likeContent.setText("赞了《" + notification.getArticleTitle() + "》");
                    break;
                case "COM":
                    holder.likeView.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.VISIBLE);
                    holder.comment.setText(notification.getComment());
                    break;
                default:
                    break;
            }

            // A new listener is set on each bind, so it refers to the notification this view
            // currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap is logged with the notification type and pk, even when no article
                    // opens.
                    final Map<String,String> params = new HashMap<String,String>();
                    params.put("type",String.valueOf(notification.getType()));
                    params.put("notification_id",String.valueOf(notification.getPk()));
                    MobclickAgent.onEvent(myHandler.activity, "MyArticle_Notification_Select",params);
                    // A row without an article URL does nothing more on tap. Otherwise a Broadcast
                    // is built from the notification, typed as an article, not a draft, with the
                    // notification's pk, and passed as PARAMS_BROADCAST.
                    if (StringUtil.isNotBlank(notification.getArticleUrl())){
                        Intent intent = new Intent(getApplicationContext(),
                                BroadcastArticleDetailActivity.class);
                        Broadcast broadcast = new Broadcast();
                        broadcast.setPk(notification.getPk());
                        broadcast.setTitle(notification.getArticleTitle());
                        broadcast.setType(Message.MessageType.ART.name());
                        broadcast.setPicUrl(notification.getArticlePic());
                        broadcast.setIsDraft(false);
                        broadcast.setArticleUrl(notification.getArticleUrl());
                        intent.putExtra("PARAMS_BROADCAST", broadcast);
                        startActivity(intent);
                    }

                }
            });
        }

        /**
         * Finds the row's child views once; prepareView caches the instance in the view's tag.
         */
        class ViewHolder {
            ImageView avatarView, articleImg;
            TextView nameView, timeView;
            View likeView;
            TextView likeContent, comment;


            public ViewHolder(View view) {
                avatarView = (ImageView) view.findViewById(R.id.avatar);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                likeView = view.findViewById(R.id.like_layout);
                likeContent = (TextView) view.findViewById(R.id.like_content);
                comment = (TextView) view.findViewById(R.id.comment);
                articleImg = (ImageView) view.findViewById(R.id.article_img);
            }
        }
    }
}
