/*
 * Reads the list of banks from a server response and maps bank codes to display names and logo
 * drawables. The public constructor turns the "banks" array into a holder whose list has one Banks
 * per entry with its code and name. The nested enum is a fixed table searched linearly by code or
 * by name; it does not use the parsed list.
 */
package com.alvitra.model;

import com.alvitra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Banks {
	private String name;
	private String code;
	
	private List<Banks> list;
	
	public Banks(JSONObject aJsonObj) {
		// The response must contain a "banks" array, otherwise ja is null and the loop throws a
		// NullPointerException.
		JSONArray ja = aJsonObj.optJSONArray("banks");
		List<Banks> aList = new ArrayList<Banks>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			// The private constructor takes the code first and the name second, matching the order
			// of this call.
			aList.add(new Banks(jo.optString("bank_code"),jo.optString("bank_name")));
		}
		
		list = aList;
	}
	
	/**
	 * The first argument is stored as the code and the second as the name, despite the parameter
	 * names.
	 */
	private Banks(String value, String title) {
		name = title;
		code = value;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public List<Banks> getList() {
		return list;
	}

	public enum EBanks {

		 //银行简拼	银行全称	logoId
        ICBC("ICBC","工商银行", R.drawable.banklogo_icbc),
        CCB("CCB","建设银行", R.drawable.banklogo_ccb),
        BOC("BOC","中国银行", R.drawable.banklogo_boc),
        CMB("CMB","招商银行", R.drawable.banklogo_cmb),
        BCM("BCM","交通银行", R.drawable.banklogo_bcm),
        PINGAN("PINGAN","平安银行",R.drawable.banklogo_pingan),
        ABC("ABC","农业银行", R.drawable.banklogo_abc),
        CITIC("CITIC","中信银行", R.drawable.banklogo_citic),
        SPDB("SPDB","浦发银行", R.drawable.banklogo_spd),
        CIB("CIB","兴业银行", R.drawable.banklogo_cib),
        CMBC("CMBC","民生银行", R.drawable.banklogo_cmbc),
        CEB("CEB","光大银行",R.drawable.banklogo_ceb),
        HUAXIA("HUAXIA","华夏银行",R.drawable.banklogo_huaxia),
        GDB("GDB","广发银行",R.drawable.banklogo_gdb),
        WECHAT("WECHAT","微信钱包",R.drawable.banklogo_wechat),
        ALIPAY("ALIPAY","支付宝", R.drawable.pay_alipay_s),
        PHONE("PHONE","电话充值", R.drawable.earning_mobile);

		private String mName;
		private String mCode;
		private int mLogo;

		private EBanks(String code, String name, int logo) {
			mCode = code;
			mName = name;
			mLogo = logo;
		}

		/**
		 * Returns the first entry whose code matches, or "" if none does; a null code never
		 * matches, since equals is called on the enum's code.
		 */
		public static String getName( String code ) {
			for (EBanks lang : EBanks.values()) {
				if (lang.mCode.equals(code)) {
					return lang.mName;
				}
			}

			return "";
		}

		/**
		 * Returns 0 when the code is unknown, which Android treats as no resource, so callers must
		 * check it before loading a drawable.
		 */
		public static int getLogo( String bankCode ) {
			for (EBanks lang : EBanks.values()) {
				if (lang.mCode.equals(bankCode)) {
					return lang.mLogo;
				}
			}

			return 0;
		}

		/**
		 * The reverse lookup matches on the full display name, for example the name of ICBC gives
		 * "ICBC"; an unknown name gives "".
		 */
		public static String getCode( String bankName ) {
			for (EBanks lang : EBanks.values()) {
				if (lang.mName.equals(bankName)) {
					return lang.mCode;
				}
			}

			return "";
		}
    }
}
