// Stand-in for the shop's base library (com.yobn.baselib): flattens a JSON object into a map.
package com.yobn.baselib.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

	/** Every key of the object mapped to its value as text. */
	public static Map<String, String> parseKeyAndValueToMap(JSONObject jsonObject) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, jsonObject.optString(key));
		}
		return map;
	}
}
