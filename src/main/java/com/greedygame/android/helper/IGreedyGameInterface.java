/*
 * The agent's public calls: init with or without a test theme, the active theme and its folder,
 * the version, the debug switch, screen pause and resume, and custom events.
 */
package com.greedygame.android.helper;

import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;

public interface IGreedyGameInterface {
	void init(String gameId, String[] units, FETCH_TYPE fetchType, String testTheme);

	void init(String gameId, String[] units, FETCH_TYPE fetchType);

	String activeTheme();

	String getActivePath();

	String get_verison();

	void setDebug(boolean b);

	void onResume();

	void onPause();

	void onResume(String name);

	void onPause(String name);

	void onCustomEvent(String eventName);
}
