/*
 * Posts one event report in the background, using the URL and body from a GreedyAPI.API, and only
 * logs the HTTP status that comes back.
 */
package com.greedygame.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import org.apache.http.HttpResponse;

public class ReportEventTask extends AsyncTask<GreedyAPI.API, Void, Integer> {

	Context launcherActivity = null;
	String url = null;
	
	public ReportEventTask(Context _launcherActivity) {
		launcherActivity = _launcherActivity;
	}
	
	@Override
	protected Integer doInBackground(GreedyAPI.API... params) {
		try {
			int count = params.length;
			if (count > 0) {
				// Only the first API is sent and any others are ignored. The task returns -1 when
				// none is given or the request throws.
				GreedyAPI.API api = params[0];
				url = api.url;
				NetworkHandler netHandler = new NetworkHandler(launcherActivity);
				HttpResponse response = netHandler.post(api.url, api.value);
				int statusCode = response.getStatusLine().getStatusCode();
				return statusCode;
			}
		} catch (Exception e) {
			Utilities.LogE("[6.3] Error in http connection " + e.toString(), e);
		}
		
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Utilities.LogD("[6.4] EventReport with " + result);
	}
}
