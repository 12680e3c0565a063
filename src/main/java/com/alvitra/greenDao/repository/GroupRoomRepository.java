/*
 * Stores group rooms locally and keeps the conversation list in step with them. getGroupRoomForId
 * loads a room and parses its JSON "data" column into GroupUserSettings; setTop edits those
 * settings and writes them back as text into the same column. bulkSave saves a server batch of
 * rooms. For each room whose settings status is JIN, it creates or refreshes a Conversation. It
 * then stores the batch's "meta.ts" under the fixed key GROUP_CHAT_ROOMS_TS.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.GroupRoomDao;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.GroupUserSettings;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRoomRepository {
    private static GroupRoomDao getGroupRoomDao(){
        return MyApplication.getInstance().getDaoSession().getGroupRoomDao();
    }

    public static void insertOrUpdate(GroupRoom room){
        getGroupRoomDao().insertOrReplace(room);
    }

    /**
     * Deletes every group room row; conversations are left untouched.
     */
    public static void clearConversations(){
        getGroupRoomDao().deleteAll();
    }

    public static void deleteGroupRoomWithId(long id){
        getGroupRoomDao().delete(getGroupRoomForId(id));

    }
    /**
     * 所有群
     * */
    public static List<GroupRoom> getAllGroupRooms(){
        return getGroupRoomDao().loadAll();
    }

    public static GroupRoom getGroupRoomForId(long id){
        GroupRoom room = getGroupRoomDao().load(id);
        // Settings are parsed only when the data column is non-blank. Malformed JSON is logged,
        // and the room is still returned, without settings being set by this method.
        if(room!=null&& StringUtil.isNotBlank(room.getData())){
            try{
                room.setGroupUserSettings(new GroupUserSettings(new JSONObject(room.getData())));
            } catch (JSONException e) {
                LogWrapper.getInstance().e(e);
            }
        }
        return room;
    }

    public static void insertInTx(Iterable<GroupRoom> list) {
        getGroupRoomDao().insertInTx(list);
    }

    public static void insertOrReplaceInTx(Iterable<GroupRoom> list) {
        getGroupRoomDao().insertOrReplaceInTx(list);
    }

    public static void bulkSave(JSONObject json){
        JSONArray objectArray=json.optJSONArray("objects");
        if(objectArray!=null&&objectArray.length()!=0){
            List<GroupRoom> rooms=new ArrayList<GroupRoom>();
            int len=objectArray.length();
            for(int i=0;i<len;i++){
                GroupRoom groupRoom=new GroupRoom(objectArray.optJSONObject(i));
                rooms.add(groupRoom);
                // Only rooms whose settings status is JIN get a conversation entry. The other
                // rooms are still saved below.
                if(GroupRoom.GroupRoomStatus.JIN.name().equals(groupRoom.getGroupUserSettings().getStatus())){
                    Conversation conversation = ConversationRepository.getConversationForChatId(groupRoom.getChatId());
                    // A null id marks a conversation not yet stored. Only then is its message
                    // timestamp set to now, so existing conversations keep their place in time
                    // ordering.
                    if(conversation.getId()==null){
                        conversation.setMessageTs(DateTimeUtil.getNowTS());
                    }
                    conversation.setChatId(groupRoom.getChatId());
                    // Top flag, top timestamp and no-disturb are copied from the room's settings
                    // on every sync, so values from the server overwrite local ones.
                    conversation.setIsTop(groupRoom.getGroupUserSettings().isTop());
                    conversation.setTopTs(groupRoom.getGroupUserSettings().getTopTs());
                    conversation.setIsNoDisturb(groupRoom.getGroupUserSettings().isNoDisturb());
                    ConversationRepository.insertOrUpdate(conversation);
                }

            }
            // Rooms are written together in one transaction after the loop, while each
            // conversation is saved on its own inside the loop.
            insertOrReplaceInTx(rooms);
            JSONObject metaObject=json.optJSONObject("meta");
            long maxTs=metaObject.optLong("ts");
            String key="GROUP_CHAT_ROOMS_TS";
            ObjectTs ot= ObjectTsRepository.getObjectTsForType(key);
            ot.setType(key);
            ot.setTs(maxTs);
            ObjectTsRepository.insertOrUpdate(ot);
        }
    }
    /**
     * keyChatId is mapped to the room's primary key through Message.getPkByUserName. A stored room
     * with non-blank data is required, since the settings are used without a null check.
     * toString() of the settings becomes the new data column, which getGroupRoomForId parses on
     * the next load.
     */
    public static void setTop(String keyChatId, boolean isTop){
        GroupRoom groupRoom = GroupRoomRepository.getGroupRoomForId(Message.getPkByUserName(keyChatId));
        GroupUserSettings groupUserSettings = groupRoom.getGroupUserSettings();
        groupUserSettings.setIsTop(isTop);
        groupRoom.setData(groupUserSettings.toString());
        GroupRoomRepository.insertOrUpdate(groupRoom);
    }
}
