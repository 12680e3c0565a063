/*
 * Lets a doctor open or close a group chat room and join or leave it, with each switch change
 * confirmed in a dialog before any request is sent. On creation it loads the doctor's room status,
 * caches it in mIsOpenGroupchat, mHasJointGroupchat and mRoomPk, and calls bindData to set rows,
 * tips and switches. Confirming the open switch runs updateGroupchatRoomSetting, which on success
 * rebinds and posts an UpdateGroupchatStatusEvent on the event bus; confirming the join switch
 * runs joinGroupchatRoom or exitGroupchatRoom. Every room request builds its URL from mRoomPk,
 * which stays 0 until the status load succeeds.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateGroupchatStatusEvent;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupchatSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Replaced by a new dialog on every switch change; only the latest one is referenced.
     */
    KKHAlertDialogFragment alert;
    SwitchButtonView mJoinGroupchatSwb;
    View mJoinGroupchatView;
    SwitchButtonView mOpenGroupchatSwb;
    View mOpenGroupchatView;
    /**
     * Server key of the doctor's room, set by getSettingStatus and put into the join, exit and
     * settings URLs.
     */
    long mRoomPk;
    View mTips4JoinView;
    View mTips4OpenView;
    /**
     * Cached server state: whether the room is open and whether the doctor is in it. Both read
     * false until the status load succeeds.
     */
    boolean mIsOpenGroupchat = false;
    boolean mHasJointGroupchat = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupchat_setting);
        initActionBar();
        // Views must be looked up before initData starts the load, because the load's success
        // callback calls bindData, which uses them.
        initViews();
        initData();
    }

    private void initActionBar() {
        // The title comes from a string resource, the right-hand action is hidden, and the left
        // one is routed to onClick, which finishes the screen.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(ResUtil.getResources().getString(R.string.patients_groupchat));
        findViewById(R.id.right).setVisibility(View.GONE);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        this.mOpenGroupchatSwb = (SwitchButtonView) findViewById(R.id.open_groupchat_swb);
        this.mJoinGroupchatSwb = (SwitchButtonView) findViewById(R.id.join_groupchat_swb);
        this.mOpenGroupchatView = findViewById(R.id.open_groupchat_layout);
        this.mJoinGroupchatView = findViewById(R.id.join_groupchat_layout);
        this.mTips4OpenView = findViewById(R.id.tips_open_groupchat);
        this.mTips4JoinView = findViewById(R.id.tips_join_groupchat);
        // The listener receives the switch's new state. It records the tap with an isopen flag of
        // 1 or 0, then asks for confirmation; no request is sent until the positive button is
        // pressed.
        this.mOpenGroupchatSwb.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            public void onChange(final SwitchButtonView sb, boolean state) {
                Map<String, String> params = new HashMap<>();
                params.put("isopen", state ? "1" : "0");
                MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Patient_Group_Chat_Switch_Clicked", params);
                if (state) {
                    GroupchatSettingActivity.this.alert = new KKHAlertDialogFragment();
                    GroupchatSettingActivity.this.alert.setMessage(ResUtil.getResources().getString(R.string.sure_2_open_your_groupchat_room));
                    // The negative label is a fixed literal rather than a resource, and the same
                    // literal is used in all four dialogs.
                    GroupchatSettingActivity.this.alert.setNegativeButtonText("\u53d6\u6d88");
                    GroupchatSettingActivity.this.alert.setPositiveButtonText(ResUtil.getResources().getString(R.string.open));
                    GroupchatSettingActivity.this.alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Patient_Group_Chat_Switch_Open");
                            // updateGroupchatRoomSetting reads the switch's checked state at send
                            // time, so the switch must still show the new position when this runs.
                            GroupchatSettingActivity.this.updateGroupchatRoomSetting();
                        }
                    });
                    GroupchatSettingActivity.this.alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling puts the switch back to off, the position it had before
                            // the tap, without sending anything.
                            sb.setCheckedOnlyChangeView(false);
                        }
                    });
                    // With cancelling turned off, back presses and outside taps don't dismiss the
                    // dialog, which leaves the choice to the two buttons: send the new position or
                    // undo it.
                    GroupchatSettingActivity.this.alert.setSupportCancel(false);
                    GroupchatSettingActivity.this.alert.setCancelable(false);
                    // Shown by adding the dialog fragment under the tag ALERT and committing the
                    // transaction.
                    GroupchatSettingActivity.this.getFragmentManager().beginTransaction().add(GroupchatSettingActivity.this.alert, "ALERT").commit();
                    return;
                }
                // Turning off follows the same pattern: confirming sends the unchecked state,
                // cancelling restores the switch to on.
                GroupchatSettingActivity.this.alert = new KKHAlertDialogFragment();
                GroupchatSettingActivity.this.alert.setMessage(ResUtil.getResources().getString(R.string.sure_2_close_your_groupchat_room));
                GroupchatSettingActivity.this.alert.setNegativeButtonText("\u53d6\u6d88");
                GroupchatSettingActivity.this.alert.setPositiveButtonText(ResUtil.getResources().getString(R.string.close));
                GroupchatSettingActivity.this.alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Patient_Group_Chat_Switch_Close");
                        GroupchatSettingActivity.this.updateGroupchatRoomSetting();
                    }
                });
                GroupchatSettingActivity.this.alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sb.setCheckedOnlyChangeView(true);
                    }
                });
                GroupchatSettingActivity.this.alert.setSupportCancel(false);
                GroupchatSettingActivity.this.alert.setCancelable(false);
                GroupchatSettingActivity.this.getFragmentManager().beginTransaction().add(GroupchatSettingActivity.this.alert, "ALERT").commit();
            }
        });
        // Same confirm-or-revert flow for membership, recorded with an isadd flag of 1 or 0;
        // confirming joins or exits the room instead of changing its settings.
        this.mJoinGroupchatSwb.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            public void onChange(final SwitchButtonView sb, boolean state) {
                Map<String, String> params = new HashMap<>();
                params.put("isadd", state ? "1" : "0");
                MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Join_Patient_Group_Chat_Switch_Clicked", params);
                if (state) {
                    GroupchatSettingActivity.this.alert = new KKHAlertDialogFragment();
                    GroupchatSettingActivity.this.alert.setMessage(ResUtil.getResources().getString(R.string.sure_2_join_your_groupchat_room));
                    GroupchatSettingActivity.this.alert.setNegativeButtonText("\u53d6\u6d88");
                    GroupchatSettingActivity.this.alert.setPositiveButtonText(ResUtil.getResources().getString(R.string.join));
                    GroupchatSettingActivity.this.alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Join_Patient_Group_Chat_Switch_In");
                            GroupchatSettingActivity.this.joinGroupchatRoom();
                        }
                    });
                    GroupchatSettingActivity.this.alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sb.setCheckedOnlyChangeView(false);
                        }
                    });
                    GroupchatSettingActivity.this.alert.setSupportCancel(false);
                    GroupchatSettingActivity.this.alert.setCancelable(false);
                    GroupchatSettingActivity.this.getFragmentManager().beginTransaction().add(GroupchatSettingActivity.this.alert, "ALERT").commit();
                    return;
                }
                GroupchatSettingActivity.this.alert = new KKHAlertDialogFragment();
                GroupchatSettingActivity.this.alert.setMessage(ResUtil.getResources().getString(R.string.sure_2_exit_your_groupchat_room));
                GroupchatSettingActivity.this.alert.setNegativeButtonText("\u53d6\u6d88");
                GroupchatSettingActivity.this.alert.setPositiveButtonText(ResUtil.getResources().getString(R.string.exit));
                GroupchatSettingActivity.this.alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MobclickAgent.onEvent(GroupchatSettingActivity.this.myHandler.activity, "Services_Join_Patient_Group_Chat_Switch_Out");
                        GroupchatSettingActivity.this.exitGroupchatRoom();
                    }
                });
                GroupchatSettingActivity.this.alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sb.setCheckedOnlyChangeView(true);
                    }
                });
                GroupchatSettingActivity.this.alert.setSupportCancel(false);
                GroupchatSettingActivity.this.alert.setCancelable(false);
                GroupchatSettingActivity.this.getFragmentManager().beginTransaction().add(GroupchatSettingActivity.this.alert, "ALERT").commit();
            }
        });
    }

    private void initData() {
        getSettingStatus();
    }

    private void bindData() {
        // Open room: both rows and the join tip show and the open tip hides. Closed room: the join
        // row and the join tip hide and the open tip shows, so joining is offered only for an open
        // room.
        if (this.mIsOpenGroupchat) {
            this.mOpenGroupchatView.setVisibility(View.VISIBLE);
            this.mJoinGroupchatView.setVisibility(View.VISIBLE);
            this.mTips4OpenView.setVisibility(View.GONE);
            this.mTips4JoinView.setVisibility(View.VISIBLE);
        } else {
            this.mOpenGroupchatView.setVisibility(View.VISIBLE);
            this.mJoinGroupchatView.setVisibility(View.GONE);
            this.mTips4OpenView.setVisibility(View.VISIBLE);
            this.mTips4JoinView.setVisibility(View.GONE);
        }
        // Switches are set from the cached fields with setCheckedOnlyChangeView, the same call the
        // dialogs use to undo a tap.
        this.mOpenGroupchatSwb.setCheckedOnlyChangeView(this.mIsOpenGroupchat);
        this.mJoinGroupchatSwb.setCheckedOnlyChangeView(this.mHasJointGroupchat);
    }

    public void onClick(View v) {
        // Only the action bar's left button is handled; it closes the screen.
        switch (v.getId()) {
            case R.id.left:
                finish();
                return;
            default:
                return;
        }
    }

    private void getSettingStatus() {
        // The URL carries the doctor's pk, e.g. pk 7 gives doctors/7/group_chat_rooms/.
        KKHVolleyClient.newConnection(String.format("doctors/%d/group_chat_rooms/", new Object[]{Long.valueOf(DoctorProfile.getPK())})).doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
            public void success(JSONObject json) {
                json.optJSONObject("meta");
                // Only the first room in "objects" is used; an empty or missing array gives no
                // room, which reads as closed and not joined, with room 0.
                JSONArray rooms = json.optJSONArray("objects");
                JSONObject roomDetail = rooms != null && rooms.optJSONObject(0) != null ? rooms.optJSONObject(0) : new JSONObject();
                // Keys missing from a room fall back to false and 0, so a room without enable or
                // is_doctor_in reads as closed and not joined.
                GroupchatSettingActivity.this.mIsOpenGroupchat = roomDetail.optBoolean("enable");
                GroupchatSettingActivity.this.mHasJointGroupchat = roomDetail.optBoolean("is_doctor_in");
                GroupchatSettingActivity.this.mRoomPk = roomDetail.optLong("room_pk");
                // Only a successful load calls bindData; on a failed load this class doesn't
                // change the views.
                GroupchatSettingActivity.this.bindData();
            }
        });
    }

    private void joinGroupchatRoom() {
        // Posts the doctor as user_type DOC with its pk to the room's join URL, e.g. room pk 42
        // gives group_chat/rooms/42/join/.
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/join/", new Object[]{Long.valueOf(this.mRoomPk)})).addParameter("user_type", "DOC").addParameter("user_pk", DoctorProfile.getPK()).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Failure runs only the base agent's handling; the cached flag and the switch are
                // not changed here.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }

            // Only the cached flag changes; the switch already shows on from the tap, and bindData
            // isn't called.
            public void success(JSONObject json) {
                GroupchatSettingActivity.this.mHasJointGroupchat = true;
            }
        });
    }

    private void exitGroupchatRoom() {
        // Same request shape as joining, sent to the room's exit URL with an extra text parameter.
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/exit/", new Object[]{Long.valueOf(this.mRoomPk)})).addParameter("user_type", "DOC").addParameter("user_pk", DoctorProfile.getPK()).addParameter("text", "").doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }

            public void success(JSONObject json) {
                GroupchatSettingActivity.this.mHasJointGroupchat = false;
                // After leaving, the local conversation for the room is removed; a room not in the
                // local store gives no chat id, so its id is built from the room pk as a stored one's is.
                GroupRoom room = GroupRoomRepository.getGroupRoomForId(GroupchatSettingActivity.this.mRoomPk);
                ConversationRepository.deleteGroupChatWithChatId(room != null ? room.getChatId() : Message.combinationChatId(Message.UserType.grp.name(), GroupchatSettingActivity.this.mRoomPk));
            }
        });
    }

    private void updateGroupchatRoomSetting() {
        // is_open is taken from the switch at send time, 1 when checked and 0 otherwise; after a
        // confirmed turn-on it is 1.
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/settings/update/", new Object[]{Long.valueOf(this.mRoomPk)})).addParameter("user_type", "DOC").addParameter("user_pk", DoctorProfile.getPK()).addParameter("is_open", this.mOpenGroupchatSwb.isChecked() ? 1 : 0).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }

            public void success(JSONObject json) {
                // The cache follows the switch rather than the response body. bindData then shows
                // or hides the join row, and the event tells bus subscribers the new open state.
                GroupchatSettingActivity.this.mIsOpenGroupchat = GroupchatSettingActivity.this.mOpenGroupchatSwb.isChecked();
                GroupchatSettingActivity.this.bindData();
                GroupchatSettingActivity.this.eventBus.post(new UpdateGroupchatStatusEvent(GroupchatSettingActivity.this.mIsOpenGroupchat));
            }
        });
    }
}
