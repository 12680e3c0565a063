/*
 * Holds the relative endpoint paths used by the http package as public static final String
 * constants. The class has no methods and no state that changes. Placeholders in the strings use
 * java.util.Formatter syntax: %d takes an integral value and %s takes any object. String.format
 * fills them left to right, so callers must supply the arguments in the order the placeholders
 * appear. Nothing here validates, encodes or joins the paths to a host; the strings are returned
 * exactly as written.
 */
package com.alvitra.http;

/**
 * Every field is a compile-time constant, so javac copies each value into the classes that read
 * it. Changing a path therefore only takes effect in callers after they are recompiled too.
 */
public class URLRepository {

	/**
	 * String.format(TEMPLATE_ADD, 12) yields doctors/12/message_templates/add/. A %d accepts int,
	 * long, short, byte, their boxed forms or BigInteger. Passing a String for it makes
	 * String.format throw IllegalFormatConversionException.
	 */
	public static final String TEMPLATE_ADD = "doctors/%d/message_templates/add/";
	public static final String ADD_DISEASE = "doctors/%d/diseases/add/";
	public static final String DOCTOR_DISEASE_LIST = "doctors/%d/diseases/";
	public static final String GET_DOCTOR_DISEASE_DETAILS = "doctors/%d/doctordiseases_count/";
	/**
	 * This path is keyed by the number after message_templates/, not by a doctor. TEMPLATE_DELETE
	 * takes the same single argument.
	 */
	public static final String TEMPLATE_UPDATE = "message_templates/%d/update/";
	public static final String TEMPLATE_DELETE = "message_templates/%d/delete/";
	public static final String TEMPLATE_LIST = "doctors/%d/message_templates/";
	/*****************Under here is the duty system****************/
	public static final String DUTYROOM_ON_WORK = "doctors/%d/duty_office/%d/on_work/";
	/**
	 * This takes two numbers, like DUTYROOM_ON_WORK above: String.format(DUTYROOM_OFF_WORK, 7, 3)
	 * yields doctors/7/duty_office/3/off_work/. Both placeholders are %d, so swapped arguments
	 * still format without error and only produce a different path.
	 */
	public static final String DUTYROOM_OFF_WORK = "doctors/%d/duty_office/%d/off_work/";
	public static final String DUTYROOM_BOOK = "doctors/%d/duty_office/book/";
	/**
	 * There is no placeholder, so the string can be used directly. If it is passed through
	 * String.format, any extra arguments are ignored. A literal percent sign added to any of these
	 * paths would have to be written as %% to survive formatting.
	 */
	public static final String DUTYROOM_PLAN = "duty_office/plans/";
	public static final String DUTYROOM_HISTORY_QUESTION = "duty_office/history_questions/";
	public static final String DUTYROOM_CHARGE_REMIND_SETTING = "doctors/%d/duty_office/settings/";
	/**
	 * ORDER_DETAIL, ORDER_DECLINE and ORDER_PRESCRIBE share the prefix orders/%d/ and take one
	 * number each. Only the final segment differs.
	 */
	public static final String ORDER_DETAIL = "orders/%d/";
	public static final String ORDER_DECLINE = "orders/%d/decline/";
	public static final String ORDER_PRESCRIBE = "orders/%d/prescribe/";
	/**
	 * This uses the same two-number order as on_work and off_work: the first value follows
	 * doctors/ and the second follows duty_office/.
	 */
	public static final String DUTYROOM_CANCEL = "doctors/%d/duty_office/%d/cancel/";
	public static final String DUTYROOM_ENTER = "doctors/%d/duty_office/enter/";
	/**
	 * CALLS_DETAIL takes the number placed after calls/. DOCTOR_CALLS on the next line takes the
	 * number placed after doctors/. The two paths are not interchangeable.
	 */
	public static final String CALLS_DETAIL = "calls/%d/";
	public static final String DOCTOR_CALLS = "doctors/%d/calls/";
	/**
	 * String.format(PING_VIDEO_CALL, 4, 11) yields doctors/4/video_call/11/ping/.
	 * POST_VIDEO_CALL_HANGUP further down uses the same two-number shape.
	 */
	public static final String PING_VIDEO_CALL = "doctors/%d/video_call/%d/ping/";
	public static final String GET_DUTYROOM_NEWS = "duty_office/news/";
	/*****Under here is duty question****/
	public static final String DUTYROOM_QUESTIONS = "duty_office/questions/";
	/**
	 * This takes two numbers, first after doctors/ and second after questions/. The ack, addtext,
	 * addvoice and addpic paths below drop the doctors segment and take only the questions number.
	 */
	public static final String GET_QUESTION_MESSAGES = "doctors/%d/duty_office/questions/%d/messages/";
	public static final String QUESTION_MESSAGES_ACK = "duty_office/questions/%d/messages/ack/";
	/**
	 * The path is QUESTION_MESSAGES_ACK with read/ appended, so the two share their whole prefix.
	 * A change to one prefix leaves the other unchanged.
	 */
	public static final String QUESTION_MESSAGES_ACK_READ = "duty_office/questions/%d/messages/ack/read/";
	public static final String QUESTION_MESSAGES_ADD_TEXT = "duty_office/questions/%d/messages/addtext/";
	public static final String QUESTION_MESSAGES_ADD_VOE = "duty_office/questions/%d/messages/addvoice/";
	public static final String QUESTION_MESSAGES_ADD_PIC = "duty_office/questions/%d/messages/addpic/";
	/**
	 * DOCTOR_QUESTIONS_GRAB and DOCTOR_QUESTIONS_CHECK_GRAB_STATUS both take only the number after
	 * questions/. Neither carries a doctors segment.
	 */
	public static final String DOCTOR_QUESTIONS_GRAB = "duty_office/questions/%d/grab/";
	public static final String DOCTOR_QUESTIONS_HISTORY = "doctors/%d/duty_office/questions/history/";
	public static final String GET_DOCTOR_DUTYRROOM_MESSAGES_LATEST = "doctors/%d/duty_office/messages/latest/";
	public static final String DOCTOR_QUESTIONS_CHECK_GRAB_STATUS = "duty_office/questions/%d/check_grab_status/";
	/**
	 * The only argument is the number after doctors/. The path has no segment of its own that
	 * names a disease.
	 */
	public static final String DELETE_DISEASE = "doctors/%d/diseases/delete/";
	public static final String SEARCH_DISEASE = "diseases/search/";
	/**
	 * This is the same string as HOSPITALS_SEARCH further down, so both constants yield
	 * hospitals/search/.
	 */
	public static final String SEARCH_HOSPITAL_BY_NAME = "hospitals/search/";

