/*
 * Part of the API server stand-in (see StubServer): services, appointments, prescriptions, tasks
 * and calls.
 *
 * Tables: "services" (pk = doctor_service_pk, doctor_pk, code: a built-in code or CUS for the
 * doctor's own services, enable, fee in fen, fee_editable, gift_amount, condition,
 * message_template, name, custom_data {type, text, voice_url, voice_length},
 * enable_free_message_count, is_virtual_charge_only, is_contracted, url; a UFH row exists only for
 * a doctor the UFH service was contracted with), "ufh_times" (doctor_pk, week, work_time),
 * "places" (doctor_pk, hospital_name, department_name), "drugs" (the drug library: name, pic_url,
 * generic_name, manufacturer, package, instructions, unit_price, detail_pics), "common_drugs"
 * (doctor_pk, drug_pk), "appointments" (doctor_pk, patient_pk, patient_name, patient_alias,
 * province, year, month, day, weekday, timeslot, category, status NEW/APV/DCL, doctor_message,
 * ts), "orders" (doctor_pk, patient_pk, patient_name, patient_alias, province, orderlines
 * [{item_name, pic, item_desc, quantity}], status NEW/PSB/DCL/CAN, prescription_pic_url, ts),
 * "custom_service_records" (doctor_pk, patient_pk, patient_name, patient_sex, patient_age, name,
 * patient_message, status NEW/APV/DCL, ts), "calls" and "video_calls" (the phone and video
 * consultation orders: doctor_pk, patient_pk, patient_name, patient_phone, patient_pic_url,
 * symptom, attach_pics, province, status, ts), "free_calls" (doctor_pk, patient_pk,
 * doctor_phone, ts), "video_channels" (doctor_pk, patient_pk, channel, channel_key, status
 * WAT/HAN, ts, last_ping_ts), "rtc" (the vendor key of the call engine), "uploads".
 * The doctor's clinic times are the "clinic_time" list of the doctor row.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Every doctor has these services (off until set up); UFH only where it was contracted. */
    static final List<String> BUILT_IN = Arrays.asList("MSG", "PHN", "VDO", "DRG", "APT", "TSF");
    static final String[] CODE_DESC = {"图文咨询", "电话咨询", "视频问诊", "配药服务", "预约加号", "患者转诊"};
    static final List<String> WEEKDAYS = Arrays.asList("1MO", "2TU", "3WE", "4TH", "5FR", "6SA", "7SU");
    static final String[] WEEKDAYS_DESC = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    static final List<String> TIMESLOTS = Arrays.asList("1MO", "2AF", "3EV", "4WD");
    static final String[] TIMESLOTS_DESC = {"上午", "下午", "晚上", "全天"};
    static final List<String> CATEGORIES = Arrays.asList("ORD", "EXP", "SPR", "SPC", "CST", "NIG");
    static final String[] CATEGORIES_DESC = {"普通", "专家", "特需", "专科", "会诊", "夜间"};

    static void register(final StubServer s) {
        final Store db = s.store;

        // One service of the doctor by its code (MSG, PHN, VID, ...); one never set up is off.
        s.route("GET", "doctors/(\\d+)/services/([A-Z]+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return out(service(db, AccountApi.doctor(db, req.id(1)).optLong("pk"), req.group(2)));
            }
        });

        s.route("GET", "doctors/(\\d+)/services/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return services(db, AccountApi.doctor(db, req.id(1)).optLong("pk"));
            }
        });

        // "services": a JSON array of changes. An entry names its row by doctor_service_pk or by a
        // built-in code; an entry with neither is a new service of the doctor's own.
        s.route("POST", "doctors/(\\d+)/services/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                final long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONArray changes;
                try {
                    changes = new JSONArray(req.require("services"));
                } catch (JSONException e) {
                    throw new StubServer.ApiError(400, 400, "services is not a list");
                }
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    String code = change.optString("code");
                    JSONObject row;
                    if (change.optLong("doctor_service_pk") != 0) {
                        row = own(db, "services", change.optLong("doctor_service_pk"), doctorPk);
                    } else if (BUILT_IN.contains(code) || "UFH".equals(code)) {
                        row = service(db, doctorPk, code);
                    } else {
                        if (change.optString("name").trim().isEmpty()) {
                            throw new StubServer.ApiError(400, 400, "请填写服务名称");
                        }
                        row = db.insert("services", new JSONObject().put("doctor_pk", doctorPk).put("code", "CUS")
                                .put("enable", false).put("fee", 0).put("gift_amount", 0).put("fee_editable", true));
                    }
                    for (String key : new String[]{"enable", "enable_free_message_count", "is_virtual_charge_only"}) {
                        if (change.has(key)) {
                            row.put(key, change.optBoolean(key));
                        }
                    }
                    for (String key : new String[]{"fee", "gift_amount"}) {
                        if (change.has(key)) {
                            row.put(key, Math.round(change.optDouble(key)));
                        }
                    }
                    for (String key : new String[]{"name", "condition", "message_template"}) {
                        if (change.has(key)) {
                            row.put(key, change.optString(key));
                        }
                    }
                }
                return services(db, doctorPk);
            }
        });

        s.route("POST", "doctors/(\\d+)/custom_services/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject row = db.get("services", req.id(2));
                if (row == null || row.optLong("doctor_pk") != doctorPk || !"CUS".equals(row.optString("code"))) {
                    throw new StubServer.ApiError(404, 404, "No such service");
                }
                db.delete("services", row.optLong("pk"));
                return new JSONObject();
            }
        });

        // The greeting of the message service: a text, or a voice sent as a file (or already held).
        s.route("POST", "doctors/(\\d+)/services/message/greeting_message/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject msg = service(db, doctorPk, "MSG");
                JSONObject greeting = msg.optJSONObject("custom_data");
                if (greeting == null) {
                    greeting = new JSONObject();
                }
                String type = req.require("type");
                if ("TXT".equals(type)) {
                    greeting.put("text", req.require("text"));
                } else if ("VOE".equals(type)) {
                    if (!req.files.isEmpty()) {
                        greeting.put("voice_url", upload(s, doctorPk, req.files.get(0)))
                                .put("voice_length", req.longParam("voice_length", 0));
                    } else if (greeting.optString("voice_url").isEmpty()) {
                        throw new StubServer.ApiError(400, 400, "请先录制语音");
                    }
                } else {
                    throw new StubServer.ApiError(400, 400, "Unknown greeting type");
                }
                msg.put("custom_data", greeting.put("type", type));
                return out(msg);
            }
        });

        s.route("POST", "doctors/(\\d+)/phonefee/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                doctor.put("phone_fee", Integer.parseInt(req.require("phone_fee").trim()));
                if (!doctor.has("phone_fee_unit")) {
                    doctor.put("phone_fee_unit", "10");
                }
                return new JSONObject().put("phone_fee", doctor.optInt("phone_fee"));
            }
        });

        // UFH clinic times: one row per weekday and hour.
        s.route("GET", "doctors/(\\d+)/services/UFH/clinictime/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = db.where("ufh_times", "doctor_pk", doctorPk);
                java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        int d = a.optString("week").compareTo(b.optString("week"));
                        return d != 0 ? d : hour(a) - hour(b);
                    }
                });
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/services/UFH/clinictime/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject time = ufhTime(db, doctorPk, 0, req);
                return db.insert("ufh_times", time.put("doctor_pk", doctorPk));
            }
        });

        s.route("POST", "doctors/(\\d+)/services/UFH/clinictime/(\\d+)/edit/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject row = own(db, "ufh_times", req.id(2), doctorPk);
                JSONObject time = ufhTime(db, doctorPk, row.optLong("pk"), req);
                return row.put("week", time.optString("week")).put("work_time", time.optString("work_time"));
            }
        });

        s.route("POST", "doctors/(\\d+)/services/UFH/clinictime/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                db.delete("ufh_times", own(db, "ufh_times", req.id(2), doctorPk).optLong("pk"));
                return new JSONObject();
            }
        });

        // The profile's clinic times ("ct_list": the whole week) and any other field sent.
        s.route("POST", "doctors/(\\d+)/updateinfo/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                for (String key : req.params.keySet()) {
                    if ("ct_list".equals(key)) {
                        doctor.put("clinic_time", clinicTimes(db, doctor, new JSONArray(req.param(key))));
                    } else {
                        doctor.put(key, req.param(key));
                    }
                }
                return new JSONObject().put("doctor", new JSONObject(doctor.toString()));
            }
        });

        // The doctor's places: the profile's own hospital first (pk 0), then the added ones.
        s.route("GET", "doctors/(\\d+)/services/appointment/places/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                rows.add(new JSONObject().put("pk", 0).put("hospital_name", doctor.optString("hospital"))
                        .put("department_name", doctor.optString("department")));
                rows.addAll(db.where("places", "doctor_pk", doctor.optLong("pk")));
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/services/appointment/places/create/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                return db.insert("places", new JSONObject().put("doctor_pk", doctorPk)
                        .put("hospital_name", req.require("hospital_name").trim())
                        .put("department_name", req.require("department_name").trim()));
            }
        });

        s.route("POST", "doctors/(\\d+)/services/appointment/places/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                long placePk = own(db, "places", req.id(2), doctor.optLong("pk")).optLong("pk");
                db.delete("places", placePk);
                // Clinic times at the deleted place go back to the doctor's own hospital.
                JSONArray times = doctor.optJSONArray("clinic_time");
                for (int i = 0; times != null && i < times.length(); i++) {
                    JSONObject t = times.getJSONObject(i);
                    if (t.optLong("place_pk") == placePk) {
                        t.put("place_pk", 0).put("place_hospital_name", doctor.optString("hospital"))
                                .put("place_department_name", doctor.optString("department"));
                    }
                }
                return new JSONObject();
            }
        });

        // The to-do inbox: open items (or, with "completed", the finished ones) and per kind the
        // count of all of them.
        s.route("GET", "doctors/(\\d+)/todos/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                boolean completed = req.boolParam("completed");
                JSONArray todos = new JSONArray();
                JSONArray appointments = new JSONArray();
                JSONObject count = new JSONObject().put("APT", 0).put("PHN", 0).put("ORD", 0).put("OTH", 0);
                String[][] kinds = {{"calls", "PHN", "PHN"}, {"video_calls", "VDO", "PHN"}, {"orders", "ORD", "ORD"},
                        {"custom_service_records", "OTH", "OTH"}, {"appointments", "APT", "APT"}};
                for (String[] kind : kinds) {
                    for (JSONObject row : db.where(kind[0], "doctor_pk", doctorPk)) {
                        count.put(kind[2], count.optInt(kind[2]) + 1);
                        if (isOpen(kind[1], row.optString("status")) != completed) {
                            (kind[1].equals("APT") ? appointments : todos).put(todo(db, kind[1], row));
                        }
                    }
                }
                return new JSONObject().put("todo_list", todos).put("appointment_list", appointments)
                        .put("service_count", count);
            }
        });

        s.route("GET", "appointments/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("appointment_detail", appointment(db, row(db, "appointments", req.id(1))));
            }
        });

        StubServer.Handler answerAppointment = new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject row = row(db, "appointments", req.id(1));
                if (!"NEW".equals(row.optString("status"))) {
                    throw new StubServer.ApiError(400, 400, "该预约已处理");
                }
                row.put("status", req.path.endsWith("approve/") ? "APV" : "DCL")
                        .put("doctor_message", req.param("doctor_message"));
                return new JSONObject().put("appointment_detail", appointment(db, row));
            }
        };
        s.route("POST", "appointments/(\\d+)/approve/", answerAppointment);
        s.route("POST", "appointments/(\\d+)/decline/", answerAppointment);

        // The drug library, a page after after_pk, each drug marked whether it is the doctor's common one.
        s.route("GET", "doctors/(\\d+)/drugs/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                final long after = req.longParam("after_pk", 0);
                List<JSONObject> rows = db.where("drugs", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return row.optLong("pk") > after;
                    }
                });
                int size = (int) req.longParam("page_size", 30);
                List<JSONObject> page = new ArrayList<JSONObject>();
                for (JSONObject d : rows.subList(0, Math.min(size, rows.size()))) {
                    page.add(drug(db, d, doctorPk, false));
                }
                JSONObject list = StubServer.list(page);
                list.getJSONObject("meta").put("has_next_page", rows.size() > size)
                        .put("last_pk", page.isEmpty() ? after : page.get(page.size() - 1).optLong("pk"));
                return list;
            }
        });

        s.route("GET", "doctors/(\\d+)/drugs/common/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject c : db.where("common_drugs", "doctor_pk", doctorPk)) {
                    JSONObject d = db.get("drugs", c.optLong("drug_pk"));
                    if (d != null) {
                        rows.add(drug(db, d, doctorPk, false));
                    }
                }
                return StubServer.list(rows);
            }
        });

        s.route("POST", "doctors/(\\d+)/drugs/add/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject d = row(db, "drugs", req.longParam("drug_pk", 0));
                if (common(db, doctorPk, d.optLong("pk")) == null) {
                    db.insert("common_drugs", new JSONObject().put("doctor_pk", doctorPk).put("drug_pk", d.optLong("pk")));
                }
                return drug(db, d, doctorPk, false);
            }
        });

        s.route("POST", "doctors/(\\d+)/drugs/(\\d+)/delete/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject c = common(db, doctorPk, req.id(2));
                if (c == null) {
                    throw new StubServer.ApiError(404, 404, "该药品不在常用药中");
                }
                db.delete("common_drugs", c.optLong("pk"));
                return new JSONObject();
            }
        });

        s.route("GET", "drugs/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject d = row(db, "drugs", req.id(1));
                return new JSONObject().put("drug", drug(db, d, req.longParam("doctor_pk", 0), true));
            }
        });

        s.route("GET", "drugs/search/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                String q = req.param("q").trim();
                long doctorPk = req.longParam("doctor_pk", 0);
                JSONArray found = new JSONArray();
                for (JSONObject d : db.all("drugs")) {
                    if (!q.isEmpty() && (d.optString("name").contains(q) || d.optString("generic_name").contains(q))) {
                        found.put(drug(db, d, doctorPk, false));
                    }
                }
                return new JSONObject().put("drug_list", found);
            }
        });

        s.route("GET", "orders/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("order", withDesc("ORD", row(db, "orders", req.id(1))));
            }
        });

        s.route("POST", "orders/(\\d+)/decline/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject order = newOrder(db, req.id(1));
                return new JSONObject().put("order", withDesc("ORD", order.put("status", "DCL")));
            }
        });

        // The prescription picture for a new order, sent as a file.
        s.route("POST", "orders/(\\d+)/prescribe/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject order = newOrder(db, req.id(1));
                if (req.files.isEmpty()) {
                    throw new StubServer.ApiError(400, 400, "请上传处方图片");
                }
                order.put("prescription_pic_url", upload(s, order.optLong("doctor_pk"), req.files.get(0)))
                        .put("prescribed_by", req.param("from_type")).put("status", "PSB");
                return new JSONObject().put("order", withDesc("ORD", order));
            }
        });

        s.route("GET", "custom_service_records/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return withDesc("OTH", row(db, "custom_service_records", req.id(1)));
            }
        });

        StubServer.Handler answerRecord = new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject record = own(db, "custom_service_records", req.id(2), doctorPk);
                if (!"NEW".equals(record.optString("status"))) {
                    throw new StubServer.ApiError(400, 400, "该申请已处理");
                }
                record.put("status", req.path.endsWith("approve/") ? "APV" : "DCL");
                return withDesc("OTH", record);
            }
        };
        s.route("POST", "doctors/(\\d+)/custom_service_records/(\\d+)/approve/", answerRecord);
        s.route("POST", "doctors/(\\d+)/custom_service_records/(\\d+)/decline/", answerRecord);

        s.route("GET", "calls/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("call", withDesc("PHN", row(db, "calls", req.id(1))));
            }
        });

        s.route("GET", "video_calls/(\\d+)/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                return new JSONObject().put("video_call", withDesc("VDO", row(db, "video_calls", req.id(1))));
            }
        });

        // A free call: the server rings the doctor's phone (the number sent, else the profile's)
        // and then connects the patient.
        s.route("POST", "doctors/(\\d+)/followers/(\\d+)/freephone/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                JSONObject doctor = AccountApi.doctor(db, req.id(1));
                String phone = req.has("doctor_phone") ? req.param("doctor_phone").trim() : doctor.optString("phone_num");
                if (!phone.matches("1\\d{10}")) {
                    throw new StubServer.ApiError(400, 400, "手机号码格式不正确，请修改后再拨打");
                }
                return db.insert("free_calls", new JSONObject().put("doctor_pk", doctor.optLong("pk"))
                        .put("patient_pk", req.id(2)).put("doctor_phone", phone).put("ts", Store.now()));
            }
        });

        // A video call to the patient: a new channel, its key, and the call engine's vendor key.
        s.route("POST", "doctors/(\\d+)/video_call/apply/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                long patientPk = Long.parseLong(req.require("patient_pk").trim());
                JSONObject call = db.insert("video_channels", new JSONObject().put("doctor_pk", doctorPk)
                        .put("patient_pk", patientPk).put("channel_key", token()).put("status", "WAT")
                        .put("ts", Store.now()).put("last_ping_ts", Store.now()));
                call.put("channel", "doc" + doctorPk + "_pat" + patientPk + "_" + call.optLong("pk"));
                JSONObject rtc = db.first("rtc", new Store.Filter() {
                    @Override
                    public boolean accept(JSONObject row) {
                        return true;
                    }
                });
                if (rtc == null) {
                    rtc = db.insert("rtc", new JSONObject().put("vendor_key", token()));
                }
                return new JSONObject(call.toString()).put("vendor_key", rtc.optString("vendor_key"));
            }
        });

        s.route("POST", "doctors/(\\d+)/video_call/(\\d+)/ping/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject call = own(db, "video_channels", req.id(2), doctorPk);
                if (!"WAT".equals(call.optString("status"))) {
                    throw new StubServer.ApiError(400, 400, "通话已结束");
                }
                return call.put("last_ping_ts", Store.now());
            }
        });

        s.route("POST", "doctors/(\\d+)/video_call/(\\d+)/hangup/", new StubServer.Handler() {
            @Override
            public JSONObject handle(StubServer.Req req) throws JSONException, StubServer.ApiError {
                long doctorPk = AccountApi.doctor(db, req.id(1)).optLong("pk");
                JSONObject call = own(db, "video_channels", req.id(2), doctorPk);
                return call.put("status", "HAN").put("end_ts", Store.now());
            }
        });
    }

    /** The doctor's service row for a code, made (disabled) the first time it is asked for. */
    static JSONObject service(Store db, final long doctorPk, final String code) throws JSONException {
        JSONObject row = db.first("services", new Store.Filter() {
            @Override
            public boolean accept(JSONObject r) {
                return r.optLong("doctor_pk") == doctorPk && code.equals(r.optString("code"));
            }
        });
        if (row == null) {
            row = db.insert("services", new JSONObject().put("doctor_pk", doctorPk).put("code", code)
                    .put("enable", false).put("fee", 0).put("gift_amount", 0).put("fee_editable", true)
                    .put("enable_free_message_count", false));
        }
        return row;
    }

    /** {"services": [...]}: the built-in services, UFH where contracted, then the doctor's own ones. */
    static JSONObject services(Store db, long doctorPk) throws JSONException {
        JSONArray list = new JSONArray();
        for (String code : BUILT_IN) {
            list.put(out(service(db, doctorPk, code)));
        }
        for (JSONObject row : db.where("services", "doctor_pk", doctorPk)) {
            if (!BUILT_IN.contains(row.optString("code"))) {
                list.put(out(row));
            }
        }
        return new JSONObject().put("services", list);
    }

    /** A service as the client reads it: its pk as doctor_service_pk, the description of its code. */
    static JSONObject out(JSONObject row) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        int i = BUILT_IN.indexOf(row.optString("code"));
        o.put("doctor_service_pk", row.optLong("pk"))
                .put("code_desc", i >= 0 ? CODE_DESC[i] : "UFH".equals(row.optString("code")) ? "UFH预约" : row.optString("name"));
        return o;
    }

    /** A row of the table or 404. */
    static JSONObject row(Store db, String table, long pk) throws StubServer.ApiError {
        return db.row(table, pk, "Not found");
    }

    /** A row of the table that belongs to the doctor, or 404. */
    static JSONObject own(Store db, String table, long pk, long doctorPk) throws StubServer.ApiError {
        return db.own(table, pk, doctorPk, "Not found");
    }

    /** The week and hour sent for a UFH time; the same pair twice for one doctor answers 400. */
    static JSONObject ufhTime(Store db, long doctorPk, long pk, StubServer.Req req) throws JSONException, StubServer.ApiError {
        String week = req.require("week");
        String time = req.require("work_time");
        if (!WEEKDAYS.contains(week)) {
            throw new StubServer.ApiError(400, 400, "Unknown week " + week);
        }
        for (JSONObject t : db.where("ufh_times", "doctor_pk", doctorPk)) {
            if (t.optLong("pk") != pk && week.equals(t.optString("week")) && time.equals(t.optString("work_time"))) {
                throw new StubServer.ApiError(400, 400, "该预约时间已存在");
            }
        }
        return new JSONObject().put("week", week).put("work_time", time);
    }

    static int hour(JSONObject ufhTime) {
        String t = ufhTime.optString("work_time");
        try {
            return Integer.parseInt(t.substring(0, t.indexOf(':')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The new clinic time list: each entry sent keeps what the held entry of the same weekday and
     * slot had (pk, quota, place...) unless it sends the field again; slots not sent are dropped.
     */
    static JSONArray clinicTimes(Store db, JSONObject doctor, JSONArray sent) throws JSONException, StubServer.ApiError {
        JSONArray held = doctor.optJSONArray("clinic_time");
        JSONArray result = new JSONArray();
        long nextPk = 1;
        for (int i = 0; held != null && i < held.length(); i++) {
            nextPk = Math.max(nextPk, held.getJSONObject(i).optLong("pk") + 1);
        }
        for (int i = 0; i < sent.length(); i++) {
            JSONObject s = sent.getJSONObject(i);
            int day = WEEKDAYS.indexOf(s.optString("weekday"));
            int slot = TIMESLOTS.indexOf(s.optString("timeslot"));
            if (day < 0 || slot < 0) {
                throw new StubServer.ApiError(400, 400, "Unknown weekday or timeslot");
            }
            JSONObject t = null;
            for (int j = 0; held != null && j < held.length() && t == null; j++) {
                JSONObject h = held.getJSONObject(j);
                if (h.optString("weekday").equals(s.optString("weekday")) && h.optString("timeslot").equals(s.optString("timeslot"))) {
                    t = new JSONObject(h.toString());
                }
            }
            if (t == null) {
                t = new JSONObject().put("pk", nextPk++).put("appointment_limit", 0).put("place_pk", 0).put("detail", "");
            }
            for (String key : new String[]{"weekday", "timeslot", "category", "detail", "appointment_limit", "place_pk"}) {
                if (s.has(key)) {
                    t.put(key, s.get(key));
                }
            }
            int category = CATEGORIES.indexOf(t.optString("category"));
            t.put("weekday_desc", WEEKDAYS_DESC[day]).put("timeslot_desc", TIMESLOTS_DESC[slot])
                    .put("category_desc", category >= 0 ? CATEGORIES_DESC[category] : t.optString("detail"));
            JSONObject place = t.optLong("place_pk") == 0 ? null : db.get("places", t.optLong("place_pk"));
            t.put("place_pk", place == null ? 0 : place.optLong("pk"))
                    .put("place_hospital_name", place == null ? doctor.optString("hospital") : place.optString("hospital_name"))
                    .put("place_department_name", place == null ? doctor.optString("department") : place.optString("department_name"));
            result.put(t);
        }
        return result;
    }

    static boolean isOpen(String kind, String status) {
        if ("PHN".equals(kind) || "VDO".equals(kind)) {
            return "NEW".equals(status) || "PAD".equals(status) || "WAT".equals(status);
        }
        return "NEW".equals(status);
    }

    static final String[][] STATUS_DESC = {
            {"APT", "NEW", "待确认"}, {"APT", "APV", "已同意"}, {"APT", "DCL", "已拒绝"},
            {"ORD", "NEW", "待开处方"}, {"ORD", "PSB", "已开处方"}, {"ORD", "DCL", "已拒绝"},
            {"ORD", "CAN", "已取消"}, {"ORD", "DLR", "已发货"}, {"ORD", "CMP", "已完成"},
            {"OTH", "NEW", "待处理"}, {"OTH", "APV", "已同意"}, {"OTH", "DCL", "已拒绝"},
            {"CALL", "NEW", "待付款"}, {"CALL", "PAD", "待处理"}, {"CALL", "WAT", "等待接通中"},
            {"CALL", "REJ", "已拒绝"}, {"CALL", "CON", "已接通"}, {"CALL", "HAN", "已挂断"},
            {"CALL", "OUT", "接听超时"}, {"CALL", "VRF", "已完成"}, {"CALL", "CAN", "已取消"},
            {"CALL", "RFD", "已退款"}};

    /** A copy of the row with the description of its status. */
    static JSONObject withDesc(String kind, JSONObject row) throws JSONException {
        String k = "PHN".equals(kind) || "VDO".equals(kind) ? "CALL" : kind;
        String desc = "";
        for (String[] d : STATUS_DESC) {
            if (d[0].equals(k) && d[1].equals(row.optString("status"))) {
                desc = d[2];
            }
        }
        return new JSONObject(row.toString()).put("status_desc", desc);
    }

    /** One to-do of a kind (APT, ORD, OTH, PHN, VDO) as the inbox lists it. */
    static JSONObject todo(Store db, String kind, JSONObject row) throws JSONException {
        JSONObject t = withDesc(kind, row).put("todo_type", kind);
        if ("APT".equals(kind)) {
            t = appointment(db, row).put("todo_type", kind);
        } else if ("OTH".equals(kind)) {
            t.put("service_name", row.optString("name"));
        }
        return t;
    }

    /** An appointment with its date, descriptions and the places left in its slot that day. */
    static JSONObject appointment(Store db, final JSONObject row) throws JSONException {
        JSONObject a = withDesc("APT", row);
        int day = WEEKDAYS.indexOf(row.optString("weekday"));
        int slot = TIMESLOTS.indexOf(row.optString("timeslot"));
        int category = CATEGORIES.indexOf(row.optString("category"));
        a.put("appointment_date", new JSONObject().put("year", row.optInt("year"))
                .put("month", row.optInt("month")).put("day", row.optInt("day")))
                .put("weekday_desc", day >= 0 ? WEEKDAYS_DESC[day] : "")
                .put("timeslot_desc", slot >= 0 ? TIMESLOTS_DESC[slot] : "")
                .put("category_desc", category >= 0 ? CATEGORIES_DESC[category] : "");
        int limit = 0;
        JSONObject doctor = db.get("doctors", row.optLong("doctor_pk"));
        JSONArray times = doctor == null ? null : doctor.optJSONArray("clinic_time");
        for (int i = 0; times != null && i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            if (t.optString("weekday").equals(row.optString("weekday")) && t.optString("timeslot").equals(row.optString("timeslot"))) {
                limit = t.optInt("appointment_limit");
            }
        }
        int taken = db.where("appointments", new Store.Filter() {
            @Override
            public boolean accept(JSONObject o) {
                return o.optLong("doctor_pk") == row.optLong("doctor_pk") && "APV".equals(o.optString("status"))
                        && o.optString("timeslot").equals(row.optString("timeslot")) && o.optInt("year") == row.optInt("year")
                        && o.optInt("month") == row.optInt("month") && o.optInt("day") == row.optInt("day");
            }
        }).size();
        return a.put("avail_num", limit >= 999 ? 999 : Math.max(0, limit - taken));
    }

    /** An order still waiting for the doctor, or 400 once it was answered. */
    static JSONObject newOrder(Store db, long pk) throws StubServer.ApiError {
        JSONObject order = row(db, "orders", pk);
        if (!"NEW".equals(order.optString("status"))) {
            throw new StubServer.ApiError(400, 400, "该订单已处理");
        }
        return order;
    }

    static JSONObject common(Store db, final long doctorPk, final long drugPk) {
        return db.first("common_drugs", new Store.Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return row.optLong("doctor_pk") == doctorPk && row.optLong("drug_pk") == drugPk;
            }
        });
    }

    /** A drug as a list shows it, or with detail its whole description; is_common for the doctor. */
    static JSONObject drug(Store db, JSONObject d, long doctorPk, boolean detail) throws JSONException {
        JSONObject o = new JSONObject().put("pk", d.optLong("pk")).put("name", d.optString("name"))
                .put("pic_url", d.optString("pic_url")).put("is_common", common(db, doctorPk, d.optLong("pk")) != null);
        if (detail) {
            for (String key : new String[]{"generic_name", "manufacturer", "package", "instructions", "unit_price"}) {
                o.put(key, d.optString(key));
            }
            o.put("detail_pics", d.has("detail_pics") ? d.getJSONArray("detail_pics") : new JSONArray());
        }
        return o;
    }

    /** Keeps an uploaded file's description and gives the address it is served under. */
    static String upload(StubServer s, long doctorPk, StubServer.Part file) throws JSONException {
        s.store.insert("uploads", new JSONObject().put("name", file.filename)
                .put("mime", file.mime).put("size", file.data.length).put("doctor_pk", doctorPk));
        return s.keep("uploads/", file);
    }

    static String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }
}
