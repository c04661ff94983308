/*
 * Runs the SDK's init request. The constructor builds the init URL from the game id and parameters
 * taken from the activity. doInBackground fetches it and, on HTTP 200, parses the body as JSON and
 * stores it with GlobalSingleton.setValues. onPostExecute then reports success or failure to the
 * listener.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.CampaignUrl;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InitTask extends AsyncTask<Void, Void, Boolean> {
	public interface IInitListner {
		void onDone(Boolean response);
	}

	Activity launcherActivity = null;
	IInitListner apiListner = null;
	GreedyAPI.API initApi = null;

	public InitTask(String gameId, Activity _launcherActivity,
			IInitListner _apiInterface) {
		launcherActivity = _launcherActivity;
		apiListner = _apiInterface;

		String params = CampaignUrl.getInitUrlParams(launcherActivity);
		initApi = GreedyAPI.apiInit(gameId, params);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean status = true;

		try {
			Utilities.LogD("[1.1] Fetching campaign from = " + initApi.url);
			NetworkHandler netHandler = new NetworkHandler(launcherActivity);
			HttpResponse response = netHandler.get(initApi.url);

			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so a failed read returns false even
			// for a non-200 reply.
			String responseString = EntityUtils.toString(response.getEntity(),
					HTTP.UTF_8);

			if (statusCode != HttpStatus.SC_OK) {
				status = false;

			} else {
				JSONObject jsonObj = new JSONObject(responseString);
				// A 200 reply whose body is not valid JSON throws before this line, so the
				// singleton is left as it was and the result is false.
				GlobalSingleton.getInstance().setValues(jsonObj);

			}
		} catch (Exception e) {
			Utilities.LogE("[1.2] Error in http connection " + e.toString(), e);
			status = false;
		}

		return status;
	}

	@Override
	protected void onPostExecute(Boolean response) {
		Utilities.LogD(String.format(
				"[1.2] " + "onServerResponse with success= %b", response));
		apiListner.onDone(response);
	}

}