	public static final String BANK_LIST = "banks/";
	/**
	 * %s inserts the argument's toString() value, so String.format(DYNAMIC_TEXT, "abc") yields
	 * dynamictext/abc/. A null argument is written as the four letters null. No URL encoding
	 * happens here, so a value that contains a slash adds path segments.
	 */
	public static final String DYNAMIC_TEXT = "dynamictext/%s/";
	public static final String DOCTORS_ADD_MESSAGE = "doctors/%d/add_message/";
	public static final String DOCTORS_ACK_MESSAGE = "doctors/%d/ack_messages/";

	/**
	 * String.format(REMIND_FOLLOW, 2, 9) yields doctors/2/followers/9/remind_follow/. The first
	 * value follows doctors/ and the second follows followers/.
	 */
	public static final String REMIND_FOLLOW = "doctors/%d/followers/%d/remind_follow/";

	/*****Under here is the popular science******/
	public static final String ARTICLES_DETAIL = "articles/%d/";
	public static final String ADD_ARTICLE_PIC = "articles/addpics/";
	/**
	 * BROADCAST_LIST takes only the number after doctors/. DELETE_BROADCAST and BROADCASTS_UPDATE
	 * further down add a second number after broadcasts/.
	 */
	public static final String  BROADCAST_LIST= "doctors/%d/broadcasts/";
	public static final String GET_MATCHED_DOCTORS = "doctors/%d/automatching/";
	public static final String GET_SPRING_PACKAGES = "promotions/spring_package/";
	public static final String DOCTOR_ACCOUNT_GIFTS = "doctors/%d/account_gifts/";
	/**
	 * POST_Q_CODE has no placeholder. Q_CODE_HISTORY on the next line needs the number that goes
	 * after doctors/.
	 */
	public static final String POST_Q_CODE = "promotions/promo_code/redeem/";
	public static final String Q_CODE_HISTORY = "doctors/%d/promotions/promo_code/awards/";
	public static final String POST_SHARE_PACKAGE_SUCCESS = "doctors/%d/promotions/recruit_patients/complete/";
	public static final String RECRUITING_PROGRESS = "doctors/%d/promotions/recruit_patient_stage/";
	/**
	 * The four lottery paths start with promotion/ (singular), as do POINTS_HISTORY and the red
	 * package paths. Others in this class start with promotions/, and the two prefixes give
	 * different paths.
	 */
	public static final String LOTTERY_DRAW_DETAIL = "promotion/points/stock_lottery_draw/get/";
	public static final String LOTTERY_DRAW_HISTORY = "promotion/points/stock_lottery_draw/history/";
	public static final String LOTTERY_DRAW_RANDOM = "promotion/points/stock_lottery_draw/random/";
	public static final String LOTTERY_DRAW_CREATE = "promotion/points/stock_lottery_draw/create/";

	/*****Under here is for audio, image and text messaging******/
	public static final String CONVERSATION_ADD = "conversations/add/";
	/**
	 * CONVERSATION_ADD, just above, takes no number. These three add paths take the number after
	 * conversations/. CONVERSATION_MESSAGE_DELIVERED and CONVERSATION_MESSAGE_READ take none.
	 */
	public static final String CONVERSATION_MESSAGE_ADD_TEXT = "conversations/%d/messages/addtext/";
	public static final String CONVERSATION_MESSAGE_ADD_VOICE = "conversations/%d/messages/addvoice/";
	public static final String CONVERSATION_MESSAGE_ADD_PIC = "conversations/%d/messages/addpic/";
	/**
	 * CONVERSATION_MESSAGE_READ is this path with read/ appended. Neither of them has a
	 * placeholder.
	 */
	public static final String CONVERSATION_MESSAGE_DELIVERED = "messages/ack/";
	public static final String CONVERSATION_MESSAGE_READ = "messages/ack/read/";
	public static final String GET_MY_COMMON_DRUG = "doctors/%d/drugs/common/" ;

	/**
	 * GET_DOCTOR_DRUG_LIST, GET_MY_COMMON_DRUG and POST_DOCTOR_DRUG_ADD all start with
	 * doctors/%d/drugs/. GET_DRUG_DETAIL and GET_DOCTOR_DRUG_SEARCH_LIST start at drugs/ with no
	 * doctors segment.
	 */
	public static final String GET_DOCTOR_DRUG_LIST ="doctors/%d/drugs/";
	public static final String GET_DRUG_DETAIL = "drugs/%d/";
	public static final String GET_DOCTOR_DRUG_SEARCH_LIST = "drugs/search/";
	public static final String POST_DOCTOR_DRUG_ADD = "doctors/%d/drugs/add/";
	/**
	 * String.format(POST_DOCTOR_DELETE_COMMON_DRUG, 3, 40) yields doctors/3/drugs/40/delete/.
	 */
	public static final String POST_DOCTOR_DELETE_COMMON_DRUG = "doctors/%d/drugs/%d/delete/";

