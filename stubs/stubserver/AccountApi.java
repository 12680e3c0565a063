/*
 * Part of the API server stand-in (see StubServer): the start path. Version check, launch logs,
 * SMS-code login (the code "sent" to a phone is kept in table "sms_codes"), doctors and their
 * account status, push tokens.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

public class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(final StubServer s) {
        final Store db = s.store;

        s.route("GET", "apps/green_doctor/android/checkupdate/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONObject info = new JSONObject();
                JSONObject release = latestRelease(db);
                if (release != null && compareVersions(release.optString("latest_version"), req.param("installed_version")) > 0) {
                    info.put("latest_version", release.optString("latest_version"))
                            .put("download_url", release.optString("download_url"))
                            .put("whats_new", release.optString("whats_new"))
                            .put("force_upgrade", release.optBoolean("force_upgrade"));
                } else {
                    info.put("latest_version", req.param("installed_version")).put("download_url", "")
                            .put("whats_new", "").put("force_upgrade", false);
                }
                return new JSONObject().put("update_info", info);
            }
        });

        StubServer.Handler keepLog = new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) {
                JSONObject row = new JSONObject(req.params);
                db.insert("applogs", row);
                return new JSONObject();
            }
        };
        s.route("POST", "applog/first_open/", keepLog);
        s.route("POST", "applog/doc/android/", keepLog);

        // Sends a login code to the phone: the stand-in keeps it where a test or the start command reads it.
        s.route("POST", "doctors/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                String phone = req.require("phone_num").trim();
                String code = String.format("%04d", RANDOM.nextInt(10000));
                JSONObject row = db.first("sms_codes", "phone_num", phone);
                if (row == null) {
                    row = db.insert("sms_codes", new JSONObject().put("phone_num", phone));
                }
                row.put("code", code).put("ts", Store.now());
                return new JSONObject().put("phone_num", phone);
            }
        });

        s.route("POST", "doctors/verpwd/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                String phone = req.param("phone_num").trim();
                JSONObject sent = db.first("sms_codes", "phone_num", phone);
                if (sent == null) {
                    throw new StubServer.ApiError(404, 404, "No code was sent to this phone number");
                }
                if (!sent.optString("code").equals(req.param("pwd").trim())) {
                    throw new StubServer.ApiError(400, 400, "The verification code is wrong");
                }
                db.delete("sms_codes", sent.optLong("pk"));
                JSONObject doctor = db.first("doctors", "phone_num", phone);
                if (doctor == null) {
                    doctor = newDoctor(db, phone);
                }
                doctor.put("user_token", UUID.randomUUID().toString()).put("channel", req.param("channel"));
                return new JSONObject().put("doctor", new JSONObject()
                        .put("pk", doctor.optLong("pk"))
                        .put("kkid", doctor.optString("kkid"))
                        .put("user_token", doctor.optString("user_token")));
            }
        });

        s.route("POST", "doctors/(\\d+)/accountstatus/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = doctor(db, req.id(1));
                String phone = req.param("phone_num").trim();
                if (!phone.isEmpty() && !phone.equals(doctor.optString("phone_num"))) {
                    throw new StubServer.ApiError(403, 4041, "This phone number is no longer bound to the account");
                }
                doctor.put("device_id", req.param("device_id")).put("app_version", req.param("app_version"));
                long since = req.longParam("announcement_ts", 0);
                JSONArray announcements = new JSONArray();
                for (JSONObject a : db.all("announcements")) {
                    if (a.optLong("ts") > since) {
                        announcements.put(a);
                    }
                }
                JSONObject status = new JSONObject()
                        .put("status", doctor.optString("account_status"))
                        .put("now_ts", Store.now())
                        .put("pic_url", doctor.optString("doctor_pic_url"))
                        .put("announcements", announcements)
                        .put("last_notice_ts", lastTs(db.where("notices", "doctor_pk", doctor.optLong("pk"))))
                        .put("membership_level", doctor.optString("membership_level"))
                        .put("is_sign_in", doctor.optBoolean("is_sign_in"))
                        .put("has_red_packages", doctor.optBoolean("has_red_packages"))
                        .put("debug_level", 0)
                        .put("auth_status", new JSONObject()
                                .put("general_auth_pic_status", doctor.optString("general_auth_pic_status", "NON"))
                                .put("senior_auth_pic_status", doctor.optString("senior_auth_pic_status", "NON"))
                                .put("general_auth_pic", doctor.optString("general_auth_pic"))
                                .put("senior_auth_pic", doctor.optString("senior_auth_pic")));
                if (doctor.has("account_gifts")) {
                    status.put("account_gifts", doctor.getJSONArray("account_gifts"));
                }
                return new JSONObject().put("account_status", status);
            }
        });

        s.route("POST", "doctors/(\\d+)/updatetoken/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = doctor(db, req.id(1));
                doctor.put("push_method", req.param("push_method")).put("push_client_id", req.param("push_client_id"));
                return new JSONObject();
            }
        });

        s.route("POST", "doctors/(\\d+)/logout/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                doctor(db, req.id(1)).put("push_client_id", "");
                return new JSONObject();
            }
        });

        s.route("GET", "doctors/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("doctor", new JSONObject(doctor(db, req.id(1)).toString()));
            }
        });
    }

    /** A new doctor signs up with status NEW, as the register flow expects. */
    public static JSONObject newDoctor(Store db, String phone) throws JSONException {
        JSONObject doctor = db.insert("doctors", new JSONObject().put("phone_num", phone));
        return doctor.put("kkid", "doc" + doctor.optLong("pk"))
                .put("account_status", "NEW")
                .put("doctor_name", "")
                .put("ts", Store.now());
    }

    public static JSONObject doctor(Store db, long pk) throws StubServer.ApiError {
        JSONObject doctor = db.get("doctors", pk);
        if (doctor == null) {
            throw new StubServer.ApiError(404, 404, "No such doctor");
        }
        return doctor;
    }

    /** The newest of the published releases in table "releases", or null. */
    static JSONObject latestRelease(Store db) {
        JSONObject latest = null;
        for (JSONObject r : db.all("releases")) {
            if (latest == null || compareVersions(r.optString("latest_version"), latest.optString("latest_version")) > 0) {
                latest = r;
            }
        }
        return latest;
    }

    /** Compares dotted version names number by number ("1.10" is after "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long lastTs(List<JSONObject> rows) {
        long ts = 0;
        for (JSONObject row : rows) {
            ts = Math.max(ts, row.optLong("ts"));
        }
        return ts;
    }
}
