/*
 * Shows the doctor's notices as a list grouped under date headers, and opens notices that carry a
 * link in a web view. Once the activity exists, initData updates the stored notices with the
 * repository's read values and clears the "not_0" badge. It then asks the server for notices after
 * the timestamp stored under "NOTICE_AFTER_TS". On success the reply is saved, every notice is
 * reloaded from the repository, and bindData rebuilds the rows. Header rows and notice rows share
 * one collection, so a click is checked by the type of the row's data before it is used.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.WebViewNoticeActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateNoticeEvent;
import com.alvitra.greenDao.Notice;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.NoticeRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyNoticeListFragment extends BaseListFragment {

    public static final String NOTICE_OBJECT = "NOTICE_OBJECT";

    /**
     * Holds DateItem and NoticeItem rows in list order; the adapter below wraps this same
     * collection, so bindData only refills it and then sets the adapter.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Stays null until the first successful fetch; bindData is only reached from that callback, so
     * it never iterates a null list.
     */
    List<Notice> mNoticeList;
    /**
     * The notice that opened the current date group, not simply the previous notice.
     */
    Notice mLastNotice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_notice_list, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Removes the list divider, leaving the date rows as the only visual break between groups.
        getListView().setDivider(null);
        initData();
    }

    private void initData() {
        // The update and the badge clearing run before the fetch, so they act on what is already
        // stored rather than on what the reply brings.
        NoticeRepository.update(NoticeRepository.setReadContentValues());
        ConversationRepository.clearBadgeNum("not_0",
                getActivity().getApplicationContext());
        getNotices();
    }

    private void bindData() {
        mItems.clear();
        mLastNotice = null;
        for (Notice notice : mNoticeList) {
            // a date header starts each group of notices more than an hour apart
            if (mLastNotice == null
                    || notice.getTs() - mLastNotice.getTs() > 3600L) {
                String date = DateTimeUtil.convertTimeForConversationDetail(notice.getTs());
                mItems.addItem(new DateItem(date));
                mLastNotice = notice;
            }
            mItems.addItem(new NoticeItem(notice));
        }
        setListAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.title_notice);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void getNotices() {
        ObjectTs objectTS = ObjectTsRepository
                .getObjectTsForType("NOTICE_AFTER_TS");
        // The path uses the doctor's key, and afterts limits the request to notices newer than the
        // stored mark. Only success is overridden here.
        KKHVolleyClient
                .newConnection(String.format("doctors/%s/notice/", DoctorProfile.getPK()))
                .addParameter("afterts", objectTS.getTs())
                .doGet(new KKHIOAgent(this.getFragmentManager(),
                        LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        NoticeRepository.saveNotices(json);
                        // The list is reread from the repository instead of the reply, so rows
                        // show stored notices together with the newly saved ones.
                        mNoticeList = NoticeRepository.getNotices();
                        bindData();
                    }
                });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position counts the date rows too, so it indexes mItems and not mNoticeList. A date row
        // holds no Notice and opens nothing.
        if (!(mItems.getItem(position).getData() instanceof Notice)) {
            return;
        }
        Notice notice = (Notice) mItems.getItem(position).getData();
        // Records whether the clicked notice had a link ("url") or not ("text"). The event is sent
        // on every notice click, even when no page opens.
        Map<String,String> params=new HashMap<>();
        if (StringUtil.isNotBlank(notice.getLinkUrl())) {
            params.put("type","url");
            // The whole Notice travels as an extra under NOTICE_OBJECT for the web view screen to
            // read.
            Intent intent = new Intent(getActivity(), WebViewNoticeActivity.class);
            intent.putExtra(NOTICE_OBJECT, notice);
            startActivity(intent);
        }else{
            params.put("type","text");
        }
        MobclickAgent.onEvent(getActivity(), "SystemMsg_Select",params);
    }

    static class DateItem extends GenericListItem<String> {

        static final int LAYOUT = R.layout.item_date;

        public DateItem(String text) {
            super(text, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            // Header rows report themselves as not interactive, unlike notice rows.
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }

    }

    static class NoticeItem extends GenericListItem<Notice> {
        static final int LAYOUT = R.layout.conversation_msg_notices_cell;

        public NoticeItem(Notice notice) {
            super(notice, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Notice notice = getData();
            TextView mTitleView = (TextView) view.findViewById(R.id.title_show);
            ImageView coverImgView = (ImageView) view.findViewById(R.id.cover_img);
            TextView mSummaryView = (TextView) view.findViewById(R.id.summary_show);
            mTitleView.setText(notice.getTitle());
            // Linked notices show a cover image, falling back to the default drawable, and cut the
            // summary to two lines with an ellipsis. Plain notices hide the cover and show the
            // full text.
            if (StringUtil.isNotBlank(notice.getLinkUrl())) {
                coverImgView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(notice.getCoverPicUrl(), coverImgView,
                        R.drawable.sysnoti_default);
                mSummaryView.setMaxLines(2);
                mSummaryView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                coverImgView.setVisibility(View.GONE);
                mSummaryView.setMaxLines(Integer.MAX_VALUE);
            }
            mSummaryView.setText(notice.getText());
        }

    }

    /**
     * Reruns the whole load, so the read update, badge clearing and fetch all repeat for each
     * event.
     */
    public void onEvent(UpdateNoticeEvent event) {
        initData();
    }
}
