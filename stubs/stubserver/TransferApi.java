/*
 * Part of the API server stand-in (see StubServer): transfers and MDT.
 *
 * Tables: "transfers" (pk, doctor_pk the sender, patient_pk, ts),
 * "transfer_targets" (pk, transfer_pk, to_doctor_pk, note_message, gift_amount, status PND/RCV/DCL,
 * decline_message, sender_unread, receiver_unread, evaluation_type, evaluation_content, ts),
 * "transfer_messages" (pk, transfer_pk, sender_pk, receiver_pk, content, has_unread, ts),
 * "mdt_photos" (pk, doctor_pk, filename, size), "mdts" (pk, doctor_pk, patient_*, disease_intro,
 * photo_pks, invitations, status, ts), "mdt_applications" (mdt_pk, doctor_pk).
 * A doctor takes transfers when their "TSF" service (ServiceApi) is enabled; its gift_amount is
 * the price and its condition the doctor's conditions. The patients are PatientApi's: a doctor
 * transfers one of their own patients, shown with the sender's tags and album; receiving makes the
 * patient the receiver's.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransferApi {
    static final int PAGE_SIZE = 10;

    static void register(final StubServer s) {
        final Store db = s.store;

        // The patient as a transfer shows them.
        s.route("GET", "doctors/(\\d+)/patient_transfer/preview/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return patientView(db, PatientApi.follower(db, req.id(1), Long.parseLong(req.require("patient_pk"))));
            }
        });

        // Doctors who take transfers, other than the asking one, a page at a time.
        s.route("GET", "doctors/(\\d+)/patient_transfer/recommend_doctors/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject d : db.all("doctors")) {
                    if (d.optLong("pk") != me && ServiceApi.service(db, d.optLong("pk"), "TSF").optBoolean("enable")) {
                        rows.add(doctorView(db, d));
                    }
                }
                return StubServer.page(rows, (int) req.longParam("page", 1), PAGE_SIZE);
            }
        });

        // Doctors by (part of) their name, or by hospital and department.
        s.route("GET", "doctors/(\\d+)/patient_transfer/search_doctors/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                String name = req.param("doctor_name").trim();
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject d : db.all("doctors")) {
                    boolean match = req.has("doctor_name")
                            ? !name.isEmpty() && d.optString("doctor_name").contains(name)
                            : d.optLong("hospital_pk") == req.longParam("hospital_pk", -1)
                                    && d.optLong("department_pk") == req.longParam("department_pk", -1);
                    if (match && d.optLong("pk") != me) {
                        rows.add(doctorView(db, d));
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("GET", "doctors/(\\d+)/patient_transfer/doctor_intro/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.id(1));
                JSONObject d = AccountApi.doctor(db, req.id(2));
                return doctorView(db, d).put("header_pic", d.optString("doctor_pic_url"))
                        .put("feature", d.optString("feature")).put("bio", d.optString("bio"));
            }
        });

        // Sends the patient to one more doctor: to the open transfer of this patient (none of its
        // doctors has received them yet), or a new one.
        s.route("POST", "doctors/(\\d+)/patient_transfer/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long patientPk = PatientApi.follower(db, me, Long.parseLong(req.require("patient_pk"))).optLong("patient_pk");
                long toPk = AccountApi.doctor(db, Long.parseLong(req.require("to_doctor_pk"))).optLong("pk");
                JSONObject service = ServiceApi.service(db, toPk, "TSF");
                if (toPk == me) {
                    throw new StubServer.ApiError(400, 400, "不能转诊给自己");
                }
                if (!service.optBoolean("enable")) {
                    throw new StubServer.ApiError(400, 400, "该医生暂不接收转诊");
                }
                JSONObject transfer = null;
                for (JSONObject t : db.where("transfers", "doctor_pk", me)) {
                    if (t.optLong("patient_pk") == patientPk && !"RCV".equals(status(db, t))) {
                        transfer = t;
                    }
                }
                if (transfer == null) {
                    transfer = db.insert("transfers", new JSONObject().put("doctor_pk", me)
                            .put("patient_pk", patientPk).put("ts", Store.now()));
                }
                for (JSONObject t : targets(db, transfer.optLong("pk"))) {
                    if (t.optLong("to_doctor_pk") == toPk && "PND".equals(t.optString("status"))) {
                        throw new StubServer.ApiError(400, 400, "已转诊给该医生，请等待回复");
                    }
                }
                String note = req.param("note_message").trim();
                db.insert("transfer_targets", new JSONObject().put("transfer_pk", transfer.optLong("pk"))
                        .put("to_doctor_pk", toPk).put("note_message", note)
                        .put("gift_amount", service.optInt("gift_amount")).put("status", "PND")
                        .put("decline_message", "").put("sender_unread", false).put("receiver_unread", true)
                        .put("evaluation_type", 0).put("evaluation_content", "").put("ts", Store.now()));
                if (!note.isEmpty()) {
                    message(db, transfer.optLong("pk"), me, toPk, note);
                }
                return new JSONObject().put("transfer_pk", transfer.optLong("pk"));
            }
        });

        // The doctors one sent transfer went to.
        s.route("GET", "doctors/(\\d+)/patient_transfer/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject transfer = sent(db, req.id(1), req.id(2));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject t : targets(db, transfer.optLong("pk"))) {
                    JSONObject d = AccountApi.doctor(db, t.optLong("to_doctor_pk"));
                    rows.add(new JSONObject().put("pk", d.optLong("pk")).put("name", d.optString("doctor_name"))
                            .put("header_url", d.optString("doctor_pic_url")).put("title_med", title(d))
                            .put("status", t.optString("status")).put("status_desc", statusDesc(t.optString("status")))
                            .put("gift_amount", t.optInt("gift_amount")).put("is_unread", t.optBoolean("sender_unread"))
                            .put("has_new_message", hasNewMessage(db, transfer.optLong("pk"), d.optLong("pk"), req.id(1)))
                            .put("ts", t.optLong("ts")));
                }
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/patient_transfer/(\\d+)/ack/read/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject transfer = sent(db, req.id(1), req.id(2));
                for (JSONObject t : targets(db, transfer.optLong("pk"))) {
                    if (t.optLong("to_doctor_pk") == req.longParam("to_doctor_pk", -1)) {
                        t.put("sender_unread", false);
                    }
                }
                return new JSONObject();
            }
        });

        s.route("GET", "doctors/(\\d+)/patient_transfer/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject t : db.where("transfers", "doctor_pk", me)) {
                    boolean unread = false;
                    boolean news = false;
                    for (JSONObject target : targets(db, t.optLong("pk"))) {
                        unread |= target.optBoolean("sender_unread");
                        news |= hasNewMessage(db, t.optLong("pk"), target.optLong("to_doctor_pk"), me);
                    }
                    rows.add(historyRow(db, t, status(db, t), unread, news, me));
                }
                return history(db, me, rows);
            }
        });

        s.route("GET", "doctors/(\\d+)/patient_receive/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject target : db.where("transfer_targets", "to_doctor_pk", me)) {
                    JSONObject t = db.get("transfers", target.optLong("transfer_pk"));
                    rows.add(historyRow(db, t, target.optString("status"), target.optBoolean("receiver_unread"),
                            hasNewMessage(db, t.optLong("pk"), t.optLong("doctor_pk"), me), t.optLong("doctor_pk")));
                }
                return history(db, me, rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/patient_receive/(\\d+)/ack/read/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                received(db, req.id(1), req.id(2)).put("receiver_unread", false);
                return new JSONObject();
            }
        });

        s.route("GET", "doctors/(\\d+)/patient_receive/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject target = received(db, req.id(1), req.id(2));
                JSONObject t = db.get("transfers", target.optLong("transfer_pk"));
                JSONObject sender = AccountApi.doctor(db, t.optLong("doctor_pk"));
                return patientView(db, PatientApi.find(db, sender.optLong("pk"), t.optLong("patient_pk")))
                        .put("patient_pk", t.optLong("patient_pk"))
                        .put("transfer_doctor_name", sender.optString("doctor_name"))
                        .put("status", target.optString("status"))
                        .put("status_desc", statusDesc(target.optString("status")))
                        .put("decline_message", target.optString("decline_message"))
                        .put("gift_amount", target.optInt("gift_amount"))
                        .put("has_new_message", hasNewMessage(db, t.optLong("pk"), sender.optLong("pk"), req.id(1)))
                        .put("evaluation_type", target.optInt("evaluation_type"))
                        .put("evaluation_content", target.optString("evaluation_content"));
            }
        });

        // Receiving takes the patient (4004 for one who is the doctor's patient already): the
        // patient becomes the doctor's, and a transfer chat message reaches them.
        s.route("POST", "doctors/(\\d+)/patient_receive/(\\d+)/receive/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject target = pending(db, req.id(1), req.id(2));
                for (JSONObject other : targets(db, target.optLong("transfer_pk"))) {
                    if ("RCV".equals(other.optString("status"))) {
                        throw new StubServer.ApiError(400, 4002, "该病人已被其他医生接收");
                    }
                }
                JSONObject t = db.get("transfers", target.optLong("transfer_pk"));
                JSONObject patient = PatientApi.patient(db, t.optLong("patient_pk"));
                JSONObject mine = PatientApi.find(db, req.id(1), patient.optLong("pk"));
                if (mine != null && mine.optBoolean("is_follower")) {
                    throw new StubServer.ApiError(400, 4004, "该病人已经是您的患者了");
                }
                if (mine == null) {
                    mine = PatientApi.follow(db, req.id(1), patient.optLong("pk"));
                }
                mine.put("is_follower", true).put("follow_ts", Store.now()).put("ts", Store.now());
                target.put("status", "RCV").put("sender_unread", true);
                StringBuilder tags = new StringBuilder();
                JSONArray list = patientView(db, PatientApi.find(db, t.optLong("doctor_pk"), patient.optLong("pk"))).optJSONArray("tags");
                for (int i = 0; list != null && i < list.length(); i++) {
                    tags.append(i == 0 ? "" : "，").append(list.optJSONObject(i).optString("name"));
                }
                JSONObject data = new JSONObject().put("tag_show", tags.toString())
                        .put("note_message", target.optString("note_message"));
                JSONObject message = ChatApi.newMessage(db, new JSONObject()
                        .put("from_user", "pat_" + patient.optLong("pk")).put("to_user", "doc_" + req.id(1))
                        .put("doctor_pk", req.id(1)).put("type", "TSF")
                        .put("text", AccountApi.doctor(db, t.optLong("doctor_pk")).optString("doctor_name") + "医生转诊的病人")
                        .put("data", data.toString()));
                return new JSONObject().put("message", message);
            }
        });

        s.route("POST", "doctors/(\\d+)/patient_receive/(\\d+)/decline/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                pending(db, req.id(1), req.id(2)).put("status", "DCL").put("sender_unread", true)
                        .put("decline_message", req.param("decline_message").trim());
                return new JSONObject();
            }
        });

        s.route("POST", "doctors/(\\d+)/patient_receive/(\\d+)/comments/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject target = received(db, req.id(1), req.id(2));
                int rating = (int) req.longParam("rating", 0);
                if (!"RCV".equals(target.optString("status")) || (rating != 1 && rating != 5)) {
                    throw new StubServer.ApiError(400, 400, "只能评价已接收的转诊");
                }
                if (rating == 1 && req.param("content").trim().isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "请写下差评的理由");
                }
                target.put("evaluation_type", rating).put("evaluation_content", rating == 1 ? req.param("content").trim() : "");
                return new JSONObject();
            }
        });

        // The thread between the two doctors of a transfer ("patient_transfer": I sent it to
        // receiver_pk; "patient_receive": receiver_pk sent it to me).
        s.route("GET", "doctors/(\\d+)/(patient_transfer|patient_receive)/(\\d+)/messages/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long transferPk = between(db, req);
                final long me = req.id(1);
                final long other = req.longParam("receiver_pk", -1);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject m : db.where("transfer_messages", "transfer_pk", transferPk)) {
                    if ((m.optLong("sender_pk") == me && m.optLong("receiver_pk") == other)
                            || (m.optLong("sender_pk") == other && m.optLong("receiver_pk") == me)) {
                        rows.add(m);
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/(patient_transfer|patient_receive)/(\\d+)/messages/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long transferPk = between(db, req);
                return message(db, transferPk, req.id(1), req.longParam("receiver_pk", -1), req.require("content").trim());
            }
        });

        s.route("POST", "doctors/(\\d+)/(patient_transfer|patient_receive)/(\\d+)/messages/ack/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long transferPk = between(db, req);
                for (JSONObject m : db.where("transfer_messages", "transfer_pk", transferPk)) {
                    if (m.optLong("receiver_pk") == req.id(1) && m.optLong("sender_pk") == req.longParam("receiver_pk", -1)) {
                        m.put("has_unread", false);
                    }
                }
                return new JSONObject();
            }
        });

        registerMdt(s);
    }


    /** MDT: photos, requests, the joinable list and the history. */
    static void registerMdt(final StubServer s) {
        final Store db = s.store;

        s.route("POST", "doctors/(\\d+)/services/mdt/upload_photo/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                if (req.files.isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "没有照片");
                }
                StubServer.Part file = req.files.get(0);
                JSONObject photo = db.insert("mdt_photos", new JSONObject().put("doctor_pk", me)
                        .put("filename", file.filename).put("size", file.data.length));
                return new JSONObject().put("pk", photo.optLong("pk"))
                        .put("url", s.keep("mdt/photos/", file));
            }
        });

        // A new request: the invited doctors by hospital and department, and a chat message to
        // the patient about it.
        s.route("POST", "doctors/(\\d+)/services/mdt/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                JSONArray invitations = new JSONArray(req.require("invitation_list"));
                if (invitations.length() == 0) {
                    throw new StubServer.ApiError(400, 400, "请填写所需医生医院和科室");
                }
                JSONArray photos = new JSONArray(req.has("photo_pk_list") ? req.param("photo_pk_list") : "[]");
                for (int i = 0; i < photos.length(); i++) {
                    JSONObject photo = db.get("mdt_photos", photos.optLong(i));
                    if (photo == null || photo.optLong("doctor_pk") != me.optLong("pk")) {
                        throw new StubServer.ApiError(400, 400, "照片不存在");
                    }
                }
                JSONObject mdt = db.insert("mdts", new JSONObject().put("doctor_pk", me.optLong("pk"))
                        .put("patient_pk", req.longParam("patient_pk", 0)).put("patient_name", req.require("patient_name"))
                        .put("patient_age", req.longParam("patient_age", 0)).put("patient_sex", req.param("patient_sex"))
                        .put("patient_phone_num", req.require("patient_phone_num"))
                        .put("disease_intro", req.require("disease_intro")).put("photo_pks", photos)
                        .put("invitations", invitations).put("status", "PND").put("ts", Store.now()));
                String url = "http://127.0.0.1:" + s.port() + "/wap/mdt/applications/" + mdt.optLong("pk") + "/";
                mdt.put("url", url);
                JSONObject data = new JSONObject().put("doctor_name", me.optString("doctor_name"))
                        .put("doctor_title", title(me)).put("url", url);
                JSONObject message = ChatApi.newMessage(db, new JSONObject().put("from_user", "doc_" + me.optLong("pk"))
                        .put("to_user", "pat_" + mdt.optLong("patient_pk")).put("doctor_pk", me.optLong("pk"))
                        .put("type", "MDT").put("text", "[名义会诊待支付]").put("data", data.toString()));
                return data.put("mpk", message.optString("mpk"));
            }
        });

        // Requests of other doctors one may join.
        s.route("GET", "doctors/(\\d+)/services/mdt/index/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject mdt : db.all("mdts")) {
                    if (mdt.optLong("doctor_pk") != me && "PND".equals(mdt.optString("status"))) {
                        rows.add(mdtView(db, mdt, me));
                    }
                }
                Collections.reverse(rows);
                return StubServer.list(rows);
            }
        });

        // The requests this doctor made (type by_create) or applied to join (by_join).
        s.route("GET", "doctors/(\\d+)/services/mdt/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                boolean created = "by_create".equals(req.param("type"));
                if (!created && !"by_join".equals(req.param("type"))) {
                    throw new StubServer.ApiError(400, 400, "type must be by_create or by_join");
                }
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject mdt : db.all("mdts")) {
                    if (created ? mdt.optLong("doctor_pk") == me : applied(db, mdt.optLong("pk"), me)) {
                        rows.add(mdtView(db, mdt, me));
                    }
                }
                Collections.reverse(rows);
                return StubServer.list(rows);
            }
        });
    }

    static boolean applied(Store db, long mdtPk, long doctorPk) {
        for (JSONObject a : db.where("mdt_applications", "mdt_pk", mdtPk)) {
            if (a.optLong("doctor_pk") == doctorPk) {
                return true;
            }
        }
        return false;
    }

    static JSONObject mdtView(Store db, JSONObject mdt, long me) throws JSONException, StubServer.ApiError {
        JSONObject d = AccountApi.doctor(db, mdt.optLong("doctor_pk"));
        JSONArray wanted = new JSONArray();
        JSONArray invitations = mdt.optJSONArray("invitations");
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject inv = invitations.optJSONObject(i);
            wanted.put(inv.optString("hospital_name") + inv.optString("department_name"));
        }
        String status = mdt.optString("status");
        return new JSONObject().put("url", mdt.optString("url")).put("header_pic_url", d.optString("doctor_pic_url"))
                .put("doctor_name", d.optString("doctor_name")).put("hospital_name", d.optString("hospital"))
                .put("department_name", d.optString("department"))
                .put("status_desc", "PND".equals(status) ? "进行中" : "已结束")
                .put("patient_name", mdt.optString("patient_name")).put("patient_age", mdt.optInt("patient_age"))
                .put("patient_sex", mdt.optString("patient_sex")).put("disease_intro", mdt.optString("disease_intro"))
                .put("is_apply", applied(db, mdt.optLong("pk"), me)).put("wanted_list", wanted);
    }

    /** A doctor's patient (a "followers" row) as a transfer shows them: with that doctor's tags and album. */
    static JSONObject patientView(Store db, JSONObject follower) throws JSONException, StubServer.ApiError {
        JSONObject p = PatientApi.patient(db, follower.optLong("patient_pk"));
        JSONArray tags = new JSONArray();
        JSONArray pks = PatientApi.tagPks(follower);
        for (int i = 0; i < pks.length(); i++) {
            JSONObject tag = db.get("tags", pks.optLong(i));
            if (tag != null) {
                tags.put(PatientApi.tagOut(tag));
            }
        }
        JSONArray album = new JSONArray();
        for (JSONObject m : PatientApi.album(db, follower)) {
            JSONObject data = PatientApi.messageData(m);
            album.put(new JSONObject().put("pic", data.optString("pic"))
                    .put("pic_thumbnail", data.optString("pic_thumbnail", data.optString("pic"))).put("ts", m.optLong("ts")));
        }
        return new JSONObject().put("header_pic", p.optString("pic_url")).put("name", p.optString("name"))
                .put("sex", p.optString("sex")).put("age", p.optInt("age")).put("address", p.optString("region"))
                .put("tags", tags).put("album", album);
    }

    static String title(JSONObject d) {
        return d.optString("title_med", d.optString("title"));
    }

    /** A doctor as the transfer lists show them, with their transfer price and conditions. */
    static JSONObject doctorView(Store db, JSONObject d) throws JSONException {
        JSONObject service = ServiceApi.service(db, d.optLong("pk"), "TSF");
        return new JSONObject().put("pk", d.optLong("pk")).put("name", d.optString("doctor_name"))
                .put("header_url", d.optString("doctor_pic_url")).put("title_med", title(d))
                .put("hospital_name", d.optString("hospital")).put("department", d.optString("department"))
                .put("gift_amount", service.optInt("gift_amount")).put("condition", service.optString("condition"));
    }

    static List<JSONObject> targets(Store db, long transferPk) {
        return db.where("transfer_targets", "transfer_pk", transferPk);
    }

    /** RCV once a doctor received the patient, PND while one may, else DCL. */
    static String status(Store db, JSONObject transfer) {
        String status = "DCL";
        for (JSONObject t : targets(db, transfer.optLong("pk"))) {
            if ("RCV".equals(t.optString("status"))) {
                return "RCV";
            }
            if ("PND".equals(t.optString("status"))) {
                status = "PND";
            }
        }
        return status;
    }

    static String statusDesc(String status) {
        return "RCV".equals(status) ? "已接收" : "DCL".equals(status) ? "已拒绝" : "等待接收";
    }

    static JSONObject sent(Store db, long doctorPk, long transferPk) throws StubServer.ApiError {
        return db.own("transfers", transferPk, doctorPk, "没有这个转诊");
    }

    static JSONObject received(Store db, final long doctorPk, final long transferPk) throws StubServer.ApiError {
        JSONObject target = db.first("transfer_targets", new Store.Filter() {
            @Override
            public boolean accept(JSONObject t) {
                return t.optLong("transfer_pk") == transferPk && t.optLong("to_doctor_pk") == doctorPk;
            }
        });
        if (target == null) {
            throw new StubServer.ApiError(404, 404, "没有这个转诊");
        }
        return target;
    }

    /** A received transfer still waiting for this doctor's answer (4003 once answered). */
    static JSONObject pending(Store db, long doctorPk, long transferPk) throws StubServer.ApiError {
        JSONObject target = received(db, doctorPk, transferPk);
        if (!"PND".equals(target.optString("status"))) {
            throw new StubServer.ApiError(400, 4003, "该转诊已处理过了");
        }
        return target;
    }

    /** The transfer of a message thread, checked to join the two doctors. */
    static long between(Store db, StubServer.Req req) throws StubServer.ApiError {
        long me = req.id(1);
        long other = req.longParam("receiver_pk", -1);
        if ("patient_transfer".equals(req.group(2))) {
            received(db, other, sent(db, me, req.id(3)).optLong("pk"));
        } else if (db.get("transfers", received(db, me, req.id(3)).optLong("transfer_pk")).optLong("doctor_pk") != other) {
            throw new StubServer.ApiError(404, 404, "没有这个转诊");
        }
        return req.id(3);
    }

    static JSONObject message(Store db, long transferPk, long from, long to, String content) throws JSONException {
        return db.insert("transfer_messages", new JSONObject().put("transfer_pk", transferPk).put("sender_pk", from)
                .put("receiver_pk", to).put("content", content).put("has_unread", true).put("ts", Store.now()));
    }

    static boolean hasNewMessage(Store db, long transferPk, long from, long to) {
        for (JSONObject m : db.where("transfer_messages", "transfer_pk", transferPk)) {
            if (m.optLong("sender_pk") == from && m.optLong("receiver_pk") == to && m.optBoolean("has_unread")) {
                return true;
            }
        }
        return false;
    }

    static JSONObject historyRow(Store db, JSONObject t, String status, boolean unread, boolean news, long doctorPk)
            throws JSONException, StubServer.ApiError {
        return patientView(db, PatientApi.find(db, t.optLong("doctor_pk"), t.optLong("patient_pk"))).put("transfer_pk", t.optLong("pk"))
                .put("patient_pk", t.optLong("patient_pk")).put("transfer_doctor_pk", doctorPk)
                .put("status", status).put("status_desc", statusDesc(status)).put("is_unread", unread)
                .put("has_new_message", news).put("ts", t.optLong("ts"));
    }

    /** Newest first, with the unread flags of both tabs. */
    static JSONObject history(Store db, long me, List<JSONObject> rows) throws JSONException {
        Collections.reverse(rows);
        boolean sent = false;
        for (JSONObject t : db.where("transfers", "doctor_pk", me)) {
            for (JSONObject target : targets(db, t.optLong("pk"))) {
                sent |= target.optBoolean("sender_unread") || hasNewMessage(db, t.optLong("pk"), target.optLong("to_doctor_pk"), me);
            }
        }
        boolean received = false;
        for (JSONObject target : db.where("transfer_targets", "to_doctor_pk", me)) {
            long sender = db.get("transfers", target.optLong("transfer_pk")).optLong("doctor_pk");
            received |= target.optBoolean("receiver_unread") || hasNewMessage(db, target.optLong("transfer_pk"), sender, me);
        }
        return StubServer.list(rows).put("has_unread_transfer", sent).put("has_unread_receive", received);
    }
}
