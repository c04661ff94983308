/*
 * Holds the agent's process-wide state: the game id, the campaign theme and edit flag read from
 * the init answer, a debug theme, a random id made with the singleton, and a context. That context
 * serves file, package, location, network, telephony and display lookups. The incoming theme
 * chooses the folder under the app's files folder that units are written to, while getActiveTheme
 * reads the saved theme from StorageSingleton instead. The location, network and id lookups catch
 * their own failures and give null, and isPermissionGranted gives false.
 */
package com.greedygame.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.greedygame.android.GreedyGameAgent;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the running agent: the game, the campaign init2 answered, the debug theme, the folders
 * the units are kept in, and the device facts sent with each request.
 */
public class GlobalSingleton {

	private static final String VERSION = "1.0";
	/**
	 * Root of every theme folder, relative to the app's files folder; clearThemeDir deletes it
	 * whole.
	 */
	private static final String UNITS_PATH = "greedygame/units";

	private static GlobalSingleton instance = null;

	private Context context = null;
	private String gameId = null;
	private String campaignTheme = null;
	private boolean isEdit = false;
	private String debugTheme = null;
	/**
	 * A fresh random UUID per singleton, so it stays the same for as long as this instance lives
	 * and differs after a restart.
	 */
	private final String random = UUID.randomUUID().toString();

	public static GlobalSingleton getInstance() {
		return getInstance(null);
	}

	/**
	 * Synchronized so two threads can't each create an instance. Each non-null context replaces
	 * the stored one with its application context, so the latest caller's context wins.
	 */
	public static synchronized GlobalSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new GlobalSingleton();
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	/**
	 * The game activity when GreedyGameAgent has one, otherwise the stored application context;
	 * every lookup below goes through this.
	 */
	private Context getContext() {
		Activity act = getGameActivity();
		return act != null ? act : context;
	}

	public Activity getGameActivity() {
		return GreedyGameAgent.gameActivity;
	}