	/******Leader Board			     *****	**/
	public static final String LEADER_BOARD_POINTS = "leaderboard/doctors/%d/doctor_total_points/";
	/**
	 * LEADER_BOARD_LIST starts with doctors/. The two LEADER_BOARD_POINTS paths start with
	 * leaderboard/doctors/, so the same number lands at a different depth in each.
	 */
	public static final String LEADER_BOARD_LIST = "doctors/%d/leaderboards/";
	public static final String LEADER_BOARD_POINTS_DETAIL = "leaderboard/doctors/%d/doctor_points/detail/";

	/******Promotions******/
	public static final String GET_PROMOTIONS_LIST = "doctors/%d/promotions/";
	/**
	 * The placeholders are mixed, %d then %s: String.format(GET_PROMOTION_DETAIL, 5, "abc") yields
	 * doctors/5/promotions/abc/. A String in the first position throws, while any object is
	 * accepted in the second.
	 */
	public static final String GET_PROMOTION_DETAIL = "doctors/%d/promotions/%s/";

	public static final String LUCKY_MONEY_BACKGROUND_IMAGE = "promotion/red_package_pic/";
	public static final String OPEN_RED_PACK = "promotion/red_packages/%d/open/";
	/**
	 * SHARE_LOG takes one %s, which lands between shared_log/ and create/.
	 * String.format(SHARE_LOG, "abc") yields shared_log/abc/create/.
	 */
	public static final String SHARE_LOG = "shared_log/%s/create/";
	/**
	 * Unlike its neighbours this path starts with wap/. It takes the number after red_packages/,
	 * the same position that OPEN_RED_PACK fills.
	 */
	public static final String SHARE_LUCKY_MONEY = "wap/promotion/red_packages/%d/";
	public static final String CUSTOM_CASH_OUT_DATA = "doctors/%d/cash_out_gift/";
	public static final String EACH_LEVEL_PERCENTAGE = "doctors/gifts/level_info/";
	public static final String EACH_LEVEL_PERCENTAGE_OVERVIEW = "doctors/%d/gifts/overview/";
	public static final String CUSTOM_SERVICE_DETAIL = "custom_service_records/%d/";
	/**
	 * CUSTOM_SERVICE_AGREE and CUSTOM_SERVICE_DISAGREE both take two numbers, the first after
	 * doctors/ and the second after custom_service_records/. CUSTOM_SERVICE_DETAIL takes only the
	 * second kind.
	 */
	public static final String CUSTOM_SERVICE_AGREE = "doctors/%d/custom_service_records/%d/approve/";
	public static final String CUSTOM_SERVICE_DISAGREE = "doctors/%d/custom_service_records/%d/decline/";
	public static final String DOCTOR_SERVICES = "doctors/%d/services/";
	public static final String DELETE_SERVICE = "doctors/%d/custom_services/%d/delete/";
	public static final String GET_DOCTORS_MDT_HISTORY = "doctors/%d/services/mdt/history/";
	public static final String POST_DOCTORS_MDT_PHOTOS = "doctors/%d/services/mdt/upload_photo/";
	public static final String GET_DOCTOR_MDT_INDEX = "doctors/%d/services/mdt/index/";
	public static final String POST_CREATE_DOCTOR_MDT = "doctors/%d/services/mdt/create/";
	public static final String GET_DOCTORS_MESSAGE_SERVICES = "doctors/%d/services/MSG/";
	public static final String POST_GREETING_MESSAGE = "doctors/%d/services/message/greeting_message/";
	public static final String GET_DOCTORS_CONSULTATION_HISTORY = "doctors/%d/consultations/history/";
	public static final String GET_DCOTORS_CONSULTATION = "doctors/%d/consultations/";
	public static final String GET_DOCTORS_CONSULTATION_DETAIL = "doctors/%d/consultations/%d/";
	/**
	 * The UFH clinictime paths share the prefix doctors/%d/services/UFH/clinictime/. Create and
	 * list take one number. Edit and delete take a second number after clinictime/.
	 */
	public static final String POST_DOCTOR_UFH_CLINICTIME_CREATE = "doctors/%d/services/UFH/clinictime/create/";
	public static final String POST_DOCTOR_UFH_CLINICTIME_EDIT = "doctors/%d/services/UFH/clinictime/%d/edit/";
	public static final String GET_DOCTOR_UFH_CLINICTIME = "doctors/%d/services/UFH/clinictime/";
	public static final String POST_DOCTOR_UFH_CLINICTIME_DELETE = "doctors/%d/services/UFH/clinictime/%d/delete/";
	public static final String GET_DOCTOR_SERVICE_PLACES = "doctors/%d/services/appointment/places/";
	public static final String POST_DOCTOR_CREATE_SERVICE_PLACE = "doctors/%d/services/appointment/places/create/";
	/**
	 * String.format(POST_DOCTOR_DELETE_SERVICE_PLACE, 6, 2) yields
	 * doctors/6/services/appointment/places/2/delete/.
	 */
	public static final String POST_DOCTOR_DELETE_SERVICE_PLACE = "doctors/%d/services/appointment/places/%d/delete/";
	public static final String DOCTOR_SEND_GIFTS_TO_SUPPORT = "doctors/%d/gifts/send_to_support/";
	public static final String DOCTOR_SEND_GIFTS_TO_DOCTOR = "doctors/%d/gifts/send_to_doctor/";
	public static final String POST_EXCHANGE_COMMODITY_PAYMENT_BY_APPLE = "exchange/commodity/%d/checkout/apple/";
	public static final String GET_DOCTOR_EXCHANGE_ADDRESS = "exchange/address/%d/";
	public static final String DOCTORS_DEFAULT_ADDRESS = "doctors/%d/default_address/";
	public static final String POST_CHANGE_DOCTOR_EXCHANGE_ADDRESS = "exchange/editaddress/%d/";
	/**
	 * The exchange paths start at exchange/ with no doctors segment. Each takes the single number
	 * shown in its own pattern.
	 */
	public static final String GET_DOCTOR_EXCHANG_APPLYCASH = "exchange/applycash/%d/";
	public static final String GET_DOCTOR_EXCHANGE_COMMODITY = "exchange/commodities/";
	public static final String GET_ECHANGE_COMMODITY_DETAIL = "exchange/commodity/%d/";
	public static final String POST_DOCTOR_EXCHANGE_COMMODITY_CHECKOUT_PAY = "exchange/commodity/%d/checkout/pay/";
	public static final String GET_DOCTOR_EXCHANGE_COMMODITY_RECORD = "exchange/record/%d/";
	public static final String POST_DOCTOR_EXCHANGE_COMMODITY_ORDERNUM_DETAIL = "exchange/commodity/%d/detail/";
	public static final String POST_EXCHANGE_ORDER = "exchange/order/%d/";
	/**
	 * This takes three placeholders of two kinds: String.format(GET_DOCTOR_TRANSFER_MESSAGE, 4,
	 * "abc", 9) yields doctors/4/abc/9/messages/. The %s fills a whole path segment.
	 * POST_CREATE_TRANSFER_MESSAGE and POST_TRANSFER_MESSAGE_ACK need the same three arguments in
	 * the same order.
	 */
	public static final String GET_DOCTOR_TRANSFER_MESSAGE = "doctors/%d/%s/%d/messages/";
	public static final String POST_CREATE_TRANSFER_MESSAGE = "doctors/%d/%s/%d/messages/create/";
	public static final String POST_TRANSFER_MESSAGE_ACK = "doctors/%d/%s/%d/messages/ack/";
	/**
	 * The point paths start with doctor/ (singular), not doctors/. None of them has a placeholder.
	 */
	public static final String POST_POINT_RECOMMEND_LIST = "doctor/point/recommend_list/";
	public static final String POST_POINT_AWARD_RULES = "doctor/point/award_rules/";
	public static final String POST_POINT_AUTOCASH = "doctor/point/autocash/";
	public static final String POST_DOCTOR_POINT_AWARD = "doctor/point/award/";
	public static final String POST_POINT_RECEIVEA = "doctor/point/receive_award/";
	public static final String POST_DOCTOR_RECOMMEND_COMMODITIES = "qpgshop/recommendations/";
	public static final String GET_DOCTORS_RECOMMENDATIONS_GOODS = "doctors/%d/followers/%d/recommendations/";
	public static final String POST_VIDEO_CALL_APPLY = "doctors/%d/video_call/apply/";
	public static final String POST_VIDEO_CALL_HANGUP = "doctors/%d/video_call/%d/hangup/";
	public static final String GET_SERVICE_VIDEO_DETAIL = "video_calls/%d/";
	public static final String GET_DOCTORS_SERVICES_INTERVIEW_TEMPLATES = "doctors/%d/services/interview_templates/index/";
	public static final String GET_DOCTORS_VISIT_TEMPLATE = "doctors/%d/services/interview_templates/%d/";
	/**
	 * String.format(GET_PATIENT_VISIT_PLAN, 1, 2, 3) yields
	 * doctors/1/followers/2/interview_plan/3/detail/. The edit path takes the same three numbers.
	 * The create path takes only the first two.
	 */
	public static final String GET_PATIENT_VISIT_PLAN = "doctors/%d/followers/%d/interview_plan/%d/detail/";
	public static final String POST_EDIT_VISIT_TEMPLATE_4_PATIENT = "doctors/%d/followers/%d/interview_plan/%d/edit/";
	public static final String POST_CREATE_VISIT_TEMPLATE_4_PATIENT = "doctors/%d/followers/%d/interview_plan/create/";
	public static final String POST_CREATE_VISIT_TEMPLATE ="doctors/%d/services/interview_templates/create/";
	/**
	 * POST_EDIT_VISIT_TEMPLATE and POST_DELETE_VISIT_TEMPLATE take a second number after
	 * interview_templates/. POST_CREATE_VISIT_TEMPLATE takes only the doctors number.
	 */
	public static final String POST_EDIT_VISIT_TEMPLATE ="doctors/%d/services/interview_templates/%d/edit/";
	public static final String POST_DELETE_VISIT_TEMPLATE ="doctors/%d/services/interview_templates/%d/delete/";
	public static final String POST_DOCTOR_DELETE_PATIENT ="doctors/%d/followers/%d/delete/";
	/*********************My Patient Special Tags***************************/
	public static final String DOCTOR_TAG_ADD = "doctors/%d/tags/add/";
	/**
	 * Here the doctors segment is %s rather than %d, so it accepts a String as well as a number;
	 * an Integer 8 yields doctors/8/tags_count/. DOCTOR_TAG_DETAIL and DOCTOR_TAG_DELETE combine a
	 * %s for that segment with a %d after tags/.
	 */
	public static final String DOCTOR_TAGS_WITH_COUNT = "doctors/%s/tags_count/";
	public static final String DOCTOR_TAG_DETAIL= "doctors/%s/tags/%d/";
	public static final String DOCTOR_TAG_EDIT = "doctors/%d/tags/%d/edit/";
	public static final String DOCTOR_TAG_SUGGESTIONS = "doctors/%d/tags/suggestions/";
	public static final String DOCTOR_TAG_DELETE= "doctors/%s/tags/%d/delete/";
	/**
	 * This takes three numbers, placed after doctors/, tags/ and patients/:
	 * String.format(DOCTOR_TAG_DELETE_PATIENT, 1, 5, 20) yields
	 * doctors/1/tags/5/patients/20/delete/.
	 */
	public static final String DOCTOR_TAG_DELETE_PATIENT = "doctors/%d/tags/%d/patients/%d/delete/";
	public static final String DOCTOR_TAG_FILTER_PATIENTS = "doctors/%d/tags/filter_patients/";
	public static final String DOCTOR_TAG_PATIENTS_ADD = "doctors/%d/tags/%d/patients/add/";
	/**
	 * Both placeholders are %s, so numbers and Strings are accepted for either segment.
	 * DOCTOR_FOLLOWERS_REMARK further down has the same shape.
	 */
	public static final String DOCTOR_FOLLOWERS_PATIENT_TAGS= "doctors/%s/followers/%s/tags/update/";


