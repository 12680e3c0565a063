/*
 * Lets a doctor paste or type an article link and turn it into an article broadcast draft.
 * mBroadcast starts as an ART-type draft and is seeded in onCreate from any broadcast held in the
 * application session under BROADCAST_OBJECT. Every edit of the link field writes the text into
 * mBroadcast's source URL and stores mBroadcast back in that session. On resume, if the field is
 * empty, a plain-text clipboard entry starting with "http" is offered in a dialog. Accepting it,
 * or tapping the send button, posts the link to the draft-add endpoint; a successful reply fills
 * in the draft's pk, article URL, title, content and first picture, then opens the article detail
 * screen.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialogConvert;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBroadcastArticleLinkFragment extends BackHandledFragment
        implements View.OnClickListener {

    EditText mTitleEdit;
    /**
     * Enabled only while the link field holds non-blank text.
     */
    Button mSentBtn;
    /**
     * Opens a help page. It must be visible for the clipboard prompt in onResume to appear.
     */
    View mHowToCopyLayout;
    /**
     * Draft under construction; the whole object is passed to the detail activity on success.
     */
    Broadcast mBroadcast = new Broadcast();
    /**
     * Obtained in the first onResume that gets past the dialog check, then reused.
     */
    ClipboardManager cb;
    /**
     * The most recent paste dialog. onResume checks it so that a second dialog is not stacked on a
     * visible one.
     */
    KKHAlertDialogFragment dialogFragment;

    /**
     * Shows no dialog: it finishes the host activity, then hides the keyboard using the link
     * field's window token.
     */
    public void showBackDialog() {
        getActivity().finish();
        SystemServiceUtil.hideKeyBoard(mTitleEdit.getWindowToken());
    }

    @Override
    public boolean onBackPressed() {
        showBackDialog();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcast.setType(Message.MessageType.ART.name());
        mBroadcast.setIsDraft(true);
        // Only non-blank text fields are copied from the session broadcast, so the new draft's own
        // values stay in place for the rest.
        if (MyApplication.getInstance().session.get("BROADCAST_OBJECT") != null) {
            Broadcast broadcast = (Broadcast) MyApplication.getInstance().session.get(
                    "BROADCAST_OBJECT");
            if (StringUtil.isNotBlank(broadcast.getText())) {
                mBroadcast.setText(broadcast.getText());
            }
            if (StringUtil.isNotBlank(broadcast.getTitle())) {
                mBroadcast.setTitle(broadcast.getTitle());
            }
            if (StringUtil.isNotBlank(broadcast.getContent())) {
                mBroadcast.setContent(broadcast.getContent());
            }
            // picUrl is copied only together with a non-zero picId.
            if (0L != broadcast.getPicId()) {
                mBroadcast.setPicId(broadcast.getPicId());
                mBroadcast.setPicUrl(broadcast.getPicUrl());
            }
            if (StringUtil.isNotBlank(broadcast.getSourceUrl())) {
                mBroadcast.setSourceUrl(broadcast.getSourceUrl());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with the SystemServiceUtil inflater and a null parent, rather than the inflater
        // passed in.
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_edit_broadcast,
                null);
        mTitleEdit = (EditText) view.findViewById(R.id.title_edit);
        mSentBtn = (Button) view.findViewById(R.id.sent_btn);
        mHowToCopyLayout = view.findViewById(R.id.how_to_copy_layout);
        mHowToCopyLayout.setOnClickListener(this);
        mSentBtn.setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the clipboard check while the paste dialog is showing, so resuming does not build
        // a second dialog.
        if (null == dialogFragment || !dialogFragment.isVisible()) {

            if (cb == null) {
                cb = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
            }

            // The prompt needs three things: an empty field, the help link shown, and something on
            // the clipboard.
            if (StringUtil.isBlank(mTitleEdit.getText().toString())
                    && mHowToCopyLayout.getVisibility() == View.VISIBLE
                    && cb.hasPrimaryClip()) {
                final ClipData cd = cb.getPrimaryClip();
                // Only a plain-text clip is considered, and only its first item is read.
                if (cd.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    final String text = cd.getItemAt(0).getText().toString();
                    // The "http" prefix test also accepts "https" links.
                    if (text.startsWith("http")) {
                        dialogFragment = new KKHAlertDialogFragment();
                        dialogFragment.setTitle(ResUtil.getStringRes(R.string.broadcast_article_link_paste_title));
                        dialogFragment.setMessage(text);
                        dialogFragment.setLayoutId(R.layout.frag_alert_custom);
                        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.ok));
                        dialogFragment
                                .setPositiveButton(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        MobclickAgent.onEvent(myHandler.activity, "Group_Article_Link_Dialog_OK");
                                        // The text must be set before posting. The text watcher
                                        // copies it into mBroadcast's source URL, which
                                        // postBroadcastDraftAdd then sends.
                                        mTitleEdit.setText(text);
                                        // Places the cursor at the end of the pasted link.
                                        mTitleEdit.setSelection(text.length());
                                        postBroadcastDraftAdd();
                                    }
                                });
                        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.do_not));
                        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MobclickAgent.onEvent(myHandler.activity, "Group_Article_Link_Dialog_Cancle");
                            }
                        });
                        // Lets the paste dialog be cancelled without choosing either button.
                        dialogFragment.setSupportCancel(true);
                        MyHandlerManager.showDialog(myHandler, dialogFragment);
                    }
                }
            }
        }
        // Re-registered on every resume; the send button is then added as a clickable view for the
        // keyboard-hide handling.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.LEFT_BUTTON_EVENT);
        KeyboardHideManager.addClickableView(mSentBtn, true);
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.broadcast_add_title);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackDialog();
            }
        });
    }

    private void initView() {
        mTitleEdit.requestFocus();
        mTitleEdit.setMinHeight(DisplayUtil.dip2px(100));
        mSentBtn.setText(R.string.broadcast_convert_link_2_article);
        mTitleEdit.setHint(R.string.broadcast_input_article_link);
        mHowToCopyLayout.setVisibility(View.VISIBLE);
        // The watcher is attached before a restored URL is set below, so restoring also passes
        // through it and re-stores the session copy.
        titleTextChangedListener();
        if (StringUtil.isNotBlank(mBroadcast.getSourceUrl())) {
            mTitleEdit.setText(mBroadcast.getSourceUrl());
            mTitleEdit.setSelection(mBroadcast.getSourceUrl().length());
            // Enables send directly for a restored link, not only through the watcher.
            mSentBtn.setEnabled(true);
        }
    }

    private void titleTextChangedListener() {
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (StringUtil.isNotBlank(charSequence)) {
                    mSentBtn.setEnabled(true);
                } else {
                    mSentBtn.setEnabled(false);
                }
                // Every change is copied into mBroadcast and saved to the session, so onCreate can
                // restore the link when the fragment is created again.
                mBroadcast.setSourceUrl(charSequence.toString());
                MyApplication.getInstance().session.put("BROADCAST_OBJECT", mBroadcast);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sent_btn:
                MobclickAgent.onEvent(myHandler.activity,"Group_Message_Article_Preview");
                postBroadcastDraftAdd();
                break;
            case R.id.how_to_copy_layout:
                Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                // Builds the help page URL by filling the application's host and port into a
                // string resource format.
                intent.putExtra("arg_url",
                        String.format(ResUtil.getStringRes(R.string.how_to_copy_link),
                                MyApplication.getInstance().getUrlhost(),
                                MyApplication.getInstance().getUrlPort()));
                intent.putExtra("arg_title",
                        ResUtil.getStringRes(R.string.broadcast_how_to_copy));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void postBroadcastDraftAdd() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
                "doctors/%d/broadcastsdraft/add/", DoctorProfile.getPK()));
        // Sends the draft type (ART), the typed link, the fixed user type "DOC" and the doctor's
        // pk. tag_pk is sent only when non-zero.
        client.addParameter("category", mBroadcast.getType());
        client.addParameter("source_url", mBroadcast.getSourceUrl());
        client.addParameter("utype", "DOC");
        client.addParameter("uid", DoctorProfile.getPK());
        if (mBroadcast.getTagId() != 0L) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        // A LoadingDialogConvert dialog is shown through the fragment manager while the post runs.
        client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogConvert.class) {
            @Override
            public void success(JSONObject json) {
                mBroadcast.setPk(json.optLong("draft_pk"));
                mBroadcast.setArticleUrl(json.optString("article_url"));
                // "data" holds the article as a nested JSON string and is parsed separately. If
                // parsing fails, the exception is swallowed and the earlier title, content and
                // picture stay as they were.
                String data = json.optString("data");
                try {
                    JSONObject artObj = new JSONObject(data);
                    mBroadcast.setTitle(artObj.optString("title"));
                    mBroadcast.setContent(artObj.optString("content"));
                    JSONArray pics = artObj.optJSONArray("pics");
                    // A missing "pics" array is treated as empty, which leaves the picture fields
                    // unchanged.
                    if (pics == null) {
                        pics = new JSONArray();
                    }
                    if (pics.length() > 0) {
                        // Only the first picture's id and URL are kept.
                        JSONObject mPicObj = pics.getJSONObject(0);
                        mBroadcast.setPicId(mPicObj.optLong("id"));
                        mBroadcast.setPicUrl(mPicObj.optString("url"));
                    }
                } catch (Exception e) {
                }
                // The detail screen opens whether or not the article data parsed.
                Intent intent = new Intent(myHandler.activity,
                        BroadcastArticleDetailActivity.class);
                intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                startActivity(intent);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // After the default failure handling, also shows a conversion-error toast.
                ToastUtil.showMidShortView(R.drawable.convert_error, R.string.convert_error);
            }
        });
    }

}
