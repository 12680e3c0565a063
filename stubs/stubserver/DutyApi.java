/*
 * Part of the API server stand-in (see StubServer): duty room and Q\&A (the ask host is served under ask/).
 *
 * Tables: "duty_plans" (pk, start_time and end_time "HH:mm": the shifts of every day),
 * "duty_turns" (pk, doctor_pk, plan_pk, year, month, day, start_ts, end_ts, on_duty, on_ts,
 * working_secs: a booked shift), "duty_entries" (doctor_pk, ts), "duty_settings" (doctor_pk,
 * is_notice), "duty_questions" (pk, description, reward_amount, expired_ts, patient_pk,
 * patient_real_name, call_name, header_pic, patient_sex, patient_age, ts, doctor_pk of the doctor who
 * grabbed it or 0, grab_ts), "duty_messages" (pk, question_pk, from_type PAT/DOC, from_id, type,
 * text, ts, status: 2 sent, 4 delivered, 8 read).
 * Ask host: "ask_questions" (pk = id, content, real_name, header_pic, create_time, amount, status
 * open/closed/correct, pics [], assigned [doctor pks]), "ask_answers" (pk = id, question_id,
 * doctor_pk, content, real_name, header_pic, create_time, status). Its answers are
 * {"status":200,"data":{...}}; kkid and user_token must be the doctor's, else status 401.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DutyApi {
    static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /** How long the duty room keeps a question before the app reloads the list, in seconds. */
    static final int QUESTION_CLOSED_SEC = 600;

    static void register(final StubServer s) {
        final Store db = s.store;

        // The room is open today from the first shift's start to the last shift's end; the
        // doctor's own shift is the one going on now, else the next one today.
        s.route("GET", "doctors/(\\d+)/duty_office/status/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                Calendar today = Calendar.getInstance();
                long start = 0;
                long end = 0;
                StringBuilder rule = new StringBuilder("值班时间：");
                for (JSONObject plan : plans(db)) {
                    long[] ts = shift(plan, today);
                    start = start == 0 ? ts[0] : Math.min(start, ts[0]);
                    end = Math.max(end, ts[1]);
                    rule.append(plan.optString("start_time")).append("-").append(plan.optString("end_time")).append(" ");
                }
                rule.append("。值班时可以抢答病人的问题，抢到后请及时回答。");
                long now = Store.now();
                JSONObject turn = currentTurn(db, me);
                JSONObject next = null;
                for (JSONObject t : turns(db, me)) {
                    if (turn == null && t.optLong("start_ts") > now && isDay(t, today)
                            && (next == null || t.optLong("start_ts") < next.optLong("start_ts"))) {
                        next = t;
                    }
                }
                JSONObject shown = turn != null ? turn : next;
                return new JSONObject().put("start_ts", start).put("end_ts", end)
                        .put("is_open", start < now && now < end).put("is_booking", !turns(db, me).isEmpty())
                        .put("is_enable", turn != null).put("is_on_duty", turn != null && turn.optBoolean("on_duty"))
                        .put("duty_turn_pk", shown == null ? 0 : shown.optLong("pk"))
                        .put("booking_start_ts", shown == null ? 0 : shown.optLong("start_ts"))
                        .put("booking_end_ts", shown == null ? 0 : shown.optLong("end_ts"))
                        .put("rule_description", rule.toString()).put("question_closed_sec", QUESTION_CLOSED_SEC)
                        .put("has_new_message", hasNew(db, me));
            }
        });

        // The shifts of the next seven days, with this doctor's bookings.
        s.route("GET", "duty_office/plans/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                List<JSONObject> days = new ArrayList<JSONObject>();
                Calendar day = Calendar.getInstance();
                for (int i = 0; i < 7; i++) {
                    JSONArray plans = new JSONArray();
                    for (JSONObject plan : plans(db)) {
                        JSONObject turn = booking(db, me, plan.optLong("pk"), day);
                        plans.put(new JSONObject().put("pk", plan.optLong("pk"))
                                .put("start_time", plan.optString("start_time")).put("end_time", plan.optString("end_time"))
                                .put("is_booking", turn != null).put("turn_id", turn == null ? 0 : turn.optLong("pk")));
                    }
                    days.add(new JSONObject().put("year", day.get(Calendar.YEAR)).put("month", day.get(Calendar.MONTH) + 1)
                            .put("day", day.get(Calendar.DAY_OF_MONTH)).put("week", WEEK[day.get(Calendar.DAY_OF_WEEK) - 1])
                            .put("plans", plans));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                return StubServer.list(days);
            }
        });

        s.route("POST", "doctors/(\\d+)/duty_office/book/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject plan = db.row("duty_plans", req.longParam("plan_pk", 0), "没有这个值班时段");
                Calendar day = Calendar.getInstance();
                day.set((int) req.longParam("year", 0), (int) req.longParam("month", 0) - 1, (int) req.longParam("day", 0));
                long[] ts = shift(plan, day);
                if (ts[1] <= Store.now()) {
                    throw new StubServer.ApiError(400, 400, "该时段已结束，不能预约");
                }
                if (booking(db, me, plan.optLong("pk"), day) != null) {
                    throw new StubServer.ApiError(400, 400, "您已预约了这个时段");
                }
                JSONObject turn = db.insert("duty_turns", new JSONObject().put("doctor_pk", me).put("plan_pk", plan.optLong("pk"))
                        .put("year", day.get(Calendar.YEAR)).put("month", day.get(Calendar.MONTH) + 1)
                        .put("day", day.get(Calendar.DAY_OF_MONTH)).put("start_ts", ts[0]).put("end_ts", ts[1])
                        .put("on_duty", false).put("on_ts", 0).put("working_secs", 0));
                return new JSONObject().put("pk", turn.optLong("pk"));
            }
        });

        s.route("POST", "doctors/(\\d+)/duty_office/(\\d+)/cancel/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject turn = turn(db, req.id(1), req.id(2));
                if (turn.optBoolean("on_duty")) {
                    throw new StubServer.ApiError(400, 400, "值班中不能取消预约");
                }
                db.delete("duty_turns", turn.optLong("pk"));
                return new JSONObject();
            }
        });

        s.route("POST", "doctors/(\\d+)/duty_office/enter/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.insert("duty_entries", new JSONObject().put("doctor_pk", AccountApi.doctor(db, req.id(1)).optLong("pk"))
                        .put("ts", Store.now()));
                return new JSONObject();
            }
        });

        s.route("POST", "doctors/(\\d+)/duty_office/(\\d+)/on_work/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject turn = turn(db, req.id(1), req.id(2));
                long now = Store.now();
                if (now < turn.optLong("start_ts") || now >= turn.optLong("end_ts")) {
                    throw new StubServer.ApiError(400, 400, "现在不是您预约的值班时间");
                }
                if (!turn.optBoolean("on_duty")) {
                    turn.put("on_duty", true).put("on_ts", now);
                }
                return new JSONObject();
            }
        });

        // Going off duty answers the bill of this shift: minutes on duty, questions grabbed and
        // the income of their rewards (ten to an apple).
        s.route("POST", "doctors/(\\d+)/duty_office/(\\d+)/off_work/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject turn = turn(db, req.id(1), req.id(2));
                if (!turn.optBoolean("on_duty")) {
                    throw new StubServer.ApiError(400, 400, "您不在值班中");
                }
                long now = Store.now();
                turn.put("on_duty", false).put("working_secs", turn.optLong("working_secs") + now - turn.optLong("on_ts"));
                int questions = 0;
                int income = 0;
                for (JSONObject q : db.where("duty_questions", "doctor_pk", req.id(1))) {
                    if (q.optLong("grab_ts") >= turn.optLong("start_ts") && q.optLong("grab_ts") <= now) {
                        questions++;
                        income += q.optInt("reward_amount") * 10;
                    }
                }
                return new JSONObject().put("working_time", turn.optLong("working_secs") / 60)
                        .put("questions_num", questions).put("income", income);
            }
        });

        s.route("GET", "doctors/(\\d+)/duty_office/settings/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("is_notice", settings(db, AccountApi.doctor(db, req.id(1)).optLong("pk")).optBoolean("is_notice"));
            }
        });

        s.route("POST", "doctors/(\\d+)/duty_office/settings/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject row = settings(db, AccountApi.doctor(db, req.id(1)).optLong("pk"));
                row.put("is_notice", req.boolParam("is_notice"));
                return new JSONObject().put("is_notice", row.optBoolean("is_notice"));
            }
        });

        // The latest message of the questions this doctor grabbed.
        s.route("GET", "doctors/(\\d+)/duty_office/messages/latest/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject latest = null;
                for (JSONObject q : db.where("duty_questions", "doctor_pk", me)) {
                    for (JSONObject m : db.where("duty_messages", "question_pk", q.optLong("pk"))) {
                        if (latest == null || m.optLong("pk") > latest.optLong("pk")) {
                            latest = m;
                        }
                    }
                }
                return new JSONObject().put("text", latest == null ? "" : latest.optString("text"))
                        .put("ts", latest == null ? 0 : latest.optLong("ts")).put("has_new", hasNew(db, me));
            }
        });

        // Questions nobody has grabbed yet, newer than after_ts, the newest page_size of them.
        s.route("GET", "duty_office/questions/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                long after = req.longParam("after_ts", 0);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                long latest = after;
                for (JSONObject q : db.all("duty_questions")) {
                    if (q.optLong("doctor_pk") == 0 && q.optLong("ts") > after) {
                        rows.add(question(db, q));
                        latest = Math.max(latest, q.optLong("ts"));
                    }
                }
                int size = (int) req.longParam("page_size", 0);
                if (size > 0 && rows.size() > size) {
                    rows = rows.subList(rows.size() - size, rows.size());
                }
                JSONObject page = StubServer.list(rows);
                page.getJSONObject("meta").put("after_ts", latest);
                return page;
            }
        });

        // 4006: only a verified doctor may grab; 4005: only in a booked shift; 4007: gone.
        s.route("POST", "duty_office/questions/(\\d+)/grab/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject q = db.get("duty_questions", req.id(1));
                String status = me.optString("account_status");
                if (!"VRF".equals(status) && !"LNK".equals(status)) {
                    throw new StubServer.ApiError(400, 4006, "认证通过后才能抢答问题");
                }
                if (currentTurn(db, me.optLong("pk")) == null) {
                    throw new StubServer.ApiError(400, 4005, "预约值班后才能抢答问题");
                }
                if (q == null || (q.optLong("doctor_pk") != 0 && q.optLong("doctor_pk") != me.optLong("pk"))) {
                    throw new StubServer.ApiError(400, 4007, "问题已被其他医生抢走了");
                }
                if (q.optLong("doctor_pk") == 0) {
                    q.put("doctor_pk", me.optLong("pk")).put("grab_ts", Store.now());
                }
                return new JSONObject();
            }
        });

        s.route("GET", "duty_office/questions/(\\d+)/check_grab_status/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject q = question(db, req.id(1));
                long by = q.optLong("doctor_pk");
                return new JSONObject().put("status", by == 0 ? "WAT" : by == req.longParam("doctor_pk", 0) ? "SUC" : "FAL");
            }
        });

        // Grabbed questions some doctor answered, newest first, older than before_pk.
        s.route("GET", "duty_office/history_questions/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                long before = req.longParam("before_pk", Long.MAX_VALUE);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject q : db.all("duty_questions")) {
                    if (q.optLong("doctor_pk") != 0 && q.optLong("pk") < before && answered(db, q)) {
                        JSONObject doctor = db.get("doctors", q.optLong("doctor_pk"));
                        rows.add(question(db, q).put("patient_pk", q.optLong("patient_pk"))
                                .put("doctor_name", doctor == null ? "" : doctor.optString("doctor_name")));
                    }
                }
                Collections.reverse(rows);
                return StubServer.page(rows, 1, (int) req.longParam("page_size", 20));
            }
        });

        // Who grabbed what lately.
        s.route("GET", "duty_office/news/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                List<JSONObject> grabbed = db.where("duty_questions", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject q) {
                        return q.optLong("doctor_pk") != 0;
                    }
                });
                Collections.sort(grabbed, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.optLong("grab_ts"), a.optLong("grab_ts"));
                    }
                });
                List<JSONObject> news = new ArrayList<JSONObject>();
                for (JSONObject q : grabbed.subList(0, Math.min(10, grabbed.size()))) {
                    JSONObject doctor = db.get("doctors", q.optLong("doctor_pk"));
                    news.add(new JSONObject().put("header_pic", doctor == null ? "" : doctor.optString("doctor_pic_url"))
                            .put("content", (doctor == null ? "" : doctor.optString("doctor_name")) + "医生抢到了一个问题"));
                }
                return StubServer.list(news);
            }
        });

        // The questions this doctor grabbed, newest first.
        s.route("GET", "doctors/(\\d+)/duty_office/questions/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject q : db.where("duty_questions", "doctor_pk", me)) {
                    rows.add(question(db, q));
                }
                Collections.reverse(rows);
                return StubServer.list(rows);
            }
        });

        s.route("GET", "doctors/(\\d+)/duty_office/questions/(\\d+)/messages/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                grabbed(db, req.id(1), req.id(2));
                return StubServer.list(db.where("duty_messages", "question_pk", req.id(2)));
            }
        });

        s.route("POST", "duty_office/questions/(\\d+)/messages/addtext/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long me = req.longParam("doctor_pk", 0);
                grabbed(db, me, req.id(1));
                JSONObject m = db.insert("duty_messages", new JSONObject().put("question_pk", req.id(1))
                        .put("from_type", "DOC").put("from_id", me).put("type", "TXT")
                        .put("text", req.require("text").trim()).put("ts", Store.now()).put("status", 2));
                return new JSONObject().put("pk", m.optLong("pk")).put("ts", m.optLong("ts"));
            }
        });

        StubServer.Handler ack = new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                question(db, req.id(1));
                int status = req.path.endsWith("/read/") ? 8 : 4;
                JSONArray ids = new JSONArray(req.has("id_list") ? req.param("id_list") : "[]");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject m = db.get("duty_messages", ids.optLong(i));
                    if (m != null && m.optLong("question_pk") == req.id(1) && "PAT".equals(m.optString("from_type"))) {
                        m.put("status", Math.max(status, m.optInt("status")));
                    }
                }
                return new JSONObject();
            }
        };
        s.route("POST", "duty_office/questions/(\\d+)/messages/ack/", ack);
        s.route("POST", "duty_office/questions/(\\d+)/messages/ack/read/", ack);

        registerAsk(s);
    }

    static List<JSONObject> plans(Store db) {
        List<JSONObject> plans = db.all("duty_plans");
        Collections.sort(plans, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("start_time").compareTo(b.optString("start_time"));
            }
        });
        return plans;
    }

    /** The start and end (seconds) of a shift on a day. */
    static long[] shift(JSONObject plan, Calendar day) {
        return new long[]{at(day, plan.optString("start_time")), at(day, plan.optString("end_time"))};
    }

    static long at(Calendar day, String time) {
        try {
            Calendar c = (Calendar) day.clone();
            Calendar t = Calendar.getInstance();
            t.setTime(new SimpleDateFormat("HH:mm").parse(time));
            c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    static boolean isDay(JSONObject turn, Calendar day) {
        return turn.optInt("year") == day.get(Calendar.YEAR) && turn.optInt("month") == day.get(Calendar.MONTH) + 1
                && turn.optInt("day") == day.get(Calendar.DAY_OF_MONTH);
    }

    static List<JSONObject> turns(Store db, long doctorPk) {
        return db.where("duty_turns", "doctor_pk", doctorPk);
    }

    static JSONObject booking(Store db, long doctorPk, long planPk, Calendar day) {
        for (JSONObject t : turns(db, doctorPk)) {
            if (t.optLong("plan_pk") == planPk && isDay(t, day)) {
                return t;
            }
        }
        return null;
    }

    /** The doctor's booked shift going on now, or null. */
    static JSONObject currentTurn(Store db, long doctorPk) {
        long now = Store.now();
        for (JSONObject t : turns(db, doctorPk)) {
            if (t.optLong("start_ts") <= now && now < t.optLong("end_ts")) {
                return t;
            }
        }
        return null;
    }

    static JSONObject turn(Store db, long doctorPk, long pk) throws StubServer.ApiError {
        AccountApi.doctor(db, doctorPk);
        return db.own("duty_turns", pk, doctorPk, "没有这个值班预约");
    }

    static JSONObject settings(Store db, long doctorPk) throws JSONException {
        JSONObject row = db.first("duty_settings", "doctor_pk", doctorPk);
        return row != null ? row : db.insert("duty_settings", new JSONObject().put("doctor_pk", doctorPk).put("is_notice", false));
    }

    static JSONObject question(Store db, long pk) throws StubServer.ApiError {
        return db.row("duty_questions", pk, "没有这个问题");
    }

    /** A question this doctor grabbed (403 otherwise). */
    static JSONObject grabbed(Store db, long doctorPk, long pk) throws StubServer.ApiError {
        JSONObject q = question(db, pk);
        if (q.optLong("doctor_pk") != doctorPk) {
            throw new StubServer.ApiError(403, 403, "这个问题不是您抢到的");
        }
        return q;
    }

    static boolean answered(Store db, JSONObject q) {
        for (JSONObject m : db.where("duty_messages", "question_pk", q.optLong("pk"))) {
            if ("DOC".equals(m.optString("from_type"))) {
                return true;
            }
        }
        return false;
    }

    static boolean hasNew(Store db, long doctorPk) {
        for (JSONObject q : db.where("duty_questions", "doctor_pk", doctorPk)) {
            if (unread(db, q) > 0) {
                return true;
            }
        }
        return false;
    }

    static int unread(Store db, JSONObject q) {
        int n = 0;
        for (JSONObject m : db.where("duty_messages", "question_pk", q.optLong("pk"))) {
            if ("PAT".equals(m.optString("from_type")) && m.optInt("status") < 8) {
                n++;
            }
        }
        return n;
    }

    /** A question as the lists show it: WAT until its doctor answers, then NML. */
    static JSONObject question(Store db, JSONObject q) throws JSONException {
        long last = q.optLong("ts");
        for (JSONObject m : db.where("duty_messages", "question_pk", q.optLong("pk"))) {
            last = Math.max(last, m.optLong("ts"));
        }
        boolean waits = q.optLong("doctor_pk") != 0 && !answered(db, q);
        return new JSONObject().put("pk", q.optLong("pk")).put("description", q.optString("description"))
                .put("reward_amount", q.optInt("reward_amount")).put("expired_ts", q.optLong("expired_ts"))
                .put("patient_real_name", q.optString("patient_real_name")).put("call_name", q.optString("call_name"))
                .put("header_pic", q.optString("header_pic")).put("patient_sex", q.optString("patient_sex"))
                .put("patient_age", q.optString("patient_age")).put("has_new", unread(db, q) > 0)
                .put("status", waits ? "WAT" : "NML").put("status_desc", waits ? "待回答" : "")
                .put("ts", q.optLong("ts")).put("last_ts", last);
    }

    /** The ask host: the questions assigned to a doctor, one with its answers, and answering. */
    static void registerAsk(final StubServer s) {
        final Store db = s.store;

        s.route("POST", "ask/qa/(\\d+)/assign_list", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = askDoctor(db, req);
                if (me == null) {
                    return refused();
                }
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject q : db.all("ask_questions")) {
                    if (assigned(q, me.optLong("pk"))) {
                        rows.add(askQuestion(db, q, me.optLong("pk")));
                    }
                }
                Collections.reverse(rows);
                JSONObject page = StubServer.page(rows, (int) req.longParam("page_num", 1), (int) req.longParam("page_size", 10));
                return ok(new JSONObject().put("list", page.getJSONArray("objects"))
                        .put("is_next_page", page.getJSONObject("meta").getBoolean("has_next_page")));
            }
        });

        s.route("POST", "ask/qa/(\\d+)/view/(\\d+)", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = askDoctor(db, req);
                if (me == null) {
                    return refused();
                }
                JSONObject q = db.get("ask_questions", req.id(2));
                if (q == null || !assigned(q, me.optLong("pk"))) {
                    return new JSONObject().put("status", 404).put("msg", "没有这个问题");
                }
                JSONArray answers = new JSONArray();
                for (JSONObject a : db.where("ask_answers", "question_id", q.optLong("pk"))) {
                    answers.put(answer(a));
                }
                return ok(new JSONObject().put("question", askQuestion(db, q, me.optLong("pk"))).put("answers", answers));
            }
        });

        // One answer per doctor, to an open question.
        s.route("POST", "ask/qa/(\\d+)/answer/(\\d+)", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = askDoctor(db, req);
                if (me == null) {
                    return refused();
                }
                JSONObject q = db.get("ask_questions", req.id(2));
                if (q == null || !assigned(q, me.optLong("pk"))) {
                    return new JSONObject().put("status", 404).put("msg", "没有这个问题");
                }
                if (!"open".equals(q.optString("status")) || askQuestion(db, q, me.optLong("pk")).optBoolean("is_answer")
                        || req.param("content").trim().isEmpty()) {
                    return new JSONObject().put("status", 400).put("msg", "问题已关闭或已回答");
                }
                JSONObject a = db.insert("ask_answers", new JSONObject().put("question_id", q.optLong("pk"))
                        .put("doctor_pk", me.optLong("pk")).put("content", req.param("content").trim())
                        .put("real_name", me.optString("doctor_name")).put("header_pic", me.optString("doctor_pic_url"))
                        .put("create_time", Store.now()).put("status", "open"));
                return ok(answer(a));
            }
        });
    }

    /** The doctor of the path, when kkid and user_token are theirs; null otherwise. */
    static JSONObject askDoctor(Store db, StubServer.Req req) throws StubServer.ApiError {
        JSONObject me = AccountApi.doctor(db, req.id(1));
        boolean own = !me.optString("user_token").isEmpty() && me.optString("kkid").equals(req.param("kkid"))
                && me.optString("user_token").equals(req.param("user_token"));
        return own ? me : null;
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 200).put("data", data);
    }

    static JSONObject refused() throws JSONException {
        return new JSONObject().put("status", 401).put("msg", "登录已过期，请重新登录");
    }

    static boolean assigned(JSONObject q, long doctorPk) {
        JSONArray to = q.optJSONArray("assigned");
        for (int i = 0; to != null && i < to.length(); i++) {
            if (to.optLong(i) == doctorPk) {
                return true;
            }
        }
        return false;
    }

    static JSONObject askQuestion(Store db, JSONObject q, long doctorPk) throws JSONException {
        List<JSONObject> answers = db.where("ask_answers", "question_id", q.optLong("pk"));
        boolean mine = false;
        for (JSONObject a : answers) {
            mine |= a.optLong("doctor_pk") == doctorPk;
        }
        return new JSONObject().put("id", q.optLong("pk")).put("content", q.optString("content"))
                .put("real_name", q.optString("real_name")).put("header_pic", q.optString("header_pic"))
                .put("create_time", q.optLong("create_time")).put("amount", q.optInt("amount"))
                .put("answer_num", answers.size()).put("status", q.optString("status", "open"))
                .put("is_answer", mine).put("pics", q.has("pics") ? q.getJSONArray("pics") : new JSONArray());
    }

    static JSONObject answer(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.optLong("pk")).put("content", a.optString("content"))
                .put("real_name", a.optString("real_name")).put("header_pic", a.optString("header_pic"))
                .put("create_time", a.optLong("create_time")).put("status", a.optString("status"));
    }
}
