/*
 * Shows the doctor's broadcasts as a list of text notices and articles. From this list the user
 * can start a new broadcast, edit drafts, resend failed ones, and copy or delete entries from a
 * long-press menu. loadMessages reads the broadcasts from Broadcast.getBroadcastList into mItems,
 * which backs mAdapter, and each BroadcastItem binds one row and wires its click handlers. The pk
 * acts as a state: -1 marks a draft, 0 a failed send, and other values hold the key the server
 * returned after a post. Every compose or edit screen is started with request code 100, and the
 * list is reloaded after each result, delete and finished post. onCreateContextMenu stores the
 * pressed broadcast in mBroadcast, which onMenuItemClick then reads.
 */
package com.alvitra.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.activity.BroadcastPostMessageActivity;
import com.alvitra.dialog.AlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.Broadcast;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Message;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ConversationBroadcastListFragment extends BaseListFragment implements MenuItem.OnMenuItemClickListener {

    public static final String CONVERSATION_BROADCAST_LIST_FRAGMENT = "CONVERSATION_BROADCAST_LIST_FRAGMENT";

    /**
     * Rows in display order; mAdapter is built over this same collection, so clearing and
     * refilling it in loadMessages changes what the adapter shows.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    View mPostNoticeView;
    View mPostArticleView;

    /**
     * Broadcast under the last long press, set by onCreateContextMenu and read by onMenuItemClick;
     * the menu must be built before one of its items is clicked.
     */
    Broadcast mBroadcast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment framework adds
        // the returned view to the container.
        View view = inflater.inflate(R.layout.conversation_msg_bc_list, null);
        ThemeUtil.applyTheme(view);
        // Both post buttons are looked up now and given their listeners in onActivityCreated,
        // which runs after this.
        mPostNoticeView = view.findViewById(R.id.post_notice);
        mPostArticleView = view.findViewById(R.id.post_article);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        // Removes the list divider; each row sets its own background in prepareView.
        getListView().setDivider(null);
        mPostNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BroadcastPostMessageActivity.class);
                // post_type tells the compose screen which kind to create, TXT here and ART below;
                // request code 100 is shared by every launch, and onActivityResult ignores it and
                // reloads.
                intent.putExtra("post_type", Message.MessageType.TXT.name());
                startActivityForResult(intent, 100);
            }
        });

        mPostArticleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BroadcastPostMessageActivity.class);
                intent.putExtra("post_type", Message.MessageType.ART.name());
                startActivityForResult(intent, 100);
            }
        });
        loadMessages();
        
        // With the ListView registered, a long press on a row calls onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * Sets up the host activity's title bar: the left text view becomes a back button that
     * finishes the activity, and the right one is hidden with INVISIBLE, so it keeps its space.
     */
    private void initActionBar() {
        getActivity().setTitle(R.string.broadcast_title);

        TextView mLeftTextView = (TextView) getActivity().findViewById(R.id.left);
        TextView mRightTextView = (TextView) getActivity().findViewById(R.id.right);

        mLeftTextView.setText(R.string.back);
        mLeftTextView.setVisibility(View.VISIBLE);
        mLeftTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mRightTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds mItems in two passes: pending broadcasts (pk 0 or -1) go first, then all others,
     * each group in the order getBroadcastList returns. For example, keys [12, -1, 7, 0] give rows
     * [-1, 0, 12, 7]. Calling setListAdapter again makes the list show the refilled collection.
     */
    private void loadMessages() {
        List<Broadcast> broadcasts = Broadcast.getBroadcastList();
        List<Broadcast> finishBroadcasts = new ArrayList<Broadcast>();
        mItems.clear();
        Iterator<Broadcast> iterator = broadcasts.iterator();
        while (iterator.hasNext()) {
            Broadcast broadcast = iterator.next();
            if (broadcast.getPk() == 0 || -1 == broadcast.getPk()) {
                mItems.addItem(new BroadcastItem(broadcast));
            } else {
                finishBroadcasts.add(broadcast);
            }
        }
        iterator = finishBroadcasts.iterator();
        while (iterator.hasNext()) {
            Broadcast broadcast = iterator.next();
            mItems.addItem(new BroadcastItem(broadcast));
        }

        setListAdapter(mAdapter);
    }

    /**
     * One list row wrapping a Broadcast; its cell layout holds both a notice layout and an article
     * layout, and prepareView shows only the one that matches the type.
     */
    public class BroadcastItem extends GenericListItem<Broadcast> {

        static final int LAYOUT = R.layout.conversation_msg_bc_cell;

        public BroadcastItem(Broadcast broadcast) {
            super(broadcast, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Binds the row each time it is shown, so every visibility, text style and listener is set
         * on every call; otherwise a reused view would keep the state of its previous broadcast.
         */
        public void prepareView(View view) {
            super.prepareView(view);
            final Broadcast broadcast = this.getData();

            View mNoticeLayout = view.findViewById(R.id.notice_layout);
            TextView mNoticeMsg = (TextView) view.findViewById(R.id.notice_msg);
            TextView mNoticeDate = (TextView) view.findViewById(R.id.notice_date);
            TextView mNoticeTagName = (TextView) view.findViewById(R.id.notice_tag_name);
            TextView mNoticeSentCount = (TextView) view.findViewById(R.id.notice_sent_count);
            View mArticleLayout = view.findViewById(R.id.article_layout);
            TextView mArticleTitle = (TextView) view.findViewById(R.id.article_title);
            TextView mArticleDate = (TextView) view.findViewById(R.id.article_date);
            TextView mArticleMsg = (TextView) view.findViewById(R.id.article_msg);
            TextView mArticleTagName = (TextView) view.findViewById(R.id.article_tag_name);
            TextView mArticleSentCount = (TextView) view.findViewById(R.id.article_sent_count);
            ImageView mArticle_pic = (ImageView) view.findViewById(R.id.article_pic);
            View mReSendView = view.findViewById(R.id.re_send_view);
            final ImageView sendErrorLeft = (ImageView) view.findViewById(R.id.send_error_left);
            final ImageView loadingImage = (ImageView) view.findViewById(R.id.loadingImage);

            // Both layouts are hidden first, so only the one matching the type ends up visible.
            mNoticeLayout.setVisibility(View.GONE);
            mArticleLayout.setVisibility(View.GONE);

            // 显示不同的布局
            if (Message.MessageType.ART.name().equals(broadcast.getType())) {
                mArticleLayout.setVisibility(View.VISIBLE);
                mArticleTitle.setText(broadcast.getTitle());
                mArticleMsg.setText(broadcast.getContent());
                // Loads the article picture into the row, with broadcast_post as the placeholder
                // image.
                ImageManager.imageLoader(broadcast.getPicUrl(), mArticle_pic, R.drawable.broadcast_post);
                // A draft shows a larger orange bracketed draft label in the date slot instead of
                // a time; other broadcasts show their timestamp in small gray text. Both branches
                // set size and color because the view may be reused.
                if (-1 == broadcast.getPk()) {
                    mArticleDate.setText("[草稿]");
                    mArticleDate.setTextSize(18f);
                    mArticleDate.setTextColor(ResUtil.getResources().getColor(R.color.orange));
                } else {
                    mArticleDate.setText(DateTimeUtil.convertTsToString(broadcast.getTs()));
                    mArticleDate.setTextSize(13f);
                    mArticleDate.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }

                mArticleTagName.setText(broadcast.getSentTagName());
                // A count of zero hides the label with INVISIBLE, keeping its width; otherwise a
                // count of 5 reads as (5人).
                if (broadcast.getSentCount() == 0) {
                    mArticleSentCount.setVisibility(View.INVISIBLE);
                } else {
                    mArticleSentCount.setVisibility(View.VISIBLE);
                    mArticleSentCount.setText(String.format("(%d人)", broadcast.getSentCount()));
                }
                mArticleLayout.setBackgroundResource(R.drawable.background_bc_art);
            } else {
                mNoticeLayout.setVisibility(View.VISIBLE);
                // Notices show getText, while articles show getTitle and getContent.
                mNoticeMsg.setText(broadcast.getText());
                if (-1 == broadcast.getPk()) {
                    mNoticeDate.setText("[草稿]");
                    mNoticeDate.setTextSize(18f);
                    mNoticeDate.setTextColor(ResUtil.getResources().getColor(R.color.orange));
                } else {
                    mNoticeDate.setText(DateTimeUtil.convertTsToString(broadcast.getTs()));
                    mNoticeDate.setTextSize(13f);
                    mNoticeDate.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                }
                mNoticeTagName.setText(broadcast.getSentTagName());
                if (broadcast.getSentCount() == 0) {
                    mNoticeSentCount.setVisibility(View.INVISIBLE);
                } else {
                    mNoticeSentCount.setVisibility(View.VISIBLE);
                    mNoticeSentCount.setText(String.format("(%d人)", broadcast.getSentCount()));
                }
                mNoticeLayout.setBackgroundResource(R.drawable.background_bc_txt);
            }

            // 设置发送错误的操作
            if (broadcast.getPk() == 0) {
                // The resend control appears only for pk 0, the value that postBroadcast's failure
                // handler writes.
                mReSendView.setVisibility(View.VISIBLE);
            } else {
                mReSendView.setVisibility(View.GONE);
            }
            // The listener is set on every row, but it can only be tapped where the resend view is
            // visible.
            mReSendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, only a toast is shown and nothing is sent; online, a confirm dialog
                    // is added, and the post starts only when the user confirms.
                    if (SystemServiceUtil.checkNetworkStatus(getActivity())) {

                        DialogFragment alert = AlertDialogFragment.newInstance(ResUtil.getStringRes(R.string.confirm_send_msg_service), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Starts the rotating loading image before the request;
                                // loadMessages rebuilds the rows when the request ends either way.
                                loadingImage.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
                                loadingImage.startAnimation(animation);
                                postBroadcast(BroadcastItem.this.getData());
                            }
                        }, true);
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    } else {
                        sendErrorLeft.setEnabled(true);
                        Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mNoticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only drafts open the compose screen for editing, prefilled with type, text,
                    // row id and tag; taps on other notices do nothing.
                    if (-1 == BroadcastItem.this.getData().getPk()) {
                        Intent intent = new Intent(getActivity(), BroadcastPostMessageActivity.class);
                        intent.putExtra("post_type", BroadcastItem.this.getData().getType());
                        intent.putExtra("text", BroadcastItem.this.getData().getText());
                        // rowId carries the local row id from getId, which is separate from the pk
                        // used as the state.
                        intent.putExtra("rowId", BroadcastItem.this.getData().getId());
                        intent.putExtra("tagId", BroadcastItem.this.getData().getTagId());

                        ConversationBroadcastListFragment.this.startActivityForResult(intent, 100);
                    }
                }
            });

            mArticleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (-1 == BroadcastItem.this.getData().getPk()) {
                        Intent intent = new Intent(getActivity(), BroadcastPostMessageActivity.class);
                        intent.putExtra("post_type", BroadcastItem.this.getData().getType());
                        intent.putExtra("title", BroadcastItem.this.getData().getTitle());
                        intent.putExtra("text", BroadcastItem.this.getData().getText());
                        intent.putExtra("rowId", BroadcastItem.this.getData().getId());
                        intent.putExtra("tagId", BroadcastItem.this.getData().getTagId());
                        // The picture id and url are passed only when the draft has a picture,
                        // meaning picId is nonzero.
                        if (BroadcastItem.this.getData().getPicId() != 0) {
                            intent.putExtra("pic_id", BroadcastItem.this.getData().getPicId());
                            intent.putExtra("pic_url", BroadcastItem.this.getData().getPicUrl());
                        }
                        ConversationBroadcastListFragment.this.startActivityForResult(intent, 100);
                    } else {
                        // Any article whose pk is not -1 opens ArticleDetailFragment with that pk
                        // in place of R.id.main; the back stack entry lets Back return to this
                        // list.
                        Fragment fragment = new ArticleDetailFragment();
                        Bundle args = new Bundle();
                        args.putInt("pk", BroadcastItem.this.getData().getPk());
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
                    }
                }
            });

            // Returns false, so these layouts report the long press as not handled.
            mNoticeLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            mArticleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    /**
     * Handles the two context menu items. Id 1 copies mBroadcast's text to the clipboard, using
     * getContent for articles and getText for notices. Id 2 deletes the broadcast.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case 1: { //copy
            String text;
            if(Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                text = mBroadcast.getContent();
            } else {
                text = mBroadcast.getText();
            }
            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, text));
            break;
        }
        case 2: { // delete
            if(Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                // Logs a Flurry analytics event that names the kind of draft being deleted.
                FlurryAgent.logEvent("Group_Article_Draft_Delete");
            }else{
                FlurryAgent.logEvent("Group_Message_Draft_Delete");
            }
            // Deletes by local row id. A count above zero means a row was removed and the list is
            // rebuilt; otherwise a failure toast is shown and the list is left as it is.
            int count = Broadcast.deleteBroadcastByRowId(mBroadcast.getId());
            if(count > 0) {
                loadMessages();
            } else {
                Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
            }
            break;
        }
        default:
            break;
        }
        // Returns false, so this listener does not mark the item click as consumed.
        return false;
    }
    
    /**
     * Posts the selection to the list's message queue so it runs after pending layout, and
     * selecting index count − 1 brings the last row into view. When getView() is null, nothing is
     * scheduled.
     */
    private void scrollMyListViewToBottom() {
        if (getView() == null) return;
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Select the last row so it will scroll into view...
                        getListView().setSelection(mAdapter.getCount() - 1);
                    } catch (Exception e) {

                    }
                }
            });
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast works because the menu was registered on the ListView, whose menu info carries
        // the pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        menu.setHeaderTitle("文章");
        MenuItem item = menu.add(0, 1, 1, "复制内容");
        item.setOnMenuItemClickListener(ConversationBroadcastListFragment.this);
        
        // The position is used directly as an index into mItems, the collection behind mAdapter.
        mBroadcast = (Broadcast) mItems.getItem(position).getData();
        // Copy is offered for every row, but delete only for drafts and failed sends.
        if(mBroadcast.getPk() == 0 || mBroadcast.getPk() == -1) {
            MenuItem item2 = menu.add(0, 2, 2, "删除");
            item2.setOnMenuItemClickListener(ConversationBroadcastListFragment.this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any result, including a cancel, whatever the request code.
        loadMessages();
    }

    /**
     * Sends one stored broadcast to the server under the current doctor's pk; for example, doctor
     * pk 42 gives the path doctors/42/broadcasts/add/. tag_pk is sent only when the tag id is
     * nonzero. Articles send title and content, notices send text, and a type that is neither adds
     * no category.
     */
    private void postBroadcast(final Broadcast broadcast) {
        KKHHttpClient client = KKHHttpClient.newConnection(String.format("doctors/%d/broadcasts/add/", DoctorProfile.getPK()));
        if (broadcast.getTagId() != 0) {
            client.addParameter("tag_pk", broadcast.getTagId());
        }
        if (Message.MessageType.ART.name().equals(broadcast.getType())) {
            client.addParameter("category", Message.MessageType.ART.name());
            client.addParameter("title", broadcast.getTitle());
            client.addParameter("content", broadcast.getContent());
        } else if (Message.MessageType.TXT.name().equals(broadcast.getType())) {
            client.addParameter("category", Message.MessageType.TXT.name());
            client.addParameter("text", broadcast.getText());
        }
        // KKHIOAgent is given the fragment manager and the LoadingDialog class, and it calls back
        // success or failure.
        client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                JSONObject obj = json.optJSONObject("broadcast");
                // On success the local row takes bc_pk and ts from the returned broadcast object,
                // which moves it out of the pending group on reload.
                Broadcast.updatePK(broadcast.getId(), obj.optInt("bc_pk"), obj.optLong("ts"));
                loadMessages();
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // On failure pk is set to 0 so the row shows the resend control, and ts is set to
                // the current time in whole seconds; for example, 5,250 ms becomes 5.
                Broadcast.updatePK(broadcast.getId(), 0, new Date().getTime() / 1000);
                loadMessages();
            }
        });
    }
}
