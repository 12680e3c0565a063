/*
 * Parses "income_list" items into IncomeDetail entries, sorted by ts with the latest first. It
 * then groups them into a year map, then a month map, then a list, using LinkedHashMaps so the
 * first year and month seen come first. The JSON constructor does this for one response. The
 * no-arg constructor plus setIncomeDetail accumulates items over several calls and regroups
 * everything each time. Each item is flagged new when its pk exceeds a value read from Preference.
 * monthConvertDesc builds the label shown for a year and month.
 */
package com.alvitra.model;

import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeDetail {

	private boolean isNew;
	private String mTitle;
	private long mTs;
	private boolean mIsWithdrawed;
	private double mAmount;
	private long pk;
	private String mDesc;
	private boolean isFromSystemAward;
	/**
	 * Outer key is the calendar year; inner key is the month 1 to 12. Iteration order is the order
	 * in which each key first appeared.
	 */
	private LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>> mIncomeDetailMap;
	private List<IncomeDetail> incomeDetailList;

	public IncomeDetail() {
	}

	/**
	 * Appends this response's sorted items to incomeDetailList and rebuilds the whole map from
	 * scratch. Each batch is sorted on its own, so the combined list follows batch order, not one
	 * global ts order.
	 */
	public void setIncomeDetail(JSONObject json) {
		JSONArray array = json.optJSONArray("income_list");
		if (incomeDetailList == null) {
			incomeDetailList = new ArrayList<IncomeDetail>();
		}
		incomeDetailList.addAll(getList(array));
		IncomeDetail incomeDetail = null;
		long ts;
		Calendar ca = Calendar.getInstance();
		int year;
		int month;
		Date date;
		LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>> incomeDetailsByYear = new LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>>();
		LinkedHashMap<Integer, List<IncomeDetail>> inComeDetailsMap;
		for (int i = 0; i < incomeDetailList.size(); i++) {
			incomeDetail = incomeDetailList.get(i);
			ts = incomeDetail.mTs;
			// ts is in seconds and Date expects milliseconds. The Calendar uses the device's
			// default time zone, so an item near midnight can land in a different month on another
			// device.
			date = new Date(ts * 1000);
			ca.setTime(date);
			year = ca.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so 1 is added to get 1 to 12, matching
			// monthConvertDesc.
			month = ca.get(Calendar.MONTH) + 1;

			inComeDetailsMap = incomeDetailsByYear.get(year);

			if (inComeDetailsMap != null) {
				List<IncomeDetail> incomeDetails = inComeDetailsMap.get(month);
				if (incomeDetails == null) {
					incomeDetails = new ArrayList<IncomeDetail>();
				}
				incomeDetails.add(incomeDetail);
				// Putting an existing key back into a LinkedHashMap keeps its original position,
				// so these puts never reorder years or months.
				inComeDetailsMap.put(month, incomeDetails);
			} else {
				inComeDetailsMap = new LinkedHashMap<Integer, List<IncomeDetail>>();
				List<IncomeDetail> incomeDetails = new ArrayList<IncomeDetail>();
				incomeDetails.add(incomeDetail);
				inComeDetailsMap.put(month, incomeDetails);
			}
			incomeDetailsByYear.put(year, inComeDetailsMap);
		}
		mIncomeDetailMap = incomeDetailsByYear;
	}

	/**
	 * Builds the grouping from a single response into a local list. The incomeDetailList field
	 * stays null, so a later setIncomeDetail starts from only its own items.
	 */
	public IncomeDetail(JSONObject json) {
		JSONArray array = json.optJSONArray("income_list");
		List<IncomeDetail> incomeDetailList = getList(array);
		IncomeDetail incomeDetail = null;
		long ts;
		Calendar ca = Calendar.getInstance();
		int year;
		int month;
		Date date;
		LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>> incomeDetailsByYear = new LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>>();
		LinkedHashMap<Integer, List<IncomeDetail>> inComeDetailsMap;
		for (int i = 0; i < incomeDetailList.size(); i++) {
			incomeDetail = incomeDetailList.get(i);
			ts = incomeDetail.mTs;
			date = new Date(ts * 1000);
			ca.setTime(date);
			year = ca.get(Calendar.YEAR);
			month = ca.get(Calendar.MONTH) + 1;

			inComeDetailsMap = incomeDetailsByYear.get(year);

			if (inComeDetailsMap != null) {
				List<IncomeDetail> incomeDetails = inComeDetailsMap.get(month);
				if (incomeDetails == null) {
					incomeDetails = new ArrayList<IncomeDetail>();
				}
				incomeDetails.add(incomeDetail);
				inComeDetailsMap.put(month, incomeDetails);
			} else {
				inComeDetailsMap = new LinkedHashMap<Integer, List<IncomeDetail>>();
				List<IncomeDetail> incomeDetails = new ArrayList<IncomeDetail>();
				incomeDetails.add(incomeDetail);
				inComeDetailsMap.put(month, incomeDetails);
			}
			incomeDetailsByYear.put(year, inComeDetailsMap);
		}

		this.mIncomeDetailMap = incomeDetailsByYear;
	}

	/**
	 * Each object becomes an IncomeDetail through the private constructor. amount and pk are read
	 * with optInt, so missing values are 0. The list is then sorted with the comparator below.
	 */
	public List<IncomeDetail> getList(JSONArray array) {
		List<IncomeDetail> cList = new ArrayList<IncomeDetail>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			cList.add(new IncomeDetail(obj.optString("title"), obj.optLong("ts"), obj.optBoolean("is_withdrawed"), obj
					.optInt("amount"), obj.optInt("pk"), obj.optString("desc"), obj.optBoolean("is_from_system_award")));
		}
		Comparator comparatorIncomeDetail = new ComparatorIncomeDetail();
		Collections.sort(cList, comparatorIncomeDetail);
		return cList;
	}

	/**
	 * Returns -1 when ts1 is larger, so later timestamps sort first; for example, 200 against 100
	 * gives -1. Comparing instead of subtracting avoids squeezing a long difference into an int.
	 */
	private int compareTo(long ts1, long ts2) {
		return ts1 == ts2 ? 0 : (ts1 > ts2 ? -1 : 1);
	}

	private IncomeDetail(String title, long ts, boolean isWithdrawed, double amount, long pk, String desc,
			boolean isFromSystemAward) {
		// The saved value is read with 0 as fallback. An item is new only if its pk is nonzero and
		// above that value, so with nothing stored, every positive pk counts as new.
		int lastEarningPk = Preference.getInt("TAG_LAST_EARNING_PK", 0);
		if (pk != 0 && pk > lastEarningPk) {
			isNew = true;
		}
		mTitle = title;
		mTs = ts;
		mIsWithdrawed = isWithdrawed;
		mAmount = MathUtil.dDiv(amount, 100, 2);
		this.pk = pk;
		this.mDesc = desc;
		this.isFromSystemAward = isFromSystemAward;
	}

	/**
	 * Maps months 1 to 12 to Chinese names, and any other value gives an empty name. For the
	 * device's current year and month, the label is "本月". For another month of the current year,
	 * it is just the month name. For any other year, the year in parentheses comes before the
	 * month name.
	 */
	public static String monthConvertDesc(int year, int month) {
		Calendar ca = Calendar.getInstance();
		int mYear = ca.get(Calendar.YEAR);
		int mMonth = ca.get(Calendar.MONTH) + 1;

		StringBuilder sb = new StringBuilder();

		String result = "";
		if (1 == month) {
			result = "一月";
		} else if (2 == month) {
			result = "二月";
		} else if (3 == month) {
			result = "三月";
		} else if (4 == month) {
			result = "四月";
		} else if (5 == month) {
			result = "五月";
		} else if (6 == month) {
			result = "六月";
		} else if (7 == month) {
			result = "七月";
		} else if (8 == month) {
			result = "八月";
		} else if (9 == month) {
			result = "九月";
		} else if (10 == month) {
			result = "十月";
		} else if (11 == month) {
			result = "十一月";
		} else if (12 == month) {
			result = "十二月";
		}

		if (mYear == year) {
			if (mMonth == month) {
				result = "本月";
			}
		} else {
			sb.append("(").append(year).append(")");
		}
		sb.append(result);
		return sb.toString();
	}

	public String getTitle() {
		return mTitle;
	}

	public long getTs() {
		return mTs;
	}

	public boolean ismIsWithdrawed() {
		return mIsWithdrawed;
	}

	public double getAmount() {
		return mAmount;
	}

	public long getPK() {
		return this.pk;
	}

	public String getDesc() {
		return mDesc;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isFromSystemAward() {
		return isFromSystemAward;
	}

	public LinkedHashMap<Integer, LinkedHashMap<Integer, List<IncomeDetail>>> getIncomeDetailMap() {
		return mIncomeDetailMap;
	}

	/**
	 * An inner (non-static) class so it can call the enclosing instance's private compareTo. It is
	 * a raw Comparator that casts both arguments to IncomeDetail.
	 */
	private class ComparatorIncomeDetail implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			IncomeDetail incomeDetail0 = (IncomeDetail) arg0;
			IncomeDetail incomeDetail1 = (IncomeDetail) arg1;
			return compareTo(incomeDetail0.mTs, incomeDetail1.mTs);
		}
	}
}
