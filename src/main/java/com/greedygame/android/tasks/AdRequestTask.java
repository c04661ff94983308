/*
 * Fetches one ad unit's metadata from the delivery API on a background thread, downloads the
 * unit's creative to a local file when the server checksum differs from the cached copy's, and
 * gives the listener a BannerContent on the UI thread, or null on any failure. The constructor
 * reads game id, theme, random value and activity from GlobalSingleton, so the singleton must hold
 * them before the task is built. doInBackground does all network and file work, and onPostExecute
 * only hands the result on.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdRequestTask extends
		AsyncTask<Void, Void, BannerContent> implements
		NetworkHandler.FileDownloadInterface {

	Activity launcherActivity = null;
	onUnitTaskDone listner = null;
	String unitId = null;

	public interface onUnitTaskDone {
		void onDone(BannerContent content);
	}

	GreedyAPI.API deliveryApi = null;
	String inComingTheme = null;

	public AdRequestTask(String _unitId, onUnitTaskDone _listner) {
		String gameId = GlobalSingleton.getInstance().getGameId();
		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();
		String random = GlobalSingleton.getInstance().getRandom();

		launcherActivity = GlobalSingleton.getInstance()
				.getGameActivity();

		deliveryApi = GreedyAPI.apiDelivery(gameId, inComingTheme, _unitId,
				random, false, true);

		listner = _listner;
		unitId = _unitId;
	}

	@Override
	protected BannerContent doInBackground(Void... arg0) {

		BannerContent bannerContent = null;

		try {

			Utilities.LogD("[4.2] Fetching Ad_head from = " + deliveryApi.url);
			NetworkHandler netHandler = new NetworkHandler(launcherActivity);
			HttpResponse response = netHandler.get(deliveryApi.url);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				String responseString = EntityUtils.toString(
						response.getEntity(), HTTP.UTF_8);
				Utilities.LogD("[4.3] " + responseString);

				JSONObject jsonObj = new JSONObject(responseString);

				String creativeUrl = jsonObj.getString("creative");
				String checksum = jsonObj.getString("checksum");
				// The extension comes from the creative URL: for ".../img/banner.png", file is
				// "/banner.png" and extension is ".png", so the local file is unitId + ".png".
				// indexOf finds the first dot, so "/a.b.png" gives ".b.png". A URL with no slash
				// or a name with no dot makes substring throw, which ends in the catch with a null
				// result.
				String file = creativeUrl.substring(creativeUrl.lastIndexOf("/"));				
				String extension = file.substring(file.indexOf("."));				
				String localpath = GlobalSingleton.getInstance().getUnitLocalPath(unitId+extension);

				// The local path travels inside the JSON, so BannerContent gets it along with the
				// server fields.
				jsonObj.put("localpath", localpath);

				String localChecksum = Utilities.getFileCheckSum(localpath);
				Utilities.LogD("localChecksum = " + localChecksum
						+ ", checksum = " + checksum);

				// Only download the creative again if the cached copy differs
				if (checksum == null || !checksum.equals(localChecksum)) {
					// This task is its own progress callback, and that callback only logs.
					netHandler.download(creativeUrl, localpath, this);
				}

				// Built whether or not a download ran, since a matching checksum means the cached
				// file is reused.
				bannerContent = new BannerContent(unitId, jsonObj);
			}
		} catch (Exception e) {
			bannerContent = null;
			Utilities.LogE("[4.6] Error in http connection " + e.toString(), e);
		}

		return bannerContent;
	}

	@Override
	protected void onCancelled() {
		Utilities.LogD("[4.8] task cancelled");
	}

	@Override
	protected void onPostExecute(BannerContent result) {
		// The listener must not be null and must accept a null result, which means a non-200
		// status or an exception.
		listner.onDone(result);
	}

	@Override
	public void progress(float value) {
		Utilities.LogD("[4.9] downloaded " + value);
	}
}
