/*
 * Carries one alarm's settings as public mutable fields with preset defaults; it is serializable
 * under a fixed serialVersionUID.
 */
package com.dalmelio.paipaikan.vo;

import java.io.Serializable;

public class AlarmVO implements Serializable {
	private static final long serialVersionUID = 1L;
	public int innerId = 0;
	public String target = "", date = "", time = "", ringPath = "";
	public int isShake = 0;
	public int repeatRing = 0;
	public String repeatWeek = "";
	public String remark = "";
	public int isAvailable = 1;
	public int serverInnerId = 0;
	public int alarmType = 1;

	/**
	 * Unlike the strings above, which start empty, these start null, so check before use.
	 */
	public String resultUrl = null, appNum = null, webSiteNum = null,
			keyWord = null, yideCondition = null;
}
