/*
 * Lets the user pick the patient tag a broadcast goes to, then saves the broadcast to the server.
 * The broadcast arrives in the fragment arguments, and the tag list is fetched once the activity
 * exists and shown through an adapter over mItem. Clicking a tag for an article only hands that
 * tag back through ModifyTagEvent and closes the screen. Any other type asks for confirmation
 * first and then goes through addOrUpdateBroadcast, which sends or edits a broadcast that has a
 * server pk and posts a new one otherwise. On success the editing screens close and list-refresh
 * events are posted.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.activity.BroadcastPostSuccessActivity;
import com.alvitra.activity.EditBroadcastActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ModifyTagEvent;
import com.alvitra.event.UpdateBroadcastListEvent;
import com.alvitra.event.UpdateMyArticleListEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.Tag;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastSelectTagFragment extends BaseListFragment {
    /**
     * Broadcast being tagged, read in onCreate; its type, pk and draft flag choose every later
     * branch in this class.
     */
    Broadcast mBroadcast;
    /**
     * Rows of the tag list; mAdapter wraps this same collection, so getTags refills it in place
     * and the list follows.
     */
    ComplexListItemCollection<GenericListItem> mItem = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItem);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a Serializable Broadcast under PARAMS_BROADCAST in the arguments.
        mBroadcast = (Broadcast) getArguments().getSerializable("PARAMS_BROADCAST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_list_tag, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps need the host activity: the title and left button live in its layout, and
        // getTags hands the fragment manager to its request agent.
        initActionbar();
        getTags();
    }

    private void initActionbar() {
        getActivity().setTitle(R.string.choose_tag_title);
        // The back control is looked up in the activity, not in this fragment's view, and closes
        // the whole activity rather than popping a fragment.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each row's data is the Tag it was built from in getTags, so the list position maps
        // straight to a tag.
        final Tag tagBroadcast = (Tag) mItem.getItem(position).getData();
        Map<String, String> logParams = new HashMap<String, String>();
        // A tag with pk 0 is logged as all instead of by name; for example pk 0 logs tag=all,
        // while pk 12 logs that tag's own name.
        String tagName = "all";
        if (0L != tagBroadcast.getPk()) {
            tagName = tagBroadcast.getName();
        }
        logParams.put("tag", tagName);
        logParams.put("type", mBroadcast.getType());
        MobclickAgent.onEvent(myHandler.activity, "Group_Message_Choose_Group", logParams);
        // Articles get their tag chosen here but are not saved from this screen: the activity
        // closes and, only when the pick differs from the broadcast's current tag id,
        // ModifyTagEvent carries it back.
        if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            getActivity().finish();
            if (mBroadcast.getTagId() != tagBroadcast.getPk()) {
                eventBus.post(new ModifyTagEvent(tagBroadcast));
            }
        } else {
            // Other types need confirmation; the message names the tag and its patient count, and
            // only the positive button goes on to addOrUpdateBroadcast.
            String message = String.format("确定发送通知给%s(%d人)吗？", tagBroadcast.getName(),
                    tagBroadcast.getPatientsCount());
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(message);
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    addOrUpdateBroadcast(tagBroadcast);
                }
            });
            alert.setSupportCancel(true);
            getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
        }
    }

    private void getTags() {
        // Fetches the doctor's tags; this agent is given the fragment manager and the
        // LoadingDialog class, while the POST agents below get neither.
        String url = String.format("doctors/%s/tags/", DoctorProfile.getPK());
        KKHVolleyClient
                .newConnection(url)
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The response is parsed into one Tag whose getList holds the rows;
                        // clearing first keeps a repeat load from doubling them, and no adapter is
                        // attached until the first successful load.
                        Tag mTagBroadcast = new Tag(json, "MY_PATIENT_FRAGMENT");
                        mItem.clear();
                        for (Tag tag : mTagBroadcast.getList()) {
                            mItem.addItem(new BroadcastTagsFragment.TagItem(tag));
                        }
                        setListAdapter(mAdapter);
                    }
                });
    }



    // A broadcast that already has a pk is sent or edited; otherwise a new one is posted.
    private void addOrUpdateBroadcast(final Tag tagBroadcast) {
        if (0L != mBroadcast.getPk()) {
            sendBroadcast(tagBroadcast);
        } else {
            postBroadcast(tagBroadcast);
        }
    }

    /**
     * Creates a new broadcast. tag_pk is sent only for a tag with a nonzero pk, so choosing the pk
     * 0 row posts without it. An article with a source URL sends just that URL, otherwise
     * category, title and content; a text notice sends category and text. A nonzero picture id
     * goes as a one-element JSON array, e.g. 42 becomes [42].
     */
    private void postBroadcast(final Tag tagBroadcast) {
        String url = String.format("doctors/%d/broadcasts/add/", DoctorProfile.getPK());
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        if (0L != tagBroadcast.getPk()) {
            client.addParameter("tag_pk", tagBroadcast.getPk());
        }

        if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            if (StringUtil.isNotBlank(mBroadcast.getArticleUrl())) {
                client.addParameter("source_url", mBroadcast.getArticleUrl());
            } else {
                client.addParameter("category", mBroadcast.getType());
                client.addParameter("title", mBroadcast.getTitle());
                client.addParameter("content", mBroadcast.getContent());
            }
        } else if (Message.MessageType.TXT.name().equals(mBroadcast.getType())) {
            client.addParameter("category", mBroadcast.getType());
            client.addParameter("text", mBroadcast.getText());
        }
        client.addParameter("utype", "DOC");
        client.addParameter("uid", DoctorProfile.getPK());
        if (0L != mBroadcast.getPicId()) {
            JSONArray array = new JSONArray();
            array.put(mBroadcast.getPicId());
            client.addParameter("pic_ids", array.toString());
        }

        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // 添加成功
                JSONObject obj = json.optJSONObject("broadcast");
                // The server's bc_pk and ts are written back into mBroadcast, so the article id
                // passed on to the success screen below is the new one.
                mBroadcast.setPk(obj.optLong("bc_pk"));
                mBroadcast.setTs(obj.optLong("ts"));
                // Articles move on to the post-success screen and pass it the new pk, title and
                // content. PauseData is marked to finish this screen.
                if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                    Bundle args = new Bundle();
                    args.putLong("PARAMS_ARTICLE_ID", mBroadcast.getPk());
                    args.putString("PARAMS_ARTICLE_TITLE", mBroadcast.getTitle());
                    args.putString("PARAMS_ARTICLE_CONTENT", mBroadcast.getContent());
                    PauseData pauseData = new PauseData();
                    pauseData.setFinish(true);
                    pauseData.setClassName(BroadcastPostSuccessActivity.class);
                    pauseData.setBundle(args);
                    MyHandlerManager.gotoActivity(myHandler, pauseData);
                } else {
                    // Notices close both editing activities still held in static fields and clear
                    // those fields, then close this activity and post UpdateBroadcastListEvent so
                    // broadcast lists reload.
                    ToastUtil.showMidShortView(R.drawable.ovl_tick_success, R.string.send_success);
                    if (EditBroadcastActivity.getActivity() != null) {
                        EditBroadcastActivity.getActivity().finish();
                        EditBroadcastActivity.setActivity(null);
                    }

                    if (BroadcastNoticeAndArticleByEditActivity.getActivity() != null) {
                        BroadcastNoticeAndArticleByEditActivity.getActivity().finish();
                        BroadcastNoticeAndArticleByEditActivity.setActivity(null);
                    }

                    MyHandlerManager.finishActivity(myHandler);
                    eventBus.post(new UpdateBroadcastListEvent());
                }
            }
        });
    }

    /**
     * Pushes a broadcast that already has a pk. A draft goes to the draft send URL and carries
     * only text, plus source_url and tag_pk when present. A sent one goes to the edit URL and also
     * carries category, title, content and pic_ids. Here pic_ids comes from List.toString, which
     * for one id such as 42 gives the same [42] text as the JSONArray in postBroadcast.
     */
    private void sendBroadcast(final Tag tagBroadcast) {
        String url;
        if(mBroadcast.isDraft()) {
            url = String.format("doctors/%d/broadcastsdraft/%d/send/", DoctorProfile.getPK(), mBroadcast.getPk());
        }else{
            url = String.format("doctors/%d/broadcasts/%d/edit/",DoctorProfile.getPK(),mBroadcast.getPk());
        }
        KKHVolleyClient client = new KKHVolleyClient(url);
        if(Message.MessageType.ART.name().equals(mBroadcast.getType()) ){
            if(StringUtil.isNotBlank(mBroadcast.getArticleUrl())){
                client.addParameter("source_url",mBroadcast.getArticleUrl());
            }
        }
        if(0L != tagBroadcast.getPk()){
            client.addParameter("tag_pk",tagBroadcast.getPk());
        }
        if(!mBroadcast.isDraft()) {
            client.addParameter("category",mBroadcast.getType());
            client.addParameter("title", mBroadcast.getTitle());
            client.addParameter("content", mBroadcast.getContent());
            if(mBroadcast.getPicId() != 0){
                List<Long> pics = new ArrayList<Long>();
                pics.add(mBroadcast.getPicId());
                client.addParameter("pic_ids",pics.toString());
            }
        }
        // text is sent on both paths and for every broadcast type.
        client.addParameter("text",mBroadcast.getText());
        client.doPost(new KKHIOAgent(){
            @Override
            public void success(JSONObject json) {
                // Same teardown as a posted notice, but UpdateMyArticleListEvent is posted as
                // well, so article lists refresh too.
                if(EditBroadcastActivity.getActivity() != null) {
                    EditBroadcastActivity.getActivity().finish();
                    EditBroadcastActivity.setActivity(null);
                }

                if(BroadcastNoticeAndArticleByEditActivity.getActivity() != null) {
                    BroadcastNoticeAndArticleByEditActivity.getActivity().finish();
                    BroadcastNoticeAndArticleByEditActivity.setActivity(null);
                }

                MyHandlerManager.finishActivity(myHandler);
                eventBus.post(new UpdateBroadcastListEvent());
                eventBus.post(new UpdateMyArticleListEvent());
            }
        });
    }
}
