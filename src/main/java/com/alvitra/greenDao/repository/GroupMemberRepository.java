/*
 * Stores group member rows through the application's DAO session and syncs a server batch of
 * members for one chat. bulkSave turns each JSON entry of "objects" into a GroupMember tied to the
 * chat. It writes them in one transaction, then records the batch's "meta.ts" in an ObjectTs row
 * keyed per chat, so the chat's last member sync time is kept. The member list queries keep only
 * rows whose status equals the JIN group room status name, ordered by join time ascending.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.GroupMemberDao;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.ObjectTs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemberRepository {

    /**
     * The DAO is fetched from the application on every call, not cached, so each method uses
     * whatever session the application holds at that moment.
     */
    private static GroupMemberDao getGroupMemberDao() {
        return MyApplication.getInstance().getDaoSession().getGroupMemberDao();
    }

    public static void insertOrReplaceInTx(Iterable<GroupMember> list) {
        getGroupMemberDao().insertOrReplaceInTx(list);
    }

    public static void deleteGroupMemberWithId(long groupMemberId){
        GroupMember groupMember = getGroupMemberForId(groupMemberId);
        if (groupMember != null) {
            getGroupMemberDao().delete(groupMember);
        }
    }

    /**
     * Raw SQL delete on the GROUP_MEMBER table with the chat id bound as an argument. It removes
     * every member of the chat whatever its status, unlike the list queries below, which filter on
     * JIN.
     */
    public static void deleteMembersWithChatId(String keyChatId){
        getGroupMemberDao().getDatabase().delete("GROUP_MEMBER", "CHAT_ID = ?", new String[]{keyChatId});
    }

    public static void insertOrUpdate(GroupMember groupMember){
        getGroupMemberDao().insertOrReplace(groupMember);
    }

    public static List<GroupMember> getAllMembers(){
        return getGroupMemberDao().loadAll();
    }

    public static List<GroupMember> getAllMembersForChatId(String chatId){
        return getGroupMemberDao().queryBuilder().where(
                    GroupMemberDao.Properties.ChatId.eq(chatId),
                    GroupMemberDao.Properties.Status.eq(GroupRoom.GroupRoomStatus.JIN.name()))
                .orderAsc(GroupMemberDao.Properties.JoinTs).list();
    }

    /**
     * Same filter and order as getAllMembersForChatId, plus it drops the row whose user id equals
     * Message.combinationDoctorType().
     */
    public static List<GroupMember> getAllMembersForChatIdExceptDoctor(String chatId){
        return getGroupMemberDao().queryBuilder().where(
                GroupMemberDao.Properties.ChatId.eq(chatId),
                GroupMemberDao.Properties.Status.eq(GroupRoom.GroupRoomStatus.JIN.name()),
                GroupMemberDao.Properties.UserId.notEq(Message.combinationDoctorType()))
                .orderAsc(GroupMemberDao.Properties.JoinTs).list();
    }

    public static GroupMember getGroupMemberForId(long groupMemberId){
        return getGroupMemberDao().load(groupMemberId);
    }

    /**
     * memberId is not the primary key. When several rows match, the first one the query returns is
     * used, and no match gives null.
     */
    public static GroupMember getGroupMemberForMemberId(String memberId){
        List<GroupMember> list = getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.MemberId.eq(memberId)).list();
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    private static List<Long> getMemberIds(){
        List<Long> memberIds = new ArrayList<>();
        return memberIds;
    }

    /**
     * A missing or empty "objects" array saves nothing and leaves the chat's stored timestamp as
     * it was. The timestamp key is per chat: chatId "42" gives "GROUP_CHAT_MEMBERS_TS_42".
     * getObjectTsForType returns a new ObjectTs when no row has that key, which is why setType is
     * called before saving.
     */
    public static void bulkSave(JSONObject json,String chatId){
        JSONArray objectArray=json.optJSONArray("objects");
        if(objectArray!=null&&objectArray.length()!=0){
            List<GroupMember> members=new ArrayList<GroupMember>();
            int len=objectArray.length();
            for(int i=0;i<len;i++){
                members.add(new GroupMember(objectArray.optJSONObject(i),chatId));
            }
            // Members are written before the timestamp is stored, so the stored time only moves
            // forward after the rows are in the database.
            insertOrReplaceInTx(members);
            JSONObject metaObject=json.optJSONObject("meta");
            long maxTs=metaObject.optLong("ts");
            String key="GROUP_CHAT_MEMBERS_TS_"+chatId;
            ObjectTs ot=ObjectTsRepository.getObjectTsForType(key);
            ot.setType(key);
            ot.setTs(maxTs);
            ObjectTsRepository.insertOrUpdate(ot);
        }
    }

}
