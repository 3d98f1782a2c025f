/*
 * Holds one position record in public mutable fields; getDesc builds its display text.
 */
package com.dalmelio.paipaikan.vo;

import android.text.TextUtils;

import java.io.Serializable;

public class PositionVO implements Serializable {
	private static final long serialVersionUID = 1L;
	public String target;
	public int innerId;
	public double jd, wd;
	public String place;
	public int stayTime;
	public String content;
	public int serverId;
	public String date, time;
	public String lastEditTime;
	public int state = 1;
	public String appNum,filesJobj,friendsJobj,imageUrl,placeType;
	
	/**
	 * TextUtils.isEmpty counts null as empty. Returns "" when both are empty, place or content
	 * alone when only one is present, else "在 " + place + " " + content, so place "Park" and
	 * content "Lunch" give "在 Park Lunch".
	 */
	public static String getDesc(String content,String place){
		String Address="";
		if (TextUtils.isEmpty(content)) {
			if (!TextUtils.isEmpty(place)) {
				Address = place;
			}
		} else {
			if (!TextUtils.isEmpty(place)) {
				Address = "在 " + place + " " + content;
			} else {
				Address = content;
			}
		}
		return Address;
	}
}
