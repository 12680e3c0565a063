/*
 * Holds a doctor's profile: an id, a chat id, and medical title, name, picture URL, hospital and
 * department. The JSONArray constructor is used for its side effect. It parses every element into
 * a Doctor and writes them all in one DoctorRepository.insertOrReplaceInTx call, while the object
 * it builds keeps all fields null.
 */
package com.alvitra.greenDao;

import com.alvitra.greenDao.repository.DoctorRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Doctor {

	private Long id;

	private String chatId;

	/**
	 * 职称
	 */
	private String titleMed;

	/**
	 * 名字
	 */
	private String name;

	/**
	 * 头像地址
	 */
	private String headerPicUrl;

	/**
	 * 医院
	 */
	private String hospital;

	/**
	 * 科室
	 */
	private String department;

	public Doctor() {

	}

	public Doctor(Long id) {
		this.id = id;
	}

	public Doctor(Long id, String chatId, String titleMed, String name, String headerPicUrl, String hospital, String department) {
		this.id = id;
		this.chatId = chatId;
		this.titleMed = titleMed;
		this.name = name;
		this.headerPicUrl = headerPicUrl;
		this.hospital = hospital;
		this.department = department;
	}

	/**
	 * A null or empty array returns at once and stores nothing. Otherwise each element becomes one
	 * Doctor, and the whole list goes to one insertOrReplaceInTx call. The instance being built is
	 * not one of them and keeps every field null.
	 */
	public Doctor(JSONArray array) {
		if (array == null || array.length() == 0)
			return;
		int count = array.length();
		List<Doctor> list = new ArrayList<Doctor>();
		for (int i = 0; i < count; i++) {
			// optJSONObject gives null for an element that is not a JSON object, and the private
			// constructor's first read then throws NullPointerException, so every element must be
			// an object.
			list.add(new Doctor(array.optJSONObject(i)));
		}
		DoctorRepository.insertOrReplaceInTx(list);
	}

	private Doctor(JSONObject jsonObject) {
		// A missing "pk" gives 0. The chat id is built from the doc user-type name and this id, so
		// two doctors with the same pk get the same chat id.
		id = jsonObject.optLong("pk");
		chatId = Message.combinationChatId(Message.UserType.doc.name(), id);
		// optString gives an empty string, not null, for a missing key; this holds for all five
		// text fields.
		titleMed = jsonObject.optString("title_med");
		hospital = jsonObject.optString("hospital");
		name = jsonObject.optString("name");
		headerPicUrl = jsonObject.optString("header_pic_url");
		department = jsonObject.optString("department");
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getTitleMed() {
		return titleMed;
	}

	public void setTitleMed(String titleMed) {
		this.titleMed = titleMed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeaderPicUrl() {
		return headerPicUrl;
	}

	public void setHeaderPicUrl(String headerPicUrl) {
		this.headerPicUrl = headerPicUrl;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
