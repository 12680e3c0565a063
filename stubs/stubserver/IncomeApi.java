/*
 * Part of the API server stand-in (see StubServer): income, cash-out, profile and settings.
 * Tables: income_entries (a doctor's income and spending: source_type, category, description,
 * gift_amount, income_amount in fen, is_expenditure, is_from_system_award, message, ts; added with
 * addIncome, which keeps the doctor's "income" totals and cash balance), payments (cash-out
 * methods: type ALI with alipay_id, or BAK with bank_code, branch_name, holder_name, card_id; the
 * account ids arrive encrypted with the app's public key, whose private key the stand-in does not
 * hold, so they are kept and shown back as sent), banks {bank_code, bank_name}, cash_applications,
 * cash_outs, reviews, consultations, bound_accounts and bound_codes (extra phone numbers of an
 * account and the codes sent to them), dynamic_texts {id, text}, feedbacks.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IncomeApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(final StubServer s) {
        final Store db = s.store;
        registerPayments(s, db);
        registerProfile(s, db);
        registerSettings(s, db);

        // The income and spending entries older than before_ts, newest first; meta.early_exist
        // tells whether older ones remain, meta.total_count holds the totals of their months.
        s.route("GET", "doctors/(\\d+)/income_entry_list/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long before = req.longParam("before_ts", Long.MAX_VALUE);
                List<JSONObject> older = newestFirst(db.where("income_entries", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("doctor_pk") == doctorPk && row.optLong("ts") < before;
                    }
                }));
                int limit = (int) req.longParam("limit", 20);
                List<JSONObject> page = older.subList(0, Math.min(limit, older.size()));
                JSONArray months = new JSONArray();
                List<String> seen = new ArrayList<String>();
                for (JSONObject entry : page) {
                    Calendar c = calendar(entry.optLong("ts"));
                    String key = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
                    if (!seen.contains(key)) {
                        seen.add(key);
                        months.put(new JSONObject().put("year", c.get(Calendar.YEAR)).put("month", c.get(Calendar.MONTH) + 1)
                                .put("amount", monthIncome(db, doctorPk, c)));
                    }
                }
                return new JSONObject().put("objects", new JSONArray(page))
                        .put("meta", new JSONObject().put("early_exist", older.size() > page.size()).put("total_count", months));
            }
        });

        // Cashing out apples (ten to a yuan) to the default cash-out method, within the limits
        // the doctor row holds (gift_cash_out_min/max_income_amount, in fen) and the balance.
        s.route("GET", "doctors/(\\d+)/cash_out_gift/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONObject answer = new JSONObject().put("gift_amount", balance(doctor))
                        .put("gift_cash_out_min_income_amount", doctor.optLong("gift_cash_out_min_income_amount"))
                        .put("gift_cash_out_max_income_amount", maxCashOut(doctor));
                JSONObject payment = defaultPayment(db, doctor.optLong("pk"));
                if (payment != null) {
                    answer.put("payment_method", new JSONObject().put("payment_type", payment.optString("type"))
                            .put("bank_name", payment.optString("bank_code")).put("card_id", payment.optString("card_id"))
                            .put("alipay_id", payment.optString("alipay_id")));
                }
                return answer;
            }
        });

        s.route("POST", "doctors/(\\d+)/cash_out_gift/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                long gifts = req.longParam("gift_amount", 0);
                JSONObject payment = defaultPayment(db, doctor.optLong("pk"));
                if (payment == null) {
                    throw new StubServer.ApiError(400, 400, "Choose a cash-out method first");
                }
                if (gifts <= 0 || gifts > balance(doctor)) {
                    throw new StubServer.ApiError(400, 400, "Beyond the balance");
                }
                if (gifts * 10 < doctor.optLong("gift_cash_out_min_income_amount") || gifts * 10 > maxCashOut(doctor)) {
                    throw new StubServer.ApiError(400, 400, "Beyond the cash-out limits");
                }
                ShopApi.addApples(doctor, (int) -gifts);
                db.insert("cash_outs", new JSONObject().put("doctor_pk", doctor.optLong("pk")).put("gift_amount", gifts)
                        .put("amount", gifts * 10).put("payment_pk", payment.optLong("pk")).put("ts", Store.now()));
                return new JSONObject().put("gift_amount", balance(doctor));
            }
        });

        // The month's cash-out application (paid out next month to the default method); one a
        // month (4001).
        s.route("GET", "exchange/applycash/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                final long doctorPk = doctor.optLong("pk");
                final Calendar now = Calendar.getInstance();
                if (db.where("payments", "doctor_pk", doctorPk).isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "Add a cash-out method first");
                }
                JSONObject applied = db.first("cash_applications", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("doctor_pk") == doctorPk && row.optInt("year") == now.get(Calendar.YEAR)
                                && row.optInt("month") == now.get(Calendar.MONTH) + 1;
                    }
                });
                if (applied != null) {
                    throw new StubServer.ApiError(400, 4001, "This month's cash-out application was already made");
                }
                return db.insert("cash_applications", new JSONObject().put("doctor_pk", doctorPk).put("gift_amount", balance(doctor))
                        .put("year", now.get(Calendar.YEAR)).put("month", now.get(Calendar.MONTH) + 1).put("ts", Store.now()));
            }
        });
    }

    /** Cash-out methods, the banks a card may be of, and cashing out automatically. */
    private static void registerPayments(final StubServer s, final Store db) {
        s.route("GET", "banks/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONArray banks = new JSONArray();
                for (JSONObject b : db.all("banks")) {
                    banks.put(new JSONObject().put("bank_code", b.optString("bank_code")).put("bank_name", b.optString("bank_name")));
                }
                return new JSONObject().put("banks", banks);
            }
        });

        s.route("GET", "doctors/(\\d+)/payments/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                return new JSONObject().put("payments", new JSONArray(db.where("payments", "doctor_pk", doctorPk)));
            }
        });

        // An Alipay account (alipay_id) or a bank card (account_id, bank_code, holder_name); the
        // first method becomes the default. Answers as the auto-cash screens read it.
        s.route("POST", "doctors/(\\d+)/payments/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject payment = new JSONObject().put("doctor_pk", doctorPk).put("ts", Store.now());
                if (req.has("alipay_id")) {
                    payment.put("type", "ALI").put("alipay_id", req.param("alipay_id"));
                } else {
                    payment.put("type", "BAK").put("card_id", req.require("account_id"))
                            .put("bank_code", req.require("bank_code")).put("holder_name", req.require("holder_name"))
                            .put("branch_name", req.param("branch_name"));
                }
                payment.put("default", defaultPayment(db, doctorPk) == null);
                db.insert("payments", payment);
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("payment_id", payment.optLong("pk")));
            }
        });

        s.route("POST", "payments/(\\d+)/update/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject payment = payment(db, req.id(1));
                for (String key : new String[] {"alipay_id", "bank_code", "branch_name", "holder_name"}) {
                    if (req.params.containsKey(key)) {
                        payment.put(key, req.param(key));
                    }
                }
                if (req.has("account_id")) {
                    payment.put("card_id", req.param("account_id"));
                }
                return new JSONObject();
            }
        });

        // The default passes to the first method left; auto-cash follows it, or stops.
        s.route("POST", "payments/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject payment = payment(db, req.id(1));
                long doctorPk = payment.optLong("doctor_pk");
                db.delete("payments", payment.optLong("pk"));
                JSONObject next = defaultPayment(db, doctorPk);
                List<JSONObject> left = db.where("payments", "doctor_pk", doctorPk);
                if (next == null && !left.isEmpty()) {
                    next = left.get(0).put("default", true);
                }
                JSONObject doctor = AccountApi.doctor(db, doctorPk);
                if (doctor.optLong("auto_cash_payment_pk") == payment.optLong("pk")) {
                    doctor.put("auto_cash_payment_pk", next == null ? 0 : next.optLong("pk"))
                            .put("auto_cash_status", next == null ? 0 : doctor.optInt("auto_cash_status"));
                }
                return new JSONObject().put("default_payment", next == null ? new JSONObject().put("pk", JSONObject.NULL) : next);
            }
        });

        s.route("POST", "doctors/(\\d+)/payments/(\\d+)/default/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject payment = payment(db, req.id(2));
                if (payment.optLong("doctor_pk") != doctorPk) {
                    throw new StubServer.ApiError(404, 404, "No such cash-out method");
                }
                for (JSONObject p : db.where("payments", "doctor_pk", doctorPk)) {
                    p.put("default", p == payment);
                }
                return new JSONObject();
            }
        });

        // No method picked: the doctor has no default.
        s.route("POST", "doctors/(\\d+)/payments/default/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                for (JSONObject p : db.where("payments", "doctor_pk", AccountApi.doctor(db, req.id(1)).optLong("pk"))) {
                    p.put("default", false);
                }
                return new JSONObject();
            }
        });

        // Monthly cash-out by itself (status 1) to payment_id, or the default; status 0 stops it.
        s.route("POST", "doctor/point/autocash/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                int status = (int) req.longParam("status", 0);
                JSONObject data = new JSONObject().put("status", status);
                if (status == 1) {
                    JSONObject payment = req.has("payment_id") ? payment(db, req.longParam("payment_id", 0))
                            : defaultPayment(db, doctor.optLong("pk"));
                    if (payment == null || payment.optLong("doctor_pk") != doctor.optLong("pk")) {
                        return new JSONObject().put("status", 400).put("msg", "Choose a cash-out method first");
                    }
                    for (JSONObject p : db.where("payments", "doctor_pk", doctor.optLong("pk"))) {
                        p.put("default", p == payment);
                    }
                    doctor.put("auto_cash_payment_pk", payment.optLong("pk"));
                    data.put("payment_id", payment.optLong("pk"));
                }
                doctor.put("auto_cash_status", status);
                return new JSONObject().put("status", 200).put("data", data);
            }
        });
    }

    /** The card's share texts; ratings; consultations. */
    private static void registerProfile(final StubServer s, final Store db) {
        // Texts kept on the server: one by its id, or a batch ("id_list", a JSON list of ids).
        s.route("GET", "dynamictext/([^/]+)/", dynamicText(db));
        s.route("POST", "dynamictext/([^/]+)/", dynamicText(db));

        // Patients' reviews, newest first, pages by before_ts; need_agg adds the averages.
        s.route("GET", "doctors/(\\d+)/reviews/v2/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long before = req.longParam("before_ts", Long.MAX_VALUE);
                List<JSONObject> all = newestFirst(db.where("reviews", "doctor_pk", doctorPk));
                List<JSONObject> older = new ArrayList<JSONObject>();
                for (JSONObject r : all) {
                    if (r.optLong("ts") < before) {
                        older.add(r);
                    }
                }
                JSONObject answer = new JSONObject().put("review_list",
                        new JSONArray(older.subList(0, Math.min(older.size(), (int) req.longParam("page_size", 20)))));
                if (req.boolParam("need_agg")) {
                    double speed = 0, attitude = 0, value = 0;
                    for (JSONObject r : all) {
                        speed += r.optDouble("speed_rating");
                        attitude += r.optDouble("attitude_rating");
                        value += r.optDouble("value_rating");
                    }
                    int n = Math.max(all.size(), 1);
                    answer.put("rating_agg", new JSONObject().put("reviewer_count", all.size())
                            .put("speed_avg_rating", round(speed / n)).put("attitude_avg_rating", round(attitude / n))
                            .put("value_avg_rating", round(value / n)).put("total_avg_rating", round((speed + attitude + value) / 3 / n)));
                }
                return answer;
            }
        });

        // Consultations still to come (soonest first), and past ones (newest first).
        s.route("GET", "doctors/(\\d+)/consultations/", consultations(db, false));
        s.route("GET", "doctors/(\\d+)/consultations/history/", consultations(db, true));
        s.route("GET", "doctors/(\\d+)/consultations/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject c = db.get("consultations", req.id(2));
                if (c == null || c.optLong("doctor_pk") != AccountApi.doctor(db, req.id(1)).optLong("pk")) {
                    throw new StubServer.ApiError(404, 404, "No such consultation");
                }
                return c;
            }
        });
    }

    /** More: the phone numbers bound to the account, feedback. */
    private static void registerSettings(final StubServer s, final Store db) {
        // The login number first (pk 0, it cannot be removed), then the numbers bound since.
        s.route("GET", "doctors/(\\d+)/doctor_bound_info/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONArray list = new JSONArray().put(new JSONObject().put("pk", 0).put("account_num", doctor.optString("phone_num")));
                for (JSONObject b : db.where("bound_accounts", "doctor_pk", doctor.optLong("pk"))) {
                    list.put(new JSONObject().put("pk", b.optLong("pk")).put("account_num", b.optString("account_num")));
                }
                return new JSONObject().put("bound_account_list", list);
            }
        });

        // Sends a code to a number no account holds yet (4001 otherwise); kept in "bound_codes".
        s.route("POST", "doctors/(\\d+)/doctor_bound_info/verification_code/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                String phone = req.require("account_num").trim();
                if (db.first("doctors", "phone_num", phone) != null || db.first("bound_accounts", "account_num", phone) != null) {
                    throw new StubServer.ApiError(400, 4001, "This number is already bound to an account");
                }
                db.insert("bound_codes", new JSONObject().put("doctor_pk", doctorPk).put("account_num", phone)
                        .put("code", String.format("%04d", RANDOM.nextInt(10000))).put("ts", Store.now()));
                return new JSONObject().put("account_num", phone);
            }
        });

        s.route("POST", "doctors/(\\d+)/doctor_bound_info/verify_password/", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject sent = db.first("bound_codes", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("doctor_pk") == doctorPk && row.optString("account_num").equals(req.param("account_num").trim())
                                && row.optString("code").equals(req.param("password").trim());
                    }
                });
                if (sent == null) {
                    throw new StubServer.ApiError(400, 400, "The verification code is wrong");
                }
                db.delete("bound_codes", sent.optLong("pk"));
                return db.insert("bound_accounts", new JSONObject().put("doctor_pk", doctorPk)
                        .put("account_num", sent.optString("account_num")).put("ts", Store.now()));
            }
        });

        s.route("POST", "doctors/(\\d+)/doctor_bound_info/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject bound = db.get("bound_accounts", req.id(2));
                if (bound == null || bound.optLong("doctor_pk") != AccountApi.doctor(db, req.id(1)).optLong("pk")) {
                    throw new StubServer.ApiError(404, 404, "No such bound number");
                }
                db.delete("bound_accounts", bound.optLong("pk"));
                return new JSONObject();
            }
        });

        s.route("POST", "feedbacks/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return db.insert("feedbacks", new JSONObject().put("feedback", req.require("feedback"))
                        .put("user_type", req.param("user_type")).put("user_id", req.longParam("user_id", 0)).put("ts", Store.now()));
            }
        });
    }

    /**
     * Keeps an income (or, with is_expenditure, a spending) entry of the doctor and brings the
     * doctor's "income" totals (this_month, last_month, history_total, in fen) and cash balance
     * up to date, as the doctor's profile shows them.
     */
    public static JSONObject addIncome(Store db, long doctorPk, JSONObject entry) throws JSONException, StubServer.ApiError {
        JSONObject doctor = AccountApi.doctor(db, doctorPk);
        db.insert("income_entries", entry.put("doctor_pk", doctorPk));
        long total = 0;
        long cash = 0;
        for (JSONObject e : db.where("income_entries", "doctor_pk", doctorPk)) {
            boolean spent = e.optBoolean("is_expenditure");
            total += spent ? 0 : e.optLong("income_amount");
            cash += spent ? -e.optLong("income_amount") : e.optLong("income_amount");
        }
        Calendar month = Calendar.getInstance();
        JSONObject income = new JSONObject().put("history_total", new JSONObject().put("amount", total))
                .put("this_month", monthTotal(db, doctorPk, month));
        month.add(Calendar.MONTH, -1);
        doctor.put("income", income.put("last_month", monthTotal(db, doctorPk, month)));
        ShopApi.addApples(doctor, 0); // (the doctor's gift account, made if there is none yet)
        doctor.getJSONArray("account_gifts").getJSONObject(0).put("cash_balance", cash);
        return entry;
    }

    private static JSONObject monthTotal(Store db, long doctorPk, Calendar month) throws JSONException {
        return new JSONObject().put("amount", monthIncome(db, doctorPk, month))
                .put("year", month.get(Calendar.YEAR)).put("month", month.get(Calendar.MONTH) + 1);
    }

    /** What the doctor earned in that month less what was spent, in fen. */
    private static long monthIncome(Store db, long doctorPk, Calendar month) {
        long amount = 0;
        for (JSONObject e : db.where("income_entries", "doctor_pk", doctorPk)) {
            Calendar c = calendar(e.optLong("ts"));
            if (c.get(Calendar.YEAR) == month.get(Calendar.YEAR) && c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                amount += e.optBoolean("is_expenditure") ? -e.optLong("income_amount") : e.optLong("income_amount");
            }
        }
        return amount;
    }

    private static Calendar calendar(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts * 1000);
        return c;
    }

    private static int balance(JSONObject doctor) {
        JSONArray gifts = doctor.optJSONArray("account_gifts");
        return gifts == null || gifts.optJSONObject(0) == null ? 0 : gifts.optJSONObject(0).optInt("account_balance");
    }

    /** The most the doctor may cash out now, in fen: the limit, or what the balance is worth. */
    private static long maxCashOut(JSONObject doctor) {
        return Math.min(doctor.optLong("gift_cash_out_max_income_amount"), balance(doctor) * 10L);
    }

    private static JSONObject defaultPayment(Store db, final long doctorPk) {
        return db.first("payments", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_pk") == doctorPk && row.optBoolean("default");
            }
        });
    }

    private static JSONObject payment(Store db, long pk) throws StubServer.ApiError {
        return db.row("payments", pk, "No such cash-out method");
    }

    private static StubServer.Handler dynamicText(final Store db) {
        return new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                if (!req.has("id_list")) {
                    JSONObject text = db.first("dynamic_texts", "id", req.group(1));
                    if (text == null) {
                        throw new StubServer.ApiError(404, 404, "No such text");
                    }
                    return new JSONObject().put("dynamic_text", text);
                }
                JSONObject texts = new JSONObject();
                JSONArray ids = new JSONArray(req.param("id_list"));
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject text = db.first("dynamic_texts", "id", ids.optString(i));
                    texts.put(ids.optString(i), text == null ? "" : text.optString("text"));
                }
                return new JSONObject().put("dynamic_text", texts);
            }
        };
    }

    private static StubServer.Handler consultations(final Store db, final boolean past) {
        return new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long now = Store.now();
                List<JSONObject> rows = db.where("consultations", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        long end = Math.max(row.optLong("start_ts"), row.optLong("end_ts"));
                        return row.optLong("doctor_pk") == doctorPk && (end < now) == past;
                    }
                });
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        int order = Long.compare(a.optLong("start_ts"), b.optLong("start_ts"));
                        return past ? -order : order;
                    }
                });
                return StubServer.list(rows);
            }
        };
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("ts"), a.optLong("ts"));
            }
        });
        return rows;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