	/**
	 * DOCTOR_TAGS and DOCTORS_TAGS_UPDATE also use %s for the doctors segment. In DOCTOR_TAG_ADD
	 * and DOCTOR_TAG_EDIT the same segment is %d.
	 */
	public static final String DOCTOR_TAGS = "doctors/%s/tags/" ;
	public static final String GET_FRIENDSHIP_DISEASES = "friendshipdoctordiseases/";
	public static final String DOCTORS_UPDATE_DEPTPHONE="doctors/%d/update_dept_phone/";

	public static final String POINTS_HISTORY =  "promotion/points/history/";
	public static final String DELETE_BROADCAST = "doctors/%d/broadcasts/%d/delete/";
	public static final String TITLES = "availablemedtitles/";
	public static final String DOCTOR_STATUS= "doctors/%d/accountstatus/";
	/**
	 * DOCTOR_UNBLOCK and DOCTOR_BLOCK take the same two numbers, after doctors/ and after
	 * followers/. They differ only in the last segment.
	 */
	public static final String DOCTOR_UNBLOCK = "doctors/%d/followers/%d/doctorunblock/";
	public static final String DOCTOR_BLOCK = "doctors/%d/followers/%d/doctorblock/";
	/*********************Friendship Tags*************************/
	public static final String FRIEND_SHIP_TAGS = "friendshiptags/";
	/**
	 * FRIEND_SHIP_TAGS and FRIENDSHIP_TAGS_COUNT have no placeholders. The count path is the tags
	 * path with count/ appended.
	 */
	public static final String FRIENDSHIP_TAGS_COUNT = "friendshiptags/count/";

