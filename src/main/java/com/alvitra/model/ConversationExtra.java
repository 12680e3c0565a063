/*
 * Plain bean of display data for a conversation: name, medical title, hospital, department,
 * picture URL, and age and sex as strings. It also holds pin, block, virtual and charge flags and
 * a charge amount. Nothing is parsed or checked here, and each field keeps its Java default until
 * its setter runs.
 */
package com.alvitra.model;

public class ConversationExtra {
	private String name;
	private String titleMed;
	private String hospital;
	private String picUrl;
	private boolean isTop;
	private String age;
	private String sex;
	private String department;
	/**
	 * Boxed, unlike the other flags, so it is null until setCharge runs, and isCharge() returns
	 * that null. Using the result directly in a condition unboxes it and throws
	 * NullPointerException.
	 */
	private Boolean isCharge;
	private boolean isBlock;
	private boolean isVirtual;
	private int chargeAmount;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public Boolean isCharge() {
		return isCharge;
	}

	public void setCharge(Boolean isCharge) {
		this.isCharge = isCharge;
	}

	public boolean isBlock() {
		return isBlock;
	}

	public void setBlock(boolean isBlock) {
		this.isBlock = isBlock;
	}

	public boolean isVirtual() {
		return isVirtual;
	}

	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitleMed() {
		return titleMed;
	}

	public void setTitleMed(String titleMed) {
		this.titleMed = titleMed;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public int getChargeAmount() {
		return chargeAmount;
	}

	public void setChargeAmount(int chargeAmount) {
		this.chargeAmount = chargeAmount;
	}
}
