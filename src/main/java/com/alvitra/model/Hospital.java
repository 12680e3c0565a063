/*
 * Parses a hospital-picker response. The "sections" array gives ordered section names, and
 * "hospitaldict" maps each name to an array of {pk, name}. The public instance is a container
 * holding the section list and the section-to-hospitals map. Each inner Hospital, built by the
 * private constructor, carries only a pk and a name. The constructor also finds where requestPk
 * falls in a flat list of section headers and hospital rows.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hospital {
	private long mPk;
	private String mName;
	private Map<String, List<Hospital>> mList;
	private List<String> mSectionList;
	private int selectedIndex;
	private boolean hasSelectedHospital;

	public Hospital(JSONObject json, long requestPk) {
		JSONArray array = json.optJSONArray("sections");
		// bindSections must run before bindHospitals, because bindHospitals walks mSectionList to
		// pick keys from hospitaldict.
		bindSections(array);
		JSONObject jsonObj = json.optJSONObject("hospitaldict");
		bindHospitals(jsonObj);
		// selectedIndex counts one row per section header plus one per hospital passed before the
		// match. For sections A [pk1, pk2] and B [pk3] with requestPk 3, it reaches 4, the index
		// of pk3 in [A,1,2,B,3]. With no match, it ends at the total row count and
		// hasSelectedHospital stays false.
		if (!mList.keySet().isEmpty()) {
			for (String section : mSectionList) {
				this.selectedIndex++;
				List<Hospital> hops = mList.get(section);
				if (hops != null) {
					for (Hospital h : hops) {
						long pk = h.getPk();
						if (!hasSelectedHospital) {
							if (requestPk == pk) {
								hasSelectedHospital = true;
								break;
							}

							selectedIndex++;
						}
					}
					if (hasSelectedHospital) {
						break;
					}
				}
			}
		}
	}

	private Hospital(long value, String name) {
		mPk = value;
		mName = name;
	}

	private void bindSections(JSONArray array) {
		List<String> sectionList = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			sectionList.add(array.optString(i));
		}

		this.mSectionList = sectionList;
	}

	/**
	 * Builds a new list per section in the order of the JSON array, and keys the map by the same
	 * section strings, so getSectionList can drive lookups in getList.
	 */
	private void bindHospitals(JSONObject jsonObj) {
		Map<String, List<Hospital>> list = new HashMap<String, List<Hospital>>();
		for (String section : mSectionList) {
			List<Hospital> hospitals = new ArrayList<Hospital>();
			JSONArray array = jsonObj.optJSONArray(section);
			for (int i = 0; i < array.length(); i++) {
				JSONObject hospital = array.optJSONObject(i);
				Hospital h = new Hospital(hospital.optLong("pk"), hospital.optString("name"));
				hospitals.add(h);
			}

			list.put(section, hospitals);
		}

		this.mList = list;
	}

	public long getPk() {
		return mPk;
	}

	public String getName() {
		return mName;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isHasSelectedHospital() {
		return hasSelectedHospital;
	}

	public List<String> getSectionList() {
		return mSectionList;
	}

	public Map<String, List<Hospital>> getList() {
		return mList;
	}
}
