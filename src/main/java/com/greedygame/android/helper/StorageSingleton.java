/*
 * Reads and writes the current theme, the debug theme and the incoming debug theme as strings in
 * the private preferences file "greedygame". The singleton keeps the application context of the
 * last non-null context it was given. getInstance() passes the agent's game activity, so some
 * context must have been set before any preference is read.
 */
package com.greedygame.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.greedygame.android.GreedyGameAgent;

/**
 * Theme state kept in SharedPreferences, so it survives a restart and can be reached from
 * GreedyRefReceiver before any agent exists.
 */
public class StorageSingleton {

	private static final String PREFS_NAME = "greedygame";
	private static final String CURRENT_THEME = "current_theme";
	private static final String DEBUG_THEME = "debug_theme";
	private static final String DEBUG_THEME_INCOMING = "debug_theme_incoming";

	private static StorageSingleton instance = null;
	private Context context = null;

	public static StorageSingleton getInstance() {
		return getInstance(GreedyGameAgent.gameActivity);
	}

	public static synchronized StorageSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new StorageSingleton();
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read straight afterwards already sees the value.
		getPrefs().edit().putString(key, value).apply();
	}

	public String getCurrentTheme() {
		// null until a theme is saved.
		return getPrefs().getString(CURRENT_THEME, null);
	}

	public void setCurrentTheme(String theme) {
		put(CURRENT_THEME, theme);
	}

	public String getDebugTheme() {
		return getPrefs().getString(DEBUG_THEME, null);
	}

	public void setDebugTheme(String theme) {
		put(DEBUG_THEME, theme);
	}

	public String getDebugThemeIncoming() {
		return getPrefs().getString(DEBUG_THEME_INCOMING, null);
	}

	public void setDebugThemeIncoming(String theme) {
		put(DEBUG_THEME_INCOMING, theme);
	}

	public void clearData() {
		// Removes every key in this file, the current theme included.
		getPrefs().edit().clear().apply();
	}
}
