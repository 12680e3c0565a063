/*
 * Part of the API server stand-in (see StubServer): conversations, chats, quick-reply templates,
 * group chat and push.
 *
 * Tables: "messages" (one row per message: mpk "msg_<pk>", from_user / to_user / actual_sender
 * as "doc_<pk>", "pat_<pk>", "grm_<member pk>", type, text, data (JSON text), ts, doctor_pk,
 * room_pk for a group message, read), "acks" (per doctor the last message pk delivered by
 * messages/v2), "uploads" (pictures and voices sent: name, mime, size), "templates" (doctor_pk,
 * template, ts, is_deleted), "notices" (doctor_pk, title, detail, link_url, cover_pic_url, ts),
 * "group_rooms" (pk, doctor_pk owner, name, pic_url, enable, ts), "group_members" (pk, room_pk,
 * user_id, nickname, header_pic_url, status JIN/EXT, join_ts, is_top, top_ts, is_no_disturb, ts),
 * "conversations" (doctor_pk, patient_pk) and "free_counts" (doctor_pk, patient_pk, count). It
 * reads PatientApi's patients and followers and ShopApi's recommendations. A group message reaches
 * the room's other members as coming from the room ("grp_<pk>"). Pushes have no endpoint: a test
 * hands their payload to the Getui stand-in.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the chat routes on a StubServer, each an anonymous Handler that works on rows of the
 * shared Store. Messages are stored through newMessage, which sets pk, mpk and ts, and are read
 * back through isFor and out. The messages/v2 poll returns only rows whose pk is above the
 * doctor's acks cursor, and that cursor moves only when ack_messages posts a higher mpk.
 * Incremental syncs compare each row's ts with the caller's last fetch time, so every write path
 * also refreshes ts. Ids such as to_user are read by pkOf, which gives 0 for anything it cannot
 * parse.
 */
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

        s.route("POST", "doctors/(\\d+)/message_templates/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                return db.insert("templates", new JSONObject().put("doctor_pk", doctorPk)
                        .put("template", req.require("template")).put("ts", Store.now()).put("is_deleted", false));
            }
        });

        s.route("POST", "message_templates/(\\d+)/update/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return template(db, req.id(1)).put("template", req.require("template")).put("ts", Store.now());
            }
        });

        // Kept, flagged deleted, so a later template sync tells other devices.
        s.route("POST", "message_templates/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return template(db, req.id(1)).put("is_deleted", true).put("ts", Store.now());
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

        // New messages for the doctor: those after the last one acknowledged through ack_messages.
        StubServer.Handler newMessages = new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long acked = ack(db, doctorPk).optLong("last_pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject m : db.all("messages")) {
                    if (m.optLong("pk") > acked && isFor(db, m, doctorPk)) {
                        rows.add(out(m, doctorPk));
                    }
                }
                return StubServer.list(rows);
            }
        };
        s.route("GET", "doctors/(\\d+)/messages/v2/", newMessages);
        s.route("GET", "patients/(\\d+)/messages/v2/", newMessages);

        s.route("POST", "doctors/(\\d+)/ack_messages/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject ack = ack(db, doctorPk);
                long pk = pkOf(req.param("mpk"));
                if (pk > ack.optLong("last_pk")) {
                    ack.put("last_pk", pk);
                }
                return new JSONObject();
            }
        });

        // Read receipts: id_list is the list's toString, e.g. "[3, 4]".
        s.route("POST", "messages/ack/read/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                int count = 0;
                for (String id : req.param("id_list").replaceAll("[\\[\\] ]", "").split(",")) {
                    JSONObject m = id.isEmpty() ? null : db.get("messages", Long.parseLong(id));
                    if (m != null) {
                        m.put("read", true);
                        count++;
                    }
                }
                return new JSONObject().put("count", count);
            }
        });

        // Older messages of a one-to-one chat, newest first, page_size at a time before before_pk.
        s.route("GET", "messages/from_users/(\\d+)/to_users/(\\d+)/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                final long doctorPk = req.id(1);
                String category = req.param("category");
                final String peer = ("D2D".equals(category) ? "doc_" : "pat_") + req.id(2);
                final String me = "doc_" + doctorPk;
                final long before = req.longParam("before_pk", 0);
                List<JSONObject> rows = db.where("messages", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject m) {
                        String from = m.optString("from_user");
                        String to = m.optString("to_user");
                        return (before == 0 || m.optLong("pk") < before)
                                && (from.equals(me) && to.equals(peer) || from.equals(peer) && to.equals(me));
                    }
                });
                Collections.reverse(rows);
                int size = (int) req.longParam("page_size", 20);
                List<JSONObject> page = new ArrayList<JSONObject>();
                for (JSONObject m : rows.subList(0, Math.min(size, rows.size()))) {
                    page.add(out(m, doctorPk));
                }
                JSONObject answer = StubServer.list(page);
                answer.getJSONObject("meta").put("has_next_page", rows.size() > size);
                return answer;
            }
        });

        // The doctor sends a message (a form post, or an upload for pictures and voice).
        s.route("POST", "doctors/(\\d+)/add_message/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                long doctorPk = doctor.optLong("pk");
                String type = req.require("type");
                String to = req.require("to_user");
                JSONObject data = new JSONObject();
                String text = req.param("text");
                if ("PIC".equals(type) || "VOE".equals(type)) {
                    if (req.files.isEmpty()) {
                        throw new StubServer.ApiError(400, 400, "No file was sent");
                    }
                    String url = ServiceApi.upload(s, doctorPk, req.files.get(0));
                    if ("PIC".equals(type)) {
                        data.put("pic", url).put("pic_thumbnail", url);
                        text = "[图片]";
                    } else {
                        data.put("voice", url).put("voice_length", req.param("length"));
                        text = "[语音]";
                    }
                } else if ("GFT".equals(type)) {
                    data.put("gift_amount", req.longParam("amount", 0)).put("gift_transaction_status", "SNT");
                } else if ("ART".equals(type)) {
                    JSONObject article = ArticleApi.own(db, "broadcasts", doctorPk, req.longParam("broadcast_pk", 0));
                    data = ArticleApi.article(db, "http://127.0.0.1:" + s.port() + "/", article);
                    text = "[文章]" + article.optString("title");
                } else if ("TXT".equals(type)) {
                    req.require("text");
                }
                JSONObject m = new JSONObject().put("from_user", "doc_" + doctorPk).put("to_user", to)
                        .put("actual_sender", "doc_" + doctorPk).put("type", type).put("text", text)
                        .put("data", data.length() == 0 ? "" : data.toString()).put("doctor_pk", doctorPk);
                if (to.startsWith("pat_")) {
                    // The patient must exist and still be the doctor's (not deleted by the doctor).
                    PatientApi.patient(db, pkOf(to));
                    JSONObject f = PatientApi.find(db, doctorPk, pkOf(to));
                    if (f != null && !f.optBoolean("is_follower")) {
                        throw new StubServer.ApiError(403, 403, "This is not your patient");
                    }
                }
                if (to.startsWith("grp_")) {
                    long roomPk = room(db, pkOf(to)).optLong("pk");
                    if (!room(db, roomPk).optBoolean("enable")) {
                        throw new StubServer.ApiError(403, 403, "This group chat is closed");
                    }
                    JSONObject member = member(db, roomPk, "doc_" + doctorPk);
                    if (member == null || !"JIN".equals(member.optString("status"))) {
                        throw new StubServer.ApiError(403, 403, "You are not in this group chat");
                    }
                    m.put("room_pk", roomPk).put("actual_sender", "grm_" + member.optLong("pk"));
                }
                m = newMessage(db, m);
                return new JSONObject().put("mpk", m.optString("mpk")).put("ts", m.optLong("ts"))
                        .put("gifts_received", false).put("gifts_amount", 0);
            }
        });

        // Notices after afterts (all of them for 0), with now_ts as the next fetch point.
        s.route("GET", "doctors/(\\d+)/notice/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                long after = req.longParam("afterts", 0);
                JSONArray list = new JSONArray();
                for (JSONObject n : db.where("notices", "doctor_pk", doctorPk)) {
                    if (n.optLong("ts") > after) {
                        list.put(n);
                    }
                }
                return new JSONObject().put("notice_list", list).put("now_ts", Store.now());
            }
        });

        // The rooms the doctor owns or belongs to, each with the doctor's own member settings.
        s.route("GET", "doctors/(\\d+)/group_chat_rooms/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                long doctorPk = doctor.optLong("pk");
                if (db.first("group_rooms", "doctor_pk", doctorPk) == null) {
                    // Every doctor has one patient group room, closed until the doctor opens it.
                    db.insert("group_rooms", new JSONObject().put("doctor_pk", doctorPk)
                            .put("name", doctor.optString("doctor_name")).put("pic_url", "")
                            .put("enable", false).put("ts", Store.now()));
                }
                long since = req.longParam("ts", 0);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject room : db.all("group_rooms")) {
                    JSONObject member = member(db, room.optLong("pk"), "doc_" + doctorPk);
                    if (room.optLong("doctor_pk") != doctorPk && member == null) {
                        continue;
                    }
                    if (room.optLong("ts") > since || member != null && member.optLong("ts") > since) {
                        rows.add(roomFor(room, member));
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("GET", "group_chat/rooms/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject room = room(db, req.id(1));
                return roomFor(room, member(db, room.optLong("pk"), userId(req)));
            }
        });

        // The asking user's own settings (is_top, is_no_disturb); is_open opens or closes the room.
        s.route("POST", "group_chat/rooms/(\\d+)/settings/update/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject room = room(db, req.id(1));
                if (req.has("is_open")) {
                    if (room.optLong("doctor_pk") != req.longParam("user_pk", 0) || !"DOC".equals(req.param("user_type"))) {
                        throw new StubServer.ApiError(403, 403, "Only the room's doctor can open or close it");
                    }
                    room.put("enable", req.boolParam("is_open")).put("ts", Store.now());
                }
                JSONObject member = member(db, room.optLong("pk"), userId(req));
                if (req.has("is_top") || req.has("is_no_disturb")) {
                    if (member == null || !"JIN".equals(member.optString("status"))) {
                        throw new StubServer.ApiError(403, 403, "You are not in this group chat");
                    }
                    if (req.has("is_top")) {
                        member.put("is_top", req.boolParam("is_top")).put("top_ts", req.boolParam("is_top") ? Store.now() : 0);
                    }
                    if (req.has("is_no_disturb")) {
                        member.put("is_no_disturb", req.boolParam("is_no_disturb"));
                    }
                    member.put("ts", Store.now());
                }
                return roomFor(room, member);
            }
        });

        s.route("POST", "group_chat/rooms/(\\d+)/join/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject room = room(db, req.id(1));
                if (!room.optBoolean("enable")) {
                    throw new StubServer.ApiError(403, 403, "This group chat is closed");
                }
                String userId = userId(req);
                JSONObject member = member(db, room.optLong("pk"), userId);
                if (member == null) {
                    String nickname = "";
                    if (userId.startsWith("doc_")) {
                        nickname = AccountApi.doctor(db, pkOf(userId)).optString("doctor_name");
                    }
                    member = db.insert("group_members", new JSONObject().put("room_pk", room.optLong("pk"))
                            .put("user_id", userId).put("nickname", nickname).put("header_pic_url", "")
                            .put("is_top", false).put("top_ts", 0).put("is_no_disturb", false));
                }
                member.put("status", "JIN").put("join_ts", Store.now()).put("ts", Store.now());
                return roomFor(room, member);
            }
        });

        s.route("POST", "group_chat/rooms/(\\d+)/exit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject room = room(db, req.id(1));
                JSONObject member = member(db, room.optLong("pk"), userId(req));
                if (member == null || !"JIN".equals(member.optString("status"))) {
                    throw new StubServer.ApiError(403, 403, "You are not in this group chat");
                }
                member.put("status", "EXT").put("ts", Store.now());
                return roomFor(room, member);
            }
        });

        // Members changed after ts (all of them without ts).
        s.route("GET", "group_chat/rooms/(\\d+)/members/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject room = room(db, req.id(1));
                long since = req.longParam("ts", -1);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject m : db.where("group_members", "room_pk", room.optLong("pk"))) {
                    if (m.optLong("ts") > since) {
                        rows.add(m);
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("GET", "group_chat/members/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws StubServer.ApiError {
                return db.row("group_members", req.id(1), "No such member");
            }
        });

        // A room's messages before before_mpk, oldest first, at most limit of them.
        s.route("GET", "group_chat/rooms/(\\d+)/history_messages/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long roomPk = room(db, req.id(1)).optLong("pk");
                final long before = pkOf(req.param("before_mpk"));
                List<JSONObject> rows = db.where("messages", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject m) {
                        return m.optLong("room_pk") == roomPk && (before == 0 || m.optLong("pk") < before);
                    }
                });
                int limit = (int) req.longParam("limit", 20);
                int from = Math.max(0, rows.size() - limit);
                List<JSONObject> page = new ArrayList<JSONObject>();
                for (JSONObject m : rows.subList(from, rows.size())) {
                    page.add(out(m, 0));
                }
                JSONObject answer = StubServer.list(page);
                answer.getJSONObject("meta").put("has_next_page", from > 0)
                        .put("earliest_mpk", page.isEmpty() ? "" : page.get(0).optString("mpk"));
                return answer;
            }
        });

        // What the doctor recommended to the patient in the shop, as REC messages of their chat.
        s.route("GET", "doctors/(\\d+)/followers/(\\d+)/recommendations/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                long patientPk = req.id(2);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject r : db.where("shop_recommendations", "doctor_pk", doctorPk)) {
                    JSONArray to = r.optJSONArray("patients_list");
                    boolean forPatient = false;
                    for (int i = 0; to != null && i < to.length(); i++) {
                        forPatient |= to.optLong(i) == patientPk;
                    }
                    JSONObject c = db.get("shop_commodities", r.optLong("commodity_pk"));
                    if (forPatient && c != null) {
                        JSONObject data = new JSONObject().put("title", c.optString("name"))
                                .put("pic_url", ShopApi.firstPic(c)).put("url", c.optString("url"))
                                .put("description", c.optString("description"));
                        rows.add(new JSONObject().put("mpk", "rec_" + r.optLong("pk")).put("type", "REC")
                                .put("from_user", "doc_" + doctorPk).put("to_user", "pat_" + patientPk)
                                .put("actual_sender", "doc_" + doctorPk).put("text", c.optString("name"))
                                .put("data", data.toString()).put("ts", r.optLong("ts")));
                    }
                }
                return StubServer.list(rows);
            }
        });

        // The doctor gives the patient three more free messages: a system message in their chat says so.
        s.route("POST", "doctors/(\\d+)/message_charge/free_message_count/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long patientPk = Long.parseLong(req.require("patient_pk"));
                JSONObject free = db.first("free_counts", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject f) {
                        return f.optLong("doctor_pk") == doctorPk && f.optLong("patient_pk") == patientPk;
                    }
                });
                if (free == null) {
                    free = db.insert("free_counts", new JSONObject().put("doctor_pk", doctorPk)
                            .put("patient_pk", patientPk).put("count", 0));
                }
                free.put("count", free.optInt("count") + 3);
                return newMessage(db, new JSONObject().put("from_user", "doc_" + doctorPk).put("to_user", "pat_" + patientPk)
                        .put("actual_sender", "sys_0").put("type", "SYS").put("doctor_pk", doctorPk)
                        .put("text", "您已赠送患者3条免费消息，患者现有" + free.optInt("count") + "条免费消息"));
            }
        });

        // Opens a conversation between the doctor and a patient (kept once per pair).
        s.route("POST", "conversations/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                final long patientPk = Long.parseLong(req.require("patient_pk"));
                JSONObject conversation = db.first("conversations", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject c) {
                        return c.optLong("doctor_pk") == doctorPk && c.optLong("patient_pk") == patientPk;
                    }
                });
                if (conversation == null) {
                    conversation = db.insert("conversations", new JSONObject().put("doctor_pk", doctorPk)
                            .put("patient_pk", patientPk).put("ts", Store.now()));
                }
                return new JSONObject().put("conversation_pk", new JSONObject().put("pk", conversation.optLong("pk")));
            }
        });
    }

    static JSONObject template(Store db, long pk) throws StubServer.ApiError {
        JSONObject t = db.get("templates", pk);
        if (t == null || t.optBoolean("is_deleted")) {
            throw new StubServer.ApiError(404, 404, "No such template");
        }
        return t;
    }

    static JSONObject room(Store db, long pk) throws StubServer.ApiError {
        return db.row("group_rooms", pk, "No such group chat");
    }

    /** The member row of user ("doc_5", "pat_42") in the room, or null. */
    public static JSONObject member(Store db, final long roomPk, final String userId) {
        return db.first("group_members", new Store.Filter() {
            @Override
            public boolean accept(JSONObject m) {
                return m.optLong("room_pk") == roomPk && userId.equals(m.optString("user_id"));
            }
        });
    }

    /** The asking user of a group request: user_type DOC/PAT and user_pk. */
    static String userId(StubServer.Req req) {
        return ("PAT".equals(req.param("user_type")) ? "pat_" : "doc_") + req.longParam("user_pk", 0);
    }

    /** A room as the client reads it: flat, with the asking user's member settings. */
    static JSONObject roomFor(JSONObject room, JSONObject member) throws JSONException {
        boolean in = member != null && "JIN".equals(member.optString("status"));
        JSONObject r = new JSONObject().put("room_pk", room.optLong("pk")).put("name", room.optString("name"))
                .put("pic_url", room.optString("pic_url")).put("enable", room.optBoolean("enable"))
                .put("is_doctor_in", in).put("ts", room.optLong("ts"));
        if (member != null) {
            r.put("member_pk", member.optLong("pk")).put("nickname", member.optString("nickname"))
                    .put("is_top", member.optBoolean("is_top")).put("top_ts", member.optLong("top_ts"))
                    .put("is_no_disturb", member.optBoolean("is_no_disturb"))
                    .put("status", member.optString("status")).put("ts", Math.max(room.optLong("ts"), member.optLong("ts")));
        }
        return r;
    }

    public static JSONObject ack(Store db, long doctorPk) throws JSONException {
        JSONObject ack = db.first("acks", "doctor_pk", doctorPk);
        return ack != null ? ack : db.insert("acks", new JSONObject().put("doctor_pk", doctorPk).put("last_pk", 0));
    }

    /** Whether the message reaches the doctor: sent to them, or in a room they are in, by another member. */
    static boolean isFor(Store db, JSONObject m, long doctorPk) {
        if (m.has("room_pk")) {
            JSONObject member = member(db, m.optLong("room_pk"), "doc_" + doctorPk);
            return member != null && "JIN".equals(member.optString("status"))
                    && !m.optString("actual_sender").equals("grm_" + member.optLong("pk"));
        }
        return m.optString("to_user").equals("doc_" + doctorPk);
    }

    /** The message as a client reads it; a group message comes from its room ("grp_<pk>"). */
    static JSONObject out(JSONObject m, long doctorPk) throws JSONException {
        JSONObject o = new JSONObject(m.toString());
        if (m.has("room_pk")) {
            o.put("from_user", "grp_" + m.optLong("room_pk"));
            o.put("to_user", doctorPk == 0 ? "" : "doc_" + doctorPk);
        }
        return o;
    }

    /** Stores a message with the next pk, its mpk and the current time. */
    public static JSONObject newMessage(Store db, JSONObject m) throws JSONException {
        m = db.insert("messages", m);
        m.put("mpk", "msg_" + m.optLong("pk"));
        if (!m.has("ts")) {
            m.put("ts", Store.now());
        }
        return m;
    }

    /** The number in "msg_12", "grp_3", "doc_5"; 0 for anything else. */
    static long pkOf(String name) {
        int i = name == null ? -1 : name.lastIndexOf('_');
        try {
            return i < 0 ? 0 : Long.parseLong(name.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
