/*
 * Typed getters and setters over one SharedPreferences: missing keys read as "", 0, 0 or false,
 * and each setter opens an editor and commits a single key.
 */
package com.dalmelio.paipaikan.util;

import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file. Writes are committed at once.
 */
public class UserConfigUtil {
	private SharedPreferences preferences;

	public UserConfigUtil(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * A missing key gives "".
	 */
	public String getStringByKey(String key) {
		return preferences.getString(key, "");
	}

	public int getIntByKey(String key) {
		// A key stored with another type makes these getters throw ClassCastException.
		return preferences.getInt(key, 0);
	}

	public long getLongByKey(String key) {
		return preferences.getLong(key, 0);
	}

	public boolean getBooleanByKey(String key) {
		return preferences.getBoolean(key, false);
	}

	/**
	 * The only way to tell a stored 0, false or "" from a missing key.
	 */
	public boolean hasKey(String key) {
		return preferences.contains(key);
	}

	public void saveKeyValue(String key, String value) {
		// commit writes to disk on the calling thread and returns whether it worked; that result
		// is not used.
		preferences.edit().putString(key, value).commit();
	}

	public void saveKeyValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void saveIntKeyValue(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void saveLongKeyValue(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public void delKeyValue(String key) {
		preferences.edit().remove(key).commit();
	}
}
