/*
 * One class serves both as a single invited-doctor record and as a container for many. The JSON
 * constructor reads the "objects" array and adds one record per element to invitedDoctorList,
 * while the container's own fields stay null. The six-string constructor fills a record and leaves
 * its list empty.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitedDoctor {
	private String docName;
	private String hospital;
	private String department;
	private String title;
	private String docPicUrl;
	private String status;
	/**
	 * Initialized at declaration, so getInvitedDoctorList returns a list, possibly empty,
	 * whichever constructor was used.
	 */
	private List<InvitedDoctor> invitedDoctorList = new ArrayList<InvitedDoctor>();

	public InvitedDoctor(String docName, String hospital, String department, String title, String docPicUrl,
			String status) {
		this.docName = docName;
		this.hospital = hospital;
		this.department = department;
		this.title = title;
		this.docPicUrl = docPicUrl;
		this.status = status;
	}

	public InvitedDoctor(JSONObject obj) {
		JSONArray doctorsArray = obj.optJSONArray("objects");
		JSONObject object;
		for (int i = 0; i < doctorsArray.length(); i++) {
			object = doctorsArray.optJSONObject(i);
			// Missing keys become empty strings through optString. status comes from
			// "account_status", and the picture from the camelCase key "docPicUrl".
			InvitedDoctor invitedDoctor = new InvitedDoctor(object.optString("name"), object.optString("hospital"),
					object.optString("department"), object.optString("title"), object.optString("docPicUrl"),
					object.optString("account_status"));
			invitedDoctorList.add(invitedDoctor);
		}
	}

	public String getDocName() {
		return docName;
	}

	public String getHospital() {
		return hospital;
	}

	public String getDepartment() {
		return department;
	}

	public String getTitle() {
		return title;
	}

	public String getDocPicUrl() {
		return docPicUrl;
	}

	public String getStatus() {
		return status;
	}

	public List<InvitedDoctor> getInvitedDoctorList() {
		return invitedDoctorList;
	}
}
