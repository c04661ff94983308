package com.cylerio.superhero;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * GETs the url and parses its body; throws when it can't be had or isn't JSON.
	 */
	public JSONObject getJSONFromUrl(String url) throws Exception {
		// The status code is not checked: any body that parses as JSON is returned, whatever the
		// status.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		return new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
	}
}
