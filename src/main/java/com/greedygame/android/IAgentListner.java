/*
 * Receives the agent's init event, download progress and download result.
 */
package com.greedygame.android;

public interface IAgentListner {
	void onInit(GreedyGameAgent.OnINIT_EVENT event);

	void onProgress(float progress);

	void onDownload(boolean success);
}
