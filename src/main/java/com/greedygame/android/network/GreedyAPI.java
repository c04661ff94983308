/*
 * Builds request descriptors for the campaign service. Each static factory assembles a URL from
 * API_BASE and its arguments and wraps it, sometimes with form pairs or a JSON body, in an API
 * object tagged with a NAME. API_BASE is shared static state: it starts from the campaign.api
 * system property or an HTTPS default, and useSecure overwrites it, so only URLs built after that
 * call see the change. The factories send nothing; NetworkHandler's get, post and postJSON take a
 * URL with no body, with a pair list or with a JSON object, which matches the three shapes of API.
 */
package com.greedygame.android.network;

import android.annotation.TargetApi;
import android.os.Build;

import com.greedygame.android.helper.GlobalSingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GreedyAPI {

	/**
	 * Not final, because useSecure replaces it; any URL already built keeps the old base.
	 */
	private static String API_BASE = System.getProperty("campaign.api", "https://api.campaign-service.example/v1");

	/**
	 * Either branch discards a value that came from the campaign.api property.
	 */
	public static void useSecure(boolean secure) {
		if (secure) {
			API_BASE = "https://api.campaign-service.example/v1";
		} else
			API_BASE = "http://api.campaign-service.example/v1";
	}

	public static API apiInit(String game_id, String params) {
		String url;
		// A null or empty params string gives a URL that ends at format=json. Otherwise params is
		// appended unchanged after '&', so it must already be URL-encoded.
		if (params != null && !params.isEmpty())
			url = String.format("%s/init2/%s?format=json&%s", API_BASE, game_id,
					params);
		else
			url = String.format("%s/init2/%s?format=json", API_BASE, game_id);
		return new API(url, NAME.INIT);
	}

	public static API apiGCMReg(String game_id, String reg_id) {

		// game_id goes into the path unescaped, while the registration id travels as a form pair
		// instead of in the URL.
		String url = String.format("%s/gcm_device/%s?format=json", API_BASE,
				game_id);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", reg_id));
		return new API(url, NAME.GCM_REG, params);

	}

	public static API apiDelivery(String game_id, String theme_id,
			String unit, String random, boolean isDownloadByPath, boolean isFloatAd) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String density = GlobalSingleton.getInstance().getScreenDensity();
		if(density!=null)
			params.add(new BasicNameValuePair("d", density));
		String connectionType = GlobalSingleton.getInstance().getConnectionType();
		if(connectionType!=null)
			params.add(new BasicNameValuePair("ct", connectionType));
	
		boolean isEdit = GlobalSingleton.getInstance().isIncomingEdit();
		if (isEdit)
			params.add(new BasicNameValuePair("edit", "1"));

		String model = GlobalSingleton.getInstance().getDeviceModel();
		if (model != null)
			params.add(new BasicNameValuePair("model", model));
		
		
		// fad is always sent, as 1 or 0, unlike edit, which appears only when it is on.
		if(isFloatAd) {
			params.add(new BasicNameValuePair("fad", "1"));
		} else {
			params.add(new BasicNameValuePair("fad", "0"));
		}
		
		String queryParams = URLEncodedUtils.format(params, "utf-8");
		String url;
		// The two URL shapes order the segments differently. Path puts random before unit and
		// escapes only the spaces in unit. Image puts unit before random and leaves unit
		// unescaped. For example, unit "top banner" with random 7 gives
		// .../path/g/t/7/top%20banner or .../image/g/t/top banner/7.
		if (isDownloadByPath) {
			url = String.format("%s/delivery/path/%s/%s/%s/%s?format=json",
					API_BASE, game_id, theme_id, random, unit.replace(" ", "%20"));
		} else {
			url = String.format("%s/delivery/image/%s/%s/%s/%s?format=json",
					API_BASE, game_id, theme_id, unit, random);
		}

		// Joined with '&' because format=json has already opened the query with '?'.
		if (queryParams != null && !queryParams.isEmpty())
			url = String.format("%s&%s", url, queryParams);
		return new API(url, NAME.DELIVERY);
	}

	public static API apiEvent(String event, List<NameValuePair> extraData) {
	
		// A null event throws NullPointerException here. Lowercasing uses the default locale.
		String event_name = event.toLowerCase();
		String url = String.format("%s/events?format=json", API_BASE);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("event", event_name));
		boolean isEdit = GlobalSingleton.getInstance().isIncomingEdit();
		if (isEdit)
			params.add(new BasicNameValuePair("edit", "1"));
		// Caller pairs are added after event and edit in their given order, and duplicate keys are
		// kept.
		if (extraData != null) {
			Iterator<NameValuePair> iterator = extraData.iterator();
			while (iterator.hasNext())
				params.add(iterator.next());
		}
		return new API(url, NAME.APP_EVENT, params);
	}

	public static API apiDataSync(JSONObject jsonObj) {
		String url = String.format("%s/apps/sync?format=json", API_BASE);
		return new API(url, NAME.DATA_SYNC, jsonObj);
	}

	/**
	 * A plain holder: url and name are always set. value or jsonObj is filled by whichever
	 * constructor the factory used, and the other one stays null.
	 */
	public static class API {
		public String url;
		public NAME name;
		public JSONObject jsonObj;
		public List<NameValuePair> value;

		public API(String u, NAME name, List<NameValuePair> value) {
			this.url = u;
			this.name = name;
			this.value = value;
		}

		public API(String u, NAME name) {
			this.url = u;
			this.name = name;
			this.jsonObj = null;
			this.value = null;
		}

		/**
		 * Leaves value at its default of null, so a DATA_SYNC descriptor carries only the JSON
		 * body.
		 */
		public API(String u, NAME name, JSONObject j) {
			this.url = u;
			this.name = name;
			this.jsonObj = j;
		}
	}

	public enum NAME {
		INIT, DELIVERY, DATA_SYNC, GCM_REG, APP_EVENT
	}

}
