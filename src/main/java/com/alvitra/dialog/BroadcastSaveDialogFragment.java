/*
 * Shows a full-width dialog at the bottom of the screen with three choices: save the broadcast to
 * the server, close the host activity without saving, or just close the dialog. Saving sends one
 * of two POST requests. A broadcast with a nonzero pk is sent to an edit URL, and any other
 * broadcast is sent as a new draft. After a successful save, the activity held by myHandler is
 * finished and an UpdateBroadcastListEvent is posted on the default EventBus for its subscribers.
 * mBroadcast is the only data the click handlers and both request builders read.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alvitra.R;
import com.alvitra.event.UpdateBroadcastListEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Bottom-sheet dialog for leaving the broadcast editor: save the draft, give up editing, or
 * cancel. setBroadcast must be called before the dialog is created, since onCreateDialog reads
 * mBroadcast; a dialog recreated by the system takes it back from its saved state.
 */
public class BroadcastSaveDialogFragment extends BaseDialogFragment implements android.view.View.OnClickListener {

    /**
     * Kept as a field so the touch listener and onClick can close the same dialog that
     * onCreateDialog built.
     */
    Dialog dialog;
    private Broadcast mBroadcast;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the broadcast is read back under the key written in onSaveInstanceState,
        // so both keys must stay identical.
        if (savedInstanceState != null) {
            mBroadcast = (Broadcast) savedInstanceState.getSerializable("PARAMS_BROADCAST");
        }
        dialog = new Dialog(getActivity(), R.style.Dialog);
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        // Zero decor padding plus MATCH_PARENT width lets the sheet span the screen edge to edge,
        // and WRAP_CONTENT height with BOTTOM gravity keeps it anchored at the bottom.
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams requestParams = window.getAttributes();
        requestParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        requestParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(requestParams);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_contact_service1, null);
        // Only drafts offer the save action, so the save branch of onClick runs only when
        // isDraft() is true.
        if (!mBroadcast.isDraft()) {
            v.findViewById(R.id.save).setVisibility(View.GONE);
        }
        v.findViewById(R.id.save).setOnClickListener(this);
        v.findViewById(R.id.give_up_editing).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        // A touch on out_layout closes the dialog, and returning true consumes the event; the
        // built-in outside-touch cancel is turned off below, so this listener handles closing
        // instead.
        v.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                dialog.dismiss();
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the broadcast so onCreateDialog can restore it after the system recreates the
        // fragment.
        outState.putSerializable("PARAMS_BROADCAST", mBroadcast);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.cancel:
            dialog.cancel();
            dialog.dismiss();
            break;
        case R.id.save:
            MobclickAgent.onEvent(myHandler.activity, "Group_Article_Save_Draft");
            // A pk of 0 means the broadcast has no server record yet, so it is added as a draft;
            // for example, pk 42 goes to postBroadcastUpdate and pk 0 goes to
            // postBroadcastDraftAdd.
            if (0 != mBroadcast.getPk()) {
                postBroadcastUpdate();
            } else {
                postBroadcastDraftAdd();
            }
            break;
        case R.id.give_up_editing:
            MobclickAgent.onEvent(myHandler.activity, "Group_Article_Abort_Edit");
            // Finishes the host activity directly, dropping unsaved edits without any request.
            getActivity().finish();
            break;
        default:
            break;
        }
    }

    public Broadcast getBroadcast() {
        return mBroadcast;
    }

    public void setBroadcast(Broadcast broadcast) {
        this.mBroadcast = broadcast;
    }

    private void postBroadcastDraftAdd() {
        // The path embeds the doctor pk; with pk 7 it becomes "doctors/7/broadcastsdraft/add/".
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/broadcastsdraft/add/", DoctorProfile.getPK()));
        client.addParameter("category", mBroadcast.getType());
        // ART broadcasts send title and content, with null replaced by an empty string; every
        // other category sends only text.
        if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            client.addParameter("title", mBroadcast.getTitle() == null ? "" : mBroadcast.getTitle());
            client.addParameter("content", mBroadcast.getContent() == null ? "" : mBroadcast.getContent());
            if (mBroadcast.getPicId() != 0) {
                List<Long> pics = new ArrayList<Long>();
                pics.add(mBroadcast.getPicId());
                // The single picture id is sent as the list's string form, so id 15 becomes
                // "[15]".
                client.addParameter("pic_ids", pics.toString());
            }
        } else {
            client.addParameter("text", mBroadcast.getText());
        }
        // A tag id of 0 means no tag, so the parameter is left out.
        if (mBroadcast.getTagId() != 0) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        client.addParameter("utype", "DOC");
        client.addParameter("uid", DoctorProfile.getPK());
        client.doPost(new KKHIOAgent() {
            public void success(JSONObject jsonObject) {
                // Closes the editor activity first, then notifies subscribers that the broadcast
                // list changed.
                MyHandlerManager.finishActivity(myHandler);
                EventBus.getDefault().post(new UpdateBroadcastListEvent());
            }

            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Keeps the base agent's failure handling, then adds a save-failure toast.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showShort(myHandler.activity, R.string.save_failure);
            }
        });
    }

    private void postBroadcastUpdate() {
        String url;
        // Drafts and published broadcasts use different edit endpoints; for doctor 7 and draft 42
        // the path is "doctors/7/broadcastsdraft/42/edit/".
        if (mBroadcast.isDraft()) {
            url = String.format("doctors/%d/broadcastsdraft/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        } else {
            url = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        }
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        client.addParameter("category", mBroadcast.getType());
        // Unlike the add request, title, content and text are all sent as they are, whatever the
        // category, with no empty-string substitution.
        client.addParameter("title", mBroadcast.getTitle());
        client.addParameter("content", mBroadcast.getContent());
        client.addParameter("text", mBroadcast.getText());
        if (mBroadcast.getTagId() != 0) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        if (mBroadcast.getPicId() != 0) {
            List<Long> pics = new ArrayList<Long>();
            pics.add(mBroadcast.getPicId());
            client.addParameter("pic_ids", pics.toString());
        }
        // Only success is overridden here, so failures get only KKHIOAgent's default handling and
        // no save-failure toast.
        client.doPost(new KKHIOAgent() {
            public void success(JSONObject jsonObject) {
                MyHandlerManager.finishActivity(myHandler);
                EventBus.getDefault().post(new UpdateBroadcastListEvent());
            }
        });
    }


}