	/**
	 * The number here follows members/. GET_ROOM_MEMBERS further down is a different path that
	 * places its number after rooms/.
	 */
	public static final String GET_MEMBER = "group_chat/members/%d/";
	/*********************Doctor Circle*****************************/
	public static final String DOCTOR_ENDORSE_ADD = "doctors/%d/doctor_friendship/add/";
	/**
	 * DOCTOR_ENDORSINGS and DOCTOR_ENDORSERS share the doctor_friendship prefix and each take one
	 * number after doctors/.
	 */
	public static final String DOCTOR_ENDORSINGS ="doctors/%d/doctor_friendship/endorsings/";
	public static final String DOCTOR_ENDORSERS = "doctors/%d/doctor_friendship/endorsers/";
	public static final String SCHOOLMATES = "doctors/%d/schoolmate/";

	/*********************Patient Medical Record*********************/
	public static final String DOCTOR_FOLLOWERS_ALBUM = "doctors/%d/followers/%d/album/";


	/*********************Broadcast Special & Personalized*****************/
	public static final String TAGS_BROADCAST_ADD = "tags/%d/broadcasts/add/";

	/**
	 * WECHAT_LOGIN and DOCTOR_VERPWD have no placeholder. DOCTOR_UPDATE takes the number after
	 * doctors/.
	 */
	public static final String WECHAT_LOGIN = "wxlogin/wxuserinfo/";
	public static final String DOCTOR_UPDATE = "doctors/%d/update/";
	public static final String DOCTOR_VERPWD = "doctors/verpwd/";

