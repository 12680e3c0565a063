/*
 * Part of the API server stand-in (see StubServer): services, appointments, prescriptions, tasks
 * and calls.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApi {

    static void register(final StubServer s) {
        final Store db = s.store;

        // One service of the doctor by its code (MSG, PHN, VID, ...); one never set up is off.
        s.route("GET", "doctors/(\\d+)/services/([A-Z]+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return service(db, AccountApi.doctor(db, req.id(1)).optLong("pk"), req.group(2));
            }
        });
    }

    /** The doctor's service row for a code, made (disabled) the first time it is asked for. */
    static JSONObject service(Store db, final long doctorPk, final String code) throws JSONException {
        JSONObject row = db.first("services", new Store.Filter() {
            @Override
            public boolean accept(JSONObject r) {
                return r.optLong("doctor_pk") == doctorPk && code.equals(r.optString("code"));
            }
        });
        if (row == null) {
            row = db.insert("services", new JSONObject().put("doctor_pk", doctorPk).put("code", code)
                    .put("enable", false).put("fee", 0).put("gift_amount", 0)
                    .put("enable_free_message_count", false));
        }
        return row;
    }
}
