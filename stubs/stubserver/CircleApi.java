/*
 * Part of the API server stand-in (see StubServer): doctor circle, finding doctors and endorsements.
 *
 * Other doctors are rows of "doctors" (AccountApi.newDoctor): doctor_name, title_med, hospital,
 * department, doctor_pic_url, hospital_pk / department_pk, university_pk / enrollment_year (set by
 * POST education), phone_num (a doctor who never signed up has none: "not registered").
 * Tables: "endorsements" (from_pk endorsed to_pk, ts), "universities" (province_pk, name, badge;
 * the provinces are AccountApi's), "leaderboards" (title, ts), "leaderboard_scores" (leaderboard_pk,
 * doctor_pk, score, ts), "honor_roll" (doctor_pk, category FAM/HOT, pic, ts), "honor_roll_info"
 * (category, description, pic: the honour roll's door picture), "header_pics" (uploaded avatars:
 * doctor_pk, name, mime, size). A colleague's articles are ArticleApi's "broadcasts";
 * doctor-to-doctor chats are the "messages" rows of ChatApi between "doc_<pk>" users.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CircleApi {
    /** Possible friends per batch ("change another batch" pages through them). */
    static final int FRIENDS_PAGE = 5;
    static final int SCHOOLMATES_PAGE = 20;

    static void register(final StubServer s) {
        final Store db = s.store;
        final String site = "http://127.0.0.1:" + s.port() + "/";

        // The circle home: each board's leader, my latest endorsers, the first batch of possible
        // friends, whether my education is filled in, and the honour roll's door picture.
        s.route("POST", "doctors/(\\d+)/doctor_circle/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                JSONArray leaders = new JSONArray();
                for (JSONObject board : db.all("leaderboards")) {
                    List<JSONObject> ranked = ranking(db, board.optLong("pk"));
                    if (!ranked.isEmpty()) {
                        JSONObject top = db.get("doctors", ranked.get(0).optLong("doctor_pk"));
                        leaders.put(new JSONObject().put("leaderboard_pk", board.optLong("pk"))
                                .put("title", board.optString("title")).put("pos", 1)
                                .put("doctor_pk", top.optLong("pk")).put("name", top.optString("doctor_name"))
                                .put("hospital", top.optString("hospital")).put("department", top.optString("department"))
                                .put("header_pic_url", top.optString("doctor_pic_url")));
                    }
                }
                JSONArray recent = new JSONArray(cardList(db, me, endorsementsOf(db, me, true)));
                List<JSONObject> friends = possibleFriends(db, me);
                JSONObject out = new JSONObject().put("leaderboards", leaders).put("recent_endorsers", recent)
                        .put("possible_friends", new JSONArray(friends.subList(0, Math.min(FRIENDS_PAGE, friends.size()))))
                        .put("possible_friends_has_next_page", friends.size() > FRIENDS_PAGE)
                        .put("is_graduate_school_complete", me.optLong("university_pk") > 0);
                JSONObject door = db.first("honor_roll_info", "category", "FAM");
                if (door != null) {
                    out.put("honor_roll", new JSONObject().put("pic", door.optString("pic")));
                }
                return out;
            }
        });

        // Another batch of possible friends; after the last batch next_page goes back to the first.
        s.route("GET", "doctors/(\\d+)/doctor_circle/possible_friends/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                List<JSONObject> friends = possibleFriends(db, me);
                int page = (int) req.longParam("page", 1);
                JSONObject out = StubServer.page(friends, page, FRIENDS_PAGE);
                out.getJSONObject("meta").put("next_page", page * FRIENDS_PAGE < friends.size() ? page + 1 : 1);
                return out;
            }
        });

        // Endorses a doctor (again: no change); answers the pair's status and whether they signed up.
        s.route("POST", "doctors/(\\d+)/doctor_friendship/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                JSONObject other = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                if (me == other) {
                    throw new StubServer.ApiError(400, 400, "You cannot endorse yourself");
                }
                if (endorsed(db, me, other) == null) {
                    db.insert("endorsements", new JSONObject().put("from_pk", me.optLong("pk"))
                            .put("to_pk", other.optLong("pk")).put("ts", Store.now()));
                }
                return new JSONObject().put("endorse_status", status(db, me, other))
                        .put("is_registered", registered(other));
            }
        });

        // Who endorsed the doctor / whom the doctor endorsed, each with its status for the observer.
        s.route("GET", "doctors/(\\d+)/doctor_friendship/(endorsers|endorsings)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONObject viewer = req.has("observe_doctor_id")
                        ? AccountApi.doctor(db, req.longParam("observe_doctor_id", 0)) : doctor;
                return cards(db, viewer, endorsementsOf(db, doctor, "endorsers".equals(req.group(2))));
            }
        });

        // A doctor's profile as another doctor sees it.
        s.route("GET", "doctorsfordoctor/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject viewer = AccountApi.doctor(db, req.id(1));
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                List<JSONObject> articles = articles(db, site, doctor.optLong("pk"));
                return card(db, viewer, doctor).put("is_registered", registered(doctor))
                        .put("endorsers", new JSONArray(cardList(db, viewer, endorsementsOf(db, doctor, true))))
                        .put("endorsings", new JSONArray(cardList(db, viewer, endorsementsOf(db, doctor, false))))
                        .put("article_count", articles.size())
                        .put("articles", new JSONArray(articles.subList(0, Math.min(5, articles.size()))))
                        .put("doctor_point_level", doctor.optInt("doctor_point_level"));
            }
        });

        // Doctors by (part of) their name, or by hospital and department.
        s.route("GET", "doctors/(\\d+)/matchdoctor/", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                final JSONObject me = AccountApi.doctor(db, req.id(1));
                final String name = req.param("doctor_name").trim();
                if (name.isEmpty() && !req.has("hospital_id")) {
                    throw new StubServer.ApiError(400, 400, "missing doctor_name");
                }
                return cards(db, me, db.where("doctors", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject d) {
                        if (d == me) {
                            return false;
                        }
                        return !name.isEmpty() ? d.optString("doctor_name").contains(name)
                                : d.optLong("hospital_pk") == req.longParam("hospital_id", -1)
                                        && d.optLong("department_pk") == req.longParam("department_id", -1);
                    }
                }));
            }
        });

        // The doctors among the uploaded phone contacts (a JSON array of {name, phone_num}).
        s.route("POST", "doctors/(\\d+)/matchdoctor/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final JSONObject me = AccountApi.doctor(db, req.id(1));
                if (req.files.isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "missing contacts file");
                }
                JSONArray contacts = new JSONArray(new String(req.files.get(0).data, java.nio.charset.StandardCharsets.UTF_8));
                final List<String> phones = new ArrayList<String>();
                for (int i = 0; i < contacts.length(); i++) {
                    phones.add(contacts.getJSONObject(i).optString("phone_num").trim());
                }
                return cards(db, me, db.where("doctors", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject d) {
                        return d != me && phones.contains(d.optString("phone_num"));
                    }
                }));
            }
        });

        // Doctors of my university, those of my enrollment year first, and my school.
        s.route("GET", "doctors/(\\d+)/schoolmate/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final JSONObject me = AccountApi.doctor(db, req.id(1));
                final long university = me.optLong("university_pk");
                List<JSONObject> mates = university == 0 ? new ArrayList<JSONObject>()
                        : db.where("doctors", new Store.Filter() {
                            @Override
                            public boolean accept(JSONObject d) {
                                return d != me && d.optLong("university_pk") == university;
                            }
                        });
                Collections.sort(mates, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Boolean.compare(!sameYear(a), !sameYear(b));
                    }

                    boolean sameYear(JSONObject d) {
                        return d.optInt("enrollment_year") == me.optInt("enrollment_year");
                    }
                });
                JSONObject page = StubServer.page(cardList(db, me, mates), (int) req.longParam("page", 1), SCHOOLMATES_PAGE);
                JSONObject school = db.get("universities", university);
                return new JSONObject().put("schoolmates", page.get("objects")).put("meta", page.get("meta"))
                        .put("university_pk", university)
                        .put("university_name", school == null ? "" : school.optString("name"))
                        .put("school_badge", school == null ? "" : school.optString("badge"))
                        .put("enrollment_year", me.optInt("enrollment_year"));
            }
        });

        s.route("POST", "doctors/(\\d+)/education/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                JSONObject school = db.row("universities", req.longParam("university_pk", 0), "No such university");
                long year = req.longParam("enrollment_year", 0);
                if (year <= 0) {
                    throw new StubServer.ApiError(400, 400, "missing enrollment_year");
                }
                me.put("university_pk", school.optLong("pk")).put("enrollment_year", year).put("ts", Store.now());
                return new JSONObject().put("university_pk", school.optLong("pk")).put("enrollment_year", year);
            }
        });

        s.route("GET", "provinces/(\\d+)/universities/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.row("provinces", req.id(1), "No such province");
                return StubServer.list(db.where("universities", "province_pk", req.id(1)));
            }
        });

        // The doctors I chat with, those new or changed after afterts.
        s.route("GET", "doctors/(\\d+)/doctor_circle/chat_friends/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                String myUser = "doc_" + me.optLong("pk");
                long since = req.longParam("afterts", 0);
                List<Long> seen = new ArrayList<Long>();
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject m : db.all("messages")) {
                    String other = myUser.equals(m.optString("from_user")) ? m.optString("to_user")
                            : myUser.equals(m.optString("to_user")) ? m.optString("from_user") : "";
                    if (!other.startsWith("doc_") || other.equals(myUser)) {
                        continue;
                    }
                    JSONObject friend = db.get("doctors", Long.parseLong(other.substring(4)));
                    if (friend != null && !seen.contains(friend.optLong("pk"))
                            && (m.optLong("ts") > since || friend.optLong("ts") > since)) {
                        seen.add(friend.optLong("pk"));
                        rows.add(card(db, me, friend));
                    }
                }
                return StubServer.list(rows);
            }
        });

        // The leader boards (or the one named by id), ranks start_pos.. of each; {} when nothing
        // changed since last_fetch_time.
        s.route("GET", "doctors/(\\d+)/leaderboards/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                long lastFetch = req.longParam("last_fetch_time", -1);
                if (lastFetch >= 0 && AccountApi.lastTs(db.all("leaderboard_scores")) <= lastFetch
                        && AccountApi.lastTs(db.all("leaderboards")) <= lastFetch) {
                    return new JSONObject();
                }
                int start = (int) Math.max(1, req.longParam("start_pos", 1));
                int size = (int) req.longParam("page_size", 20);
                JSONArray boards = new JSONArray();
                for (JSONObject board : db.all("leaderboards")) {
                    if (req.has("id") && board.optLong("pk") != req.longParam("id", 0)) {
                        continue;
                    }
                    List<JSONObject> ranked = ranking(db, board.optLong("pk"));
                    JSONArray content = new JSONArray();
                    int myPos = 0;
                    for (int i = 0; i < ranked.size(); i++) {
                        JSONObject d = db.get("doctors", ranked.get(i).optLong("doctor_pk"));
                        if (d == me) {
                            myPos = i + 1;
                        }
                        if (i + 1 >= start && i + 1 < start + size) {
                            content.put(new JSONObject().put("pk", d.optLong("pk")).put("pos", i + 1)
                                    .put("name", d.optString("doctor_name")).put("header_pic", d.optString("doctor_pic_url"))
                                    .put("hospital", d.optString("hospital")).put("department", d.optString("department"))
                                    .put("title_med", d.optString("title_med")).put("total_score", ranked.get(i).optInt("score")));
                        }
                    }
                    boards.put(new JSONObject().put("pk", board.optLong("pk")).put("title", board.optString("title"))
                            .put("my_pos", myPos).put("length", ranked.size()).put("content", content));
                }
                return new JSONObject().put("leaderboards", boards).put("last_fetch_time", String.valueOf(Store.now()));
            }
        });

        // A new avatar (the rank card's "change avatar"): kept in "header_pics", and the doctor's
        // picture URL points at it.
        s.route("POST", "doctors/(\\d+)/uploadheaderpic/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject me = AccountApi.doctor(db, req.id(1));
                if (req.files.isEmpty() || req.files.get(0).data.length == 0) {
                    throw new StubServer.ApiError(400, 400, "No picture was sent");
                }
                StubServer.Part file = req.files.get(0);
                JSONObject pic = db.insert("header_pics", new JSONObject().put("doctor_pk", me.optLong("pk"))
                        .put("name", file.filename).put("mime", file.mime).put("size", file.data.length).put("ts", Store.now()));
                me.put("doctor_pic_url", s.keep("header_pics/", file)).put("ts", Store.now());
                return new JSONObject().put("doctor_pic_url", me.optString("doctor_pic_url"));
            }
        });

        // The honour roll of a category (FAM famous, HOT hot), newest first, offset.. page_size.
        s.route("GET", "doctors/(\\d+)/honor_roll/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final JSONObject me = AccountApi.doctor(db, req.id(1));
                String category = req.require("category");
                List<JSONObject> rows = db.where("honor_roll", "category", category);
                Collections.reverse(rows);
                int offset = (int) req.longParam("offset", 0);
                int size = (int) req.longParam("page_size", 20);
                JSONArray objects = new JSONArray();
                for (JSONObject row : rows.subList(Math.min(offset, rows.size()), Math.min(offset + size, rows.size()))) {
                    JSONObject d = db.get("doctors", row.optLong("doctor_pk"));
                    objects.put(new JSONObject().put("pk", d.optLong("pk")).put("display_name", d.optString("doctor_name"))
                            .put("title_med", d.optString("title_med")).put("hospital", d.optString("hospital"))
                            .put("department", d.optString("department"))
                            .put("auth_pic", row.optString("pic", d.optString("doctor_pic_url"))).put("ts", row.optLong("ts")));
                }
                JSONObject info = db.first("honor_roll_info", "category", category);
                JSONObject meta = new JSONObject().put("description", info == null ? "" : info.optString("description"))
                        .put("is_famous", onRoll(db, me, "FAM")).put("is_hot", onRoll(db, me, "HOT"))
                        .put("has_next_page", offset + size < rows.size());
                return new JSONObject().put("objects", objects).put("meta", meta);
            }
        });
    }

    /** The endorsement from one doctor to the other, or null. */
    static JSONObject endorsed(Store db, final JSONObject from, final JSONObject to) {
        return db.first("endorsements", new Store.Filter() {
            @Override
            public boolean accept(JSONObject e) {
                return e.optLong("from_pk") == from.optLong("pk") && e.optLong("to_pk") == to.optLong("pk");
            }
        });
    }

    /** As the viewer sees the other doctor: 0 not endorsed, 1 endorsed, 2 endorsed each other. */
    static int status(Store db, JSONObject viewer, JSONObject other) {
        if (endorsed(db, viewer, other) == null) {
            return 0;
        }
        return endorsed(db, other, viewer) == null ? 1 : 2;
    }

    static boolean registered(JSONObject doctor) {
        return !doctor.optString("phone_num").isEmpty();
    }

    /** Those who endorsed the doctor (newest first), or those the doctor endorsed. */
    static List<JSONObject> endorsementsOf(Store db, JSONObject doctor, boolean endorsers) {
        List<JSONObject> rows = db.where("endorsements", endorsers ? "to_pk" : "from_pk", doctor.optLong("pk"));
        Collections.reverse(rows);
        List<JSONObject> doctors = new ArrayList<JSONObject>();
        for (JSONObject e : rows) {
            doctors.add(db.get("doctors", e.optLong(endorsers ? "from_pk" : "to_pk")));
        }
        return doctors;
    }

    /** What ties the viewer to the other doctor. */
    static JSONArray relationships(Store db, JSONObject viewer, JSONObject other) {
        JSONArray tags = new JSONArray();
        if (!viewer.optString("hospital").isEmpty() && viewer.optString("hospital").equals(other.optString("hospital"))) {
            tags.put("同医院");
        }
        if (viewer.optLong("university_pk") > 0 && viewer.optLong("university_pk") == other.optLong("university_pk")) {
            tags.put("校友");
        }
        if (endorsed(db, other, viewer) != null) {
            tags.put("赞过我");
        }
        return tags;
    }

    /** Registered doctors I have not endorsed yet and am tied to, the most ties first. */
    static List<JSONObject> possibleFriends(final Store db, final JSONObject me) throws JSONException {
        List<JSONObject> doctors = db.where("doctors", new Store.Filter() {
            @Override
            public boolean accept(JSONObject d) {
                return d != me && registered(d) && endorsed(db, me, d) == null
                        && relationships(db, me, d).length() > 0;
            }
        });
        Collections.sort(doctors, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return relationships(db, me, b).length() - relationships(db, me, a).length();
            }
        });
        return cardList(db, me, doctors);
    }

    /** A doctor row as the endorsement lists show it to the viewer. */
    static JSONObject card(Store db, JSONObject viewer, JSONObject d) throws JSONException {
        return new JSONObject().put("pk", d.optLong("pk")).put("name", d.optString("doctor_name"))
                .put("header_pic_url", d.optString("doctor_pic_url")).put("hospital", d.optString("hospital"))
                .put("department", d.optString("department")).put("title_med", d.optString("title_med"))
                .put("endorse_status", status(db, viewer, d)).put("relationships", relationships(db, viewer, d));
    }

    static List<JSONObject> cardList(Store db, JSONObject viewer, List<JSONObject> doctors) throws JSONException {
        List<JSONObject> cards = new ArrayList<JSONObject>();
        for (JSONObject d : doctors) {
            cards.add(card(db, viewer, d));
        }
        return cards;
    }

    static JSONObject cards(Store db, JSONObject viewer, List<JSONObject> doctors) throws JSONException {
        return StubServer.list(cardList(db, viewer, doctors));
    }

    /** The doctor's sent articles, newest first, as ArticleApi lists them. */
    static List<JSONObject> articles(Store db, String site, long doctorPk) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject b : ArticleApi.newestFirst(db.where("broadcasts", "doctor_pk", doctorPk))) {
            if ("ART".equals(b.optString("category"))) {
                rows.add(ArticleApi.article(db, site, b));
            }
        }
        return rows;
    }

    /** A board's scores, highest first (ties: earlier doctor first). */
    static List<JSONObject> ranking(Store db, long boardPk) {
        List<JSONObject> scores = db.where("leaderboard_scores", "leaderboard_pk", boardPk);
        Collections.sort(scores, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int d = b.optInt("score") - a.optInt("score");
                return d != 0 ? d : Long.compare(a.optLong("doctor_pk"), b.optLong("doctor_pk"));
            }
        });
        return scores;
    }

    static boolean onRoll(Store db, final JSONObject doctor, final String category) {
        return db.first("honor_roll", new Store.Filter() {
            @Override
            public boolean accept(JSONObject r) {
                return r.optLong("doctor_pk") == doctor.optLong("pk") && category.equals(r.optString("category"));
            }
        }) != null;
    }
}
