/*
 * Parses a JSON config text into public fields. Every key of the "strings" object goes into the
 * strings map, each element of "main_ads" becomes a MainAd, and continue_button is an optional
 * flag.
 */
package android.support.v4.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Config {

	public Map<String, String> strings = new HashMap<String, String>();

	public MainAd[] main_ads;

	public boolean continue_button;

	/**
	 * These paths are built from QVMainActivity.PATH_ROM when a Config is constructed, so PATH_ROM
	 * must already be set by then; changing PATH_ROM later does not change them.
	 */
	public String image_dir = QVMainActivity.PATH_ROM + "/image";
	public String apk_dir = QVMainActivity.PATH_ROM + "/apk";

	/**
	 * Throws JSONException when "strings", "main_ads" or an ad's "image" is missing. The url, type
	 * and tips fields fall back to empty strings and continue_button to false. Keys are merged
	 * into the existing map, so a second call keeps earlier keys that it does not overwrite.
	 */
	public void init(String data) throws JSONException {
		JSONObject json = new JSONObject(data);

		JSONObject s = json.getJSONObject("strings");
		Iterator<String> keys = s.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			strings.put(key, s.getString(key));
		}

		JSONArray ads = json.getJSONArray("main_ads");
		main_ads = new MainAd[ads.length()];
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			main_ads[i] = new MainAd();
			main_ads[i].image = ad.getString("image");
			main_ads[i].url = ad.optString("url");
			main_ads[i].type = ad.optString("type");
			main_ads[i].tips = ad.optString("tips");
		}

		continue_button = json.optBoolean("continue_button");
	}

	public static class MainAd {
		public String image;
		public String url;
		public String type;
		public String tips;
	}
}
