/*
 * Fetches a float ad by unit id, either alone, with an isOveride flag or with the caller's x and
 * y, and removes them.
 */
package com.greedygame.android.ads_head;

import com.greedygame.android.exceptions.AgentInitNotCalledException;

public interface IFloatAdInterface {
	void fetchHeadAd(String unitId) throws AgentInitNotCalledException;

	void fetchHeadAd(String unitId, boolean isOveride) throws AgentInitNotCalledException;

	void fetchHeadAd(String unitId, int diX, int diY) throws AgentInitNotCalledException;

	void removeAllHeadAd();
}