	public static final String DOCTOR = "doctors/%d/";
	public static final String DOCTOR_DETAIL_FOR_PATIENT = "doctorsforpatient/%d/";
	/**
	 * DOCTOR, DOCTOR_DETAIL_FOR_PATIENT and DOCTOR_FOR_DOCTOR each take one number but sit under
	 * different first segments, so they yield separate paths.
	 */
	public static final String DOCTOR_FOR_DOCTOR = "doctorsfordoctor/%d/";
	public static final String CHANGE_ANOTHER_BATCH = "doctors/%d/doctor_circle/possible_friends/";
	public static final String PATIENTS_FOR_DOCTOR = "patientsfordoctor/%d/";
	public static final String PATIENTS_MESSAGES_V2 = "patients/%d/messages/v2/";
	public static final String HOSPITALS_SEARCH = "hospitals/search/";
	public static final String HOSPITALS_FOR_PATIENT = "hospitalsforpatient/";
	public static final String REFRESH_PIC_URL = "refreshpicurl/";
	public static final String REFRESH_MY_ARTICLE_ITEM = "doctors/%d/broadcasts/%d/statistics/";
	public static final String ARTICLE_NOTIFICATION = "doctors/%d/article_notifications/";
	public static final String GET_LASTWEEK_MESSAGES = "messages/last_week/";
	public static final String GIVE_PATIENT_FREE_MESSAGE = "doctors/%d/message_charge/free_message_count/";
	/**
	 * This is the same string as GET_GROUP_CHAT_ROOMS two lines down; both yield
	 * doctors/%d/group_chat_rooms/ once formatted.
	 */
	public static final String GROUPCHAT_SETTING_STATUS = "doctors/%d/group_chat_rooms/";
	/**
	 * This is identical to UPDATE_GROUP_ROOM_SETTINGS and DOC_UPDATE_GROUPCHAT_ROOM_SETTING
	 * further down. All three take the number after rooms/.
	 */
	public static final String GROUP_CHAT_SETTING_UPDATE = "group_chat/rooms/%d/settings/update/";
	public static final String GET_GROUP_CHAT_ROOMS = "doctors/%d/group_chat_rooms/";
	/**
	 * This one constant is named for both reading and posting. GET_OR_UPDATE_CARD_INFO is the same
	 * path with cardinfo/ appended.
	 */
	public static final String GET_OR_POST_DOCTOR_CARD_DETAIL = "doctors/%d/applycard/detail/";
	public static final String GET_OR_UPDATE_CARD_INFO = "doctors/%d/applycard/detail/cardinfo/";
	/**
	 * This takes two numbers, the first after qa/ and the second after answer/.
	 * POST_ASK_QUESTION_DETAIL has the same two-number shape with view/.
	 */
	public static final String POST_ADK_QUESTION_ANSWER = "qa/%d/answer/%d";
	public static final String POST_ASK_QUESTION_LIST = "qa/%d/assign_list";
	public static final String POST_ASK_QUESTION_DETAIL = "qa/%d/view/%d";
	public static final String DOCTOR_LOGOUT = "doctors/%d/logout/";
	public static final String DOCTORS_PHONEFEE = "doctors/%s/phonefee/";
	public static final String DOCTORS_NOTICE = "doctors/%s/notice/";
	/**
	 * This is a fixed path with no placeholder.
	 */
	public static final String CHECK_UPDATE = "apps/green_doctor/android/checkupdate/";
	public static final String UPDATE_DOCTOR_INFO = "doctors/%d/updateinfo/";
	public static final String DOCTOR_ADD = "doctors/add/";
	public static final String PROVINCES = "provinces/";
	/**
	 * UNIVERSITIES takes the number after provinces/. PROVINCES above has no argument.
	 */
	public static final String UNIVERSITIES = "provinces/%d/universities/";
	public static final String DOCTOR_ADD_AUTHPIC = "doctors/%d/addauthpic/";
	/**
	 * This is the same string as DOCTOR_ADD_AUTHPIC on the previous line, so either constant
	 * yields the same path for the same number.
	 */
	public static final String ADD_AUTHENTICATION_PICTURE = "doctors/%d/addauthpic/";
	public static final String UPDATE_EDUCATION = "doctors/%d/education/";
	public static final String DOCTOR_UPLOAD_PIC = "doctors/%d/uploadheaderpic/";
	public static final String DOCTOR_UPDATE_BIO = "doctors/%d/updatebio/";
	public static final String DOCTOR_WX_QR_PIC_URL = "doctors/%d/wxqrpicurl/";
	public static final String FAMOUS_DOCTOR_SHOW = "doctors/%d/honor_roll/";
	public static final String POINTS_EXCHANGE = "promotion/points/buy_item/";
	public static final String POINTS_EXCHANGE_HISTORY = "promotion/points/trade_history/";
	public static final String POINTS_MALL_ITEMS = "promotion/points/items/";
	public static final String FEEDBACK_ADD = "feedbacks/add/";
	public static final String POINTS_SIGN_INFO = "promotion/points/sign_info/";
	public static final String POINTS_SIGN_IN_SHARE = "promotion/points/share/";
	/**
	 * PATIENT_UNVIRTUAL and PATIENT_VIRTUAL take the same two numbers, after doctors/ and
	 * followers/.
	 */
	public static final String PATIENT_UNVIRTUAL = "doctors/%d/followers/%d/unvirtual/";
	public static final String PATIENT_VIRTUAL = "doctors/%d/followers/%d/virtual/";
	public static final String GET_QPGSHOP_COMMODITIES = "qpgshop/commodities/";
	public static final String POST_ADD_FAVORITE_COMMODITY = "qpgshop/add_favorite/";
	public static final String POST_REMOVE_FAVORITE_COMMODITY = "qpgshop/remove_favorite/";
	public static final String DOCTOR_REFERER = "doctors/%d/referer/";
	public static final String PAYMENTS_LIST = "doctors/%d/payments/";
	public static final String PAYMENTS_KEY = "payments/key/";
	/**
	 * String.format(MAKE_A_FREE_CALL, 3, 8) yields doctors/3/followers/8/freephone/.
	 */
	public static final String MAKE_A_FREE_CALL = "doctors/%d/followers/%d/freephone/";
	public static final String DOCTOR_UPDATE_TOKEN = "doctors/%d/updatetoken/";
	public static final String DOCTOR_CONVERSATION_MESSAGE = "doctors/%d/messages/";
	public static final String DOCTOR_CONVERSATION_MESSAGE_PAGE ="doctors/%d/messages/page/";
	public static final String DOCTOR_FOLLOWERS = "doctors/%d/followers/";
	public static final String DOCTORS_MESSAGES_V2 = "doctors/%d/messages/v2/";
	public static final String PATIENT_MESSAGE_HISTORY = "messages/from_users/%d/to_users/%d/history/";
	/**
	 * This is identical to PATIENT_MESSAGE_HISTORY. The first number follows from_users/ and the
	 * second follows to_users/, so argument order alone decides which side is which.
	 */
	public static final String DOCTORS_MESSAGE_HISTORY = "messages/from_users/%d/to_users/%d/history/";
	public static final String DOCTORS_RATE_LIST = "doctors/%d/reviews/";
	/**
	 * DOCTORS_RATE_LIST and DOCTORS_RATE_LIST_V2 take the same number. The v2 variant appends v2/
	 * to the path.
	 */
	public static final String DOCTORS_RATE_LIST_V2 = "doctors/%d/reviews/v2/";
	public static final String DOCTORS_APPLY_ASSIST ="doctors/%d/applyassist/";
	public static final String DOCTORS_APPLY_UPDATE ="doctors/%d/applyupdate/";
	public static final String DOCTORS_INCOMES_DETAIL = "doctors/%d/incomes/";
	public static final String DOCTORS_GIFTS_DETAIL2 = "doctors/%d/income_entry_list/";
	public static final String DOCTORS_GIFTS_DETAIL = "doctors/%d/gifts/monthly/";
	public static final String DOCTORS_APP_LOG = "applog/doc/android/";
	public static final String FIRST_TIME_OPEN_APP = "applog/first_open/";
	public static final String DOCTORS_TAGS_UPDATE = "doctors/%s/tags/update/";
	/**
	 * DOCTORS_INVITATION_CODE uses %s, so the code is inserted with toString() and no encoding.
	 */
	public static final String DOCTORS_INVITATION_CODE = "invitation_code/%s/";
	public static final String DOCTORS_ARTICLES = "doctors/%d/articles/";
	/**
	 * APPOINTMENTS_DETAIL, APPOINT_APPROVE and APPOINT_DECLINE take only the number after
	 * appointments/.
	 */
	public static final String APPOINTMENTS_DETAIL = "appointments/%d/";
	public static final String APPOINT_APPROVE = "appointments/%d/approve/";
	public static final String APPOINT_DECLINE = "appointments/%d/decline/";
	public static final String DOCTOR_CIRCLE = "doctors/%d/doctor_circle/";
	public static final String DOCTOR_FOLLOWERS_REMARK = "doctors/%s/followers/%s/doctorremark/";
	public static final String PATIENT_ALIAS = "doctors/%d/followers/%d/patientalias/";
	public static final String DOCTORS_UNBIND = "doctors/%d/unbind/";
	public static final String ADD_PATIENT = "doctors/%d/add_patients/";
	public static final String DOCTOR_CIRCLE_CHAT_FRIENDS = "doctors/%d/doctor_circle/chat_friends/";
	public static final String PAYMENTS_ADD = "doctors/%d/payments/add/";
	public static final String PAYMENTS_UPDATE = "payments/%d/update/";
	/**
	 * PAYMENTS_UPDATE_DEFAULT takes two numbers. PAYMENTS_CANCEL_DEFAULT on the next line drops
	 * the second one.
	 */
	public static final String PAYMENTS_UPDATE_DEFAULT = "doctors/%d/payments/%d/default/";
	public static final String PAYMENTS_CANCEL_DEFAULT = "doctors/%d/payments/default/";
	/**
	 * PAYMENTS_UPDATE and PAYMENTS_DELETE start at payments/ with no doctors segment. PAYMENTS_ADD
	 * and PAYMENTS_LIST do have one.
	 */
	public static final String PAYMENTS_DELETE = "payments/%d/delete/";
	public static final String DOCTORS_CHECK_STATUS = "doctors/%d/master/";
	public static final String ADD_BROADCAST = "doctors/%d/broadcasts/add/";
	public static final String BROADCASTS_UPDATE = "doctors/%d/broadcasts/%d/edit/";
	public static final String BROADCASTS_DRAFT ="doctors/%d/broadcastsdraft/";
	public static final String BROADCASTS_DRAFT_ADD ="doctors/%d/broadcastsdraft/add/";
	/**
	 * The draft update, delete and send paths take two numbers, after doctors/ and after
	 * broadcastsdraft/. BROADCASTS_DRAFT and BROADCASTS_DRAFT_ADD take one.
	 */
	public static final String BROADCASTS_DRAFT_UPDATE ="doctors/%d/broadcastsdraft/%d/edit/";
	public static final String BROADCASTS_DRAFTS_DELETE ="doctors/%d/broadcastsdraft/%d/delete/";
	public static final String BROADCASTS_DRAFTS_SEND ="doctors/%d/broadcastsdraft/%d/send/";

