/*
 * Holds app-wide constants in one class, so every reference resolves to the same value: message
 * codes, request codes, string keys, push-type codes, gift amounts, payment method codes and web
 * addresses. Most members are static final, so Java inlines the primitive and string values where
 * they are used. DIR, width, height and density are plain static fields that any code can reassign
 * at run time.
 */
package com.alvitra.model;

public class Constant {

	public static final int MSG_SHOW_DIALOG = 600;
	/**
	 * The dialog codes count up from the 600 base, so this one is 601 and the list runs to 606 for
	 * the APK error; changing the base moves all six together.
	 */
	public static final int MSG_SHOW_NEW_VERSION_DIALOG = MSG_SHOW_DIALOG + 1;
	public static final int MSG_SHOW_NETWORK_ERROR_DIALOG = MSG_SHOW_DIALOG + 2;
	public static final int MSG_SHOW_SERVICE_ERROR_DIALOG = MSG_SHOW_DIALOG + 3;	
	public static final int MSG_SHOW_NETWORK_PROBLEM_DIALOG = MSG_SHOW_DIALOG + 4;
	public static final int MSG_SHOW_SD_SPACE_NOT_ENOUGH_DIALOG = MSG_SHOW_DIALOG + 5;
	public static final int MSG_SHOW_APK_ERROR_DIALOG = MSG_SHOW_DIALOG + 6;
	/**
	 * Activity codes are offsets from 700: finish is 702, upgrade 703, conversation detail 704,
	 * broadcast success 705 and finish-for-result 706.
	 */
	public static final int MSG_NEXT_ACTIVITY = 700;
	public static final int MSG_FINISH_ACTIVITY = MSG_NEXT_ACTIVITY + 2;
	public static final int MSG_NEXT_UPGRADE_ACTIVITY = MSG_NEXT_ACTIVITY + 3;
	public static final int MSG_NEXT_CONVERSATION_DETAIL_ACTIVITY = MSG_NEXT_ACTIVITY + 4;
	/**
	 * Fragment navigation sits at 500 and back-stack pop at 800, outside both the 600 and the 700
	 * ranges, so those codes cannot overlap with the dialog or activity codes.
	 */
	public static final int MSG_NEXT_FRAGMENT = 500;

	public static final int MSG_NEXT_BROADCAST_POST_SUCCESS_ACTIVITY = MSG_NEXT_ACTIVITY + 5;
	public static final int MSG_FINISH_ACTIVITY_FOR_RESULT = MSG_NEXT_ACTIVITY + 6;
	public static final int MSG_FRAGMENT_POP_BACK_STACK = 800;
	/**
	 * The names pair 0 with the plain value and 1 with the finish variant, going by
	 * MSG_VALUE_ARG_2_FINISH.
	 */
	public static final int MSG_VALUE_ARG_2 = 0;
	public static final int MSG_VALUE_ARG_2_FINISH = 1;
	/**
	 * Photo capture and pick use the neighbouring values 100 and 101.
	 * ACTIVITY_FOR_RESULT_DEFAULT_REQUEST_CODE is also 100, so it matches the same code as a photo
	 * capture.
	 */
	public static final int TAKE_PHOTO_REQUEST = 100;
	public static final int PICK_PHOTO_REQUEST = 101;
	
	/**
	 * Unlike its neighbours this field is not final, so an assignment anywhere changes the path
	 * seen by all later readers.
	 */
	public static String DIR = "/kkh/patient";
	
	/**
	 * FIXME magic number
	 */
	public static final int MSG_WHAT = 4276803;
	
	public static final String AUDIO_TYPE = "amr";	
	
	public static final int DELAY_GO_TO_ACTIVITY_TIME = 300;
	
	public static final int DELAY_FINISH_ACTIVITY_TIME = 5000;
	
	/**
	 * Push types are short string codes, and "vf" on its own is a separate code.
	 */
	public static final String PUSH_TYPE_N = "n";
	public static final String PUSH_TYPE_M = "m";
	public static final String PUSH_TYPE_F = "f";
	public static final String PUSH_TYPE_I = "i";
	
	public static final String PUSH_TYPE_VF = "vf";	
	
	/**
	 * Screen metrics start at 0 and 0.0f and only hold real values once some code assigns them, so
	 * reads before that see zero.
	 */
	public static int width;
	public static int height;
	public static float density;
	
