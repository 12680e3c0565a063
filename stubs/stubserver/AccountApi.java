/*
 * Part of the API server stand-in (see StubServer): the start path and the account jobs. Version
 * check (table "releases") and the download of a release's package, launch logs, SMS-code login
 * (the code "sent" to a phone is kept in table "sms_codes"), doctors and their account status
 * (with the announcements and the promotion banner), push tokens; registration (job titles,
 * matching doctor records, invitation codes, the profile update), the hospital and department
 * picker, and the identity verification pictures.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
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

        // The package of a published release, at the path its download_url names. The stand-in
        // answers with the release it holds (the body is what the app saves as the APK) and counts
        // the download.
        s.route("GET", "downloads/(.+\\.apk)", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject release = db.first("releases", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optString("download_url").endsWith("/" + req.path);
                    }
                });
                if (release == null) {
                    throw new StubServer.ApiError(404, 404, "No such package");
                }
                release.put("downloads", release.optInt("downloads") + 1);
                return new JSONObject().put("latest_version", release.optString("latest_version"))
                        .put("whats_new", release.optString("whats_new"));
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
                        .put("auto_cash_status", doctor.optInt("auto_cash_status"))
                        .put("auth_status", new JSONObject()
                                .put("general_auth_pic_status", doctor.optString("general_auth_pic_status", "NON"))
                                .put("senior_auth_pic_status", doctor.optString("senior_auth_pic_status", "NON"))
                                .put("general_auth_pic", doctor.optString("general_auth_pic"))
                                .put("senior_auth_pic", doctor.optString("senior_auth_pic")));
                if (doctor.has("account_gifts")) {
                    status.put("account_gifts", doctor.getJSONArray("account_gifts"));
                }
                if (doctor.has("lucky_button")) {
                    status.put("lucky_button", doctor.getJSONObject("lucky_button"));
                }
                // The promotion banner that has not ended yet (table "banners": title, type, url,
                // pic_url, countdown_minute, start_time, end_time in seconds).
                for (JSONObject banner : db.all("banners")) {
                    if (banner.optLong("end_time") > Store.now()) {
                        status.put("banner", banner);
                        break;
                    }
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

        registerProfile(s, db);
        registerHospitals(s, db);
        registerVerification(s, db);
    }

    /**
     * Identity verification: the certificate pictures (table "auth_pics") put the level under
     * review; the limits of a generally verified account are the rows of "auth_limitations" {text}.
     */
    private static void registerVerification(final StubServer s, final Store db) {
        s.route("POST", "doctors/(\\d+)/addauthpic/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = doctor(db, req.id(1));
                String level = req.require("membership_level");
                if (req.files.isEmpty() || req.files.get(0).data.length == 0) {
                    throw new StubServer.ApiError(400, 400, "The picture is missing");
                }
                StubServer.Part file = req.files.get(0);
                JSONObject pic = db.insert("auth_pics", new JSONObject().put("doctor_pk", doctor.optLong("pk"))
                        .put("membership_level", level).put("filename", file.filename).put("mime", file.mime)
                        .put("size", file.data.length).put("ts", Store.now()));
                String prefix = "SNR".equals(level) ? "senior" : "general";
                doctor.put(prefix + "_auth_pic_status", "UPL")
                        .put(prefix + "_auth_pic", s.keep("auth_pics/", file));
                return new JSONObject().put("auth_status", new JSONObject()
                        .put("general_auth_pic_status", doctor.optString("general_auth_pic_status", "NON"))
                        .put("senior_auth_pic_status", doctor.optString("senior_auth_pic_status", "NON"))
                        .put("general_auth_pic", doctor.optString("general_auth_pic"))
                        .put("senior_auth_pic", doctor.optString("senior_auth_pic")));
            }
        });

        s.route("GET", "doctors/general_auth_limitations/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONArray objects = new JSONArray();
                for (JSONObject row : db.all("auth_limitations")) {
                    objects.put(row.optString("text"));
                }
                return new JSONObject().put("objects", objects);
            }
        });
    }

    /**
     * Registration: job titles (table "med_titles", rows {name}), the doctor records matching a
     * typed name, invitation codes (a doctor's "inv_code") and the profile update, after which a
     * NEW account waits for review (PND).
     */
    private static void registerProfile(final StubServer s, final Store db) {
        s.route("GET", "availablemedtitles/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONArray titles = new JSONArray();
                for (JSONObject t : db.all("med_titles")) {
                    titles.put(new JSONObject().put("value", String.valueOf(t.optLong("pk"))).put("name", t.optString("name")));
                }
                return new JSONObject().put("availabletitles", titles);
            }
        });

        // Other doctors' records under the typed name, which the new doctor may recognise as his own.
        s.route("GET", "doctors/(\\d+)/automatching/", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long pk = doctor(db, req.id(1)).optLong("pk");
                final String name = req.param("doctor_name").trim();
                List<JSONObject> matches = db.where("doctors", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("pk") != pk && !name.isEmpty() && name.equals(row.optString("doctor_name"));
                    }
                });
                JSONArray objects = new JSONArray();
                for (JSONObject d : matches) {
                    objects.put(new JSONObject().put("pk", d.optLong("pk")).put("doctor_name", d.optString("doctor_name"))
                            .put("title_pk", d.optString("title_pk")).put("title_name", d.optString("title"))
                            .put("hospital_pk", d.optLong("hospital_pk")).put("hospital_name", d.optString("hospital"))
                            .put("department_pk", d.optLong("department_pk")).put("department_name", d.optString("department")));
                }
                return new JSONObject().put("objects", objects);
            }
        });

        s.route("GET", "invitation_code/([^/]+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject inviter = db.first("doctors", "inv_code", req.group(1));
                if (inviter == null) {
                    throw new StubServer.ApiError(404, 404, "No doctor has this invitation code");
                }
                return new JSONObject().put("name", inviter.optString("doctor_name"));
            }
        });

        s.route("POST", "doctors/(\\d+)/update/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = doctor(db, req.id(1));
                String name = req.require("name").trim();
                JSONObject title = db.get("med_titles", req.longParam("title_pk", 0));
                if (title == null) {
                    throw new StubServer.ApiError(400, 400, "This job title is no longer offered");
                }
                long hospitalPk = req.longParam("hospital_pk", 0);
                String hospital = req.param("hospital_name").trim();
                String department = req.param("department_name").trim();
                long departmentPk = req.longParam("department_pk", 0);
                if (hospitalPk != 0) {
                    JSONObject h = db.get("hospitals", hospitalPk);
                    JSONObject d = db.get("departments", departmentPk);
                    if (h == null || d == null || d.optLong("hospital_pk") != hospitalPk) {
                        throw new StubServer.ApiError(400, 400, "No such hospital or department");
                    }
                    hospital = h.optString("name");
                    department = d.optString("name");
                } else if (hospital.isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "missing hospital_name");
                }
                JSONObject inviter = req.has("referer") ? db.first("doctors", "inv_code", req.param("referer").trim()) : null;
                doctor.put("doctor_name", name).put("title_pk", String.valueOf(title.optLong("pk")))
                        .put("title", title.optString("name")).put("title_med", title.optString("name"))
                        .put("hospital_pk", hospitalPk).put("hospital", hospital)
                        .put("department_pk", departmentPk).put("department", department)
                        .put("referer", req.param("referer")).put("referer_pk", inviter == null ? 0 : inviter.optLong("pk"))
                        .put("master_name", req.param("master_name"));
                if ("NEW".equals(doctor.optString("account_status"))) {
                    doctor.put("account_status", "PND");
                }
                return new JSONObject().put("doctor", new JSONObject(doctor.toString()));
            }
        });
    }

    /**
     * Hospitals: provinces (table "provinces", rows {name}), their hospitals (table "hospitals",
     * rows {name, province_pk}) in sections by initial, a hospital's departments (table
     * "departments", rows {hospital_pk, category, name}) and the search by name.
     */
    private static void registerHospitals(final StubServer s, final Store db) {
        s.route("GET", "provinces/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONArray regions = new JSONArray();
                for (JSONObject p : db.all("provinces")) {
                    regions.put(new JSONObject().put("pk", p.optLong("pk")).put("name", p.optString("name")));
                }
                return new JSONObject().put("regions", regions);
            }
        });

        s.route("GET", "hospitalsforpatient/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                TreeMap<String, JSONArray> sections = new TreeMap<String, JSONArray>();
                List<JSONObject> hospitals = db.where("hospitals", "province_pk", req.longParam("province", 0));
                Collections.sort(hospitals, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return a.optString("name").compareToIgnoreCase(b.optString("name"));
                    }
                });
                for (JSONObject h : hospitals) {
                    String initial = h.optString("name").substring(0, 1).toUpperCase(Locale.ROOT);
                    if (!sections.containsKey(initial)) {
                        sections.put(initial, new JSONArray());
                    }
                    sections.get(initial).put(new JSONObject().put("pk", h.optLong("pk")).put("name", h.optString("name")));
                }
                JSONObject dict = new JSONObject();
                for (String initial : sections.keySet()) {
                    dict.put(initial, sections.get(initial));
                }
                return new JSONObject().put("sections", new JSONArray(sections.keySet())).put("hospitaldict", dict);
            }
        });

        s.route("GET", "hospitals/(\\d+)/departmentsincategory/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.row("hospitals", req.id(1), "No such hospital");
                JSONArray categories = new JSONArray();
                JSONObject dict = new JSONObject();
                for (JSONObject d : db.where("departments", "hospital_pk", req.id(1))) {
                    String category = d.optString("category");
                    if (!dict.has(category)) {
                        categories.put(category);
                        dict.put(category, new JSONArray());
                    }
                    dict.getJSONArray(category).put(new JSONObject().put("pk", d.optLong("pk")).put("name", d.optString("name"))
                            .put("doc_count", db.where("doctors", "department_pk", d.optLong("pk")).size()));
                }
                return new JSONObject().put("departments", new JSONObject().put("categories", categories).put("departmentdict", dict));
            }
        });

        s.route("GET", "hospitals/search/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                final String keyword = req.param("keyword").trim().toLowerCase(Locale.ROOT);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject h : db.where("hospitals", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return !keyword.isEmpty() && row.optString("name").toLowerCase(Locale.ROOT).contains(keyword);
                    }
                })) {
                    rows.add(new JSONObject().put("hospital_pk", h.optLong("pk")).put("hospital_name", h.optString("name")));
                }
                return StubServer.page(rows, (int) req.longParam("page", 1), (int) req.longParam("page_size", 0));
            }
        });
    }

    /** A new doctor signs up with status NEW, as the register flow expects. */
    public static JSONObject newDoctor(Store db, String phone) throws JSONException {
        JSONObject doctor = db.insert("doctors", new JSONObject().put("phone_num", phone));
        return doctor.put("kkid", "doc" + doctor.optLong("pk"))
                .put("account_status", "NEW")
                .put("doctor_name", "")
                .put("in_white_list", false)
                .put("ts", Store.now());
    }

    public static JSONObject doctor(Store db, long pk) throws StubServer.ApiError {
        return db.row("doctors", pk, "No such doctor");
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
