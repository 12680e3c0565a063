/*
 * Lists one doctor's articles, loaded a page at a time from the server into a pull-to-refresh list
 * where only load-more is enabled. The first request runs once the activity exists, and each
 * load-more step raises mCurrentPage and runs the same request again. Server replies are appended
 * to the shared mItems collection, and the meta block then corrects the page number and can switch
 * paging off. Tapping a row raises its browse count, opens the detail screen with the broadcast,
 * and redraws the row shortly after.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleListFragment extends BaseFragment {

    GenericListAdapter mAdapter;

    PullToRefreshListView mListView;

    /**
     * Grows across pages and is never cleared, so each loaded page is added after the rows already
     * shown.
     */
    ComplexListItemCollection<GenericListItem> mItems;

    /**
     * Page to request next, starting at 1; it is bumped before a load-more request and overwritten
     * by the server's current_page on success.
     */
    int mCurrentPage;

    long mDoctorId;

    /**
     * The collection and the adapter are made once per instance, and the adapter keeps a reference
     * to mItems, so later additions only need a notify.
     */
    public ArticleListFragment ( ) {
        mItems = new ComplexListItemCollection<GenericListItem>( );
        mAdapter = new GenericListAdapter(mItems);
        mCurrentPage = 1;

    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying DOCTOR_ID_TA; the id is formatted into the request path in
        // getDoctorArticles.
        mDoctorId = getArguments( ).getLong("DOCTOR_ID_TA");

    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.frag_list_article, null);
        mListView = (PullToRefreshListView) view.findViewById(android.R.id.list);
        XListViewHeader headerView = new XListViewHeader(getActivity( ));
        XListViewFooter footView = new XListViewFooter(getActivity( ));
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        // Pull-down refresh is off, matching the empty onRefresh callback, while the footer's
        // load-more drives paging.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated ( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);

        // The action bar setup looks up views in the host activity, so it runs here, when that
        // activity exists, rather than in onCreateView.
        initActionBar( );
        initView( );

        // Requests page 1; the adapter is attached to the list only when this first reply arrives.
        getDoctorArticles( );

        mListView.setDivider(null);

    }

    private void initView ( ) {
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener( ) {
            @Override
            public void onRefresh ( ) {
            }

            @Override
            public void onLoadMore ( ) {
                mCurrentPage++;
                getDoctorArticles( );
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {

            public void onItemClick ( AdapterView<?> parent, View view, final int position, long id ) {
                // The list's position includes the header view set in onCreateView, so one is
                // subtracted to get the index in mItems.
                final Broadcast broadcast = (Broadcast) mItems.getItem(position - 1).getData( );
                // The count is raised only on the local object, so the detail screen receives the
                // new value and the list can show it without a reload.
                broadcast.setBrowseCount(broadcast.getBrowseCount( ) + 1);
                Intent intent = new Intent(getActivity( ), BroadcastArticleDetailActivity.class);
                intent.putExtra("PARAMS_BROADCAST", broadcast);
                startActivity(intent);
                // After half a second the same broadcast is stored back and the adapter is
                // notified, so the row redraws with the raised browse count.
                myHandler.postDelayed(new Runnable( ) {
                    @Override
                    public void run ( ) {
                        mItems.getItem(position - 1).setData(broadcast);
                        mAdapter.notifyDataSetChanged( );
                    }
                }, 500);
            }
        });
    }

    private void initActionBar ( ) {
        getActivity( ).setTitle(R.string.title_history_article);
        ImageView mLeftView = (ImageView) getActivity( ).findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick ( View v ) {
                // The back button closes the whole host activity instead of popping a fragment.
                getActivity( ).finish( );
            }
        });
    }

    private void getDoctorArticles ( ) {
        // Sends the page number and the doctor's own id as uid with utype DOC; a LoadingDialog is
        // shown through the fragment manager while the request runs.
        KKHVolleyClient.newConnection(String.format("doctors/%d/articles/", mDoctorId)).addParameter("page", mCurrentPage)
                .addParameter("utype", "DOC")
                .addParameter("uid", DoctorProfile.getPK( ))
                .doGet(new KKHIOAgent(getFragmentManager( ), LoadingDialog.class) {
                    @Override
                    public void success ( JSONObject json ) {
                        mListView.stopLoadMore( );
                        JSONArray array = json.optJSONArray("article_list");
                        // Broadcast parses the article_list array and exposes it through getList;
                        // each entry becomes one clickable row.
                        Broadcast mBroadcast = new Broadcast(array, "");

                        for ( Broadcast broadcast : mBroadcast.getList( ) ) {
                            mItems.addItem(new ArticleListFragment.ArticleListItem(broadcast));
                        }
                        // On the first page the adapter is attached and an empty reply hides the
                        // list; later pages only notify the adapter about rows added to the
                        // collection it already holds.
                        if(1 == mCurrentPage){
                            if(array.length() == 0){
                                mListView.setVisibility(View.GONE);
                            }else{
                                mListView.setVisibility(View.VISIBLE);
                            }
                            mListView.setAdapter(mAdapter);
                        }else{
                            mAdapter.notifyDataSetChanged( );
                        }
                        JSONObject meta = json.optJSONObject("meta");
                        // The server's page number replaces the local one; for example a load-more
                        // for page 2 that returns current_page 2 leaves it at 2 for the next
                        // increment.
                        mCurrentPage = meta.optInt("current_page");
                        boolean mHasNextPage = meta.optBoolean("has_next_page");
                        // Once the server reports no next page, load-more is turned off and no
                        // further requests are made from the footer.
                        if ( !mHasNextPage ) {
                            mListView.setPullLoadEnable(false);
                        }
                    }

                    @Override
                    public void failure ( boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject ) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Clears the footer's loading state; mCurrentPage steps back so the next
                        // load-more asks for the failed page again.
                        mListView.stopLoadMore( );
                        // The guard keeps the counter at 1 or more, so a failed first load simply
                        // asks for page 1 again.
                        if ( mCurrentPage > 1 ) {
                            mCurrentPage--;
                        }
                    }
                });
    }

    /**
     * Plain row showing a date string; it is not interactive, so tapping it does nothing.
     */
    public static class DateItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.item_date;

        public DateItem ( String date ) {
            super(date, LAYOUT, false);
        }

        @Override
        public boolean isInteractive ( ) {
            return false;
        }

        @Override
        public void prepareView ( View view ) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData( ));
        }
    }

    /**
     * Clickable row for one article, bound from a Broadcast.
     */
    public static class ArticleListItem extends GenericListItem<Broadcast> {

        static final int LAYOUT = R.layout.item_ta_article_history;

        public ArticleListItem ( Broadcast broadcast ) {
            super(broadcast, LAYOUT, true);
        }

        @Override
        public boolean isInteractive ( ) {
            return true;
        }

        @Override
        public void prepareView ( View view ) {
            // Fills the title, the browse count through the browse_count format string, the time
            // converted by DateTimeUtil and the picture, with article_nopic as the placeholder
            // image.
            super.prepareView(view);
            final Broadcast broadcast = getData( );
            ImageView articleImg = (ImageView) view.findViewById(R.id.article_img);
            TextView articleTitle = (TextView) view.findViewById(R.id.title);
            TextView extraTextShow = (TextView) view.findViewById(R.id.extra_info_show);
            TextView articleDate = (TextView) view.findViewById(R.id.date);
            articleTitle.setText(broadcast.getTitle( ));
            extraTextShow.setText(String.format(ResUtil.getStringRes(R.string.browse_count), broadcast.getBrowseCount( )));
            articleDate.setText(DateTimeUtil.convertTimeForArticle(broadcast.getTs( )));
            ImageManager.imageLoader(broadcast.getPicUrl( ), articleImg, R.drawable.article_nopic);
        }

    }

}