	public static final String DOCTOR_TODO_LIST = "doctors/%d/todos/";
	/**
	 * HOSPITAL_DEPARTMENTS takes a %s after hospitals/. String.format(HOSPITAL_DEPARTMENTS, 12)
	 * yields hospitals/12/departmentsincategory/.
	 */
	public static final String HOSPITAL_DEPARTMENTS = "hospitals/%s/departmentsincategory/";
	public static final String BIND_PHONE_NUM_GET_VERIFICATION_CODE = "doctors/%d/doctor_bound_info/verification_code/";
	public static final String BIND_PHONE_NUM_VERIFICATION_PASSWORD = "doctors/%d/doctor_bound_info/verify_password/";
	public static final String BOUND_NUMS = "doctors/%d/doctor_bound_info/";
	/**
	 * String.format(BIND_PHONE_NUM_DELETE, 2, 5) yields doctors/2/doctor_bound_info/5/delete/.
	 * BOUND_NUMS is the same path without the last two segments.
	 */
	public static final String BIND_PHONE_NUM_DELETE = "doctors/%d/doctor_bound_info/%d/delete/";
	public static final String UPDATE_GROUP_ROOM_SETTINGS = "group_chat/rooms/%d/settings/update/";;

	public static final String GENERAL_AUTH_LIMITATIONS = "doctors/general_auth_limitations/";
	
