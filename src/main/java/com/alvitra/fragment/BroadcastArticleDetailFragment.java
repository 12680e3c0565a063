/*
 * Shows an article broadcast in an embedded web view and lets the doctor share it, change its
 * target tag, and send or save it. onCreate reads the Broadcast from the arguments.
 * onActivityCreated then sets up the host activity's title bar and the child web view fragment,
 * and loads tags only for drafts. The tag, title and content on mBroadcast are the shared state.
 * Tag-picker events, the tags request, sendBroadcast and postBroadcastUpdate all read or write
 * them. Back handling depends on mIsEdited: an edited broadcast gets a confirm dialog, and an
 * unedited one navigates the web history or closes the activity.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.activity.BroadcastSelectTagActivity;
import com.alvitra.activity.EditBroadcastActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ModifyTagEvent;
import com.alvitra.event.UpdateBroadcastListEvent;
import com.alvitra.event.UpdateMyArticleListEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.model.Tag;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BroadcastArticleDetailFragment extends BackHandledFragment {

    /**
     * Child web view fragment created in initView; showDialog reads its mWebView for back
     * navigation, so it must exist before the first back press.
     */
    BaseWebViewFragment fragment;

    /**
     * Broadcast passed in under "PARAMS_BROADCAST". Its tag id, tag name and count are changed in
     * place by the tags request and by tag events, and then read by the send and update requests.
     */
    Broadcast mBroadcast;

    View mTagLayout;
    TextView mTagName;
    Button mSubmitBtn;

    /**
     * Set only by onEvent when another tag is picked; nothing in this class clears it.
     */
    boolean mIsEdited;

    /**
     * Always routes to showDialog and returns true, whichever branch showDialog takes.
     */
    @Override
    public boolean onBackPressed() {
        showDialog();
        return true;
    }

    private void showDialog() {
        // After a tag change, a confirm dialog is shown instead of leaving; its positive button
        // posts the current broadcast through postBroadcastUpdate, which closes the activity on
        // success or failure.
        if (mIsEdited) {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.dialog_title_article));
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.give_up));
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(myHandler.activity, "Group_Article_Abort_Edit");
                    postBroadcastUpdate();
                }
            });
            alert.setSupportCancel(true);
            MyHandlerManager.showDialog(myHandler, alert);
        } else {
            // Without edits, back first walks the web view's own history and closes the host
            // activity only once there is nothing left to go back to.
            if (fragment.mWebView.canGoBack()) {
                fragment.mWebView.goBack();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcast = (Broadcast) getArguments().getSerializable("PARAMS_BROADCAST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up here, and onActivityCreated depends on them to toggle visibility
        // and attach listeners.
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_article_detail1, null);
        mTagLayout = view.findViewById(R.id.tag_layout);
        mTagName = (TextView)view.findViewById(R.id.tag_name);
        mSubmitBtn = (Button) view.findViewById(R.id.submit_btn);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tag selection and sending are only available for drafts
        if (mBroadcast.isDraft()) {
            mTagLayout.setVisibility(View.VISIBLE);
            mSubmitBtn.setVisibility(View.VISIBLE);
            getTagsWithCount();
        }
        // Both calls run for drafts and non-drafts alike; initActionbar needs the host activity to
        // contain views with ids left and right.
        initActionbar();
        initView();
    }

    private void initView() {
        mTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击了分组
                Intent intent = new Intent(getActivity(), BroadcastSelectTagActivity.class);
                // The picker gets the whole broadcast; its choice comes back as a ModifyTagEvent
                // handled by onEvent.
                intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                startActivity(intent);
            }
        });

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击了发布，弹出dialog
                Map<String, String> params = new HashMap<>();
                params.put("type", mBroadcast.getType());
                MobclickAgent.onEvent(myHandler.activity, "Group_Message_Send", params);

                // The tag name and patient count come from mBroadcast, filled in by
                // getTagsWithCount or onEvent before the button is usable.
                String message = String.format("确定发送文章给%s(%d人)吗？", mBroadcast.getSentTagName(), mBroadcast.getSentCount());
                final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(message);
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(myHandler.activity, "Group_Message_Send_Dialog_Cancel");
                    }
                });
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(myHandler.activity, "Group_Message_Send_Dialog_Confirm");
                        sendBroadcast();
                    }
                });
                alert.setSupportCancel(true);
                // The dialog is added with the tag "ALERT" through a plain fragment transaction,
                // not through MyHandlerManager as in showDialog.
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        });

        fragment = new ArticleWebViewFragment();
        Bundle args = new Bundle();
        // The doctor's pk and a fixed user type are appended as a query string, so for doctor pk
        // 42 the URL ends with "?uid=42&utype=DOC".
        args.putString("WEB_VIEW_URL",  mBroadcast.getArticleUrl() + "?uid=" + DoctorProfile.getPK()
                + "&utype=DOC");
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.web_view_layout, fragment).commit();
    }

    private void sendBroadcast() {
        String url;
        // A draft goes to the draft send endpoint. A published broadcast is re-posted to its edit
        // endpoint, so confirming the dialog on one that is already sent re-submits it rather than
        // sending it again.
        if (mBroadcast.isDraft()) {
            url = String.format("doctors/%d/broadcastsdraft/%d/send/", DoctorProfile.getPK(), mBroadcast.getPk());
        } else {
            url = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        }
        KKHVolleyClient client = new KKHVolleyClient(url);
        // source_url is added only for article-type broadcasts that have a non-blank article URL.
        if (Message.MessageType.ART.name().equals(mBroadcast.getType()) && StringUtil.isNotBlank(mBroadcast.getArticleUrl())){
            client.addParameter("source_url", mBroadcast.getArticleUrl());
        }
        // A tag id of 0 means no tag was chosen, so tag_pk is left out and the server default
        // applies.
        if (0 != mBroadcast.getTagId()) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        // Draft sends carry only the source URL and tag. The edit endpoint also needs the
        // category, title and content fields.
        if (!mBroadcast.isDraft()) {
            client.addParameter("category", Message.MessageType.ART.name());
            client.addParameter("title", mBroadcast.getTitle());
            client.addParameter("content", mBroadcast.getContent());
            if (0 != mBroadcast.getPicId()) {
                List<Long> pics = new ArrayList<Long>();
                pics.add(mBroadcast.getPicId());
                // The list's toString gives the id in brackets, for example pic id 7 is sent as
                // "[7]".
                client.addParameter("pic_ids", pics.toString());
            }
        }
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject response) {
                // The editing activities are held in static references. Each one is finished and
                // its reference cleared so the back stack does not return to a finished editor.
                if (EditBroadcastActivity.getActivity() != null) {
                    EditBroadcastActivity.getActivity().finish();
                    EditBroadcastActivity.setActivity(null);
                }
                if (BroadcastNoticeAndArticleByEditActivity.getActivity() != null) {
                    BroadcastNoticeAndArticleByEditActivity.getActivity().finish();
                    BroadcastNoticeAndArticleByEditActivity.setActivity(null);
                }

                // After closing this screen, both list events are posted so the broadcast list and
                // the article list reload.
                MyHandlerManager.finishActivity(myHandler);
                eventBus.post(new UpdateBroadcastListEvent());
                eventBus.post(new UpdateMyArticleListEvent());
            }
        });
    }

    private void initActionbar() {
        //判断是否为草稿，显示标题
        if (mBroadcast.isDraft()) {
            getActivity().setTitle(R.string.article_preview);
        } else {
            getActivity().setTitle(R.string.title_article_detail);
        }
        // These views belong to the host activity's layout, not to this fragment's inflated view.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(this::onLeftButtonClick);
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.share);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(view ->{
            MobclickAgent.onEvent(myHandler.activity, "Group_Detail_Article_Share");
            showShare();
        });

    }

    private void onLeftButtonClick(View v) {
        showDialog();
    }

    private void getTagsWithCount() {
        // Unlike the other URLs, the doctor pk is formatted with %s here.
        String url = String.format("doctors/%s/tags/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject response) {
                // The send button is enabled only once tags have loaded, so a sent-tag name and
                // count are available for the confirm message.
                mSubmitBtn.setEnabled(true);
                Tag mTagBroadcast = new Tag(response, "BROADCAST_FRAGMENT");
                // If a tag id is set, its matching tag supplies the label and send info; if none
                // matches, the label and mBroadcast stay unchanged.
                if (0 != mBroadcast.getTagId()) {
                    for (Tag tag : mTagBroadcast.getList()) {
                        if (mBroadcast.getTagId() == tag.getPk()) {
                            mTagName.setText(String.format("%s(%d人)", tag.getName(), tag.getPatientsCount()));
                            mBroadcast.setSentTagName(tag.getName());
                            mBroadcast.setSentCount(tag.getPatientsCount());
                            break;
                        }
                    }
                } else {
                    // With no tag chosen, the first tag in the list is shown and recorded as the
                    // send target.
                    mTagName.setText(String.format("%s(%d人)", mTagBroadcast.getList().get(0).getName(), mTagBroadcast.getList().get(0).getPatientsCount()));
                    mBroadcast.setSentTagName(mTagBroadcast.getList().get(0).getName());
                    mBroadcast.setSentCount(mTagBroadcast.getList().get(0).getPatientsCount());
                }
            }
        });
    }

    private void showShare() {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        // When ShareSDK reports the Sina Weibo client as not valid, its name is passed to
        // addHiddenPlatform on the manager.
        if (!platform.isClientValid()) {
            shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }

        share.setTitle(mBroadcast.getTitle());
        share.setTitleUrl(mBroadcast.getArticleUrl());
        share.setText(mBroadcast.getContent());
        if (StringUtil.isNotBlank(mBroadcast.getPicUrl())) {
            // The share manager loads the picture off the UI thread. If it fails, the share
            // falls back to passing the URL, so the share SDK fetches the image itself.
            share.setImageUrl(mBroadcast.getPicUrl());
        } else {
            // With no picture URL, a bundled drawable is decoded and shared as the image.
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        }
        share.setUrl(mBroadcast.getArticleUrl());
        // The share log ties the share to this broadcast: type article, id as the broadcast pk in
        // string form.
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.article.name());
        sharedLog.setSharedTypeId(String.valueOf(mBroadcast.getPk()));
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }

    /**
     * Saves the current broadcast to the draft or broadcast edit endpoint, depending on whether it
     * is a draft.
     */
    private void postBroadcastUpdate() {
        String url;
        if (mBroadcast.isDraft()) {
            url = String.format("doctors/%d/broadcastsdraft/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        } else {
            url = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        }
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        // Category, title and content are always sent. The tag and picture follow the same
        // zero-means-absent rule as sendBroadcast.
        client.addParameter("category", Message.MessageType.ART.name());
        client.addParameter("title", mBroadcast.getTitle());
        client.addParameter("content", mBroadcast.getContent());
        if (0 != mBroadcast.getTagId()) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        if (0 != mBroadcast.getPicId()) {
            List<Long> pics = new ArrayList<Long>();
            pics.add(mBroadcast.getPicId());
            client.addParameter("pic_ids", pics.toString());
        }
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject response) {
                // Only the broadcast list event is posted here, not the article list event that
                // sendBroadcast posts.
                MyHandlerManager.finishActivity(myHandler);
                eventBus.post(new UpdateBroadcastListEvent());
                ToastUtil.showShort(myHandler.activity, "文章已更新！");
            }

            @Override
            public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject response) {
                // The base failure handling runs first. Then a failure toast is shown, and the
                // activity is closed anyway, so the user leaves the screen either way.
                super.failure(timeout, errorCode, errorMsgToUser, response);
                ToastUtil.showShort(myHandler.activity, "更新文章失败！");
                MyHandlerManager.finishActivity(myHandler);
            }
        });
    }

    /**
     * Receives the tag chosen in the picker, marks the broadcast as edited, and stores the tag id,
     * name and patient count used by the send and update requests.
     */
    public void onEvent(ModifyTagEvent event) {
        mIsEdited = true;
        final Tag tag = event.getTag();
        mBroadcast.setTagId(tag.getPk());
        mBroadcast.setSentTagName(tag.getName());
        mBroadcast.setSentCount(tag.getPatientsCount());
        // The label update is queued onto the view's UI thread, so it runs there whichever thread
        // delivers the event.
        mTagName.post(new Runnable() {
            @Override
            public void run() {
                mTagName.setText(String.format("%s(%d人)", tag.getName(), tag.getPatientsCount()));
            }
        });
    }
}
