/*
 * Fetches the doctor's group chat rooms, saves them through GroupRoomRepository and relays every
 * callback to an optional wrapped KKHIOAgent; this object is itself the IOAgent given to the
 * request. An unconnected failure is retried once per instance.
 */
package com.alvitra.http;

import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.model.DoctorProfile;

import org.json.JSONObject;

public class GroupRoomsIOAgent implements IOAgent{
    KKHIOAgent mWrappedAgent;
    private int reloadCount = 0;

    public GroupRoomsIOAgent(KKHIOAgent wrappedAgent) {
        mWrappedAgent = wrappedAgent;
    }

    public void get(){
        final ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("GROUP_CHAT_ROOMS_TS");
        KKHVolleyClient connection = KKHVolleyClient.newConnection(String.format("doctors/%d/group_chat_rooms/", DoctorProfile.getPK()));
        // The ts parameter is sent only when a stored timestamp record exists, so a first fetch
        // sends no ts.
        if (objectTs.getId() != null){
            connection.addParameter("ts",
                    objectTs.getTs());
        }
        connection.doGet(this);
    }

    @Override
    public void read(JSONObject jsonObject) {
        success(jsonObject);

    }

    public void  success(JSONObject jsonObject){
        GroupRoomRepository.bulkSave(jsonObject);
        if (mWrappedAgent != null)
            mWrappedAgent.read(jsonObject);
    }

    @Override public void failure(boolean isUnconnected, int errorCode, String message, JSONObject obj) {
        if (mWrappedAgent != null)
            mWrappedAgent.failure(isUnconnected, errorCode, message, obj);

        // reloadCount is never reset, so one retry happens over the object's whole life;
        // onPreExecute restarts the wrapped agent's loading before the new get.
        if (isUnconnected && reloadCount < 1) {
            reloadCount++;
            onPreExecute();
            get();
        }
    }

    @Override
    public void onPreExecute() {
        if (mWrappedAgent != null)
            mWrappedAgent.onPreExecute();

    }

    @Override public void onPostExecute() {
        if (mWrappedAgent != null)
            mWrappedAgent.onPostExecute();
    }
}
