/*
 * Part of the API server stand-in (see StubServer): conversations, chats, quick-reply templates,
 * group chat and push (issue 9 jobs).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatApi {

    static void register(final StubServer s) {
        final Store db = s.store;

        // Quick-reply templates changed since last_fetch_time (deleted ones flagged is_deleted).
        s.route("GET", "doctors/(\\d+)/message_templates/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long since = req.longParam("last_fetch_time", 0);
                JSONArray list = new JSONArray();
                for (JSONObject t : db.where("templates", "doctor_pk", doctorPk)) {
                    if (t.optLong("ts") > since) {
                        list.put(t);
                    }
                }
                return new JSONObject().put("template_list", list).put("last_fetch_time", Store.now());
            }
        });

        // The doctor's messages of the last seven days.
        s.route("GET", "messages/last_week/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                final long userPk = req.longParam("user_pk", 0);
                final long since = Store.now() - 7 * 24 * 3600;
                return StubServer.list(db.where("messages", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject m) {
                        return m.optLong("doctor_pk") == userPk && m.optLong("ts") >= since;
                    }
                }));
            }
        });
    }
}
