/*
 * Builds the URL-encoded query string for the init request from location, mode flags, device,
 * network and identifier values, taken from the GlobalSingleton instance, the telephony service
 * and the package manager. Each value that is present becomes a pair under one of the short key
 * constants, and the pairs are encoded as UTF-8 in the order they were added. getInitUrlParams
 * stores its context in the static field first, and getCarrierName reads that field, so
 * getCarrierName depends on getInitUrlParams having run. The result fits the params argument that
 * GreedyAPI.apiInit appends after format=json&.
 */
package com.greedygame.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CampaignUrl {
	// location
	public static final String LATITUDE_LONGITUDE = "ll";
	public static final String LOCATION_ACCURACY = "lla";

	// Utils
	public static final String IS_DEBUG = "debug"; // if 1 then debug mode is on
	public static final String IS_EDIT = "edit"; // if 1 then its edit mode on
	public static final String IS_FLOAT_AD = "fad";

	// device details
	public static final String DEVICE_OS = "os";
	public static final String DEVICE_MODEL = "model";
	public static final String CARRIER_NAME = "carrier";
	public static final String CONNECTION_NAME = "netn";
	public static final String CONNECTION_TYPE = "ct";
	public static final String CONNECTION_ON_ROAM = "cr";
	public static final String AGE = "ua";
	public static final String GENDER = "ug";
	public static final String ANDORID_ID_MD5 = "ai5"; // md5'd id
	public static final String ANDORID_ID = "ai"; // android id
	public static final String BUNDLE = "bundel"; // package name
	public static final String IMEI = "imei"; // imei
	public static final String APP_VERSION = "appv";
	public static final String SCREEN_DENSITY = "d";

	public static final String NETWORK_TIME_MS = "nt";

	public static final String RANDOM = "r";

	Location location = null;
	String longitude_longitude = null;
	/**
	 * Overwritten on every getInitUrlParams call and shared by all callers, so it holds the last
	 * context passed in.
	 */
	static Context context = null;

	public static String getInitUrlParams(Context appContext) {
		// Must come first, because getCarrierName and the package lookups below read this static
		// field rather than the argument.
		context = appContext;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String latitude_longitude = GlobalSingleton.getInstance()
				.getLocation();
		// Each optional value is added only when non-null, so a missing value drops its key from
		// the query instead of sending an empty value.
		if (latitude_longitude != null)
			params.add(new BasicNameValuePair(LATITUDE_LONGITUDE,
					latitude_longitude));
		String location_accuracy = GlobalSingleton.getInstance()
				.getLocationAccuracy();
		if (location_accuracy != null)
			params.add(new BasicNameValuePair(LOCATION_ACCURACY,
					location_accuracy));
		// The debug and edit flags are sent only as "1" when on and are left out entirely when
		// off; a "0" is never sent.
		if (Utilities.isDebug())
			params.add(new BasicNameValuePair(IS_DEBUG, "1"));
		boolean isEdit = GlobalSingleton.getInstance().isIncomingEdit();
		if (isEdit)
			params.add(new BasicNameValuePair(IS_EDIT, "1"));

		String deviceOS = GlobalSingleton.getInstance().getDeviceOS();
		if (deviceOS != null)
			params.add(new BasicNameValuePair(DEVICE_OS, deviceOS));

		String model = GlobalSingleton.getInstance().getDeviceModel();
		if (model != null)
			params.add(new BasicNameValuePair(DEVICE_MODEL, model));

		String carrierName = getCarrierName();
		if (carrierName != null)
			params.add(new BasicNameValuePair(CARRIER_NAME, carrierName));

		String networkType = GlobalSingleton.getInstance().getConnectionName();

		if (networkType != null)
			params.add(new BasicNameValuePair(CONNECTION_NAME, networkType));

		String connectionType = GlobalSingleton.getInstance()
				.getConnectionType();

		if (connectionType != null)
			params.add(new BasicNameValuePair(CONNECTION_TYPE, connectionType));

		String androidMD5_ID = GlobalSingleton.getInstance()
				.getDeviceOrAndroidMd5ID();
		if (androidMD5_ID != null)
			params.add(new BasicNameValuePair(ANDORID_ID_MD5, androidMD5_ID));
		String androidID = GlobalSingleton.getInstance().getAndroidID();
		if (androidID != null)
			params.add(new BasicNameValuePair(ANDORID_ID, androidID));

		// The bundle key carries the package name of the application context.
		String bundleId = context.getApplicationContext().getPackageName();

		if (bundleId != null)
			params.add(new BasicNameValuePair(BUNDLE, bundleId));

		String imeiID = GlobalSingleton.getInstance().getDeviceID();
		if (imeiID != null)
			params.add(new BasicNameValuePair(IMEI, imeiID));

		String random = GlobalSingleton.getInstance().getRandom();
		if (random != null)
			params.add(new BasicNameValuePair(RANDOM, random));

		// The version is sent as the code and name joined by a colon, for example code 12 and name
		// 1.4 give appv=12:1.4. If the lookup throws, the key is omitted and the error is only
		// logged.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int version_code = pInfo.versionCode;
			String version_name = pInfo.versionName;
			params.add(new BasicNameValuePair(APP_VERSION, version_code + ":"
					+ version_name));
		} catch (PackageManager.NameNotFoundException e) {
			Utilities.LogE("finding app build", e);
		}
		
		String density = GlobalSingleton.getInstance().getScreenDensity();
		if(density!=null)
			params.add(new BasicNameValuePair(SCREEN_DENSITY, density));
		// Pairs are joined with '&' and form-encoded, for example a model of "Nexus 5" becomes
		// model=Nexus+5 and ll=12.9,77.6 becomes ll=12.9%2C77.6.
		return URLEncodedUtils.format(params, "utf-8");
	}

	/**
	 * Reads the static context, so it throws NullPointerException if getInitUrlParams has never
	 * set it. It returns null when no telephony service is available, which drops the carrier key.
	 */
	static String getCarrierName() {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getNetworkOperatorName();
		}
		return null;

	}
}
