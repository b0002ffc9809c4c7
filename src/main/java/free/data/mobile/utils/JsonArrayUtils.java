/*
 * Helpers for org.json arrays: build a copy without one index, and find the first position of a
 * string.
 */
package free.data.mobile.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayUtils {
	public static JSONArray removeAt(int index, JSONArray list) {
		JSONArray result = new JSONArray();
		int len = list.length();
		
		for(int i = 0; i < len; ++i) {
			// An out-of-range index yields a full copy.
			if(i != index) {
				try {
					result.put(list.get(i));
				} catch(JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return result;
	}
	
	public static int indexOf(String str, JSONArray list) {
		for(int i = 0; i < list.length(); ++i) {
			if(list.optString(i).equals(str)) {
				return i;
			}
		}
		return -1;
	}
}