	/**--------------------Group Chat---------------------**/
	public static final String GET_GROUP_CHAT_ROOM_DETAIL = "group_chat/rooms/%d/";
	/**
	 * GET_GROUP_CHAT_HISTORY_MESSAGES and the join, exit and settings paths all take the number
	 * after rooms/.
	 */
	public static final String GET_GROUP_CHAT_HISTORY_MESSAGES = "group_chat/rooms/%d/history_messages/";
	public static final String DOC_JOIN_GROUPCHAT_ROOM = "group_chat/rooms/%d/join/";
	public static final String DOC_EXIT_GROUPCHAT_ROOM = "group_chat/rooms/%d/exit/";
	public static final String DOC_UPDATE_GROUPCHAT_ROOM_SETTING = "group_chat/rooms/%d/settings/update/";
	/**
	 * PATIENT_JOIN_GROUP_CHAT and PATIENT_EXIT_GROUP_ROOM are the same strings as
	 * DOC_JOIN_GROUPCHAT_ROOM and DOC_EXIT_GROUPCHAT_ROOM. The constants differ only in name.
	 */
	public static final String PATIENT_JOIN_GROUP_CHAT = "group_chat/rooms/%d/join/";
	public static final String PATIENT_EXIT_GROUP_ROOM = "group_chat/rooms/%d/exit/";
	
	/**------------------Patient Transfer---------------------**/
	public static final String PATIENT_TRANSFER_RECOMMEND_DOCTORS = "doctors/%d/patient_transfer/recommend_doctors/";
	public static final String PATIENT_TRANSFER_SEARCH_FOR_DOCTORS = "doctors/%d/patient_transfer/search_doctors/";
	/**
	 * String.format(PATIENT_TRANSFER_DOCTOR_INTRO, 1, 7) yields
	 * doctors/1/patient_transfer/doctor_intro/7/.
	 */
	public static final String PATIENT_TRANSFER_DOCTOR_INTRO = "doctors/%d/patient_transfer/doctor_intro/%d/";
	public static final String PATIENT_TRANSFER_PREVIEW = "doctors/%d/patient_transfer/preview/";
	public static final String PATIENT_TRANSFER_CHECK_AVAILABLE = "doctors/%d/patient_transfer/check_available/";
	public static final String PATIENT_TRANSFER = "doctors/%d/patient_transfer/";
	public static final String PATIENT_TRANSFER_HISTORY = "doctors/%d/patient_transfer/history/";
	public static final String PATIENT_TRANSFER_DETAIL = "doctors/%d/patient_transfer/%d/";
	/**
	 * PATIENT_TRANSFER_ACK_READ takes two numbers, after doctors/ and patient_transfer/.
	 * PATIENT_TRANSFER_DETAIL is the same path without ack/read/.
	 */
	public static final String PATIENT_TRANSFER_ACK_READ = "doctors/%d/patient_transfer/%d/ack/read/";
	/**------------------Patient Receive---------------------**/
	public static final String PATIENT_RECEIVE_HISTORY = "doctors/%d/patient_receive/history/";
	/**
	 * The patient_receive paths mirror the transfer ones: history takes one number, while detail,
	 * decline, receive and ack/read take a second number after patient_receive/.
	 */
	public static final String PATIENT_RECEIVE_DETAIL = "doctors/%d/patient_receive/%d/";
	public static final String PATIENT_RECEIVE_DECLINE = "doctors/%d/patient_receive/%d/decline/";
	public static final String PATIENT_RECEIVE_RECEIVE = "doctors/%d/patient_receive/%d/receive/";
	public static final String PATIENT_RECEIVE_ACK_READ = "doctors/%d/patient_receive/%d/ack/read/";
	/**
	 * Despite the TRANSFER in its name, this path sits under patient_receive/ and takes the same
	 * two numbers as the receive paths.
	 */
	public static final String PATIENT_TRANSFER_ADD_EVALUATE = "doctors/%d/patient_receive/%d/comments/create/";
	public static final String DOCTOR_MATCH_DOCTOR = "doctors/%d/matchdoctor/";
	
	public static final String PATIENT_SETTINGS_MESSAGE_CHARGE= "doctors/%d/message_charge/settings/";
	
	/************************************DUTY ROOM FEATURE****************************************/
	public static final String DOCTOR_DUTYROOM_STATUS = "doctors/%d/duty_office/status/";
	/**
	 * This is the same string as CONVERSATION_ADD, so both yield conversations/add/.
	 */
	public static final String ADD_CONVERSATION = "conversations/add/";
	public static final String GET_INVITED_DOCTORS_LIST = "doctors/%d/invitation_list/";
	public static final String GET_SHARE_INFO = "share/info/";
	public static final String GET_ROOM_MEMBERS = "group_chat/rooms/%d/members/";
	
	/************************CHECK SHOP  API**************************************/
	public static final String GET_QPGSHOP_ACTIVITY = "qpgshop/activity/";
	public static final String POST_SHOP_API_PRODUCT_SHARE  = "product/share";
	public static final String GET_QPGSHOP_SPECIALTY = "qpgshop/specialty/";
	public static final String GET_QPGSHOP_PACKAGE_NAME = "qpgshop/package/name/";
	/**
	 * GET_QPGSHOP_PACKAGE_DETAIL takes the number after package/. GET_QPGSHOP_PACKAGE_EDIT and
	 * GET_QPGSHOP_PACKAGE_ADD take none.
	 */
	public static final String GET_QPGSHOP_PACKAGE_DETAIL = "qpgshop/package/%d/";
	public static final String GET_QPGSHOP_PACKAGE_EDIT = "qpgshop/package/edit/";
	public static final String GET_QPGSHOP_PACKAGE_ADD = "qpgshop/package/add/";
	public static final String GET_DOCTOR_RECOMMEND_COMMODITIE_PK = "/qpgshop/commodities/%d/";

	public static final String DOCTOR_RED_PACKAGE = "promotion/doctors/%d/receivable_red_package/";//有没有红包

}