	/**
	 * True when the app's manifest asks for the permission.
	 */
	public boolean isPermissionGranted(String name) {
		try {
			Context c = getContext();
			// requestedPermissions is null when the manifest declares none, which counts as not
			// granted.
			String[] asked = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return asked != null && Arrays.asList(asked).contains(name);
		} catch (Exception e) {
			Utilities.LogE("isPermissionGranted " + name, e);
			return false;
		}
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String _gameId) {
		gameId = _gameId;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getRandom() {
		return random;
	}

	/**
	 * Reads the init answer: the campaign's theme id (null when there is no campaign) and its edit
	 * flag.
	 */
	public void setValues(JSONObject jsonObj) throws JSONException {
		// isNull is true both for an absent key and for a JSON null, and either one leaves no
		// campaign theme.
		campaignTheme = jsonObj.isNull("theme_id") ? null : jsonObj.getString("theme_id");
		// A missing edit key counts as false.
		isEdit = jsonObj.optBoolean("edit", false);
	}

	public boolean isIncomingEdit() {
		return isEdit;
	}

	public void setDebugTheme(String theme) {
		debugTheme = theme;
	}

	public boolean isIncomingDebug() {
		// Both null and an empty debug theme mean there is no debug run.
		return Utilities.isNotNullEmpty(debugTheme);
	}

	public String getIncomingTheme() {
		// The debug theme, when set, wins over the campaign's; for example, debug null and
		// campaign spring give spring.
		return isIncomingDebug() ? debugTheme : campaignTheme;
	}

	public String getActiveTheme() {
		StorageSingleton dataHandler = StorageSingleton.getInstance(getContext());
		// Reads the saved themes from StorageSingleton rather than this object's fields, so it can
		// differ from getIncomingTheme until the new theme is saved there.
		return isIncomingDebug() ? dataHandler.getDebugTheme() : dataHandler.getCurrentTheme();
	}

	/**
	 * The unit's file in the folder of the theme being downloaded, one of the folders that
	 * GreedyGameAgent.getActivePath() gives.
	 */
	public String getUnitLocalPath(String unit) {
		String path;
		// Debug wins over edit, and edit wins over the campaign theme. For example, no debug
		// theme, edit false and theme spring give greedygame/units/spring/<unit> under the files
		// folder, as GreedyGameAgentTest expects.
		if (isIncomingDebug()) {
			path = UNITS_PATH + "/debug/" + debugTheme;
		} else if (isIncomingEdit()) {
			path = UNITS_PATH + "/test-campaign";
		} else {
			// With no campaign theme, string joining makes this folder greedygame/units/null.
			path = UNITS_PATH + "/" + campaignTheme;
		}
		return createPathIfNot(path, unit);
	}

	/**
	 * Makes the folder under the app's files folder and gives its absolute path, or the file's in
	 * it; a file name may hold folders of its own.
	 */
	public String createPathIfNot(String path, String file) {
		// Resolved inside the app's private files folder.
		File dir = new File(getContext().getFilesDir(), path);
		// When a file is given, only its parent is made, so a name like levels/one gets its levels
		// folder and the file itself is left for the caller to write. mkdirs does nothing when the
		// folder already exists.
		File f = file == null ? dir : new File(dir, file);
		(file == null ? f : f.getParentFile()).mkdirs();
		return f.getAbsolutePath();
	}

	public void clearThemeDir() {
		// Removes every theme's units, the debug and test-campaign folders included, since they
		// all sit under UNITS_PATH.
		delete(new File(getContext().getFilesDir(), UNITS_PATH));
	}

	/**
	 * Deletes depth first, because a folder can only be removed once it is empty. listFiles gives
	 * null for a plain file or an unreadable folder, which ends the recursion there.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	private Location getLastLocation() {
		try {
			LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			// The passive provider only reports a fix that is already known and starts no new one;
			// it gives null when none is known.
			return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (Exception e) {
			// no location permission
			return null;
		}
	}

	public String getLocation() {
		Location location = getLastLocation();
		// Latitude and longitude joined by a comma, for example 12.5,77.25; null when no location
		// is known.
		return location == null ? null : location.getLatitude() + "," + location.getLongitude();
	}

	public String getLocationAccuracy() {
		Location location = getLastLocation();
		return location == null ? null : String.valueOf(location.getAccuracy());
	}

	public String getDeviceOS() {
		return "android " + Build.VERSION.RELEASE;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	@SuppressWarnings("deprecation")
	private NetworkInfo getNetworkInfo() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// null when no network is active, which both getters below turn into null.
			return manager.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public String getConnectionName() {
		NetworkInfo info = getNetworkInfo();
		// The network's type name, for example WIFI or MOBILE.
		return info == null ? null : info.getTypeName();
	}

	@SuppressWarnings("deprecation")
	public String getConnectionType() {
		NetworkInfo info = getNetworkInfo();
		return info == null ? null : info.getSubtypeName();
	}

	public String getDeviceOrAndroidMd5ID() {
		// Prefers the telephony device id and falls back to the Android id; with neither it gives
		// null.
		String id = getDeviceID();
		if (id == null) {
			id = getAndroidID();
		}
		if (id == null) {
			return null;
		}
		try {
			// MD5 of the id's UTF-8 bytes; the catch covers a missing algorithm or encoding.
			byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads leading zeros,
			// so the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return null;
		}
	}

	public String getAndroidID() {
		try {
			// Any failure here, such as a null context, gives null.
			return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public String getDeviceID() {
		try {
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getDeviceId();
		} catch (Exception e) {
			// not given to apps since Android 10
			return null;
		}
	}

	public String getScreenDensity() {
		// densityDpi as text; for example, a 160 dpi screen gives "160".
		return String.valueOf(getContext().getResources().getDisplayMetrics().densityDpi);
	}
}
