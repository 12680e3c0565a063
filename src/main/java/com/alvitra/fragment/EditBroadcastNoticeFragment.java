/*
 * Edits the text of a draft text broadcast and hands it on to tag selection. The working Broadcast
 * is seeded in onCreate from a copy kept in the application session under "BROADCAST_OBJECT". The
 * title editor's text watcher writes each change back into that object and into the session, so
 * the draft outlives the fragment. The send button carries the object to
 * BroadcastSelectTagActivity. Back, from the hardware key or the action-bar arrow, goes through
 * showBackDialog, which either offers the save dialog or closes the activity.
 */
package com.alvitra.fragment;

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
import com.alvitra.activity.BroadcastSelectTagActivity;
import com.alvitra.dialog.BroadcastSaveDialogFragment;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EditBroadcastNoticeFragment extends BackHandledFragment implements View.OnClickListener {

    EditText mTitleEdit;
    Button mSentBtn;
    /**
     * Working draft shared with the session, the save dialog and the send intent; it always starts
     * as a text-type draft.
     */
    Broadcast mBroadcast = new Broadcast();
    /**
     * Becomes true on the first text change seen once isCreate() reports true; it decides whether
     * leaving may prompt to save.
     */
    boolean mIsEdited;

    /**
     * The save dialog appears only when the user has edited and the text is non-blank. Typing and
     * then erasing everything leaves mIsEdited true but the text blank, so the activity closes
     * without a prompt.
     */
    public void showBackDialog() {
        if (mIsEdited) {
            if (StringUtil.isNotBlank(mBroadcast.getText())) {
                BroadcastSaveDialogFragment broadcastSaveDialogFragment = new BroadcastSaveDialogFragment();
                broadcastSaveDialogFragment.setBroadcast(mBroadcast);
                MyHandlerManager.showDialog(myHandler, broadcastSaveDialogFragment);
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
        // Runs on every path, so the soft keyboard is hidden whether the dialog opens or the
        // activity finishes.
        SystemServiceUtil.hideKeyBoard(mTitleEdit.getWindowToken());
    }

    @Override
    public boolean onBackPressed() {
        showBackDialog();
        // Reports the back press as handled after routing it through the same logic as the
        // action-bar arrow.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type and draft flag are set before the session copy is merged, so a restored draft keeps
        // them.
        this.mBroadcast.setType(Message.MessageType.TXT.name());
        this.mBroadcast.setIsDraft(true);
        // Only non-blank fields are copied from the session draft, so blanks there never overwrite
        // defaults.
        if (MyApplication.getInstance().session.get("BROADCAST_OBJECT") != null) {
            Broadcast broadcast = (Broadcast) MyApplication.getInstance().session.get("BROADCAST_OBJECT");
            if (StringUtil.isNotBlank(broadcast.getText())) {
                mBroadcast.setText(broadcast.getText());
            }
            if (StringUtil.isNotBlank(broadcast.getTitle())) {
                mBroadcast.setTitle(broadcast.getTitle());
            }
            if (StringUtil.isNotBlank(broadcast.getContent())) {
                mBroadcast.setContent(broadcast.getContent());
            }
            // A pic id of 0 means no picture; the URL is copied only together with a nonzero id.
            if (0 != broadcast.getPicId()) {
                mBroadcast.setPicId(broadcast.getPicId());
                mBroadcast.setPicUrl(broadcast.getPicUrl());
            }
            if (StringUtil.isNotBlank(broadcast.getSourceUrl())) {
                mBroadcast.setSourceUrl(broadcast.getSourceUrl());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container is not used for layout parameters.
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_edit_broadcast, null);
        mTitleEdit = (EditText) view.findViewById(R.id.title_edit);
        mSentBtn = (Button) view.findViewById(R.id.sent_btn);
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
        // Marks the fragment as created, which arms the edit tracking in the text watcher.
        setIsCreate(true);
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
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
        // Runs from onActivityCreated, after onCreate has merged the session draft, so restored
        // text is available here.
        mTitleEdit.requestFocus();
        mTitleEdit.setMinHeight(DisplayUtil.dip2px(100));

        if (StringUtil.isNotBlank(mBroadcast.getText())) {
            mTitleEdit.setText(mBroadcast.getText());
            // Places the cursor after the restored text, for example at position 5 for "Hello".
            mTitleEdit.setSelection(mBroadcast.getText().length());
            mSentBtn.setEnabled(true);
        }

        // Attached after the restored text is set, so filling the editor does not count as an edit
        // or rewrite the session.
        titleTextChangedListener();
    }

    private void titleTextChangedListener() {
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (isCreate()) {
                    mIsEdited = true;
                }

                // Whitespace-only input such as "   " counts as blank and disables sending.
                if (StringUtil.isNotBlank(charSequence)) {
                    mSentBtn.setEnabled(true);
                } else {
                    mSentBtn.setEnabled(false);
                }

                // Every keystroke updates the shared draft and stores it again in the session,
                // where onCreate reads it back on the next creation.
                mBroadcast.setText(charSequence.toString());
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "NOTICE");
                // Logs a send analytics event tagged with type NOTICE before moving on to tag
                // selection.
                MobclickAgent.onEvent(this.myHandler.activity, "Group_Message_Send", params);
                Intent intent = new Intent(getActivity(), BroadcastSelectTagActivity.class);
                // The whole draft travels as an intent extra; putExtra accepts it, so Broadcast is
                // Serializable or Parcelable.
                intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
