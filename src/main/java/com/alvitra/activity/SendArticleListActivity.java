/*
 * Shows a paged list of the current doctor's articles. When the user picks an article and confirms
 * it in a dialog, the activity posts it as an article message on the event bus and closes.
 * onCreate builds the list and requests page 1. Each load-more raises mCurrentPage before calling
 * getDoctorArticles. The response handler appends rows to the shared mItems collection and then
 * replaces mCurrentPage with the server's meta value. The adapter is attached only for page 1;
 * later pages only notify it, and loading stops once the server reports no next page.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.SendArticleDialogFragment;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.fragment.ConversationDetailFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendArticleListActivity extends BaseActivity implements View.OnClickListener{

    PullToRefreshListView mListView;
    /**
     * Rows build up across pages and are never cleared here, so each successful load-more appends
     * to what is already shown.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * One-based page number sent as the "page" parameter. load-more raises it, a failed request
     * lowers it again, and a successful response overwrites it with the server's current_page.
     */
    int mCurrentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_list_article);
        initView();

        // The adapter is not attached yet; the first success callback attaches it because
        // mCurrentPage is still 1.
        getDoctorArticles();
    }

    private void initView() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.title_all_article);
        findViewById(R.id.left).setOnClickListener(this);

        mListView = (PullToRefreshListView) findViewById(android.R.id.list);
        XListViewHeader headerView = new XListViewHeader(this);
        XListViewFooter footView = new XListViewFooter(this);
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        // Only load-more is active, which is why the onRefresh callback below can stay empty.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setDivider(null);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request; if the request fails the counter is
                // rolled back, so the next load-more asks for the failed page again.
                mCurrentPage++;
                getDoctorArticles();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // position is offset by the list header view
                final Broadcast broadcast = (Broadcast) mItems.getItem(position - 1).getData();
                // The same params map, holding the article id, is reused by the confirm and cancel
                // analytics events in the dialog listeners.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("article_id", String.valueOf(broadcast.getPk()));
                MobclickAgent.onEvent(myHandler.activity, "Chat_Article_List_Select", params);

                SendArticleDialogFragment dialogFragment = new SendArticleDialogFragment();
                dialogFragment.setTitle(broadcast.getTitle());
                dialogFragment.setMessage(broadcast.getContent());
                dialogFragment.setPicUrl(broadcast.getPicUrl());
                dialogFragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The payload copies fields from the selected Broadcast; "pics" is a
                        // one-element array holding its single picture URL. If a put throws, the
                        // trace is printed and the partly filled object is still posted.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            MobclickAgent.onEvent(myHandler.activity, "Chat_Article_Sent_Confirm_Sent", params);

                            jsonObject.put("pk", broadcast.getPk());
                            jsonObject.put("title", broadcast.getTitle());
                            jsonObject.put("summary", broadcast.getContent());
                            jsonObject.put("ts", broadcast.getTs());
                            jsonObject.put("article_url", broadcast.getArticleUrl());
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(broadcast.getPicUrl());
                            jsonObject.put("pics", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The message is only handed to the SendMessagesEvent subscriber with type
                        // ART; this activity closes right after posting and does no sending
                        // itself.
                        eventBus.post(new SendMessagesEvent(ConversationDetailFragment.sendMessageType.ART, jsonObject));
                        finish();
                    }
                });

                dialogFragment.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(myHandler.activity, "Chat_Article_Sent_Confirm_Cancel", params);
                    }
                });

                MyHandlerManager.showDialog(myHandler, dialogFragment);
            }
        });
    }

    /**
     * Requests page mCurrentPage of the doctor's articles. DoctorProfile.getPK() goes into the
     * path and also into the uid parameter. The agent is built with LoadingDialog as its progress
     * dialog class.
     */
    private void getDoctorArticles() {
        KKHIOAgent mDoctorAgent = new KKHIOAgent(this.getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                mListView.stopLoadMore();
                JSONArray array = json.optJSONArray("article_list");
                // Parses the "article_list" array into Broadcast objects, which become one
                // ArticleListItem each.
                Broadcast mBroadcast = new Broadcast(array, "");
                for (Broadcast broadcast:mBroadcast.getList()) {
                    mItems.addItem(new ArticleListItem(broadcast));
                }
                // Only page 1 decides visibility and attaches the adapter. For example, a first
                // response with 0 articles hides the list, and one with 10 shows it. Later pages
                // only refresh the adapter that is already attached.
                if (1 == mCurrentPage) {
                    if (array.length() == 0) {
                        mListView.setVisibility(View.GONE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mListView.setAdapter(mAdapter);
                }else{
                    mAdapter.notifyDataSetChanged();
                }

                JSONObject meta = json.optJSONObject("meta");
                // The server's page number becomes the counter, so the next load-more asks for
                // current_page + 1.
                mCurrentPage = meta.optInt("current_page");
                boolean mHasNextPage = meta.optBoolean("has_next_page");
                // Once the server says there is no next page, load-more is turned off; nothing in
                // this class turns it back on.
                if (!mHasNextPage) {
                    mListView.setPullLoadEnable(false);
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, final JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                mListView.stopLoadMore();
                // Undoes the increment from onLoadMore but never goes below 1. For example, a
                // load-more that moved 2 to 3 and failed sets it back to 2, so the retry asks for
                // page 3 again.
                if (mCurrentPage > 1) {
                    mCurrentPage--;
                }
            }

        };
        KKHVolleyClient.newConnection(String.format("doctors/%d/articles/", DoctorProfile.getPK()))
                .addParameter("page", mCurrentPage)
                .addParameter("utype", "DOC")
                .addParameter("uid", DoctorProfile.getPK())
                .doGet(mDoctorAgent);
    }

    /**
     * A list row bound to one Broadcast, using the article history layout; the row reports itself
     * as interactive.
     */
    public static class ArticleListItem extends GenericListItem<Broadcast> {
        static final int LAYOUT = R.layout.item_ta_article_history;

        public ArticleListItem(Broadcast broadcast) {
            super(broadcast, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Broadcast broadcast = getData();
            ImageView articleImg = (ImageView) view.findViewById(R.id.article_img);
            TextView articleTitle = (TextView) view.findViewById(R.id.title);
            TextView extraTextShow = (TextView) view.findViewById(R.id.extra_info_show);
            TextView articleDate = (TextView) view.findViewById(R.id.date);

            articleTitle.setText(broadcast.getTitle());
            // The format string receives the browse, voted and comment counts in that order.
            extraTextShow.setText(String.format(ResUtil.getStringRes(R.string.browse_voted_comment), broadcast.getBrowseCount(), broadcast.getVotedCount(), broadcast.getCommentCount()));
            // The timestamp is a boxed number, unboxed to long for the article date formatter.
            articleDate.setText(DateTimeUtil.convertTimeForArticle(broadcast.getTs().longValue()));
            // R.drawable.article_nopic is passed as the image used when the picture is absent or
            // not yet loaded.
            ImageManager.imageLoader(broadcast.getPicUrl(), articleImg, R.drawable.article_nopic);
        }

    }

    /**
     * Only the action bar's back view is registered with this listener, so the one case closes the
     * screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                this.finish();
                break;
        }
    }
}
