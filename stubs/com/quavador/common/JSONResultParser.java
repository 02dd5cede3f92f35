/*
 * Stands in for com.quavador.common.JSONResultParser of the cloud speech-recognition SDK. It reads
 * the result the stand-in engine sends: {"rec":"best text","nbest":["best text","next",...]}.
 */
package com.quavador.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultParser {
	private String rec = "";
	private String[] nbest = new String[0];

	public JSONResultParser(String json) {
		try {
			JSONObject o = new JSONObject(json);
			rec = o.optString("rec");
			JSONArray a = o.optJSONArray("nbest");
			nbest = new String[a == null ? 0 : a.length()];
			for (int i = 0; i < nbest.length; i++) {
				nbest[i] = a.getString(i);
			}
		} catch (JSONException e) {
			System.err.println("speech result not readable: " + e.getMessage());
		}
	}

	public String getRec() {
		return rec;
	}

	public String[] getNBestRec() {
		return nbest;
	}
}
