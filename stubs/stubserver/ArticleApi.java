/*
 * Part of the API server stand-in (see StubServer): articles, broadcasts, web pages and sharing.
 *
 * Tables: "broadcasts" (what a doctor sent to his patients: doctor_pk, category TXT or ART, text,
 * title, content, pic_ids [pk...], source_url, tag_pk (0: all patients), sent_tag_name, sent_to
 * [patient pk...], ts), "broadcast_drafts" (the same, not sent yet), "article_pics" (pictures
 * uploaded for articles: name, mime, size, url), "article_views", "article_votes" and
 * "article_comments" (what patients did on an article's page: broadcast_pk, user_name,
 * user_head_pic, comment, ts; the page is theirs, so a test seeds these rows) and "shared_logs"
 * (one row per share: shared_type and the fields the app sends).
 * An article's page (its article_url) is wap/articles/<pk>/ on this server (drafts:
 * wap/articles/drafts/<pk>/), named but not served; its pictures are served as uploaded, at their
 * row's url (StubServer.keep).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleApi {
    static final int PAGE_SIZE = 10;
    static final String ALL_PATIENTS = "全部患者";

    static void register(final StubServer s) {
        final Store db = s.store;
        final String site = "http://127.0.0.1:" + s.port() + "/";

        // Sent broadcasts, newest first, a page at a time; get_draft=1 adds the drafts.
        s.route("GET", "doctors/(\\d+)/broadcasts/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final String category = req.param("category");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject b : newestFirst(db.where("broadcasts", "doctor_pk", doctorPk))) {
                    if (category.isEmpty() || category.equals(b.optString("category"))) {
                        rows.add(out(db, site, b, false));
                    }
                }
                JSONObject page = StubServer.page(rows, (int) req.longParam("page", 1), PAGE_SIZE);
                JSONObject answer = new JSONObject().put("broadcast_list", page.getJSONArray("objects"))
                        .put("meta", page.getJSONObject("meta"));
                if (req.longParam("get_draft", 0) == 1) {
                    answer.put("draft_list", drafts(db, site, doctorPk));
                }
                return answer;
            }
        });

        s.route("GET", "doctors/(\\d+)/broadcastsdraft/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray drafts = drafts(db, site, doctorPk);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int i = 0; i < drafts.length(); i++) {
                    rows.add(drafts.getJSONObject(i));
                }
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/broadcasts/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject b = fill(db, req, new JSONObject().put("doctor_pk", doctorPk));
                return sent(db, send(db, b));
            }
        });

        s.route("POST", "doctors/(\\d+)/broadcasts/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject b = own(db, "broadcasts", req.id(1), req.id(2));
                return sent(db, fill(db, req, new JSONObject(b.toString())).put("pk", b.optLong("pk")), b);
            }
        });

        s.route("POST", "doctors/(\\d+)/broadcasts/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.delete("broadcasts", own(db, "broadcasts", req.id(1), req.id(2)).optLong("pk"));
                return new JSONObject();
            }
        });

        s.route("GET", "doctors/(\\d+)/broadcasts/(\\d+)/statistics/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long pk = own(db, "broadcasts", req.id(1), req.id(2)).optLong("pk");
                return new JSONObject().put("browse_count", db.where("article_views", "broadcast_pk", pk).size())
                        .put("vote_count", db.where("article_votes", "broadcast_pk", pk).size())
                        .put("comment_count", db.where("article_comments", "broadcast_pk", pk).size());
            }
        });

        // A draft; an article given by source_url is read from the page the link names.
        s.route("POST", "doctors/(\\d+)/broadcastsdraft/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject d = fill(db, req, new JSONObject().put("doctor_pk", doctorPk));
                return drafted(db, site, db.insert("broadcast_drafts", d.put("ts", Store.now())));
            }
        });

        s.route("POST", "doctors/(\\d+)/broadcastsdraft/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject d = own(db, "broadcast_drafts", req.id(1), req.id(2));
                JSONObject edited = fill(db, req, new JSONObject(d.toString()));
                return drafted(db, site, db.insert("broadcast_drafts", edited.put("ts", Store.now())));
            }
        });

        s.route("POST", "doctors/(\\d+)/broadcastsdraft/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                db.delete("broadcast_drafts", own(db, "broadcast_drafts", req.id(1), req.id(2)).optLong("pk"));
                return new JSONObject();
            }
        });

        // Sends a draft (to tag_pk's patients, all without it); the draft becomes a broadcast.
        s.route("POST", "doctors/(\\d+)/broadcastsdraft/(\\d+)/send/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject d = own(db, "broadcast_drafts", req.id(1), req.id(2));
                JSONObject b = new JSONObject(d.toString());
                b.remove("pk");
                b.put("tag_pk", req.longParam("tag_pk", 0));
                if (req.has("text")) {
                    b.put("text", req.param("text"));
                }
                JSONObject answer = sent(db, send(db, b));
                db.delete("broadcast_drafts", d.optLong("pk"));
                return answer;
            }
        });

        // Pictures for articles (part "pictures"): their pks, first one first.
        s.route("POST", "articles/addpics/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONArray pks = new JSONArray();
                for (StubServer.Part file : req.files) {
                    if ("pictures".equals(file.name)) {
                        pks.put(db.insert("article_pics", new JSONObject().put("name", file.filename).put("mime", file.mime)
                                .put("size", file.data.length).put("url", s.keep("articles/pics/", file))).optLong("pk"));
                    }
                }
                if (pks.length() == 0) {
                    throw new StubServer.ApiError(400, 400, "No picture was sent");
                }
                return new JSONObject().put("pic_ids", pks);
            }
        });

        // The doctor's sent articles, newest first, a page at a time.
        s.route("GET", "doctors/(\\d+)/articles/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject b : newestFirst(db.where("broadcasts", "doctor_pk", doctorPk))) {
                    if ("ART".equals(b.optString("category"))) {
                        rows.add(article(db, site, b));
                    }
                }
                JSONObject page = StubServer.page(rows, (int) req.longParam("page", 1), PAGE_SIZE);
                return new JSONObject().put("article_list", page.getJSONArray("objects"))
                        .put("meta", page.getJSONObject("meta"));
            }
        });

        s.route("GET", "articles/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject b = db.get("broadcasts", req.id(1));
                if (b == null || !"ART".equals(b.optString("category"))) {
                    throw new StubServer.ApiError(404, 404, "No such article");
                }
                return new JSONObject().put("article", article(db, site, b).put("content", b.optString("content")));
            }
        });

        // Votes and comments of patients on the doctor's articles, newest first, 10 before before_ts.
        s.route("GET", "doctors/(\\d+)/article_notifications/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                long before = req.longParam("before_ts", Long.MAX_VALUE);
                List<JSONObject> all = new ArrayList<JSONObject>();
                for (JSONObject b : db.where("broadcasts", "doctor_pk", doctorPk)) {
                    notifications(db, site, b, "article_votes", "VOT", before, all);
                    notifications(db, site, b, "article_comments", "COM", before, all);
                }
                all = newestFirst(all);
                List<JSONObject> page = all.subList(0, Math.min(PAGE_SIZE, all.size()));
                JSONObject meta = new JSONObject().put("has_next_page", all.size() > page.size())
                        .put("before_ts", page.isEmpty() ? "" : String.valueOf(page.get(page.size() - 1).optLong("ts")));
                return new JSONObject().put("objects", new JSONArray(page)).put("meta", meta);
            }
        });

        // One share of something (article, name_card, medal...) to a platform.
        s.route("POST", "shared_log/([a-z_]+)/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject row = new JSONObject(req.params).put("shared_type", req.group(1));
                AccountApi.doctor(db, req.longParam("shared_user_id", 0));
                return new JSONObject().put("pk", db.insert("shared_logs", row.put("ts", Store.now())).optLong("pk"));
            }
        });
    }

    /** The category, texts, picture and tag a post or edit sends, checked, into row. */
    static JSONObject fill(Store db, StubServer.Req req, JSONObject row) throws JSONException, StubServer.ApiError {
        if (req.has("source_url")) {
            return convert(db, req.param("source_url").trim(), row).put("tag_pk", req.longParam("tag_pk", 0));
        }
        String category = req.has("category") ? req.param("category") : row.optString("category");
        for (String key : new String[]{"text", "title", "content"}) {
            if (req.has(key)) {
                row.put(key, req.param(key));
            }
        }
        if ("TXT".equals(category)) {
            if (row.optString("text").trim().isEmpty()) {
                throw new StubServer.ApiError(400, 400, "A notice needs a text");
            }
        } else if ("ART".equals(category)) {
            if (row.optString("title").trim().isEmpty()) {
                throw new StubServer.ApiError(400, 400, "An article needs a title");
            }
        } else {
            throw new StubServer.ApiError(400, 400, "Unknown category: " + category);
        }
        if (req.has("pic_ids")) {
            JSONArray pics = PatientApi.jsonList(req.param("pic_ids"));
            for (int i = 0; i < pics.length(); i++) {
                if (db.get("article_pics", pics.optLong(i)) == null) {
                    throw new StubServer.ApiError(400, 400, "No such picture: " + pics.opt(i));
                }
            }
            row.put("pic_ids", pics);
        }
        if (req.has("tag_pk")) {
            row.put("tag_pk", req.longParam("tag_pk", 0));
        }
        return row.put("category", category);
    }

    /** An article given by its link: the stand-in can read only its own article pages. */
    static JSONObject convert(Store db, String url, JSONObject row) throws JSONException, StubServer.ApiError {
        Matcher m = Pattern.compile("^https?://[^/]+/wap/articles/(\\d+)/.*").matcher(url + "/");
        JSONObject from = m.matches() ? db.get("broadcasts", Long.parseLong(m.group(1))) : null;
        if (from == null || !"ART".equals(from.optString("category"))) {
            throw new StubServer.ApiError(400, 400, "This link cannot be turned into an article");
        }
        return row.put("category", "ART").put("source_url", url).put("title", from.optString("title"))
                .put("content", from.optString("content")).put("pic_ids", from.optJSONArray("pic_ids"));
    }

    /** Sends the broadcast to its patients: the tag's, or all the doctor's (not blocked). */
    static JSONObject send(Store db, JSONObject b) throws JSONException, StubServer.ApiError {
        long doctorPk = b.optLong("doctor_pk");
        JSONArray to = new JSONArray();
        if (b.optLong("tag_pk") != 0) {
            JSONObject tag = PatientApi.tag(db, doctorPk, b.optLong("tag_pk"));
            for (JSONObject f : PatientApi.tagged(db, tag)) {
                to.put(f.optLong("patient_pk"));
            }
            b.put("sent_tag_name", tag.optString("name"));
        } else {
            for (JSONObject f : db.where("followers", "doctor_pk", doctorPk)) {
                if (f.optBoolean("is_follower") && !f.optBoolean("doctor_block")) {
                    to.put(f.optLong("patient_pk"));
                }
            }
            b.put("sent_tag_name", ALL_PATIENTS);
        }
        return db.insert("broadcasts", b.put("sent_to", to).put("ts", Store.now()));
    }

    static JSONObject sent(Store db, JSONObject b) throws JSONException {
        return new JSONObject().put("broadcast", new JSONObject().put("bc_pk", b.optLong("pk")).put("ts", b.optLong("ts")));
    }

    /** An edit of a sent broadcast: its texts and picture change, its recipients stay. */
    static JSONObject sent(Store db, JSONObject edited, JSONObject b) throws JSONException {
        for (String key : new String[]{"category", "text", "title", "content", "pic_ids", "source_url"}) {
            if (edited.has(key)) {
                b.put(key, edited.get(key));
            }
        }
        return sent(db, b);
    }

    static JSONObject drafted(Store db, String site, JSONObject d) throws JSONException {
        JSONObject o = out(db, site, d, true);
        return new JSONObject().put("draft_pk", d.optLong("pk")).put("article_url", o.optString("article_url"))
                .put("data", o.optString("data"));
    }

    static JSONArray drafts(Store db, String site, long doctorPk) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject d : newestFirst(db.where("broadcast_drafts", "doctor_pk", doctorPk))) {
            list.put(out(db, site, d, true));
        }
        return list;
    }

    /** A broadcast or draft as the lists show it; an article's title, content, pictures in "data". */
    static JSONObject out(Store db, String site, JSONObject b, boolean draft) throws JSONException {
        long pk = b.optLong("pk");
        JSONObject o = new JSONObject().put("pk", pk).put("category", b.optString("category"))
                .put("text", b.optString("text")).put("ts", b.optLong("ts")).put("is_draft", draft)
                .put("source_url", b.optString("source_url"))
                .put("sent_tag_name", draft ? "" : b.optString("sent_tag_name"))
                .put("sent_count", draft ? 0 : b.optJSONArray("sent_to").length())
                .put("browse_count", draft ? 0 : db.where("article_views", "broadcast_pk", pk).size())
                .put("voted_count", draft ? 0 : db.where("article_votes", "broadcast_pk", pk).size())
                .put("comment_count", draft ? 0 : db.where("article_comments", "broadcast_pk", pk).size());
        if ("ART".equals(b.optString("category"))) {
            o.put("article_url", site + (draft ? "wap/articles/drafts/" : "wap/articles/") + pk + "/");
            JSONArray pics = new JSONArray();
            JSONArray pks = b.optJSONArray("pic_ids");
            for (int i = 0; pks != null && i < pks.length(); i++) {
                pics.put(new JSONObject().put("id", pks.optLong(i)).put("url", picUrls(db, b).get(i)));
            }
            o.put("data", new JSONObject().put("title", b.optString("title")).put("content", b.optString("content"))
                    .put("pics", pics).toString());
        }
        return o;
    }

    /** A sent article in the article lists' shape (bc_pk, summary, picture URLs). */
    static JSONObject article(Store db, String site, JSONObject b) throws JSONException {
        JSONObject o = out(db, site, b, false);
        String content = b.optString("content");
        return new JSONObject().put("pk", b.optLong("pk")).put("bc_pk", b.optLong("pk"))
                .put("title", b.optString("title")).put("summary", content.substring(0, Math.min(100, content.length())))
                .put("is_complete", true).put("ts", b.optLong("ts")).put("pics", new JSONArray(picUrls(db, b)))
                .put("sent_tag_name", o.optString("sent_tag_name")).put("sent_count", o.optInt("sent_count"))
                .put("article_url", o.optString("article_url")).put("source_url", b.optString("source_url"))
                .put("browse_count", o.optInt("browse_count")).put("voted_count", o.optInt("voted_count"))
                .put("comment_count", o.optInt("comment_count"));
    }

    static List<String> picUrls(Store db, JSONObject b) {
        List<String> urls = new ArrayList<String>();
        JSONArray pks = b.optJSONArray("pic_ids");
        for (int i = 0; pks != null && i < pks.length(); i++) {
            urls.add(db.get("article_pics", pks.optLong(i)).optString("url"));
        }
        return urls;
    }

    /** The patients' votes or comments (table) on broadcast b before the time, as notifications. */
    static void notifications(Store db, String site, JSONObject b, String table, String type, long before,
                              List<JSONObject> into) throws JSONException {
        List<String> pics = picUrls(db, b);
        for (JSONObject r : db.where(table, "broadcast_pk", b.optLong("pk"))) {
            if (r.optLong("ts") < before) {
                into.add(new JSONObject().put("pk", b.optLong("pk")).put("type", type)
                        .put("user_name", r.optString("user_name")).put("user_head_pic", r.optString("user_head_pic"))
                        .put("ts", r.optLong("ts")).put("comment", r.optString("comment"))
                        .put("article_title", b.optString("title")).put("article_url", site + "wap/articles/" + b.optLong("pk") + "/")
                        .put("article_cover_pic", pics.isEmpty() ? "" : pics.get(0)));
            }
        }
    }

    /** The doctor's own row of the table, or 404. */
    static JSONObject own(Store db, String table, long doctorPk, long pk) throws StubServer.ApiError {
        AccountApi.doctor(db, doctorPk);
        return db.own(table, pk, doctorPk, "No such broadcast");
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byTs = Long.compare(b.optLong("ts"), a.optLong("ts"));
                return byTs != 0 ? byTs : Long.compare(b.optLong("pk"), a.optLong("pk"));
            }
        });
        return sorted;
    }
}
