/*
 * Shows the settings page of one group chat room and acts on it: member count, room name,
 * pin-to-top and do-not-disturb switches, an invite share, history messages, the member list and
 * leaving the room. onCreate resolves the room from the "CHAT_ID" argument and loads the room, its
 * members other than the doctor, and the user settings from local repositories; onCreateView then
 * fills the title bar and views from those values, so initData must have run first. A switch
 * change posts the new value to the server and, on success, writes it into mUserSetting, saves it
 * into the room and broadcasts an UpdateUserSettingEvent. Leaving asks for confirmation, posts the
 * exit, deletes the local conversation and returns to the main screen's message tab.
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
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateDoctorDetailEvent;
import com.alvitra.event.UpdateGroupRoomMembersEvent;
import com.alvitra.event.UpdateUserSettingEvent;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.GroupMemberRepository;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.GroupUserSettings;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupRoomDetailFragment extends BaseFragment implements
        View.OnClickListener {

    public static final String GROUP_ROOM_ID = "GROUP_ROOM_ID";
    /**
     * Extra key set to true when GroupChatActivity is opened from the history message row.
     */
    public static final String SHOW_HISTORY_MESSAGE = "SHOW_HISTORY_MESSAGE";

    /**
     * Chat identifier from the arguments; mRoomId below is derived from it and used in every
     * server URL here.
     */
    String mChatId;
    long mRoomId;

    TextView mMemberCount;
    TextView mGroupName;


    GroupRoom mGroupRoom;
    GroupUserSettings mUserSetting;
    List<GroupMember> mGroupMembers;

    SwitchButtonView mSetTopSbv;
    SwitchButtonView mNoDisturbSbv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_group_info_detail, null);

        initActionBar();
        initViews(view);
        bindData();

        return view;
    }

    private void initData() {
        mChatId = getArguments().getString("CHAT_ID");

        // The room id comes from the chat id, so both fields always refer to the same room.
        mRoomId = Message.getPkByUserName(mChatId);

        mGroupRoom = GroupRoomRepository.getGroupRoomForId(mRoomId);

        // Both the count shown in bindData and the list handed to GroupMemberListFragment come
        // from this query, which leaves out the doctor.
        mGroupMembers = GroupMemberRepository.getAllMembersForChatIdExceptDoctor(mChatId);

        // Requires the room to be stored locally, since its settings are read straight from the
        // loaded room.
        mUserSetting = mGroupRoom.getGroupUserSettings();
    }

    private void initActionBar() {
        TextView title = (TextView) getActivity().findViewById(R.id.title);
        TextView right = (TextView) getActivity().findViewById(R.id.right);

        title.setText(getResources().getString(R.string.patient_communicate_group));

        // The shared title bar's right button is reused as a green invite button and routed to
        // onClick.
        right.setTextColor(getResources().getColor(R.color.apple_green));
        right.setText(getResources().getString(R.string.endorsement_invite));
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(this);

        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(View view) {
        mMemberCount = (TextView) view.findViewById(R.id.group_member_count);
        mGroupName = (TextView) view.findViewById(R.id.group_name);

        mSetTopSbv = (SwitchButtonView) view.findViewById(R.id.group_set_top_sbv);
        mNoDisturbSbv = (SwitchButtonView) view.findViewById(R.id.group_no_disturb_sbv);

        view.findViewById(R.id.group_drop_out).setOnClickListener(this);
        view.findViewById(R.id.group_history_message_layout).setOnClickListener(this);
        view.findViewById(R.id.group_member_count_layout).setOnClickListener(this);
    }

    private void bindData() {
        mMemberCount.setText(String.format(getResources().getString(R.string.group_member_count), mGroupMembers.size()));

        mGroupName.setText(mGroupRoom.getName());

        // Initial states are set before the listeners below are attached, so these calls cannot
        // reach updateSwitchBtnState.
        mSetTopSbv.setChecked(mUserSetting.isTop());
        mNoDisturbSbv.setChecked(mUserSetting.isNoDisturb());

        // Both switches use the same handler, which tells them apart by view id.
        mSetTopSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                updateSwitchBtnState(sb, state);
            }
        });

        mNoDisturbSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                updateSwitchBtnState(sb, state);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any action runs.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                // The left button finishes the whole activity rather than popping a fragment.
                getActivity().finish();
                break;
            case R.id.right:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Invite");
                showShare();
                break;
            case R.id.group_member_count_layout:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Members");
                GroupMemberListFragment fragment = new GroupMemberListFragment();
                Bundle bundle = new Bundle();
                // The cast lets the list go into the bundle as a parcelable array list, the form
                // GroupMemberListFragment reads back under the same key.
                bundle.putParcelableArrayList("group_members", (ArrayList) mGroupMembers);
                fragment.setArguments(bundle);
                // Added to the back stack so the member list's left button can pop back to this
                // page.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, fragment).addToBackStack(null).commit();
                break;
            case R.id.group_history_message_layout:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Chat_Record");
                Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                intent.putExtra("CHAT_ID", mChatId);
                intent.putExtra(SHOW_HISTORY_MESSAGE, true);
                startActivity(intent);
                break;
            case R.id.group_drop_out:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Exit_Click");
                exitGroupRoom();
                break;
        }
    }

    private void showShare() {
        // The invite URL comes from the share_invite_patient format string filled, in order, with
        // the app's host, port, room id and Message.combinationDoctorType().
        String url = String.format(ResUtil.getStringRes(R.string.share_invite_patient),
                MyApplication.getInstance().getUrlhost(),
                MyApplication.getInstance().getUrlPort(), mRoomId,
                Message.combinationDoctorType());

        ShareSDKManager shareSDKManager = new ShareSDKManager();
        // Sina Weibo is hidden from the platforms offered for this invite.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        Share share = new Share();
        share.setTitle(ResUtil.getStringRes(R.string.group_share_title));

        DoctorProfile doctor = DoctorProfile.getInstance();
        // The share text joins the doctor's name, title, department and hospital with single
        // spaces.
        String shareContent = doctor.getName() + " " + doctor.getTitle() + " " + doctor.getDepartment() + " " + doctor.getHospital();
        share.setText(shareContent);

        share.setUrl(url);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_chat_share);
        share.setBitmap(bitmap);

        // The share carries a log entry of type group_chat_invite whose type id is the room id as
        // a string.
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.group_chat_invite.name());
        sharedLog.setSharedTypeId(String.valueOf(mRoomId));
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }

    private void updateSwitchBtnState(final View view, final boolean state) {
        // The URL embeds the room id, so room 42 posts to group_chat/rooms/42/settings/update/;
        // the caller is identified as a doctor by user_type DOC and the doctor's key.
        KKHVolleyClient client = KKHVolleyClient.newConnection(
                String.format("group_chat/rooms/%d/settings/update/", mRoomId));
        client.addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK());
        Map params = new HashMap();
        // A switch turned on gives 1 and off gives 0; the same value goes to analytics and to the
        // server as is_top or is_no_disturb, and only the field of the switch that changed is
        // sent.
        params.put("status", state ? 1 : 0);
        switch (view.getId()) {
            case R.id.group_set_top_sbv:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_IsTop", params);
                client.addParameter("is_top", state ? 1 : 0);
                break;
            case R.id.group_no_disturb_sbv:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Disturb", params);
                client.addParameter("is_no_disturb", state ? 1 : 0);
                break;
        }

        // Only success is handled here, so mUserSetting and the stored room change only after the
        // server accepts the update.
        client.doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject jsonObject) {
                switch (view.getId()) {
                    case R.id.group_set_top_sbv:
                        mUserSetting.setIsTop(state);
                        break;
                    case R.id.group_no_disturb_sbv:
                        mUserSetting.setIsNoDisturb(state);
                        break;
                }
                // The room's data field holds the settings in their toString form; the room is
                // then saved and listeners are told through the event bus.
                mGroupRoom.setData(mUserSetting.toString());
                GroupRoomRepository.insertOrUpdate(mGroupRoom);

                eventBus.post(new UpdateUserSettingEvent(mGroupRoom));
            }
        });
    }

    private void exitGroupRoom() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(ResUtil.getStringRes(R.string.group_chat_exit_tips));
        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Exit_Alert_Cancel");
            }
        });
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Exit_Alert_Ok");
                // The exit request is sent only from the confirm button; the cancel button just
                // logs an analytics event.
                KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/exit/", mRoomId));
                client.addParameter("user_type", "DOC").addParameter("user_pk", DoctorProfile.getPK());
                client.doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // After a successful exit the local conversation for this chat is deleted
                        // and an UpdateDoctorDetailEvent is posted before leaving.
                        ConversationRepository.deleteGroupChatWithChatId(mChatId);
                        eventBus.post(new UpdateDoctorDetailEvent());

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // MainActivity opens on its message tab and this activity finishes, so the
                        // detail page of the room just left is not returned to.
                        intent.putExtra("TAG_CURRENT_TAB_ID", MainActivity.TAG_MESSAGE_POSITION);
                        startActivity(intent);

                        getActivity().finish();
                    }
                });
            }
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * Reloads the member list with all members of the chat, unlike the query in initData which
     * leaves out the doctor; only the field changes here, and the count text keeps its earlier
     * value until bindData runs again.
     */
    public void onEvent(UpdateGroupRoomMembersEvent event) {
        mGroupMembers = GroupMemberRepository.getAllMembersForChatId(mChatId);
    }
}
