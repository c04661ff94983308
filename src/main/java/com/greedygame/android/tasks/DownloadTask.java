/*
 * Downloads the creative for each unit id passed to execute, one after another, into that unit's
 * local path. It reports batch progress and a final success flag to a DownloadListenerInterface.
 * The constructor chooses path- or id-based delivery from the fetch type and reads game id and
 * activity from GreedyGameAgent statics. The loop shares totalUnits and unitDownloaded with the
 * inner DownloadListener, which turns per-file progress into a batch percentage. A length mismatch
 * retries the same unit, while an IO error, cancellation or any other exception ends the batch
 * with false.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.exceptions.FileCorruptException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.network.NetworkHandler;

import java.io.IOException;

public class DownloadTask extends AsyncTask<String[], Void, Boolean> {
	public interface DownloadListenerInterface {
		void onDone(boolean success);

		void onProgress(float percent);
	}

	private String gameId = null;
	private Activity launcherActivity = null;
	/**
	 * Stays true (path-based) when the fetch type is neither of the two checked values.
	 */
	private boolean isDownloadByPath = true;
	private String inComingTheme = null;
	private DownloadListenerInterface ggListner = null;
	private int totalUnits = 0;
	private int unitDownloaded = 0;
	private static final int MAX_RETRIES = 3;

	public DownloadTask(GreedyGameAgent.FETCH_TYPE _fetchType,
			DownloadListenerInterface _ggListner) {
		gameId = GreedyGameAgent.gameId;
		launcherActivity = GreedyGameAgent.gameActivity;
		ggListner = _ggListner;

		inComingTheme = GlobalSingleton.getInstance().getIncomingTheme();

		if (_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_ID) {
			isDownloadByPath = false;
		} else if (_fetchType == GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_PATH) {
			isDownloadByPath = true;
		}
	}

	@Override
	protected Boolean doInBackground(String[]... arg0) {
		try {
			// Only the first array passed to execute is used. A missing or null array throws and
			// is caught below, which returns false.
			String[] _units = arg0[0];
			totalUnits = _units.length;

			Utilities.LogD("[3.2] DownloadTask with units = "
					+ totalUnits + " and theme ="
					+ inComingTheme);

			// Counts consecutive corrupt attempts and resets after each success, so the limit
			// applies to each unit: failures raise it to 1, 2, 3, and the fourth (4 > 3) fails the
			// batch.
			int retries = 0;
			for (int i = 0; i < _units.length; i++) {
				String unitId = _units[i];
				GreedyAPI.API api = GreedyAPI.apiDelivery(gameId, inComingTheme,
						_units[i], GlobalSingleton.getInstance()
								.getRandom(), isDownloadByPath, false);

				try {
					NetworkHandler netHandler = new NetworkHandler(
							launcherActivity);
					DownloadListener _dListener = new DownloadListener();
					String out = GlobalSingleton.getInstance()
							.getUnitLocalPath(unitId);
					netHandler.download(api.url, out, _dListener);
					retries = 0;
				} catch (FileCorruptException ex) {
					// A unit that keeps arriving with the wrong length fails the batch.
					if (++retries > MAX_RETRIES) {
						return false;
					}
					// restart downloading
					i--;
					unitDownloaded--;
					Utilities.LogE("[3.3] Mismatch in file length. Retrying..", ex);
				} catch (IOException ex) {
					Utilities.LogE("[3.4] IOException while downloading.", ex);
					return false;
				}

				// Cancellation is checked only between units, never during a download.
				if (isCancelled()) {
					return false;
				}

				unitDownloaded++;
			}

			return true;
		} catch (Exception ex) {
			Utilities.LogE("[3.5] Exception DownloadTask", ex);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			Utilities.LogD(String.format(
					"[3.6] DownloadTask.onPostExecute success = %s", result));
			ggListner.onDone(result);
		} catch (Exception ex) {
			Utilities.LogE("[3.7] Exception DownloadTask", ex);
		}
	}

	@Override
	protected void onCancelled() {
		// AsyncTask skips onPostExecute for a cancelled task, so the listener gets false here
		// instead.
		ggListner.onDone(false);
	}

	class DownloadListener implements NetworkHandler.FileDownloadInterface {
		@Override
		public void progress(float value) {
			float percent = 0;
			if (totalUnits > 0)
				percent = ((unitDownloaded + value) * 100 / totalUnits);

			ggListner.onProgress(percent);
		}
	}
}
