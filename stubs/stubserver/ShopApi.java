/*
 * Part of the API server stand-in (see StubServer): commodities, apples, points, promotions and welfare (the shop host is served under shop/).
 * Tables (rows a test or the start command puts in: shop_specialties, shop_activities,
 * shop_commodities, exchange_commodities, exchange_settings, apple_award_rules, apple_sales,
 * sign_in_rewards, points_items, point_levels, lottery_awards, red_packages, red_package_pics,
 * share_infos, promotions, promo_codes, recruit_stages, spring_packages):
 *   shop_commodities: the commodity keys the app reads, plus specialty_id and is_recommend;
 *   shop_favorites {doctor_pk, commodity_pk, ts}; shop_packages {doctor_id, package_name,
 *   commodity:[{commodity_id, quantity}]}; shop_recommendations; shop_shares; shop_charges (Ping++
 *   charges, never paid here); apple_sales {doctor_id, name, commodity_name, amount, ts}: what
 *   patients bought on the doctor's recommendation; apple_awards; exchange_orders;
 *   exchange_addresses; sign_ins; points_history; points_trades; lottery_picks; promo_redemptions;
 *   card_applications; gifts_sent.
 * A doctor's apples are his account_gifts[0] (account_balance, account_amount, grade), his points
 * the doctor row's "points".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the shop, apple, points, promotion, level, lottery and achievement routes on one
 * StubServer, and every handler reads and changes rows of the same Store and builds its JSON
 * answer on the spot. register calls the six other register methods first and then adds the
 * commodity, favourite, package, charge and share routes. Doctors are found through
 * AccountApi.doctor, and addApples and addPoints change the apples and points in place on the
 * doctor row; addPoints also writes a points_history line, which the level, detail and history
 * routes later add up. An exchange order starts as NEW, and either checkout route first runs
 * checkout, which checks the status, takes the delivery address for type ART and lowers the
 * inventory; the apple route then marks the order PAD, while the pay route leaves it NEW. Paging
 * by before_pk goes through before, which keeps the older rows newest first, and pageBefore, which
 * returns the last pk shown so that the next call can continue from it.
 */
public class ShopApi {

