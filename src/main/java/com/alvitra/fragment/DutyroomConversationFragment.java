/*
 * Shows the chat for one question passed as a Serializable argument and lets the doctor reply with
 * text. Each load rebuilds mItems from scratch: a synthetic first row built from the question,
 * then the server messages. The list then scrolls to the end and the keys of the patient's
 * messages are reported as read. A successful send appends a locally built doctor message instead
 * of reloading. A matching update event reloads through myHandler, and voice rows share one
 * MediaPlayer that is released on destroy.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateDutyroomConversationEvent;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Question;
import com.alvitra.model.QuestionMessage;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat of one duty-room question (argument QUESTION_OBJECT): the patient's question first, then
 * the messages of doctors/%d/duty_office/questions/%d/messages/; the doctor answers with text
 * (duty_office/questions/%d/messages/addtext/). Opening or refreshing marks the messages read. A
 * push for this question (UpdateDutyroomConversationEvent) reloads the messages.
 */
public class DutyroomConversationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The argument key under which the caller must store a Question; onCreate casts it without a
     * null check, and later code reads it freely.
     */
    public final static String QUESTION_OBJECT = "QUESTION_OBJECT";

    Question mQuestion;
    ListView mListView;
    EditText mPostEditText;
    /**
     * At most one player exists at a time: starting another voice releases the previous one, and
     * onDestroy releases the last.
     */
    MediaPlayer mMediaPlayer;

    /**
     * The adapter wraps this same collection, so changes to mItems appear once
     * notifyDataSetChanged is called.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuestion = (Question) getArguments().getSerializable(QUESTION_OBJECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not applied.
        View view = inflater.inflate(R.layout.conversation_msg_list, null);
        mListView = (ListView) view.findViewById(R.id.list);
        mPostEditText = (EditText) view.findViewById(R.id.postText);
        view.findViewById(R.id.btnSend).setOnClickListener(this);
        // The patient chat's layout starts its send button hidden; this chat sends typed text only.
        view.findViewById(R.id.btnSend).setVisibility(View.VISIBLE);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the question's call name, falling back to the patient's real name when the call
        // name is blank.
        getActivity().setTitle(StringUtil.isNotBlank(mQuestion.getCallName()) ? mQuestion.getCallName() : mQuestion.getPatientRealName());
        mListView.setAdapter(mAdapter);
        // Called after setAdapter, so the first successful load can notify the adapter the list
        // already uses.
        loadMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the native player; setting the field to null means playVoice and this
        // check both see no player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void loadMessages() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/duty_office/questions/%d/messages/",
                DoctorProfile.getPK(), mQuestion.getPk())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // Cleared on every load, so each reload replaces the whole list rather than adding
                // to it; messages appended after a send are replaced by the server's copy.
                mItems.clear();
                // The question itself opens the chat as the patient's first message.
                QuestionMessage question = new QuestionMessage();
                question.setMessageType(QuestionMessage.MessageType.TXT);
                question.setFromType(QuestionMessage.PAT_TYPE);
                question.setText(mQuestion.getDescription());
                question.setTs(mQuestion.getTs());
                mItems.addItem(new MessageItem(question));
                List<Long> patientMessages = new ArrayList<Long>();
                // Server messages keep the order of the objects array and always follow the
                // question row.
                for (QuestionMessage message : new QuestionMessage(json.optJSONArray("objects")).getList()) {
                    mItems.addItem(new MessageItem(message));
                    // Collects the patient's messages only. For example, pks 5 (patient), 6
                    // (doctor) and 7 (patient) report [5, 7] as read.
                    if (QuestionMessage.PAT_TYPE.equals(message.getFromType())) {
                        patientMessages.add(message.getPk());
                    }
                }
                mAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
                // When there are no patient messages, no read request is sent.
                if (!patientMessages.isEmpty()) {
                    KKHHttpRepository.notifyQuestionMessageRead(mQuestion.getPk(), patientMessages);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                // Trimmed before the blank check, so whitespace-only input sends nothing, and the
                // trimmed text is what gets posted and shown.
                final String text = mPostEditText.getText().toString().trim();
                if (StringUtil.isBlank(text)) {
                    return;
                }
                // Unlike the load path, this path has no doctor segment; the doctor's key goes in
                // the doctor_pk parameter.
                KKHVolleyClient.newConnection(String.format("duty_office/questions/%d/messages/addtext/", mQuestion.getPk()))
                        .addParameter("doctor_pk", DoctorProfile.getPK())
                        .addParameter("text", text).doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Built locally from the sent text plus the pk and ts the server returns;
                        // optLong gives 0 for either key if it is missing.
                        QuestionMessage message = new QuestionMessage();
                        message.setMessageType(QuestionMessage.MessageType.TXT);
                        message.setFromType(QuestionMessage.DOC_TYPE);
                        message.setFromId(DoctorProfile.getPK());
                        message.setText(text);
                        message.setPk(json.optLong("pk"));
                        message.setTs(json.optLong("ts"));
                        // Marked as sent because the server accepted it.
                        message.setStatus(QuestionMessage.SENT_MASK);
                        mItems.addItem(new MessageItem(message));
                        mAdapter.notifyDataSetChanged();
                        // The input is cleared only on success, so a failed send keeps the typed
                        // text.
                        mPostEditText.setText("");
                        scrollMyListViewToBottom();
                    }
                });
                break;
        }
    }

    /**
     * Posted so it runs after the list lays out the new rows.
     */
    private void scrollMyListViewToBottom() {
        // getView is null once the view is gone, for example when a response arrives after the
        // screen has closed, and then no scroll is posted.
        if (null != getView()) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // After a load or a send the count is at least 1 (the question row), so the
                    // selected position is never negative.
                    mListView.setSelection(mAdapter.getCount() - 1);
                }
            });
        }
    }

    private void playVoice(String voicePath) {
        try {
            // Any earlier player is released before a new one replaces it, which also stops that
            // player's playback.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(voicePath);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // prepareAsync keeps the calling thread free while the source loads; playback starts
            // in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(final UpdateDutyroomConversationEvent event) {
        // Events for other questions are ignored; the match is on the question's pk.
        if (event.getConversationPk() == mQuestion.getPk()) {
            // Routed through myHandler so a push that arrives while the fragment is paused reloads
            // on resume, and never directly on the thread that posted the event.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMessages();
                }
            });
        }
    }

    /**
     * Chat bubble row: the doctor's messages on the right, the patient's on the left.
     */
    class MessageItem extends GenericListItem<QuestionMessage> {

        /**
         * One layout serves every bubble; prepareView shows and hides its parts for each message.
         */
        static final int LAYOUT = R.layout.conversation_msg_cell;

        public MessageItem(QuestionMessage data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final QuestionMessage message = getData();
            // A message counts as the doctor's only when fromType equals DOC_TYPE; any other
            // value, null included, is drawn as the patient's.
            boolean isMine = QuestionMessage.DOC_TYPE.equals(message.getFromType());

            // The doctor's messages get left padding, which pushes them to the right; the
            // patient's get right padding instead.
            view.findViewById(R.id.leftpadding).setVisibility(isMine ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.rightpadding).setVisibility(isMine ? View.GONE : View.VISIBLE);
            ImageView avatarRightImg = (ImageView) view.findViewById(R.id.avatar_right_img);
            ImageView avatarLeftImg = (ImageView) view.findViewById(R.id.avatar_left_img);
            avatarRightImg.setVisibility(isMine ? View.VISIBLE : View.GONE);
            avatarLeftImg.setVisibility(isMine ? View.GONE : View.VISIBLE);
            if (isMine) {
                ImageManager.imageLoader(DoctorProfile.getInstance().getPicUrl(), avatarRightImg);
            } else {
                // Patient bubbles use the question's header picture rather than a picture per
                // message.
                ImageManager.imageLoader(mQuestion.getHeaderPic(), avatarLeftImg);
            }

            View textLayout = view.findViewById(R.id.text_layout);
            TextView textView = (TextView) view.findViewById(R.id.text);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            View voiceView = view.findViewById(R.id.voice_view);
            // The duration label sits opposite the avatar: on the left for the doctor and on the
            // right for the patient.
            TextView voiceTimesView = (TextView) view.findViewById(isMine ? R.id.tv_times_left : R.id.tv_times_right);
            // Each content view is hidden first, so only the one chosen below is visible whatever
            // state the view arrived in.
            textLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            voiceView.setVisibility(View.GONE);

            if (message.getMessageType() == QuestionMessage.MessageType.PIC) {
                imageView.setVisibility(View.VISIBLE);
                // The thumbnail is used when present; a blank thumbnail falls back to the full
                // picture.
                ImageManager.imageLoader(StringUtil.isNotBlank(message.getPicThumbnail()) ? message.getPicThumbnail() : message.getPic(), imageView);
            } else if (message.getMessageType() == QuestionMessage.MessageType.VOE && message.getVoice() != null) {
                voiceView.setVisibility(View.VISIBLE);
                // Shows the length followed by a double quote; for example, a length of 12 shows
                // as 12".
                voiceTimesView.setText(message.getVoice().getVoiceLength() + "\"");
                // Set on every bind, so the listener plays this row's voice and not one left over
                // from an earlier message.
                voiceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(message.getVoice().getVoicePath());
                    }
                });
            } else {
                textLayout.setVisibility(View.VISIBLE);
                // UNK shows a fixed not-supported string instead of the message text.
                if (message.getMessageType() == QuestionMessage.MessageType.UNK) {
                    textView.setText(R.string.type_not_supported);
                } else {
                    textView.setText(message.getText());
                }
            }

            // Attached on every bind, so the listener captures this row's message.
            view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every other message type makes a click on this view do nothing.
                    if (message.getMessageType() == QuestionMessage.MessageType.UNK) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setTitle(ResUtil.getStringRes(R.string.app_name));
                        alert.setMessage(ResUtil.getStringRes(R.string.type_not_supported));
                        alert.setPositiveButtonText("返回");
                        // The button has no action of its own; pressing it just closes the dialog.
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.setSupportCancel(true);
                        // Passed along with myHandler, whose queued work is held while the
                        // fragment is paused.
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                }
            });
        }
    }
}