	public static final String TAG_BAIDU_PUSH_BIND = "BAIDU_PUSH_BIND";
	public static final String TAG_PUSH_USER_ID = "pushUserId";
	public static final String TAG_PUSH_CHANNEL_ID = "pushChannelId";	
	public static final String TAG_LAUNCH_APP = "TAG_LAUNCH_APP";
	public static final String TAG_STATUS = "doctor_status";
	public static final String TAG_PHONE_NUM = "phone_num";
	public static final String TAG_PK = "doctor_pk";	
	public static final String TAG_MASTER_PK = "doctor_master_pk";
	public static final String TAG_ACCOUNT_STATUS_FAILED = "account_status_failed";
	
	public static final String TAG_PK_AND_MASTER_PK = "TAG_PK_AND_MASTER_PK";
	
	public static final String TAG_MESSAGE_MAX_PK = "MESSAGE_MAX_PK";
	
	public static final String TAG_SERVER_TS = "TAG_SERVER_TS";
	public static final String TAG_NOTICE_LAST_TS = "TAG_NOTICE_LAST_TS";
	public static final String TAG_NOTICE_AFTER_TS = "TAG_NOTICE_AFTER_TS";
	public static final String TAG_TODO_LAST_TS = "TODO_LAST_TS";
	public static final String TAG_ANNOUNCEMENTS_TS = "TAG_ANNOUNCEMENTS_TS";	
	
	public static final String TAG_FIRST_TIME_INTO_APP = "FIRST_TIME_INTO_APP";
	
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";	
	
	public static final String FAQ_URL = "http://www.app.example/faq/doctor/";		
			
	
	//公告是否有新数据
	public static final String SESSION_ANNOUNCEMENTS = "ANNOUNCEMENTS";
	
	public static final String TAG_FIRST_GET_GIFT = "TAG_FIRST_GET_GIFT";
	
	public static final String TAG_HAVE_ADDED_DEFAULT_TEMPLATES = "TAG_HAVE_ADDED_DEFAULT_TEMPLATES";
	
	public static final String TAG_FIRST_RECEIVED_GIFT = "TAG_FIRST_RECEIVED_GIFT";
	
	public static final String TAG_NEW_FEATURE_WELFARE_CLICKED = "TAG_NEW_FEATURE_WELFARE_CLICKED";
	
	public static final String TAG_NEW_FEATURE_REFERER_CLICKED = "NEW_FEATURE_REFERER_CLICKED";
	
	public static final String TAG_NEW_FEATURE_NOTICE_CLICKED = "TAG_NEW_FEATURE_NOTICE_CLICKED";
	
	public static final String TAG_OFFSET_TIME = "TAG_OFFSET_TIME";
	
	public static final String TAG_MY_TASK_BADGE_DOT = "MY_TASK_BADGE_DOT";
	
	public static final String TAG_MORE_TEMPLATE_BADGE_DOT = "MORE_TEMPLATE_BADGE_DOT";
	
	//免费电话点
	public static final String TAG_MORE_FREE_CALL_BADGE_DOT = "MORE_FREE_CALL_BADGE_DOT";
	
	public static final String TAG_LAST_TEMPLATE_FETCH_TIME = "LAST_TEMPLATE_FETCH_TIME";
	
	//标识编辑页面是不是分享名片，还是发出消息
	public static final String TAG_IS_SHARE_CARD = "TAG_IS_SHARE_CARD";
	
	/**
	 * The stored key text is "NOW_TIME", not the constant's name. Only the string value matters
	 * for lookups.
	 */
	public static final String TAG_UPDATE_PATIENT_NOW_TIME = "NOW_TIME";
	
	/**
	 * Gift amounts rise in the sequence 1, 6, 16, 66, 166, 666.
	 */
	public static final int GIFT_1_AMOUNT = 1;
	public static final int GIFT_2_AMOUNT = 6;
	public static final int GIFT_3_AMOUNT = 16;
	public static final int GIFT_4_AMOUNT = 66;
	public static final int GIFT_5_AMOUNT = 166;
	public static final int GIFT_6_AMOUNT = 666;
	
	/**
	 * Payment methods are identified by three-letter codes.
	 */
	public static final String PAYMENTS_METHOD_PHONE = "PHE";
	public static final String PAYMENTS_METHOD_ALIPAY = "ALI";
	public static final String PAYMENTS_METHOD_BANK = "BAK";
	
	public static final String WEBSITE_URL = "http://www.app.example/";
	public static final String NEW_FEATURE = "http://www.app.example/features/v1-19/android/";
	
	public static final int ACTIVITY_FOR_RESULT_DEFAULT_REQUEST_CODE = 100;

}