    static void register(final StubServer s) {
        final Store db = s.store;
        registerApples(s);
        registerPoints(s);
        registerPromotions(s);
        registerLevels(s);
        registerLottery(s);
        registerAchievements(s);

        s.route("GET", "qpgshop/specialty/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                return StubServer.list(db.all("shop_specialties"));
            }
        });

        s.route("GET", "qpgshop/activity/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                return StubServer.list(db.all("shop_activities"));
            }
        });

        // The commodity list: by specialty (paged), the doctor's favourites (with his packages) or the recommended ones.
        s.route("GET", "qpgshop/commodities/", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = req.longParam("user_pk", 0);
                JSONObject doctor = AccountApi.doctor(db, doctorPk);
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject c : db.all("shop_commodities")) {
                    boolean favorite = favorite(db, doctorPk, c.optLong("pk")) != null;
                    if (req.longParam("only_favorite", 0) == 1 && !favorite
                            || req.longParam("only_recommend", 0) == 1 && !c.optBoolean("is_recommend")
                            || req.has("specialty_id") && req.longParam("specialty_id", 0) != c.optLong("specialty_id")) {
                        continue;
                    }
                    rows.add(commodityFor(db, c, doctorPk));
                }
                JSONObject answer = StubServer.page(rows, (int) req.longParam("page_num", 1), (int) req.longParam("page_size", 0));
                answer.getJSONObject("meta").put("is_entitled", entitled(doctor));
                if (req.longParam("only_favorite", 0) == 1) {
                    JSONArray packages = new JSONArray();
                    for (JSONObject p : db.where("shop_packages", "doctor_id", doctorPk)) {
                        packages.put(packageCollect(db, p));
                    }
                    answer.put("package", packages);
                }
                return answer;
            }
        });

        s.route("GET", "qpgshop/commodities/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return commodityFor(db, commodity(db, req.id(1)), req.longParam("user_pk", 0));
            }
        });

        s.route("POST", "qpgshop/add_favorite/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                long commodityPk = commodity(db, req.longParam("commodity_pk", 0)).optLong("pk");
                if (favorite(db, doctorPk, commodityPk) == null) {
                    db.insert("shop_favorites", new JSONObject().put("doctor_pk", doctorPk)
                            .put("commodity_pk", commodityPk).put("ts", Store.now()));
                }
                return new JSONObject();
            }
        });

        s.route("POST", "qpgshop/remove_favorite/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject row = favorite(db, req.longParam("doctor_pk", 0), req.longParam("commodity_pk", 0));
                if (row == null) {
                    throw new StubServer.ApiError(404, 404, "This commodity is not in your favourites");
                }
                db.delete("shop_favorites", row.optLong("pk"));
                return new JSONObject();
            }
        });

        // A doctor recommends a commodity or a package to patients (pks) or patient tags.
        s.route("POST", "qpgshop/recommendations/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject row = new JSONObject().put("doctor_pk", req.longParam("doctor_pk", 0))
                        .put("patients_list", new JSONArray(req.has("patients_list") ? req.param("patients_list") : "[]"))
                        .put("tags_pk_list", new JSONArray(req.has("tags_pk_list") ? req.param("tags_pk_list") : "[]"))
                        .put("ts", Store.now());
                if (req.has("package_pk")) {
                    row.put("package_pk", packageOf(db, req.longParam("package_pk", 0)).optLong("pk"));
                } else {
                    row.put("commodity_pk", commodity(db, req.longParam("commodity_pk", 0)).optLong("pk"));
                }
                if (row.getJSONArray("patients_list").length() == 0 && row.getJSONArray("tags_pk_list").length() == 0) {
                    throw new StubServer.ApiError(400, 400, "Choose the patients to recommend to");
                }
                db.insert("shop_recommendations", row);
                return new JSONObject();
            }
        });

        // Builds a package from the chosen commodities and quantities.
        s.route("GET", "qpgshop/package/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_id", 0)).optLong("pk");
                JSONArray items = new JSONArray(req.has("commodity") ? req.param("commodity") : "[]");
                if (items.length() == 0) {
                    throw new StubServer.ApiError(400, 400, "A package needs at least one commodity");
                }
                for (int i = 0; i < items.length(); i++) {
                    commodity(db, items.getJSONObject(i).optLong("commodity_id"));
                }
                JSONObject row = db.insert("shop_packages", new JSONObject().put("doctor_id", doctorPk)
                        .put("package_name", req.require("package_name")).put("commodity", items).put("ts", Store.now()));
                return new JSONObject().put("package_id", row.optLong("pk"));
            }
        });

        s.route("POST", "qpgshop/package/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject p = packageOf(db, req.id(1));
                JSONArray list = new JSONArray();
                int quantity = 0;
                for (JSONObject item : items(db, p)) {
                    JSONObject c = item.getJSONObject("commodity");
                    quantity += item.optInt("quantity");
                    list.put(new JSONObject().put("id", c.optLong("pk")).put("name", c.optString("name"))
                            .put("quantity", item.optInt("quantity")).put("amount", c.optLong("amount"))
                            .put("original_amount", c.optLong("original_amount")).put("inventory", c.optInt("inventory"))
                            .put("is_enable", c.optBoolean("is_enable")).put("reward_amount", c.optLong("reward_amount"))
                            .put("pic", firstPic(c)).put("description", c.optString("description"))
                            .put("usp", c.optString("usp")).put("publish_ts", c.optLong("publish_ts")));
                }
                JSONObject collect = packageCollect(db, p);
                return new JSONObject().put("package_id", p.optLong("pk")).put("package_name", p.optString("package_name"))
                        .put("description", collect.optString("commodity")).put("thumb_pic", collect.optString("pic"))
                        .put("url", "wap/qpgshop/package/" + p.optLong("pk") + "/")
                        .put("amount", collect.optLong("amount")).put("reward_amount", collect.optLong("reward_amount"))
                        .put("total_quantity", quantity).put("commodity_list", list);
            }
        });

        s.route("GET", "qpgshop/package/name/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject p = ownPackage(db, req);
                p.put("package_name", req.require("package_name"));
                return new JSONObject().put("package_id", p.optLong("pk"));
            }
        });

        s.route("GET", "qpgshop/package/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject p = ownPackage(db, req);
                if ("del".equals(req.param("types"))) {
                    db.delete("shop_packages", p.optLong("pk"));
                }
                return new JSONObject().put("package_id", p.optLong("pk"));
            }
        });

        // The charge a shop web page hands to the app's pay bridge (callPay): a Ping++ charge for
        // charge_data {commodity_pk or package_pk, quantity, channel}, kept unpaid until paid.
        s.route("POST", "pay/charge/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject data = new JSONObject(req.require("charge_data"));
                int quantity = Math.max(1, data.optInt("quantity", 1));
                long amount;
                if (data.has("package_pk")) {
                    amount = packageCollect(db, packageOf(db, data.optLong("package_pk"))).optLong("amount");
                } else {
                    amount = commodity(db, data.optLong("commodity_pk")).optLong("amount");
                }
                JSONObject charge = db.insert("shop_charges", new JSONObject().put("charge_data", data)
                        .put("amount", amount * quantity).put("channel", data.optString("channel", "wx"))
                        .put("paid", false).put("created", Store.now()));
                return new JSONObject().put("id", "ch_" + charge.optLong("pk")).put("object", "charge")
                        .put("order_no", String.valueOf(charge.optLong("pk"))).put("amount", charge.optLong("amount"))
                        .put("channel", charge.optString("channel")).put("paid", false).put("created", charge.optLong("created"));
            }
        });

        // Shop host: what a doctor shares of a commodity (an envelope answer).
        s.route("POST", "shop/product/share", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject c = db.get("shop_commodities", req.longParam("p_kkid", 0));
                if (c == null) {
                    return new JSONObject().put("status", 404).put("msg", "No such commodity");
                }
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_id", 0)).optLong("pk");
                db.insert("shop_shares", new JSONObject().put("doctor_id", doctorPk).put("p_kkid", c.optLong("pk")).put("ts", Store.now()));
                String url = "wap/qpgshop/commoditys/" + c.optLong("pk") + "/?doctor_id=" + doctorPk;
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("url", url)
                        .put("share_title", c.optString("name")).put("share_img", firstPic(c))
                        .put("mp_path", "pages/commodity?id=" + c.optLong("pk")));
            }
        });
    }

    /** The apples: monthly sales awards, recommendation records, exchanging apples for goods, delivery addresses. */
    static void registerApples(final StubServer s) {
        final Store db = s.store;

        s.route("POST", "doctor/point/award_rules/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONArray rules = new JSONArray();
                for (JSONObject r : rules(db)) {
                    rules.put(new JSONObject().put("sale", r.optInt("sale")).put("amount", r.optInt("amount")).put("status", 0));
                }
                return envelope(new JSONObject().put("rules", rules));
            }
        });

        s.route("POST", "doctor/point/award/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                java.util.Calendar now = java.util.Calendar.getInstance();
                JSONObject data = new JSONObject().put("this_month", awardMonth(db, doctor, now));
                now.add(java.util.Calendar.MONTH, -1);
                return envelope(data.put("last_month", awardMonth(db, doctor, now)));
            }
        });

        // Takes what the month's sales have earned and not yet been taken (month 1: this month, 2: last month) into the apple balance.
        s.route("POST", "doctor/point/receive_award/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                java.util.Calendar month = java.util.Calendar.getInstance();
                if (req.longParam("month", 1) == 2) {
                    month.add(java.util.Calendar.MONTH, -1);
                }
                int award = awardMonth(db, doctor, month).optInt("can_receive_amount");
                if (award <= 0) {
                    return new JSONObject().put("status", 400).put("msg", "Nothing to receive");
                }
                db.insert("apple_awards", new JSONObject().put("doctor_id", doctor.optLong("pk"))
                        .put("year", month.get(java.util.Calendar.YEAR)).put("month", month.get(java.util.Calendar.MONTH) + 1)
                        .put("amount", award).put("ts", Store.now()));
                addApples(doctor, award);
                return envelope(new JSONObject().put("award", award));
            }
        });

        // What patients bought on the doctor's recommendation, month by month, newest first.
        s.route("POST", "doctor/point/recommend_list/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_id", 0)).optLong("pk");
                java.util.TreeMap<String, JSONObject> months = new java.util.TreeMap<String, JSONObject>(java.util.Collections.reverseOrder());
                java.text.SimpleDateFormat monthFormat = new java.text.SimpleDateFormat("yyyy-MM");
                java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (JSONObject sale : db.where("apple_sales", "doctor_id", doctorPk)) {
                    java.util.Date when = new java.util.Date(sale.optLong("ts") * 1000);
                    String key = monthFormat.format(when);
                    JSONObject month = months.get(key);
                    if (month == null) {
                        month = new JSONObject().put("month", key).put("total_amount", 0).put("commodity_list", new JSONArray());
                        months.put(key, month);
                    }
                    month.put("total_amount", month.optLong("total_amount") + sale.optLong("amount"));
                    month.getJSONArray("commodity_list").put(new JSONObject().put("name", sale.optString("name"))
                            .put("commodity_name", sale.optString("commodity_name")).put("amount", sale.optDouble("amount"))
                            .put("create_time", dayFormat.format(when)));
                }
                return envelope(new JSONObject().put("list", new JSONArray(months.values())));
            }
        });

        s.route("GET", "exchange/commodities/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("user_pk", 0));
                JSONObject answer = StubServer.page(db.all("exchange_commodities"), (int) req.longParam("page_num", 1),
                        (int) req.longParam("page_size", 0));
                JSONObject settings = db.first("exchange_settings", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return true;
                    }
                });
                answer.getJSONObject("meta").put("is_vrf", entitled(doctor))
                        .put("is_recoder", !db.where("exchange_orders", "doctor_id", doctor.optLong("pk")).isEmpty())
                        .put("scale", String.valueOf(settings == null ? 1.0 : settings.optDouble("scale", 1.0)))
                        .put("user_type", "DOC").put("user_pk", doctor.optLong("pk"));
                return answer;
            }
        });

        // An order for a commodity: what it costs, how much the apples cover, what is left to pay.
        s.route("POST", "exchange/order/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_id", 0));
                JSONObject c = exchangeCommodity(db, req.id(1));
                int quantity = (int) req.longParam("quantity", 1);
                if (!c.optBoolean("is_enable") || c.optInt("inventory") < quantity) {
                    throw new StubServer.ApiError(400, 400, "This commodity is sold out");
                }
                int total = c.optInt("exchange_amount") * quantity;
                int apples = Math.min(appleBalance(doctor), total / 10);
                JSONObject order = db.insert("exchange_orders", new JSONObject().put("doctor_id", doctor.optLong("pk"))
                        .put("exchange_pk", c.optLong("pk")).put("quantity", quantity).put("status", "NEW")
                        .put("total_amount", total).put("gift_amount", apples).put("amount", total - apples * 10)
                        .put("create_ts", Store.now()));
                order.put("order_num", order.optLong("pk"));
                return new JSONObject().put("order_num", order.optLong("pk")).put("total_amount", total)
                        .put("gift_amount", apples).put("amount", total - apples * 10);
            }
        });

        // Pays an order with apples alone: the balance must cover it.
        s.route("POST", "exchange/commodity/(\\d+)/checkout/apple/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject order = order(db, req.id(1));
                JSONObject doctor = AccountApi.doctor(db, order.optLong("doctor_id"));
                int apples = (order.optInt("total_amount") + 9) / 10;
                if (appleBalance(doctor) < apples) {
                    throw new StubServer.ApiError(400, 400, "Not enough apples");
                }
                checkout(db, order, req);
                addApples(doctor, -apples);
                order.put("status", "PAD").put("apple_amount", apples);
                return new JSONObject().put("order_num", order.optLong("pk")).put("status", "PAD");
            }
        });

        // Pays what the apples do not cover: a Ping++ charge, the order stays unpaid until it is paid.
        s.route("POST", "exchange/commodity/(\\d+)/checkout/pay/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject order = order(db, req.id(1));
                checkout(db, order, req);
                JSONObject charge = db.insert("shop_charges", new JSONObject().put("order_num", order.optLong("pk"))
                        .put("amount", order.optInt("amount")).put("channel", req.require("channel"))
                        .put("paid", false).put("created", Store.now()));
                order.put("channel", charge.optString("channel"));
                return new JSONObject().put("id", "ch_" + charge.optLong("pk")).put("object", "charge")
                        .put("order_no", String.valueOf(order.optLong("pk"))).put("amount", charge.optInt("amount"))
                        .put("channel", charge.optString("channel")).put("paid", false).put("created", charge.optLong("created"));
            }
        });

        s.route("GET", "exchange/commodity/(\\d+)/detail/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject order = order(db, req.id(1));
                JSONObject c = exchangeCommodity(db, order.optLong("exchange_pk"));
                JSONObject doctor = AccountApi.doctor(db, order.optLong("doctor_id"));
                return new JSONObject().put("doctor_pk", order.optLong("doctor_id")).put("status", order.optString("status"))
                        .put("create_ts", order.optLong("create_ts")).put("order_num", order.optLong("pk"))
                        .put("quantity", order.optInt("quantity")).put("amount", order.optInt("amount"))
                        .put("gift_amount", order.optInt("gift_amount")).put("apple_amount", order.optInt("apple_amount"))
                        .put("total_amount", order.optInt("total_amount")).put("exchange_pk", c.optLong("pk"))
                        .put("exchange_pic_url", c.optString("pic")).put("exchange_name", c.optString("name"))
                        .put("exchange_title", c.optString("title")).put("exchange_type", c.optString("type"))
                        .put("exchange_amount", c.optInt("exchange_amount")).put("exchange_original_amount", c.optInt("original_amount"))
                        .put("send_name", order.optString("send_name")).put("send_phone_num", order.optString("send_phone_num"))
                        .put("send_address", order.optString("send_address"))
                        .put("is_enough_apple", appleBalance(doctor) * 10 >= order.optInt("total_amount"));
            }
        });

        s.route("GET", "exchange/record/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject order : db.where("exchange_orders", "doctor_id", doctorPk)) {
                    JSONObject c = exchangeCommodity(db, order.optLong("exchange_pk"));
                    rows.add(0, new JSONObject().put("order_num", order.optLong("pk"))
                            .put("status_desc", "PAD".equals(order.optString("status")) ? "已兑换" : "待支付")
                            .put("name", c.optString("name")).put("pic", c.optString("pic"))
                            .put("original_amount", c.optInt("original_amount")).put("exchange_amount", c.optInt("exchange_amount"))
                            .put("create_time", order.optLong("create_ts")));
                }
                return StubServer.list(rows);
            }
        });

        s.route("GET", "exchange/address/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = db.where("exchange_addresses", "doctor_id", doctorPk);
                java.util.Collections.reverse(rows);
                return StubServer.list(rows);
            }
        });

        // type ADD (pk 0), EDIT or DEL of one of the doctor's delivery addresses.
        s.route("POST", "exchange/editaddress/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_id", 0)).optLong("pk");
                String type = req.require("type");
                JSONObject address = "ADD".equals(type) ? new JSONObject().put("doctor_id", doctorPk) : db.get("exchange_addresses", req.id(1));
                if (address == null || address.optLong("doctor_id") != doctorPk) {
                    throw new StubServer.ApiError(404, 404, "No such address");
                }
                if ("DEL".equals(type)) {
                    db.delete("exchange_addresses", address.optLong("pk"));
                    return new JSONObject();
                }
                for (String key : new String[] {"name", "phone_num", "region", "address_detail"}) {
                    address.put(key, req.require(key));
                }
                if ("ADD".equals(type)) {
                    db.insert("exchange_addresses", address);
                }
                return address;
            }
        });
    }

    /** Points: the daily sign-in and its share, the points mall, the points history; lucky money. */
    static void registerPoints(final StubServer s) {
        final Store db = s.store;

        // Opening the app signs the doctor in for the day: the streak goes on from yesterday, the day's points are given.
        s.route("GET", "promotion/points/sign_info/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                List<JSONObject> rewards = db.all("sign_in_rewards");
                JSONObject today = signIn(db, doctor, 0);
                if (today == null) {
                    JSONObject yesterday = signIn(db, doctor, -1);
                    int streak = yesterday == null || rewards.isEmpty() ? 1 : yesterday.optInt("streak") % rewards.size() + 1;
                    int points = rewards.size() < streak ? 0 : rewards.get(streak - 1).optInt("points");
                    today = db.insert("sign_ins", new JSONObject().put("doctor_pk", doctor.optLong("pk"))
                            .put("day", day(0)).put("streak", streak).put("points", points));
                    addPoints(db, doctor, points, "签到");
                }
                JSONArray items = new JSONArray();
                for (JSONObject r : rewards) {
                    items.put(new JSONObject().put("img", r.optString("img")).put("points", r.optInt("points")).put("color", r.optString("color")));
                }
                return new JSONObject().put("sign_info", items).put("meta", new JSONObject()
                        .put("title", "已连续签到" + today.optInt("streak") + "天").put("days", today.optInt("streak"))
                        .put("points", doctor.optInt("points")).put("hot_pic", ""));
            }
        });

        // Sharing the day's sign-in gives the day's points once more, once a day.
        s.route("POST", "promotion/points/share/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject today = signIn(db, doctor, 0);
                if (today == null) {
                    throw new StubServer.ApiError(400, 400, "Sign in first");
                }
                if (today.optBoolean("shared")) {
                    throw new StubServer.ApiError(400, 400, "Shared already today");
                }
                today.put("shared", true);
                addPoints(db, doctor, today.optInt("points"), "分享签到");
                return new JSONObject().put("points", doctor.optInt("points"));
            }
        });

        s.route("GET", "promotion/points/items/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject answer = StubServer.list(db.where("points_items", "is_online", true));
                List<JSONObject> trades = db.where("points_trades", "doctor_pk", doctor.optLong("pk"));
                JSONObject last = trades.isEmpty() ? new JSONObject() : trades.get(trades.size() - 1);
                answer.getJSONObject("meta").put("points", doctor.optInt("points")).put("name", last.optString("name"))
                        .put("phone", last.optString("phone")).put("region", last.optString("region"))
                        .put("address", last.optString("address"));
                return answer;
            }
        });

        // Buys an item with points: 4011 sold out, 4012 too few points, 4014 no longer offered, 4015 account not verified.
        s.route("POST", "promotion/points/buy_item/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject item = db.get("points_items", req.longParam("item_pk", 0));
                if (!entitled(doctor)) {
                    throw new StubServer.ApiError(403, 4015, "审核通过后才可兑换");
                }
                if (item == null || !item.optBoolean("is_online")) {
                    throw new StubServer.ApiError(400, 4014, "该礼品已下架");
                }
                if (item.optInt("stock") <= 0) {
                    throw new StubServer.ApiError(400, 4011, "该礼品已兑完");
                }
                if (doctor.optInt("points") < item.optInt("point")) {
                    throw new StubServer.ApiError(400, 4012, "积分不足");
                }
                item.put("stock", item.optInt("stock") - 1);
                db.insert("points_trades", new JSONObject().put("doctor_pk", doctor.optLong("pk")).put("item_pk", item.optLong("pk"))
                        .put("name", req.require("name")).put("phone", req.require("phone")).put("remark", req.param("remark"))
                        .put("region", req.param("region")).put("address", req.param("address")).put("ts", Store.now()));
                addPoints(db, doctor, -item.optInt("point"), "兑换" + item.optString("name"));
                return new JSONObject().put("points", doctor.optInt("points"));
            }
        });

        // The items the doctor bought, newest first.
        s.route("GET", "promotion/points/trade_history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject trade : before(db.where("points_trades", "doctor_pk", doctorPk), req)) {
                    JSONObject item = new JSONObject(db.get("points_items", trade.optLong("item_pk")).toString());
                    rows.add(item.put("trade_pk", trade.optLong("pk")).put("ts", trade.optLong("ts")));
                }
                return pageBefore(rows, req);
            }
        });

        s.route("GET", "promotion/points/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                return pageBefore(before(db.where("points_history", "doctor_pk", doctorPk), req), req);
            }
        });

        // The red packet waiting for the doctor, opened as it is shown; {} when there is none.
        s.route("GET", "promotion/doctors/(\\d+)/receivable_red_package/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject packet = db.first("red_packages", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("doctor_id") == doctorPk && row.optLong("opened_ts") == 0;
                    }
                });
                if (packet == null) {
                    return new JSONObject();
                }
                packet.put("opened_ts", Store.now()).put("left_count", Math.max(0, packet.optInt("left_count") - 1));
                return new JSONObject(packet.toString());
            }
        });

        s.route("GET", "promotion/red_package_pic/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONObject pic = db.first("red_package_pics", "category", req.param("category"));
                return new JSONObject().put("url", pic == null ? "" : pic.optString("url"));
            }
        });

        s.route("GET", "share/info/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException {
                JSONObject info = db.first("share_infos", "share_type", req.param("share_type"));
                return info == null ? new JSONObject() : new JSONObject(info.toString());
            }
        });
    }

    /** Promotions and welfare: banners and the welfare list, each promotion's page, invitations, promo codes, recruiting patients, name and table cards. */
    static void registerPromotions(final StubServer s) {
        final Store db = s.store;

        // Promotions on offer: the banners of the messages tab (is_show_banner) or the welfare list (is_show_promotion).
        s.route("GET", "doctors/(\\d+)/promotions/", new StubServer.Handler() {
            @Override
            public JSONObject handle(final StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.id(1));
                return StubServer.list(db.where("promotions", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return (!req.boolParam("is_show_banner") || row.optBoolean("is_show_banner"))
                                && (!req.boolParam("is_show_promotion") || row.optBoolean("is_show_promotion"));
                    }
                }));
            }
        });

        s.route("GET", "doctors/(\\d+)/promotions/recruit_patient_stage/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return StubServer.list(db.where("recruit_stages", "doctor_id", AccountApi.doctor(db, req.id(1)).optLong("pk")));
            }
        });

        // Opens the apple bag of a stage whose patients were all recruited: its apples go to the doctor.
        s.route("POST", "doctors/(\\d+)/promotions/recruit_patients/complete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONObject stage = db.get("recruit_stages", req.longParam("pk", 0));
                if (stage == null || stage.optLong("doctor_id") != doctor.optLong("pk")) {
                    throw new StubServer.ApiError(404, 404, "No such stage");
                }
                if (!"SUC".equals(stage.optString("status"))) {
                    throw new StubServer.ApiError(400, 400, "Recruit all the patients first");
                }
                stage.put("status", "CMP").put("status_description", "已领取");
                addApples(doctor, stage.optInt("apples"));
                return new JSONObject().put("apples", stage.optInt("apples"));
            }
        });

        s.route("GET", "doctors/(\\d+)/promotions/([a-z_]+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.id(1));
                JSONObject promotion = db.first("promotions", "type", req.group(2));
                if (promotion == null) {
                    throw new StubServer.ApiError(404, 404, "No such promotion");
                }
                return new JSONObject().put("title", promotion.optString("title", promotion.optString("name")))
                        .put("text", promotion.optString("text")).put("content_pic_url", promotion.optString("content_pic_url"));
            }
        });

        // The doctors who signed up with this doctor's invitation code.
        s.route("GET", "doctors/(\\d+)/invitation_list/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject invited : db.where("doctors", "invited_by", doctor.optLong("pk"))) {
                    rows.add(new JSONObject().put("name", invited.optString("doctor_name")).put("hospital", invited.optString("hospital"))
                            .put("department", invited.optString("department")).put("title", invited.optString("title"))
                            .put("docPicUrl", invited.optString("doctor_pic_url")).put("account_status", invited.optString("account_status")));
                }
                return StubServer.list(rows);
            }
        });

        // A promo code is good once per doctor; the answer says so in status and message.
        s.route("POST", "promotions/promo_code/redeem/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                JSONObject code = db.first("promo_codes", "code", req.require("promo_code").trim());
                if (code == null) {
                    return new JSONObject().put("status", false).put("message", "优惠码不存在");
                }
                final long codePk = code.optLong("pk");
                if (db.first("promo_redemptions", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("doctor_pk") == doctorPk && row.optLong("code_pk") == codePk;
                    }
                }) != null) {
                    return new JSONObject().put("status", false).put("message", "您已使用过该优惠码");
                }
                db.insert("promo_redemptions", new JSONObject().put("doctor_pk", doctorPk).put("code_pk", codePk).put("ts", Store.now()));
                return new JSONObject().put("status", true).put("url", code.optString("url"));
            }
        });

        // The gift packages of the spring promotion and how many of their items the doctor opened.
        s.route("GET", "promotions/spring_package/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_id", 0)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject p : db.where("spring_packages", "doctor_id", doctorPk)) {
                    rows.add(new JSONObject().put("id", p.optLong("pk")).put("url", p.optString("url"))
                            .put("opened_package_item", p.optInt("opened_package_item")).put("total_package_item", p.optInt("total_package_item")));
                }
                return StubServer.list(rows);
            }
        });

        // A name card (category 1) or table card (category 2): what was asked for and where it goes.
        s.route("GET", "doctors/(\\d+)/applycard/detail/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONObject card = cardApplication(db, doctor.optLong("pk"), req.param("category"));
                JSONObject last = card != null ? card : lastCardApplication(db, doctor.optLong("pk"));
                JSONObject ship = new JSONObject();
                if (last != null) {
                    ship.put("name", last.optString("name")).put("phone_num", last.optString("phone_num"))
                            .put("region", last.optString("region")).put("address", last.optString("address"));
                }
                return new JSONObject().put("category", req.param("category")).put("ship_info", ship)
                        .put("status", card == null ? "NEW" : card.optString("status"))
                        .put("status_description", card == null ? "" : "申请中")
                        .put("allow_submit", card == null && entitled(doctor)).put("detail", "");
            }
        });

        s.route("POST", "doctors/(\\d+)/applycard/detail/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                if (!entitled(doctor)) {
                    throw new StubServer.ApiError(403, 403, "审核通过后才可申请");
                }
                if (cardApplication(db, doctor.optLong("pk"), req.require("category")) != null) {
                    throw new StubServer.ApiError(400, 400, "已申请过");
                }
                JSONObject card = new JSONObject().put("doctor_id", doctor.optLong("pk")).put("category", req.param("category"))
                        .put("status", "INP").put("ts", Store.now());
                for (String key : new String[] {"name", "phone_num", "region", "address"}) {
                    card.put(key, req.require(key));
                }
                db.insert("card_applications", card);
                return new JSONObject();
            }
        });

        // What the card prints besides the profile: speciality and clinic time.
        s.route("GET", "doctors/(\\d+)/applycard/detail/cardinfo/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                return new JSONObject().put("feature", doctor.optString("card_feature")).put("clinic_time", doctor.optString("card_clinic_time"));
            }
        });

        s.route("POST", "doctors/(\\d+)/applycard/detail/cardinfo/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                doctor.put("card_feature", req.param("feature")).put("card_clinic_time", req.param("clinic_time"));
                return new JSONObject().put("feature", req.param("feature")).put("clinic_time", req.param("clinic_time"));
            }
        });
    }

    static JSONObject cardApplication(Store db, final long doctorPk, final String category) {
        return db.first("card_applications", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_id") == doctorPk && category.equals(row.optString("category"));
            }
        });
    }

    static JSONObject lastCardApplication(Store db, long doctorPk) {
        List<JSONObject> rows = db.where("card_applications", "doctor_id", doctorPk);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** The level the points earned (never the points spent) have reached, and the points earned day by day. */
    static void registerLevels(final StubServer s) {
        final Store db = s.store;

        s.route("GET", "leaderboard/doctors/(\\d+)/doctor_total_points/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                int total = 0;
                for (JSONObject line : db.where("points_history", "doctor_pk", doctorPk)) {
                    total += line.optBoolean("is_expenditure") ? 0 : line.optInt("points");
                }
                List<JSONObject> levels = db.all("point_levels");
                java.util.Collections.sort(levels, new java.util.Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Integer.compare(a.optInt("points"), b.optInt("points"));
                    }
                });
                JSONObject level = new JSONObject().put("total_point", total).put("level", 0).put("level_desc", "")
                        .put("next_level_point", 0).put("next_level_desc", "");
                for (JSONObject l : levels) {
                    if (total >= l.optInt("points")) {
                        level.put("level", l.optInt("level")).put("level_desc", l.optString("level_desc"));
                    } else {
                        level.put("next_level_point", l.optInt("points")).put("next_level_desc", l.optString("level_desc"));
                        break;
                    }
                }
                return level;
            }
        });

        s.route("GET", "leaderboard/doctors/(\\d+)/doctor_points/detail/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                java.util.TreeMap<String, java.util.LinkedHashMap<String, JSONObject>> days =
                        new java.util.TreeMap<String, java.util.LinkedHashMap<String, JSONObject>>(java.util.Collections.reverseOrder());
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
                for (JSONObject line : db.where("points_history", "doctor_pk", doctorPk)) {
                    if (line.optBoolean("is_expenditure")) {
                        continue;
                    }
                    String key = format.format(new java.util.Date(line.optLong("ts") * 1000));
                    if (!days.containsKey(key)) {
                        days.put(key, new java.util.LinkedHashMap<String, JSONObject>());
                    }
                    JSONObject category = days.get(key).get(line.optString("category"));
                    if (category == null) {
                        category = new JSONObject().put("category", line.optString("category"))
                                .put("category_desc", line.optString("category")).put("count", 0).put("amount", 0);
                        days.get(key).put(line.optString("category"), category);
                    }
                    category.put("count", category.optInt("count") + 1).put("amount", category.optInt("amount") + line.optInt("points"));
                }
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (java.util.Map.Entry<String, java.util.LinkedHashMap<String, JSONObject>> day : days.entrySet()) {
                    String[] ymd = day.getKey().split("-");
                    int total = 0;
                    JSONArray detail = new JSONArray();
                    for (JSONObject category : day.getValue().values()) {
                        total += category.optInt("amount");
                        detail.put(category);
                    }
                    rows.add(new JSONObject().put("total_points", total)
                            .put("date", new JSONObject().put("year", Integer.parseInt(ymd[0])).put("month", Integer.parseInt(ymd[1]))
                                    .put("day", Integer.parseInt(ymd[2])))
                            .put("points_detail", new JSONArray().put(new JSONObject().put("general_category", "积分").put("detail", detail))));
                }
                return StubServer.list(rows);
            }
        });
    }

    /**
     * The stock lottery: for points the doctor picks a number of the award's length; after the draw
     * the stock index (set on the award) names the winner. Tables lottery_awards {award_name,
     * award_points, start_ts, end_ts, length, stock_index}, lottery_picks {doctor_pk, award_pk, value}.
     */
    static void registerLottery(final StubServer s) {
        final Store db = s.store;

        s.route("GET", "promotion/points/stock_lottery_draw/get/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject meta = new JSONObject().put("points", doctor.optInt("points"));
                List<JSONObject> awards = db.all("lottery_awards");
                if (!awards.isEmpty()) {
                    JSONObject award = awards.get(awards.size() - 1);
                    meta.put("award_pk", award.optLong("pk")).put("award_name", award.optString("award_name"))
                            .put("award_points", award.optInt("award_points")).put("start_ts", award.optLong("start_ts"))
                            .put("end_ts", award.optLong("end_ts")).put("length", award.optInt("length"))
                            .put("all_choosed", picks(db, award.optLong("pk")).size() >= Math.pow(10, award.optInt("length")));
                }
                JSONArray winners = new JSONArray();
                for (int i = awards.size() - 1; i >= 0; i--) {
                    JSONObject winner = winner(db, awards.get(i));
                    if (winner != null) {
                        winners.put(winner);
                        if (winner.optLong("doctor_pk") == doctor.optLong("pk") && !awards.get(i).optBoolean("announced")) {
                            awards.get(i).put("announced", true);
                            meta.put("win", winner);
                        }
                    }
                }
                return new JSONObject().put("meta", meta).put("objects", winners);
            }
        });

        // Picks a number (at most the award's length of digits): 4014 the draw is closed, 4018 not such a number, 4012 too few points; a number taken answers success false with free ones.
        s.route("POST", "promotion/points/stock_lottery_draw/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.longParam("doctor_pk", 0));
                JSONObject award = db.get("lottery_awards", req.longParam("award_pk", 0));
                long now = Store.now();
                if (award == null || now < award.optLong("start_ts") || now > award.optLong("end_ts")) {
                    throw new StubServer.ApiError(400, 4014, "本期抽奖已结束");
                }
                String value = req.param("selected_value").trim();
                if (value.isEmpty() || value.length() > award.optInt("length") || !value.matches("\\d+")) {
                    throw new StubServer.ApiError(400, 4018, "请输入" + award.optInt("length") + "位数字");
                }
                if (doctor.optInt("points") < award.optInt("award_points")) {
                    throw new StubServer.ApiError(400, 4012, "积分不足");
                }
                for (JSONObject pick : picks(db, award.optLong("pk"))) {
                    if (pick.optLong("value") == Long.parseLong(value)) {
                        return new JSONObject().put("success", false).put("random", free(db, award, 3));
                    }
                }
                db.insert("lottery_picks", new JSONObject().put("doctor_pk", doctor.optLong("pk")).put("award_pk", award.optLong("pk"))
                        .put("value", Long.parseLong(value)).put("ts", now));
                addPoints(db, doctor, -award.optInt("award_points"), "抽奖" + award.optString("award_name"));
                return new JSONObject().put("success", true).put("current_points", doctor.optInt("points"));
            }
        });

        s.route("GET", "promotion/points/stock_lottery_draw/random/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject award = db.row("lottery_awards", req.longParam("award_pk", 0), "No such draw");
                return new JSONObject().put("random_number", free(db, award, 5));
            }
        });

        // The doctor's picks, draw by draw, newest first.
        s.route("GET", "promotion/points/stock_lottery_draw/history/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.longParam("doctor_pk", 0)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject award : before(db.all("lottery_awards"), req)) {
                    JSONArray mine = new JSONArray();
                    for (JSONObject pick : picks(db, award.optLong("pk"))) {
                        if (pick.optLong("doctor_pk") == doctorPk) {
                            mine.put(pick.optLong("value"));
                        }
                    }
                    if (mine.length() > 0) {
                        rows.add(new JSONObject().put("pk", award.optLong("pk")).put("award_name", award.optString("award_name"))
                                .put("ts", award.optLong("end_ts")).put("length", award.optInt("length"))
                                .put("stock_index", award.optInt("stock_index", -1)).put("selected_index", mine));
                    }
                }
                return pageBefore(rows, req);
            }
        });
    }

    static List<JSONObject> picks(Store db, long awardPk) {
        return db.where("lottery_picks", "award_pk", awardPk);
    }

    /** The winner of a drawn award: who picked its stock index. */
    static JSONObject winner(Store db, JSONObject award) throws JSONException {
        if (!award.has("stock_index")) {
            return null;
        }
        for (JSONObject pick : picks(db, award.optLong("pk"))) {
            if (pick.optLong("value") == award.optLong("stock_index")) {
                JSONObject doctor = db.get("doctors", pick.optLong("doctor_pk"));
                return new JSONObject().put("doctor_pk", pick.optLong("doctor_pk"))
                        .put("doctor_name", doctor == null ? "" : doctor.optString("doctor_name"))
                        .put("ts", award.optLong("end_ts")).put("stock_index", award.optInt("stock_index"))
                        .put("award_name", award.optString("award_name")).put("length", award.optInt("length"));
            }
        }
        return null;
    }

    /** Up to n numbers of the award's length nobody picked, at random. */
    static JSONArray free(Store db, JSONObject award, int n) {
        java.util.Set<Long> taken = new java.util.HashSet<Long>();
        for (JSONObject pick : picks(db, award.optLong("pk"))) {
            taken.add(pick.optLong("value"));
        }
        long size = (long) Math.pow(10, award.optInt("length"));
        JSONArray out = new JSONArray();
        java.util.Random random = new java.util.Random();
        for (int tries = 0; out.length() < n && taken.size() < size && tries < 1000; tries++) {
            long value = (long) (random.nextDouble() * size);
            if (taken.add(value)) {
                out.put(value);
            }
        }
        return out;
    }

    /** How many apples each apple level needs; a doctor's grade is the number of levels his apples reached. */
    static final int[] APPLE_LEVELS = {1, 6, 16, 66, 166, 666, 1000, 6000, 16000, 66000, 166000};

    static void registerAchievements(final StubServer s) {
        final Store db = s.store;

        s.route("GET", "doctors/(\\d+)/account_gifts/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                if (doctor.optJSONArray("account_gifts") != null && doctor.getJSONArray("account_gifts").optJSONObject(0) != null) {
                    rows.add(doctor.getJSONArray("account_gifts").getJSONObject(0));
                }
                return StubServer.list(rows);
            }
        });

        // Gives apples to another doctor: 4001 when the balance does not cover them.
        s.route("POST", "doctors/(\\d+)/gifts/send_to_doctor/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                JSONObject to = AccountApi.doctor(db, req.longParam("to_doctor_pk", 0));
                int amount = (int) req.longParam("amount", 0);
                if (amount <= 0 || appleBalance(doctor) < amount) {
                    throw new StubServer.ApiError(400, 4001, "苹果余额不足");
                }
                addApples(doctor, -amount);
                addApples(to, amount);
                db.insert("gifts_sent", new JSONObject().put("from_doctor_pk", doctor.optLong("pk")).put("to_doctor_pk", to.optLong("pk"))
                        .put("gift_pk", req.longParam("gift_pk", 0)).put("amount", amount).put("message", req.param("message")).put("ts", Store.now()));
                return new JSONObject().put("account_gifts", doctor.getJSONArray("account_gifts").getJSONObject(0));
            }
        });

        // For each apple level, the share of doctors who reached it.
        s.route("GET", "doctors/(\\d+)/gifts/overview/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                AccountApi.doctor(db, req.id(1));
                List<JSONObject> doctors = db.all("doctors");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int level = 0; level <= APPLE_LEVELS.length; level++) {
                    int reached = 0;
                    for (JSONObject doctor : doctors) {
                        JSONArray gifts = doctor.optJSONArray("account_gifts");
                        int grade = gifts == null || gifts.optJSONObject(0) == null ? 0 : gifts.optJSONObject(0).optInt("grade");
                        reached += grade >= level ? 1 : 0;
                    }
                    rows.add(new JSONObject().put("level", level).put("percentage", reached * 100 / doctors.size() + "%"));
                }
                return StubServer.list(rows);
            }
        });
    }

    static String day(int offset) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, offset);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static JSONObject signIn(Store db, final JSONObject doctor, int offset) {
        final String day = day(offset);
        return db.first("sign_ins", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_pk") == doctor.optLong("pk") && day.equals(row.optString("day"));
            }
        });
    }

    /** Gives (or, negative, takes) points and keeps the line of the points history. */
    static void addPoints(Store db, JSONObject doctor, int points, String category) throws JSONException {
        doctor.put("points", doctor.optInt("points") + points);
        db.insert("points_history", new JSONObject().put("doctor_pk", doctor.optLong("pk")).put("category", category)
                .put("points", Math.abs(points)).put("is_expenditure", points < 0).put("ts", Store.now()));
    }

    /** The rows older than before_pk (all when it is 0), newest first. */
    static List<JSONObject> before(List<JSONObject> rows, StubServer.Req req) {
        long beforePk = req.longParam("before_pk", 0);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject row : rows) {
            if (beforePk <= 0 || row.optLong("pk") < beforePk) {
                out.add(0, row);
            }
        }
        return out;
    }

    static JSONObject pageBefore(List<JSONObject> rows, StubServer.Req req) throws JSONException {
        JSONObject answer = StubServer.page(rows, 1, (int) req.longParam("page_size", 0));
        JSONArray objects = answer.getJSONArray("objects");
        long last = objects.length() == 0 ? 0 : objects.getJSONObject(objects.length() - 1).optLong("trade_pk",
                objects.getJSONObject(objects.length() - 1).optLong("pk"));
        answer.getJSONObject("meta").put("before_pk", last);
        return answer;
    }

    static JSONObject envelope(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 200).put("data", data);
    }

    /** The award tiers, lowest sales first. */
    static List<JSONObject> rules(Store db) {
        List<JSONObject> rules = db.all("apple_award_rules");
        java.util.Collections.sort(rules, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("sale"), b.optInt("sale"));
            }
        });
        return rules;
    }

    /** One month's card: its sales, the tier they reached, what was taken and what is left to take. */
    static JSONObject awardMonth(Store db, JSONObject doctor, java.util.Calendar month) throws JSONException {
        final long doctorPk = doctor.optLong("pk");
        final int year = month.get(java.util.Calendar.YEAR);
        final int m = month.get(java.util.Calendar.MONTH) + 1;
        int sales = 0;
        java.util.Calendar when = java.util.Calendar.getInstance();
        for (JSONObject sale : db.where("apple_sales", "doctor_id", doctorPk)) {
            when.setTimeInMillis(sale.optLong("ts") * 1000);
            if (when.get(java.util.Calendar.YEAR) == year && when.get(java.util.Calendar.MONTH) + 1 == m) {
                sales += sale.optInt("amount");
            }
        }
        int received = 0;
        for (JSONObject award : db.where("apple_awards", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_id") == doctorPk && row.optInt("year") == year && row.optInt("month") == m;
            }
        })) {
            received += award.optInt("amount");
        }
        int earned = 0;
        int next = -1;
        JSONArray status = new JSONArray();
        for (JSONObject rule : rules(db)) {
            if (sales >= rule.optInt("sale")) {
                earned = rule.optInt("amount");
                status.put(received >= rule.optInt("amount") ? 2 : 1);
            } else {
                status.put(0);
                if (next < 0) {
                    next = rule.optInt("sale");
                }
            }
        }
        int canReceive = Math.max(0, earned - received);
        return new JSONObject().put("year", year).put("month", m).put("sales_amount", sales)
                .put("balance_amount", next < 0 ? 0 : next - sales).put("last_level", next < 0 && !rules(db).isEmpty())
                .put("can_receive_amount", canReceive).put("total_receive_amount", canReceive)
                .put("total_amount", appleBalance(doctor)).put("status", status);
    }

    /** The doctor's apples, as the profile carries them: account_gifts[0].account_balance. */
    static int appleBalance(JSONObject doctor) {
        JSONArray gifts = doctor.optJSONArray("account_gifts");
        return gifts == null || gifts.optJSONObject(0) == null ? 0 : gifts.optJSONObject(0).optInt("account_balance");
    }

    static void addApples(JSONObject doctor, int apples) throws JSONException {
        if (doctor.optJSONArray("account_gifts") == null || doctor.getJSONArray("account_gifts").optJSONObject(0) == null) {
            doctor.put("account_gifts", new JSONArray().put(new JSONObject()));
        }
        JSONObject account = doctor.getJSONArray("account_gifts").getJSONObject(0);
        account.put("account_balance", account.optInt("account_balance") + apples);
        if (apples > 0) {
            account.put("account_amount", account.optInt("account_amount") + apples);
            int grade = 0;
            while (grade < APPLE_LEVELS.length && account.optInt("account_amount") >= APPLE_LEVELS[grade]) {
                grade++;
            }
            account.put("grade", grade);
        }
    }

    static JSONObject exchangeCommodity(Store db, long pk) throws StubServer.ApiError {
        return db.row("exchange_commodities", pk, "No such commodity");
    }

    static JSONObject order(Store db, long pk) throws StubServer.ApiError {
        return db.row("exchange_orders", pk, "No such order");
    }

    /** Checks an unpaid order out: a commodity sent by post takes the delivery address, the stock goes down. */
    static void checkout(Store db, JSONObject order, StubServer.Req req) throws JSONException, StubServer.ApiError {
        if (!"NEW".equals(order.optString("status"))) {
            throw new StubServer.ApiError(400, 400, "This order is already paid");
        }
        JSONObject c = exchangeCommodity(db, order.optLong("exchange_pk"));
        if ("ART".equals(c.optString("type"))) {
            JSONObject address = db.get("exchange_addresses", req.longParam("address_id", 0));
            if (address == null || address.optLong("doctor_id") != order.optLong("doctor_id")) {
                throw new StubServer.ApiError(400, 400, "Choose a delivery address");
            }
            order.put("send_name", address.optString("name")).put("send_phone_num", address.optString("phone_num"))
                    .put("send_address", address.optString("region") + " " + address.optString("address_detail"));
        }
        if ("PAD".equals(order.optString("status")) || c.optInt("inventory") < order.optInt("quantity")) {
            throw new StubServer.ApiError(400, 400, "This commodity is sold out");
        }
        c.put("inventory", c.optInt("inventory") - order.optInt("quantity"));
    }

    /** A doctor may recommend commodities once verified. */
    static boolean entitled(JSONObject doctor) {
        String status = doctor.optString("account_status");
        return "VRF".equals(status) || "LNK".equals(status);
    }

    static JSONObject commodity(Store db, long pk) throws StubServer.ApiError {
        return db.row("shop_commodities", pk, "No such commodity");
    }

    static JSONObject favorite(Store db, final long doctorPk, final long commodityPk) {
        return db.first("shop_favorites", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_pk") == doctorPk && row.optLong("commodity_pk") == commodityPk;
            }
        });
    }

    /** The commodity as this doctor sees it: with his favourite flag. */
    static JSONObject commodityFor(Store db, JSONObject c, long doctorPk) throws JSONException {
        JSONObject out = new JSONObject(c.toString());
        JSONObject fav = favorite(db, doctorPk, c.optLong("pk"));
        return out.put("is_favorite", fav != null).put("favorite_ts", fav == null ? 0 : fav.optLong("ts"));
    }

    static String firstPic(JSONObject c) {
        JSONArray pics = c.optJSONArray("carousel_pic_urls");
        return pics == null || pics.length() == 0 ? "" : pics.optString(0);
    }

    static JSONObject packageOf(Store db, long pk) throws StubServer.ApiError {
        return db.row("shop_packages", pk, "No such package");
    }

    static JSONObject ownPackage(Store db, StubServer.Req req) throws StubServer.ApiError {
        JSONObject p = packageOf(db, req.longParam("package_id", 0));
        if (p.optLong("doctor_id") != req.longParam("doctor_id", 0)) {
            throw new StubServer.ApiError(403, 403, "This package is not yours");
        }
        return p;
    }

    /** The package's items, each {commodity, quantity}, leaving out commodities no longer held. */
    static List<JSONObject> items(Store db, JSONObject p) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray items = p.optJSONArray("commodity");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject c = db.get("shop_commodities", items.getJSONObject(i).optLong("commodity_id"));
            if (c != null) {
                out.add(new JSONObject().put("commodity", c).put("quantity", items.getJSONObject(i).optInt("quantity", 1)));
            }
        }
        return out;
    }

    /** A package as the favourites list shows it: totals over its items and a text of them. */
    static JSONObject packageCollect(Store db, JSONObject p) throws JSONException {
        long amount = 0;
        long reward = 0;
        StringBuilder text = new StringBuilder();
        String pic = "";
        for (JSONObject item : items(db, p)) {
            JSONObject c = item.getJSONObject("commodity");
            int n = item.optInt("quantity");
            amount += n * c.optLong("amount");
            reward += n * c.optLong("reward_amount");
            text.append(text.length() == 0 ? "" : "/").append(c.optString("name")).append("x").append(n);
            if (pic.isEmpty()) {
                pic = firstPic(c);
            }
        }
        return new JSONObject().put("id", p.optLong("pk")).put("name", p.optString("package_name"))
                .put("pic", pic).put("commodity", text.toString()).put("amount", amount).put("reward_amount", reward);
    }
}
