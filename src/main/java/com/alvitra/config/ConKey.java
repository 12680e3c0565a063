/*
 * Collects the string key names shared across the app, grouped by feature: feedback, the main
 * commodity list and its paging, commodity details, payment, addresses, update checks and account
 * data. Constant names written with a double underscore map to values with a single one, such as
 * PAGE__SIZE to page_size.
 */
package com.alvitra.config;

public interface ConKey {
	//反馈
	/**
	 * 反馈：类型
	 */
	public static final String TYPES = "types";
	/**
	 * 反馈：os
	 */
	public static final String OS = "os";
	/**
	 * 反馈 os版本
	 */
	public static final String OS__VERSION = "os_version";
	/**
	 * 反馈 app版本
	 */
	public static final String APP__VERSION = "app_version";
	/**
	 * 反馈 联系电话
	 */
	public static final String PHONE__NUM = "phone_num";

	//获取主界面消息通知
	public static final String COMMODITY = "commodity";
	/**
	 * Keys for filtering by channel, user, favorites, recommendation and specialty, and for paging
	 * by size and number.
	 */
	public static final String CHANNEL = "channel";
	public static final String USER__TYPE = "user_type";
	public static final String DOCTOR__PK = "doctor_pk";
	public static final String USER__PK = "user_pk";
	public static final String PATIENT_PK = "patient_pk";
	public static final String ONLY__FAVORITE = "only_favorite";
	public static final String ONLY__RECOMMEND = "only_recommend";
	public static final String SPECIALTY_ID = "specialty_id";
	public static final String PAGE__SIZE = "page_size";
	public static final String PAGE__NUM = "page_num";

	//获取商品详情包含属性
	public static final String COMMODITY__PK = "commodity_pk";
	public static final String PACKAGE_PK = "package_pk";
	//支付界面Data
	public static final String CHARGE__DATA = "charge_data";
	public static final String USER_TOEKEN = "user_token";
	public static final String USER_ID = "user_id";

	/**
	 * 确认支付
	 */
	public static final String PAY__RESULT = "pay_result";
	public static final String OBJECTS = "objects";
	public static final String HAS__NEXT__PAGE = "has_next_page";

	//个人地址
	public static final String ADDRESS__ID = "address_id";

	public static final String CHAT__PK = "chat_pk";
	public static final String TAGS__PK__LIST = "tags_pk_list";

	/**
	 * Same value as IS_ENTITILED below, so either constant names the same key.
	 */
	public static final String COMMODITY_SHOP_IS_ENTITILED = "is_entitled";

	// 各栏目消息通知是否有更新
	public static final String UPDATE__INFO = "update_info";

	//请求apk更新
	public static final String PACKAGE = "package";
	public static final String PACKAGE_NAME = "package_name";
	public static final String PACKAGE_ID = "package_id";
	public static final String IS_ENTITILED = "is_entitled";
	public static final String IS_COMMODITY_GUIDE_SHOW = "is_commodity_guide_show";
	public static final String DATA = "data";
	public static final String SUCCESS = "success";
	public static final String INSTALLED__VERSION = "installed_version";
	//MY
	public static final String PATIENTS__LIST = "patients_list";
	public static final String PATIENTS_COUNT = "patients_count";
	/**
	 * Unlike most values here, this one is camelCase.
	 */
	public static final String IS_ASK_QUESTION_DOT = "isAskQuestionDot";

	/**
	 * The value is from_type, not form_type.
	 */
	public static final String FORM_TYPE = "from_type";

	//充值倍数
	public static final String MULTIPLE0P15 = "multiple_0p15";
	public static final String META = "meta";
	public static final String KKID = "kkid";
	public static final String PK = "pk";
	public static final String DOCTOR__ID = "doctor_id";
	public static final String DEVICE__ID = "device_id";
	public static final String NAME = "name";
	public static final String HEX = "hex";

	/**
	 * 组合商品使用传递过来的参数
	 */
	public static final String SOURCE__4__COMMODITY__RECOMMEND = "source_4_commodity_recommend";
	/**
	 * Fields of an interface are implicitly public static final, so this and the next two are
	 * constants even without final.
	 */
	public static String DEVICE__TYPE = "device_type";
	/**
	 * 套餐选择数量
	 */
	public static String SETMEAL_SELECT_NUM_TOTAL = "setmeal_selectnum_total";
	/**
	 * 套餐内商品数量
	 */
	public static String QUANTITY = "quantity";
	/**
	 * 公告的最后更新时间
	 */
	public static final String ANNOUNCEMENT__TS = "announcement_ts";
	/**
	 * Lower-case duplicate of COMMODITY with the same value.
	 */
	public static final String commodity = "commodity";
}
