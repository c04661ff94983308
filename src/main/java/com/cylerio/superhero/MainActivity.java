/*
 * Sets up the launcher screen in a fixed order. It finds the float ad slot, starts the update
 * check as its own task, and creates the campaign agent with a listener. That listener asks for
 * the float ad when init reports the campaign already cached, or when a download succeeds. init
 * runs only after the listener has been handed to the agent's constructor. onResume and onPause
 * pass the activity's life cycle on to the agent.
 */
package com.cylerio.superhero;

import android.app.Activity;
import android.os.Bundle;

import com.greedygame.android.FloatAdLayout;
import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;
import com.greedygame.android.GreedyGameAgent.OnINIT_EVENT;
import com.greedygame.android.IAgentListner;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.Utilities;

/**
 * The launcher: checks for an update, starts the campaign agent and shows the float ad once the
 * campaign's units are there.
 */
public class MainActivity extends Activity {

	private GreedyGameAgent agent;
	private FloatAdLayout floatAdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// floatAdLayout is set before the agent exists because both callbacks reach fetchFloatAd,
		// which uses it.
		floatAdLayout = (FloatAdLayout) findViewById(R.id.float_ad);

		new UpdateAlertTask().execute(this);

		agent = new GreedyGameAgent(this, new IAgentListner() {
			@Override
			public void onInit(OnINIT_EVENT event) {
				Utilities.LogD("onInit " + event);
				if (event == OnINIT_EVENT.CAMPAIGN_CACHED) {
					fetchFloatAd();
				}
			}

			@Override
			public void onProgress(float progress) {
				Utilities.LogD("onProgress " + progress);
			}

			@Override
			public void onDownload(boolean success) {
				Utilities.LogD("onDownload " + success);
				if (success) {
					fetchFloatAd();
				}
			}
		});
		agent.init(getString(R.string.game_id), getResources().getStringArray(R.array.units), FETCH_TYPE.DOWNLOAD_BY_ID);
	}

	private void fetchFloatAd() {
		try {
			floatAdLayout.fetchHeadAd(getString(R.string.float_unit));
		} catch (AgentInitNotCalledException e) {
			Utilities.LogE("fetchHeadAd", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		agent.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		agent.onPause();
	}
}
