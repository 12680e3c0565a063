/*
 * Builds a small form in code, checks the text, and posts it as a broadcast. post_type drives both
 * the form and the request: ART shows the title field and sends category, title and content, while
 * any other value sends category TXT with text. tagId and pic_id default to 0, which leaves tag_pk
 * and pic_ids out of the request. On success myHandler is passed to MyHandlerManager to close the
 * screen.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a broadcast to the patients of one tag (tagId 0: to all): a text notice (post_type TXT)
 * or an article (ART: title and content). Arguments title, text, pic_id fill it in; sending posts
 * doctors/%d/broadcasts/add/ and closes the screen with RESULT_OK.
 */
public class BroadcastTagMessageFragment extends BaseFragment {

    EditText mTitleEdit;
    EditText mTextEdit;
    String mPostType;
    int mTagId;
    int mPicId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set. A missing post_type is null, which is not "ART", so it behaves as
        // a text notice.
        mPostType = getArguments().getString("post_type");
        // 0 is both the default for a missing argument and the value that sends no tag.
        mTagId = getArguments().getInt("tagId", 0);
        mPicId = getArguments().getInt("pic_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mTitleEdit = new EditText(getActivity());
        mTitleEdit.setHint("标题");
        // Created and filled for every post type, but only ART adds it to the layout.
        mTitleEdit.setText(getArguments().getString("title"));
        if ("ART".equals(mPostType)) {
            layout.addView(mTitleEdit);
        }
        mTextEdit = new EditText(getActivity());
        mTextEdit.setHint("内容");
        mTextEdit.setText(getArguments().getString("text"));
        layout.addView(mTextEdit);
        Button sendButton = new Button(getActivity());
        sendButton.setText(R.string.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postBroadcast();
            }
        });
        layout.addView(sendButton);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title depends on post_type only and is set here, where getActivity is available.
        getActivity().setTitle("ART".equals(mPostType) ? "群发文章" : "群发通知");
    }

    private void postBroadcast() {
        String text = mTextEdit.getText().toString();
        // Only the text is required; the title is never checked, so an ART post can go out with an
        // empty title.
        if (StringUtil.isBlank(text)) {
            ToastUtil.showShort(getActivity(), "请输入内容");
            return;
        }
        // The doctor's key is formatted into the path; for example, key 12 gives
        // doctors/12/broadcasts/add/.
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/broadcasts/add/", DoctorProfile.getPK()));
        if (mTagId != 0) {
            client.addParameter("tag_pk", mTagId);
        }
        if ("ART".equals(mPostType)) {
            client.addParameter("category", "ART");
            client.addParameter("title", mTitleEdit.getText().toString());
            client.addParameter("content", text);
        } else {
            client.addParameter("category", "TXT");
            client.addParameter("text", text);
        }
        if (mPicId != 0) {
            JSONArray array = new JSONArray();
            array.put(mPicId);
            // Sent as a JSON array string; for example, pic_id 7 gives "[7]".
            client.addParameter("pic_ids", array.toString());
        }
        // Only success is overridden; every other outcome is left to KKHIOAgent, which gets the
        // fragment manager and LoadingDialog class.
        client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                MyHandlerManager.finishActivityReturnResult(myHandler);
            }
        });
    }
}
