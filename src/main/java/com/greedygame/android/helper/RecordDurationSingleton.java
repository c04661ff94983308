/*
 * Times named screens. start stores the current time under the name. stop removes it, builds a
 * JSON body with the game id, the screen and the elapsed milliseconds, and posts it to the sync
 * API on a new thread, so stop doesn't wait on the network.
 */
package com.greedygame.android.helper;

import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Times each screen from start(name) to stop(name) and syncs the time spent to the server.
 */
public class RecordDurationSingleton {

	private static RecordDurationSingleton instance = null;
	/**
	 * Keyed by screen name; starting a name again overwrites its earlier start time.
	 */
	private final Map<String, Long> startTimes = new HashMap<String, Long>();

	public static synchronized RecordDurationSingleton getInstance() {
		if (instance == null) {
			instance = new RecordDurationSingleton();
		}
		return instance;
	}

	public synchronized void start(String name) {
		startTimes.put(name, System.currentTimeMillis());
	}

	public synchronized void stop(String name) {
		// Removing rather than reading means each start is reported at most once; a stop with no
		// start logs and sends nothing.
		Long startTime = startTimes.remove(name);
		if (startTime == null) {
			Utilities.LogD("[7.1] " + name + " stopped without start");
			return;
		}
		try {
			final GlobalSingleton ggGlobals = GlobalSingleton.getInstance();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("game_id", ggGlobals.getGameId());
			jsonObj.put("screen", name);
			// For example, a start at 1000 ms and a stop at 4500 ms send 3500.
			jsonObj.put("duration", System.currentTimeMillis() - startTime);
			final GreedyAPI.API sync_api = GreedyAPI.apiDataSync(jsonObj);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new NetworkHandler(ggGlobals.getGameActivity()).postJSON(sync_api.url, sync_api.jsonObj);
					} catch (Exception e) {
						Utilities.LogE("[7.3] Error in syncing duration", e);
					}
				}
			}).start();
		} catch (Exception e) {
			Utilities.LogE("[7.2] Error in recording duration", e);
		}
	}
}
