/*
 * Manages a campaign theme's lifecycle: the constructor checks two permissions and records the
 * screen size in static fields, and init validates its input and snapshots the cached theme names
 * from storage. It then either runs InitTask against the server or, for a debug theme, calls the
 * init listener directly. The listener compares the incoming theme with the snapshot and reports
 * an OnINIT_EVENT. On CAMPAIGN_FOUND it wipes stored data and the theme directory and starts a
 * DownloadTask, whose completion saves the new theme name so the next init sees it as cached.
 * Lifecycle and custom-event calls forward to duration recording and event reporting.
 */
package com.greedygame.android;

import android.Manifest.permission;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.IGreedyGameInterface;
import com.greedygame.android.helper.RecordDurationSingleton;
import com.greedygame.android.helper.StorageSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.DownloadTask;
import com.greedygame.android.tasks.InitTask;
import com.greedygame.android.tasks.ReportEventTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GreedyGameAgent implements IGreedyGameInterface {

	/**
	 * Static fields are shared by every agent instance: each construction replaces gameActivity,
	 * and gameId is set by init and later read by sendBackgroundEvent.
	 */
	public static Activity gameActivity;
	public static String gameId = null;
	public static int ScreenWidth;
	public static int ScreenHeight;
	public static boolean isDownloading = false;

	/**
	 * Set only in init's debug branch; it decides which cached name the listener compares against
	 * and which storage slot a finished download writes.
	 */
	private static boolean isDebugTheme = false;
	/**
	 * Both snapshots are taken in init before the server call, so the listener compares against
	 * what was cached before any cleanup.
	 */
	private String cachedTheme = null;
	private String cachedDebugTheme = null;

	/**
	 * Holds a copy of the caller's array, so later changes by the caller do not alter what
	 * DownloadTask receives.
	 */
	private String[] units = null;

	// Globals
	private GlobalSingleton ggGlobals = null;
	private StorageSingleton dataHandler;

	private IAgentListner agentListner = null;
	FETCH_TYPE fetch_type;

	private boolean hasPermission = false;

	public enum FETCH_TYPE {
		DOWNLOAD_BY_ID, DOWNLOAD_BY_PATH
	}

	/**
	 * CAMPAIGN_NOT_AVAILABLE -> No campaign received or init failed;
	 * CAMPAIGN_CACHED -> Cached campaign is still current;
	 * CAMPAIGN_FOUND -> New campaign has to be downloaded
	 */
	public enum OnINIT_EVENT {
		CAMPAIGN_NOT_AVAILABLE, CAMPAIGN_CACHED, CAMPAIGN_FOUND
	}

	public GreedyGameAgent(Activity currentActivity, IAgentListner ggListner) {
		gameActivity = currentActivity;
		agentListner = ggListner;

		ggGlobals = GlobalSingleton.getInstance();
		dataHandler = StorageSingleton.getInstance();

		// Both READ_PHONE_STATE and INTERNET must be granted; otherwise a toast is shown here and
		// every later init call refuses to run.
		hasPermission = ggGlobals.isPermissionGranted(permission.READ_PHONE_STATE) && ggGlobals.isPermissionGranted(permission.INTERNET);

		if (!hasPermission) {
			Toast.makeText(currentActivity, "Greedy : Required permission is not added", Toast.LENGTH_LONG).show();
		}

		DisplayMetrics metrics = new DisplayMetrics();

		Activity act = GlobalSingleton.getInstance().getGameActivity();
		Display display = act.getWindowManager().getDefaultDisplay();

		display.getMetrics(metrics);

		ScreenWidth = metrics.widthPixels;
		ScreenHeight = metrics.heightPixels;

	}

	@Override
	public void init(String _gameId, String[] _units, FETCH_TYPE _fetch_type, String testTheme) {
		// The theme set here can be replaced at the debug-theme step of the three-argument init
		// unless an edit session is incoming.
		ggGlobals.setDebugTheme(testTheme);
		init(_gameId, _units, _fetch_type);
	}

	@Override
	public void init(String _gameId, String[] _units, FETCH_TYPE _fetch_type) {

		if (!hasPermission) {
			String msg = "Plugin will not run because manifest doen't have required permissions";
			Utilities.LogE("[0.0] " + msg, null);
			Toast.makeText(gameActivity, "GreedyGame : " + msg, Toast.LENGTH_LONG).show();
		} else if (Utilities.isNotNullEmpty(_gameId) == false || _units == null || _units.length == 0) {
			String msg = "Plugin will not run because either game_id is null or units length is Zero or null "
					+ String.format("gameID = %s, units =%s", _gameId, _units);
			Utilities.LogE("[0.0] " + msg, null);
			Toast.makeText(gameActivity, "GreedyGame : " + msg, Toast.LENGTH_LONG).show();
		} else {

			if (isDownloading) {

				Utilities.LogD("[0.0] Downloading is progress no need to start again. But this time doing it in background");

			} else {
				Utilities.LogD(String.format("[1.0] Init with version %s, game = %s and unit.length = %d", ggGlobals.getVersion(), _gameId,
						_units.length));

				if (!ggGlobals.isIncomingEdit()) {
					// Loads the incoming debug theme held in storage; GreedyRefReceiver writes one
					// through setDebugThemeIncoming.
					ggGlobals.setDebugTheme(dataHandler.getDebugThemeIncoming());
				}

				cachedDebugTheme = dataHandler.getDebugTheme();
				cachedTheme = dataHandler.getCurrentTheme();

				ggGlobals.setGameId(_gameId);

				fetch_type = _fetch_type;
				gameId = _gameId;

				units = Arrays.copyOf(_units, _units.length, String[].class);

				// get all available campaign from server
				InitApiListner initApiListner = new InitApiListner();

				// The server is queried only when no debug theme is cached and no debug session is
				// incoming; otherwise the debug path skips the network entirely.
				if (!Utilities.isNotNullEmpty(cachedDebugTheme) && !ggGlobals.isIncomingDebug()) {

					InitTask initApi = new InitTask(gameId, gameActivity, initApiListner);
					initApi.execute();

				} else {
					isDebugTheme = true;
					// Runs the listener synchronously on the calling thread as if the server call
					// succeeded; only the toast is posted to the UI thread.
					initApiListner.onDone(true);
					gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = String.format("GreedyGame : Running debug theme '%s'", ggGlobals.getIncomingTheme());
							Toast.makeText(gameActivity, msg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	private void _download() {
		DownloadTask dt = new DownloadTask(fetch_type, new DownloadTask.DownloadListenerInterface() {
			@Override
			public void onProgress(float f) {
				agentListner.onProgress(f);
			}

			@Override
			public void onDone(boolean success) {
				// The flag is cleared before the theme is saved, so it is reset even when the
				// download fails.
				isDownloading = false;
				if (success) {
					// On success the incoming name goes into the debug or current slot. Example:
					// current slot "t1", download of "t2" succeeds, so the next non-debug init
					// finds "t2" cached and reports CAMPAIGN_CACHED.
					if (isDebugTheme) {
						dataHandler.setDebugTheme(ggGlobals.getIncomingTheme());
					} else {
						dataHandler.setCurrentTheme(ggGlobals.getIncomingTheme());
					}

				}
				agentListner.onDownload(success);
			}
		});

		dt.execute(units);
	}

	private class InitApiListner implements InitTask.IInitListner {

		@Override
		public void onDone(Boolean success) {
			try {
				// get incoming theme
				String incomingTheme = ggGlobals.getIncomingTheme();
				// Defaults to CAMPAIGN_CACHED. Example, not debug: cached "t1" with incoming "t2"
				// gives CAMPAIGN_FOUND, incoming "t1" stays CACHED, and incoming null gives
				// NOT_AVAILABLE.
				OnINIT_EVENT content = OnINIT_EVENT.CAMPAIGN_CACHED;

				Utilities.LogD(String.format("[2.1] incoming theme-id = %s, cached = %s and debugCached", incomingTheme, cachedTheme,
						cachedDebugTheme));

				if (success == true) {
					if (incomingTheme == null) {
						content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
					} else if (isDebugTheme && !incomingTheme.equals(cachedDebugTheme)
							|| !isDebugTheme && !incomingTheme.equals(cachedTheme)) {
						Utilities.LogD(String.format("[2.2] current mis-match with cached and debugCached, %s != (%s or %s)",
								incomingTheme, cachedTheme, cachedDebugTheme));
						content = OnINIT_EVENT.CAMPAIGN_FOUND;
					}
				} else {
					content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
				}

				Utilities.LogD(String.format("[2.4] Sending to listner as OnINIT_EVENT = %s", content));
				agentListner.onInit(content);

				if (content == OnINIT_EVENT.CAMPAIGN_CACHED) {
					// A cached campaign needs no download, so progress is reported as complete at
					// once.
					agentListner.onProgress(100);
				} else if (content == OnINIT_EVENT.CAMPAIGN_FOUND) {

					Utilities.LogD("[3.1] Started downloading with fetch_type = " + fetch_type);

					// before start downloading cleanup for new campaign
					dataHandler.clearData();
					ggGlobals.clearThemeDir();

					_download();

				} else if (content == OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE && success) {
					// No such campaign
					Utilities.LogD("[2.5] Cleanup data folder");
					dataHandler.clearData();
					ggGlobals.clearThemeDir();
				}

			} catch (Exception e) {
				// Any exception in this handler is reported to a non-null listener as
				// CAMPAIGN_NOT_AVAILABLE.
				Utilities.LogE("[2.5] error in post api", e);

				if (agentListner != null) {
					agentListner.onInit(OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE);
				}
			}
		}
	}

	@Override
	public String activeTheme() {
		return ggGlobals.getActiveTheme();
	}

	/**
	 * Checks the incoming debug flag first, then the edit flag, then the normal theme. Example:
	 * not debug, not edit, stored theme "abc" gives "greedygame/units/abc" passed to
	 * createPathIfNot; an empty or multi-segment name gives null.
	 */
	@Override
	public String getActivePath() {

		String p = null;

		String d = dataHandler.getDebugTheme();
		String t = dataHandler.getCurrentTheme();

		if (ggGlobals.isIncomingDebug()) {
			if (Utilities.isNotNullEmpty(d) && isSinglePathSegment(d)) {
				p = "greedygame/units" + "/debug/" + d;
			}
		} else if (ggGlobals.isIncomingEdit()) {
			p = "greedygame/units" + "/test-campaign";
		} else {
			if (Utilities.isNotNullEmpty(t) && isSinglePathSegment(t)) {
				p = "greedygame/units" + "/" + t;
			}
		}

		return p == null ? null : ggGlobals.createPathIfNot(p, null);

	}

	/**
	 * Returns true for null, which is why callers test non-emptiness first. Examples: "abc"
	 * passes, while "a/b", "a\\b", ".." and "." fail, so a stored name cannot escape the units
	 * directory.
	 */
	private static boolean isSinglePathSegment(String name) {
		return name == null || (!name.contains("/") && !name.contains("\\") && !name.equals(".") && !name.equals("..")
				&& name.indexOf('\0') < 0);
	}

	@Override
	public String get_verison() {
		return ggGlobals.getVersion();
	}

	@Override
	public void setDebug(boolean b) {
		Utilities.setDebug(b);
	}

	@Override
	public void onResume() {
		// Durations are keyed by the activity's simple class name, so onPause must use the same
		// key to close the interval.
		RecordDurationSingleton.getInstance().start(gameActivity.getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		RecordDurationSingleton.getInstance().stop(gameActivity.getClass().getSimpleName());
	}

	@Override
	public void onResume(String name) {
		RecordDurationSingleton.getInstance().start(name);
	}

	@Override
	public void onPause(String name) {
		RecordDurationSingleton.getInstance().stop(name);
	}

	@Override
	public void onCustomEvent(String eventName) {
		sendBackgroundEvent(eventName);
	}

	/**
	 * Failures are only logged, so a reporting error never reaches the game's calling code.
	 */
	private void sendBackgroundEvent(String event) {
		try {
			Utilities.LogD("[6.2] Recording event " + event);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("game_id", gameId));
			params.add(new BasicNameValuePair("theme_id", activeTheme()));
			params.add(new BasicNameValuePair("random", ggGlobals.getRandom()));

			GreedyAPI.API sync_api = GreedyAPI.apiEvent(event, params);

			ReportEventTask task = new ReportEventTask(gameActivity);
			task.execute(sync_api);
		} catch (Exception e) {
			Utilities.LogE("SDK Warning", e);
		}
	}

}
