package lt.cyvania.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppJson {

	/**
	 * True only when the object is non-null and holds the key with a value other than JSON null.
	 * Every getter returns its empty value otherwise.
	 */
	private static boolean isValid(JSONObject json, String key) {
		return json != null && !json.isNull(key);
	}

	/**
	 * Returns "" when the key is missing or null. Numbers and booleans come back as their text.
	 */
	public static String getString(JSONObject json, String key) {
		if (isValid(json, key)) {
			return json.optString(key, "");
		}
		return "";
	}

	/**
	 * A missing, null or non-numeric value reads as 0. Numeric text such as "5" is read as 5.
	 */
	public static int getInt(JSONObject json, String key) {
		if (isValid(json, key)) {
			return json.optInt(key, 0);
		}
		return 0;
	}

	public static long getLong(JSONObject json, String key) {
		if (isValid(json, key)) {
			return json.optLong(key, 0);
		}
		return 0;
	}

	public static double getDouble(JSONObject json, String key) {
		if (isValid(json, key)) {
			return json.optDouble(key, 0.0);
		}
		return 0.0;
	}

	/**
	 * Never null: a missing, null or non-array value gives an empty array.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray array = null;
		if (isValid(json, key)) {
			array = json.optJSONArray(key);
		}
		return array != null ? array : new JSONArray();
	}
}
