/*
 * Part of the API server stand-in (see StubServer): patients, tags and visit plans.
 *
 * Tables: "patients" (the patients' own accounts: pk, name, sex, age, region, pic_url, phone_num,
 * registered: false for one a doctor added by a number nobody has signed up with), "followers"
 * (one row per doctor and patient: doctor_pk, patient_pk, patient_alias, doctor_remark,
 * doctor_block, is_virtual, is_follower: false once the doctor deleted the patient,
 * enable_specialty_charge, message_charge_amount, tag_pks [tag pk...], plan_pk, follow_ts, ts),
 * "tags" (doctor_pk, name, ts), "diseases" (name: the names a tag may be looked up by),
 * "follow_reminders" (doctor_pk, patient_pk, phone_num, ts: the SMS asking a patient to follow),
 * "interview_templates" (doctor_pk, 0 for the system's own; title, reminder_day, reminder_list
 * [{start_ts, next_day, content}], ts) and "interview_plans" (the same for one patient: doctor_pk,
 * patient_pk, end_ts). A patient's album is the pictures (PIC) the patient sent the doctor in the
 * chat's "messages" table (see ChatApi); a plan sent to a patient is an IPL message there.
 * A patient as the client reads it (Follower, patientsfordoctor) has the patient's pk.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PatientApi {
    /** The patient account of the app's own customer service (the app's kkh_service_pk_release). */
    public static final long SERVICE_PK = 1;
    static final String[] TAG_COLORS = {"#f7a35c", "#7cb5ec", "#90ed7d", "#8085e9", "#f15c80", "#e4d354"};

    static void register(final StubServer s) {
        final Store db = s.store;

        // Followers changed since afterts (all for 0), with now_ts as the next fetch point.
        s.route("GET", "doctors/(\\d+)/followers/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                long since = req.longParam("afterts", 0);
                JSONArray list = new JSONArray();
                for (JSONObject f : db.where("followers", "doctor_pk", doctorPk)) {
                    if (f.optLong("ts") >= since) {
                        list.put(out(db, f));
                    }
                }
                return new JSONObject().put("follower_list", list).put("now_ts", Store.now());
            }
        });

        s.route("GET", "doctors/(\\d+)/followers/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("follower", out(db, follower(db, req.id(1), req.id(2))));
            }
        });

        s.route("GET", "patientsfordoctor/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject patient = patient(db, req.id(1));
                JSONObject f = find(db, req.longParam("doctor_pk", 0), patient.optLong("pk"));
                return f != null ? out(db, f) : new JSONObject(patient.toString()).put("is_follower", false);
            }
        });

        // The address patients scan (as a QR code) to follow the doctor.
        s.route("GET", "doctors/(\\d+)/wxqrpicurl/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                return new JSONObject().put("qr_url", "http://127.0.0.1/follow/" + doctor.optString("kkid") + "/");
            }
        });

        // Adds patients by phone number: phone_num_list is a JSON list of numbers. Each number is
        // the patient who signed up with it, or a new patient waiting to sign up.
        s.route("POST", "doctors/(\\d+)/add_patients/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray phones = jsonList(req.require("phone_num_list"));
                List<String> numbers = new ArrayList<String>();
                for (int i = 0; i < phones.length(); i++) {
                    String phone = phones.optString(i).replaceAll("[\\s-]", "").replaceFirst("^\\+86", "");
                    if (!phone.matches("1\\d{10}")) {
                        throw new StubServer.ApiError(400, 400, "Not a mobile number: " + phones.optString(i));
                    }
                    numbers.add(phone);
                }
                JSONArray added = new JSONArray();
                JSONObject first = null;
                for (String phone : numbers) {
                    JSONObject patient = db.first("patients", "phone_num", phone);
                    if (patient == null) {
                        patient = newPatient(db, phone, phone).put("registered", false);
                    }
                    JSONObject f = find(db, doctorPk, patient.optLong("pk"));
                    boolean isNew = f == null || !f.optBoolean("is_follower");
                    if (f == null) {
                        f = follow(db, doctorPk, patient.optLong("pk"));
                    }
                    f.put("is_follower", true).put("ts", Store.now());
                    JSONObject one = new JSONObject().put("pk", patient.optLong("pk")).put("is_new_friendship", isNew);
                    added.put(one);
                    if (first == null) {
                        first = one;
                    }
                }
                return new JSONObject(first.toString()).put("objects", added);
            }
        });

        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                follower(db, req.id(1), req.id(2)).put("is_follower", false).put("tag_pks", new JSONArray())
                        .put("ts", Store.now());
                return new JSONObject();
            }
        });

        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/patientalias/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                f.put("patient_alias", req.param("patient_alias").trim()).put("ts", Store.now());
                return out(db, f);
            }
        });

        s.route("GET", "doctors/(\\d+)/followers/(\\d+)/doctorremark/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return remark(db, follower(db, req.id(1), req.id(2)));
            }
        });

        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/doctorremark/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                f.put("doctor_remark", req.param("doctor_remark")).put("ts", Store.now());
                return remark(db, f);
            }
        });

        s.route("GET", "doctors/(\\d+)/followers/(\\d+)/album/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject m : album(db, f)) {
                    JSONObject data = messageData(m);
                    rows.add(new JSONObject().put("pic", data.optString("pic"))
                            .put("pic_thumbnail", data.optString("pic_thumbnail", data.optString("pic")))
                            .put("ts", m.optLong("ts")));
                }
                return StubServer.list(rows);
            }
        });

        // Sends the patient an SMS asking to follow the doctor: only to one who has not signed up.
        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/remind_follow/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                JSONObject patient = patient(db, f.optLong("patient_pk"));
                if (patient.optBoolean("registered", true)) {
                    throw new StubServer.ApiError(400, 400, "This patient already follows you");
                }
                db.insert("follow_reminders", new JSONObject().put("doctor_pk", f.optLong("doctor_pk"))
                        .put("patient_pk", patient.optLong("pk")).put("phone_num", patient.optString("phone_num"))
                        .put("ts", Store.now()));
                return new JSONObject();
            }
        });

        flag(s, db, "doctorblock/", "doctor_block", true);
        flag(s, db, "doctorunblock/", "doctor_block", false);
        flag(s, db, "virtual/", "is_virtual", true);
        flag(s, db, "unvirtual/", "is_virtual", false);

        // A patient's own message price: enable_specialty_charge 1/0 and gift_amount (apples).
        s.route("POST", "doctors/(\\d+)/message_charge/settings/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), Long.parseLong(req.require("patient_pk").trim()));
                long amount = req.longParam("gift_amount", -1);
                if (amount < 0) {
                    throw new StubServer.ApiError(400, 400, "The price is not a number of apples");
                }
                f.put("enable_specialty_charge", req.boolParam("enable_specialty_charge"))
                        .put("message_charge_amount", amount).put("ts", Store.now());
                return out(db, f);
            }
        });

        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/tags/update/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                JSONArray pks = jsonList(req.param("tag_list").isEmpty() ? "[]" : req.param("tag_list"));
                for (int i = 0; i < pks.length(); i++) {
                    tag(db, f.optLong("doctor_pk"), pks.getLong(i));
                }
                f.put("tag_pks", pks).put("ts", Store.now());
                return remark(db, f);
            }
        });

        s.route("GET", "doctors/(\\d+)/tags/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray list = new JSONArray();
                for (JSONObject t : db.where("tags", "doctor_pk", doctorPk)) {
                    list.put(tagOut(t).put("patients_count", tagged(db, t).size()));
                }
                int total = 0;
                for (JSONObject f : db.where("followers", "doctor_pk", doctorPk)) {
                    total += f.optBoolean("is_follower") && !f.optBoolean("doctor_block") ? 1 : 0;
                }
                return new JSONObject().put("tag_list", list).put("total_patient_count", total);
            }
        });

        s.route("POST", "doctors/(\\d+)/tags/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                String name = tagName(db, doctorPk, 0, req);
                return tagOut(db.insert("tags", new JSONObject().put("doctor_pk", doctorPk).put("name", name)
                        .put("ts", Store.now())));
            }
        });

        s.route("POST", "doctors/(\\d+)/tags/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject t = tag(db, req.id(1), req.id(2));
                return tagOut(t.put("name", tagName(db, req.id(1), req.id(2), req)).put("ts", Store.now()));
            }
        });

        s.route("POST", "doctors/(\\d+)/tags/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject t = tag(db, req.id(1), req.id(2));
                for (JSONObject f : tagged(db, t)) {
                    untag(f, t.optLong("pk"));
                }
                db.delete("tags", t.optLong("pk"));
                return new JSONObject();
            }
        });

        // The tag's patients.
        s.route("GET", "doctors/(\\d+)/tags/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject f : tagged(db, tag(db, req.id(1), req.id(2)))) {
                    JSONObject p = out(db, f);
                    rows.add(new JSONObject().put("pk", p.optLong("pk")).put("patient_name",
                            p.optString("patient_alias").isEmpty() ? p.optString("name") : p.optString("patient_alias"))
                            .put("header_pic", p.optString("pic_url")));
                }
                return StubServer.list(rows);
            }
        });

        // patients_pk_list: a JSON list of patient pks to give the tag.
        s.route("POST", "doctors/(\\d+)/tags/(\\d+)/patients/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject t = tag(db, req.id(1), req.id(2));
                JSONArray pks = jsonList(req.require("patients_pk_list"));
                List<JSONObject> followers = new ArrayList<JSONObject>();
                for (int i = 0; i < pks.length(); i++) {
                    followers.add(follower(db, req.id(1), pks.getLong(i)));
                }
                for (JSONObject f : followers) {
                    if (!hasTag(f, t.optLong("pk"))) {
                        tagPks(f).put(t.optLong("pk"));
                        f.put("ts", Store.now());
                    }
                }
                return tagOut(t).put("patients_count", tagged(db, t).size());
            }
        });

        s.route("POST", "doctors/(\\d+)/tags/(\\d+)/patients/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject t = tag(db, req.id(1), req.id(2));
                untag(follower(db, req.id(1), req.id(3)), t.optLong("pk"));
                return tagOut(t).put("patients_count", tagged(db, t).size());
            }
        });

        // Names worth a tag: the diseases the doctor has no tag for yet.
        s.route("GET", "doctors/(\\d+)/tags/suggestions/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray names = new JSONArray();
                for (JSONObject d : db.all("diseases")) {
                    if (findTag(db, doctorPk, d.optString("name")) == null) {
                        names.put(d.optString("name"));
                    }
                }
                return new JSONObject().put("objects", names);
            }
        });

        // The patients carrying every tag of tags_pk_list (a JSON list of tag pks).
        s.route("GET", "doctors/(\\d+)/tags/filter_patients/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray pks = jsonList(req.require("tags_pk_list"));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject f : db.where("followers", "doctor_pk", doctorPk)) {
                    boolean all = f.optBoolean("is_follower");
                    for (int i = 0; i < pks.length() && all; i++) {
                        all = hasTag(f, pks.getLong(i));
                    }
                    if (all) {
                        rows.add(new JSONObject().put("pk", f.optLong("patient_pk")));
                    }
                }
                return StubServer.list(rows);
            }
        });

        // Diseases whose name holds the keyword, with how many of the doctor's patients carry a tag
        // of that name.
        s.route("GET", "diseases/search/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                String keyword = req.require("keyword").trim();
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject d : db.all("diseases")) {
                    if (d.optString("name").contains(keyword)) {
                        int count = 0;
                        for (JSONObject t : db.where("tags", "name", d.optString("name"))) {
                            count += tagged(db, t).size();
                        }
                        rows.add(new JSONObject().put("id", d.optLong("pk")).put("name", d.optString("name"))
                                .put("count", count));
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("GET", "doctors/(\\d+)/services/interview_templates/index/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray custom = new JSONArray();
                for (JSONObject t : db.where("interview_templates", "doctor_pk", doctorPk)) {
                    custom.put(planOut(t));
                }
                JSONArray system = new JSONArray();
                for (JSONObject t : db.where("interview_templates", "doctor_pk", 0)) {
                    system.put(planOut(t));
                }
                return new JSONObject().put("custom_templates", custom).put("system_templates", system);
            }
        });

        s.route("GET", "doctors/(\\d+)/services/interview_templates/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject t = db.get("interview_templates", req.id(2));
                if (t == null || (t.optLong("doctor_pk") != 0 && t.optLong("doctor_pk") != req.id(1))) {
                    throw new StubServer.ApiError(404, 404, "No such template");
                }
                return planOut(t);
            }
        });

        s.route("POST", "doctors/(\\d+)/services/interview_templates/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject t = plan(req, new JSONObject().put("doctor_pk", doctorPk));
                return planOut(db.insert("interview_templates", t));
            }
        });

        s.route("POST", "doctors/(\\d+)/services/interview_templates/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return planOut(plan(req, ownTemplate(db, req.id(1), req.id(2))));
            }
        });

        s.route("POST", "doctors/(\\d+)/services/interview_templates/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.delete("interview_templates", ownTemplate(db, req.id(1), req.id(2)).optLong("pk"));
                return new JSONObject();
            }
        });

        // Gives the patient a plan and sends it in the chat; the answer names the plan's message.
        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/interview_plan/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                JSONObject p = plan(req, new JSONObject().put("doctor_pk", req.id(1)).put("patient_pk", req.id(2)));
                p = db.insert("interview_plans", p.put("end_ts", req.longParam("end_ts", 0)));
                f.put("plan_pk", p.optLong("pk")).put("ts", Store.now());
                return sendPlan(db, f, p);
            }
        });

        s.route("GET", "doctors/(\\d+)/followers/(\\d+)/interview_plan/(\\d+)/detail/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return planOut(patientPlan(db, follower(db, req.id(1), req.id(2)), req.id(3)));
            }
        });

        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/interview_plan/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                JSONObject p = plan(req, patientPlan(db, f, req.id(3))).put("end_ts", req.longParam("end_ts", 0));
                f.put("ts", Store.now());
                return sendPlan(db, f, p);
            }
        });
    }

    /** A patient (signed up) and the doctor's follower row for it; the test seeds patients so. */
    public static JSONObject addPatient(Store db, long doctorPk, String name, String phone) throws JSONException {
        JSONObject patient = newPatient(db, name, phone);
        return follow(db, doctorPk, patient.optLong("pk")).put("is_follower", true);
    }

    /** Patients get pks after the service account's (kkh_service_pk_release), which is not a patient of the lists. */
    static JSONObject newPatient(Store db, String name, String phone) throws JSONException {
        long pk = SERVICE_PK + 1;
        for (JSONObject p : db.all("patients")) {
            pk = Math.max(pk, p.optLong("pk") + 1);
        }
        return db.insert("patients", new JSONObject().put("pk", pk).put("name", name).put("phone_num", phone).put("sex", "")
                .put("age", "").put("region", "").put("pic_url", "").put("registered", true).put("ts", Store.now()));
    }

    static JSONObject follow(Store db, long doctorPk, long patientPk) throws JSONException {
        return db.insert("followers", new JSONObject().put("doctor_pk", doctorPk).put("patient_pk", patientPk)
                .put("patient_alias", "").put("doctor_remark", "").put("doctor_block", false).put("is_virtual", false)
                .put("is_follower", false).put("enable_specialty_charge", false).put("message_charge_amount", 0)
                .put("tag_pks", new JSONArray()).put("plan_pk", 0).put("follow_ts", Store.now()).put("ts", Store.now()));
    }

    static JSONObject patient(Store db, long pk) throws StubServer.ApiError {
        return db.row("patients", pk, "No such patient");
    }

    static JSONObject find(Store db, final long doctorPk, final long patientPk) {
        return db.first("followers", new Store.Filter() {
            @Override
            public boolean accept(JSONObject f) {
                return f.optLong("doctor_pk") == doctorPk && f.optLong("patient_pk") == patientPk;
            }
        });
    }

    /** The doctor's (not deleted) patient, or 404. */
    static JSONObject follower(Store db, long doctorPk, long patientPk) throws StubServer.ApiError {
        AccountApi.doctor(db, doctorPk);
        JSONObject f = find(db, doctorPk, patientPk);
        if (f == null || !f.optBoolean("is_follower")) {
            throw new StubServer.ApiError(404, 404, "This is not your patient");
        }
        return f;
    }

    /** The patient as the doctor sees it (the client's Follower): the patient's pk and own data. */
    static JSONObject out(Store db, JSONObject f) throws JSONException, StubServer.ApiError {
        JSONObject patient = patient(db, f.optLong("patient_pk"));
        JSONObject o = new JSONObject(patient.toString());
        for (String key : new String[]{"patient_alias", "doctor_block", "is_virtual", "is_follower",
                "enable_specialty_charge", "message_charge_amount", "follow_ts", "ts"}) {
            o.put(key, f.opt(key));
        }
        o.put("is_new_patient", !patient.optBoolean("registered", true));
        JSONObject plan = db.get("interview_plans", f.optLong("plan_pk"));
        if (plan != null) {
            o.put("interview_plan", new JSONObject().put("pk", plan.optLong("pk")).put("title", plan.optString("title")));
        }
        return o;
    }

    static JSONObject remark(Store db, JSONObject f) throws JSONException {
        JSONArray tags = new JSONArray();
        JSONArray pks = tagPks(f);
        for (int i = 0; i < pks.length(); i++) {
            JSONObject t = db.get("tags", pks.optLong(i));
            if (t != null) {
                tags.put(tagOut(t));
            }
        }
        return new JSONObject().put("doctor_remark", new JSONObject().put("pk", f.optLong("pk"))
                .put("doctor_remark", f.optString("doctor_remark")).put("patient_alias", f.optString("patient_alias"))
                .put("album_photos_count", String.valueOf(album(db, f).size())).put("tag_list", tags));
    }

    /** The pictures the patient sent the doctor in their chat. */
    static List<JSONObject> album(Store db, JSONObject f) {
        final String from = "pat_" + f.optLong("patient_pk");
        final String to = "doc_" + f.optLong("doctor_pk");
        return db.where("messages", new Store.Filter() {
            @Override
            public boolean accept(JSONObject m) {
                return "PIC".equals(m.optString("type")) && from.equals(m.optString("from_user"))
                        && to.equals(m.optString("to_user"));
            }
        });
    }

    static JSONObject messageData(JSONObject m) {
        Object data = m.opt("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        try {
            return new JSONObject(String.valueOf(data));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** POST followers/<pk>/<action>: sets one flag of the doctor's patient. */
    static void flag(StubServer s, final Store db, String action, final String key, final boolean value) {
        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/" + action, new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject f = follower(db, req.id(1), req.id(2));
                return out(db, f.put(key, value).put("ts", Store.now()));
            }
        });
    }

    /** A list parameter sent as JSON text ("[3, 7]", "[\"139...\"]"). */
    static JSONArray jsonList(String text) throws StubServer.ApiError {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new StubServer.ApiError(400, 400, "Not a list: " + text);
        }
    }

    static JSONArray tagPks(JSONObject f) throws JSONException {
        JSONArray pks = f.optJSONArray("tag_pks");
        if (pks == null) {
            pks = new JSONArray();
            f.put("tag_pks", pks);
        }
        return pks;
    }

    static boolean hasTag(JSONObject f, long tagPk) throws JSONException {
        JSONArray pks = tagPks(f);
        for (int i = 0; i < pks.length(); i++) {
            if (pks.optLong(i) == tagPk) {
                return true;
            }
        }
        return false;
    }

    static void untag(JSONObject f, long tagPk) throws JSONException {
        JSONArray kept = new JSONArray();
        JSONArray pks = tagPks(f);
        for (int i = 0; i < pks.length(); i++) {
            if (pks.optLong(i) != tagPk) {
                kept.put(pks.optLong(i));
            }
        }
        f.put("tag_pks", kept).put("ts", Store.now());
    }

    /** The doctor's patients that carry the tag. */
    static List<JSONObject> tagged(Store db, JSONObject t) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject f : db.where("followers", "doctor_pk", t.optLong("doctor_pk"))) {
            if (f.optBoolean("is_follower") && hasTag(f, t.optLong("pk"))) {
                rows.add(f);
            }
        }
        return rows;
    }

    static JSONObject tag(Store db, long doctorPk, long pk) throws StubServer.ApiError {
        return db.own("tags", pk, doctorPk, "No such tag");
    }

    static JSONObject findTag(Store db, final long doctorPk, final String name) {
        return db.first("tags", new Store.Filter() {
            @Override
            public boolean accept(JSONObject t) {
                return t.optLong("doctor_pk") == doctorPk && name.equals(t.optString("name"));
            }
        });
    }

    /** The name sent for a tag: not blank, and no other tag of the doctor's has it. */
    static String tagName(Store db, long doctorPk, long pk, StubServer.Req req) throws StubServer.ApiError {
        String name = req.require("name").trim();
        JSONObject same = findTag(db, doctorPk, name);
        if (same != null && same.optLong("pk") != pk) {
            throw new StubServer.ApiError(400, 400, "You already have a tag named " + name);
        }
        return name;
    }

    static JSONObject tagOut(JSONObject t) throws JSONException {
        return new JSONObject().put("pk", t.optLong("pk")).put("name", t.optString("name"))
                .put("hex", TAG_COLORS[(int) (t.optLong("pk") % TAG_COLORS.length)]);
    }

    /** Title, reminder_day and reminder_list (JSON text) of a template or plan from the request. */
    static JSONObject plan(StubServer.Req req, JSONObject row) throws JSONException, StubServer.ApiError {
        String title = req.require("title").trim();
        JSONArray reminders = jsonList(req.require("reminder_list"));
        if (reminders.length() == 0) {
            throw new StubServer.ApiError(400, 400, "A plan needs at least one reminder");
        }
        return row.put("title", title).put("reminder_day", req.longParam("reminder_day", 0))
                .put("reminder_list", reminders).put("ts", Store.now());
    }

    static JSONObject planOut(JSONObject t) throws JSONException {
        return new JSONObject().put("pk", t.optLong("pk")).put("title", t.optString("title"))
                .put("reminder_day", String.valueOf(Math.max(0, t.optLong("reminder_day"))))
                .put("reminder_list", t.optJSONArray("reminder_list"));
    }

    static JSONObject ownTemplate(Store db, long doctorPk, long pk) throws StubServer.ApiError {
        return db.own("interview_templates", pk, doctorPk, "No such template of yours");
    }

    static JSONObject patientPlan(Store db, JSONObject f, long pk) throws StubServer.ApiError {
        JSONObject p = db.get("interview_plans", pk);
        if (p == null || p.optLong("patient_pk") != f.optLong("patient_pk") || p.optLong("doctor_pk") != f.optLong("doctor_pk")) {
            throw new StubServer.ApiError(404, 404, "No such plan");
        }
        return p;
    }

    /** Sends the plan to the patient as an IPL chat message; answers pk, title and its mpk. */
    static JSONObject sendPlan(Store db, JSONObject f, JSONObject p) throws JSONException {
        JSONObject m = ChatApi.newMessage(db, new JSONObject().put("from_user", "doc_" + f.optLong("doctor_pk"))
                .put("to_user", "pat_" + f.optLong("patient_pk")).put("actual_sender", "doc_" + f.optLong("doctor_pk"))
                .put("type", "IPL").put("text", "[随访模板]").put("doctor_pk", f.optLong("doctor_pk"))
                .put("data", new JSONObject().put("pk", p.optLong("pk")).put("title", p.optString("title"))
                        .put("url", "").toString()));
        return planOut(p).put("mpk", m.optString("mpk"));
    }
}
