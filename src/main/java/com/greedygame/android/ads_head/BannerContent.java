package com.greedygame.android.ads_head;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A float ad unit as the delivery answer gives it: the creative kept at localpath, the ad page,
 * and the banner's place and size in pixels.
 */
public class BannerContent {

	/**
	 * unitId comes from the caller, not from the JSON.
	 */
	private String unitId = null;
	private String localPath = null;
	private String webUrl = null;
	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * Leaves the id and paths null and the place and size at 0.
	 */
	public BannerContent() {
	}

	/**
	 * Every key is required: a missing key, or a place or size that isn't an integer, throws
	 * JSONException.
	 */
	public BannerContent(String _unitId, JSONObject jsonObj) throws JSONException {
		unitId = _unitId;
		localPath = jsonObj.getString("localpath");
		webUrl = jsonObj.getString("url");
		x = jsonObj.getInt("x");
		y = jsonObj.getInt("y");
		width = jsonObj.getInt("width");
		height = jsonObj.getInt("height");
	}

	public String getUnitId() {
		return unitId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The caller's place, which wins over the server's.
	 */
	public void setdiXY(int diX, int diY) {
		x = diX;
		y = diY;
	}
}
