/*
 * Shows a floating ad head banner. fetchHeadAd checks that GreedyGameAgent has been initialised
 * and, unless the unit is already loaded, runs an AdRequestTask whose callback stores the
 * BannerContent, adds a GifImageView on first use, loads the ad's web URL into EngageWebView,
 * optionally sizes and places the layout from the content, and shows it. A banner tap hides the
 * layout, records it in openedFloatAdLayout, reports a click and starts AdHeadActivity, which
 * shows it again when destroyed. removeAllHeadAd sets a flag that makes a later callback do
 * nothing and hides the layout.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.IFloatAdInterface;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.AdRequestTask;
import com.greedygame.android.tasks.ReportEventTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FloatAdLayout extends FrameLayout implements IFloatAdInterface {
	
	private GifImageView bannerView = null;
	private BannerContent bannerContent = null;
	/**
	 * Set on a banner tap just before AdHeadActivity starts; that activity's onDestroy calls
	 * show(true) on it.
	 */
	public static FloatAdLayout openedFloatAdLayout= null ;
		/**
		 * Built from XML attributes or as MATCH_PARENT, then resized and moved on each load unless
		 * isOveride is set.
		 */
		private FrameLayout.LayoutParams params;
	
	/**
	 * Set by removeAllHeadAd and cleared by every fetchHeadAd; while set, a finished request's
	 * result is dropped.
	 */
	private boolean isAttemptRemove = false;
	private String unitId = null;
	private Activity activity = null;
	private AdRequestTask f_task = null;
	/**
	 * When true, the layout keeps its own params and ignores the content's size and position; the
	 * XML constructor sets it, the one-argument fetchHeadAd clears it, and the three-argument one
	 * leaves it as is.
	 */
	private boolean isOveride = false;
	
	/**
	 * Number of clicks already reported; the first click sends 0.
	 */
	int times = 0;

	public FloatAdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Utilities.LogD("FloatAdLayout(Context context, AttributeSet attrs)");
		bannerContent = new BannerContent();
		isOveride = true;
		params = new FrameLayout.LayoutParams(context, attrs);
		// A context that is not an Activity fails the cast, and the agent's game activity is used
		// to start AdHeadActivity instead.
		try {
			activity = (Activity)context;
		} catch (Exception e) {
			Utilities.LogD("casting failed from layout context");
			activity = GreedyGameAgent.gameActivity;
		}
		
	}
	

	public FloatAdLayout(Context context) {
		super(context);
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		bannerContent = new BannerContent();
		try {
			activity = (Activity)context;
		} catch (Exception e) {
			activity = GreedyGameAgent.gameActivity;
		}
	}

	@Override
	public void fetchHeadAd(String _unitId) throws AgentInitNotCalledException {
		isAttemptRemove = false;
		isOveride = false;
		unitId = _unitId;
		// Only throws when both the agent's activity and game id are null; either one alone
		// passes.
		if (GreedyGameAgent.gameActivity == null && GreedyGameAgent.gameId == null) {
			Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
		}

		// -1, -1 means no offset, since the callback applies diX and diY only when either is
		// positive.
		fetchHeadAd(unitId, -1, -1);

	}

	@Override
	public void fetchHeadAd(String _unitId, boolean _isOveride ) throws AgentInitNotCalledException {
		isAttemptRemove = false;
		isOveride = _isOveride;
		unitId = _unitId;
		if (GreedyGameAgent.gameActivity == null && GreedyGameAgent.gameId == null){
			Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
		}
		
		fetchHeadAd(unitId, -1, -1);
		
	}

	@Override
	public void fetchHeadAd(String _unitId, final int diX, final int diY) throws AgentInitNotCalledException{
		isAttemptRemove = false;
		unitId = _unitId;
		if (GreedyGameAgent.gameActivity == null && GreedyGameAgent.gameId == null){
			Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
			throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
		}
		
		Utilities.LogD("[4.0] FetchHeadAd - " + unitId  + " with " + diX + "," + diY + ", previous unitId=" + bannerContent.getUnitId());
		// Requesting the unit already loaded makes no request and just makes the layout visible
		// again.
		if (unitId.equals(bannerContent.getUnitId())) {
			if (getVisibility() != VISIBLE) {
				setVisibility(VISIBLE);
			}
		} else {
			// A still-running request for another unit is cancelled before the new one starts.
			if (f_task != null && f_task.getStatus() == AsyncTask.Status.RUNNING)
				f_task.cancel(true);
			f_task = new AdRequestTask(unitId, new AdRequestTask.onUnitTaskDone() {
				
				@Override
				public void onDone(BannerContent _bannerContent) {
					// A null result or a removal requested meanwhile leaves the layout unchanged.
					if (_bannerContent == null || isAttemptRemove)
						return;
					bannerContent = _bannerContent;
					if (bannerView == null) {
						bannerView = new GifImageView(getContext());
						FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						addView(bannerView, param);
					}
					EngageWebView.getInstanceWithContext(getContext()).loadUrl(bannerContent.getWebUrl());
					// For example, fetchHeadAd(id, 100, -1) passes (100, -1) to setdiXY because
					// diX is positive, while (-1, -1) skips the call.
					if (diX > 0 || diY > 0) {
						bannerContent.setdiXY(diX, diY);
					}
					
					if (!isOveride){
						params.width = bannerContent.getWidth();
					    params.height =  bannerContent.getHeight();
					    // The layout is pinned to its parent's top-left corner and offset by the
					    // content's x and y as margins.
					    params.gravity = Gravity.LEFT | Gravity.TOP;
					    params.leftMargin = bannerContent.getX();
					    params.topMargin = bannerContent.getY();
					    setLayoutParams(params);
					}
					
					bannerView.setFromFile(bannerContent.getLocalPath());
					bannerView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							show(false);
							openedFloatAdLayout = FloatAdLayout.this;
							reportClickEvent();
							Intent i = new Intent(getContext(), AdHeadActivity.class);
							i.putExtra("localpath", bannerContent.getLocalPath());
							i.putExtra("url", bannerContent.getWebUrl());
							activity.startActivity(i);																				
							}
					});
					show(true);
				}
			});
			f_task.execute();
		}
	}

	@Override
	public void removeAllHeadAd() {
		Utilities.LogD("[4.0] removeAllHeadAd - " + unitId);
		isAttemptRemove = true;

		if (f_task != null && f_task.getStatus() == AsyncTask.Status.RUNNING) {
			f_task.cancel(true);
		}
		// Hides the layout even when the request has not yet finished.
		show(false);
	}


	/**
	 * Reporting Clicks
	 */
	private void reportClickEvent() {
		GlobalSingleton ggGlobals = GlobalSingleton.getInstance();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("game_id", ggGlobals.getGameId()));
		params.add(new BasicNameValuePair("theme_id", ggGlobals.getIncomingTheme()));
		params.add(new BasicNameValuePair("random", ggGlobals.getRandom()));
		params.add(new BasicNameValuePair("times", Integer.toString(times)));
		params.add(new BasicNameValuePair("unit", bannerContent.getUnitId()));
		// Click event API
		GreedyAPI.API sync_api = GreedyAPI.apiEvent("adhead_click", params);	
		ReportEventTask task = new ReportEventTask(getContext());
		task.execute(sync_api);
		times++;
	}
	
	/**
	 * true makes the layout VISIBLE and false makes it GONE, so it takes no space; setVisibility
	 * is called only when the state actually changes.
	 */
	public void show(boolean b) {
		if(b){
			if(getVisibility()!=View.VISIBLE){
				setVisibility(View.VISIBLE);
			}
		}
		else{
			if(getVisibility()!=View.GONE){
				setVisibility(View.GONE);
			}
		}
		
	}
	
	
}
