/*
 * Holds one collected entry: app name and number, a detail number, a theme, a time string and a
 * raw JSON string, with plain getters and setters and no logic.
 */
package com.dalmelio.paipaikan.vo;

public class CollectVO {
	
	private Integer innerId;
	private String appName;
	private String appNum;
	private String detailNum;
	private String theme;
	private String time;
	/**
	 * Kept as an unparsed string; nothing here reads or checks its content.
	 */
	private String json;
	
	/**
	 * There is no no-argument constructor, so every instance needs all six values; this one leaves
	 * innerId null until setInnerId is called or the seven-argument form is used.
	 */
	public CollectVO(String appName, String appNum, String detailNum,
	String theme, String time, String json) {
		super();
		this.appName = appName;
		this.appNum = appNum;
		this.detailNum = detailNum; 
		this.theme = theme;
		this.time = time;
		this.json = json;
	}

	public CollectVO(Integer innerId, String appName, String appNum, String detailNum,
			String theme, String time, String json) {
		super();
		this.innerId = innerId;
		this.appName = appName;
		this.appNum = appNum;
		this.detailNum = detailNum;
		this.theme = theme;
		this.time = time;
		this.json = json;
	}
	
	public String getDetailNum() {
		return detailNum;
	}

	public void setDetailNum(String detailNum) {
		this.detailNum = detailNum;
	}

	public Integer getInnerId() {
		return innerId;
	}

	public void setInnerId(Integer innerId) {
		this.innerId = innerId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
	
}
