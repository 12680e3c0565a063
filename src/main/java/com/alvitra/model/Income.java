/*
 * Turns an income summary JSON into a map of Income entries keyed "this_month", "last_month" and
 * "history_total". A key is present only if its nested object exists. The outer instance just
 * holds that map, and its own amount, year and month keep their defaults. Each entry comes from
 * the private constructor, which stores amount, year and month.
 */
package com.alvitra.model;

import com.alvitra.utility.MathUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Income {
	private double mAmount;
	private int mYear;
	private int mMonth;
	private Map<String, Income> mIncomeMap;

	public Income(JSONObject json) {
		JSONObject thisMonthObj = json.optJSONObject("this_month");
		JSONObject thatMonthObj = json.optJSONObject("last_month");
		JSONObject historyTotalObj = json.optJSONObject("history_total");

		Map<String, Income> incomeMap = new HashMap<String, Income>();
		if (thisMonthObj != null) {
			// amount, year and month use optInt, so a missing field becomes 0. amount is widened
			// to double only when it is passed on.
			Income incomeThisMonth = new Income(thisMonthObj.optInt("amount"), thisMonthObj.optInt("year"), thisMonthObj
					.optInt("month"));
			incomeMap.put("this_month", incomeThisMonth);
		}

		if (thatMonthObj != null) {
			Income incomeLastMonth = new Income(thatMonthObj.optInt("amount"), thatMonthObj.optInt("year"), thatMonthObj
					.optInt("month"));
			incomeMap.put("last_month", incomeLastMonth);
		}

		if (historyTotalObj != null) {
			Income incomeHistoryTotal = new Income(historyTotalObj.optInt("amount"), historyTotalObj.optInt("year"),
					historyTotalObj.optInt("month"));
			incomeMap.put("history_total", incomeHistoryTotal);
		}

		this.mIncomeMap = incomeMap;
	}

	private Income(double amount, int year, int month) {
		// The stored amount is the raw JSON value passed through MathUtil.dDiv with 100 and 2, so
		// getAmount does not return the number as sent.
		this.mAmount = MathUtil.dDiv(amount, 100, 2);
		this.mYear = year;
		this.mMonth = month;
	}

	public double getAmount() {
		return mAmount;
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public Map<String, Income> getIncomeMap() {
		return mIncomeMap;
	}
}
