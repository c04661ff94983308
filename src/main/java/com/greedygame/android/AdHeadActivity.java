/*
 * Shows a full-screen, dimmed pop-up for an ad head, with the EngageWebView in one container and
 * either a custom close image or the GIF banner in another, while a loading panel stays up until
 * the page reports it has loaded. onCreate reads the banner file path and target URL from the
 * launching intent and runs gg_open() in the page. onResume attaches the views and wires touches
 * that finish the activity. onDestroy detaches the web view, runs gg_close(), and shows again the
 * FloatAdLayout stored in FloatAdLayout.openedFloatAdLayout.
 */
package com.greedygame.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.helper.Utilities;

@SuppressLint("NewApi")
public class AdHeadActivity extends Activity {

	private GifImageView bannerView = null;
	/**
	 * Target URL from the intent extras, null when the intent has none; handed to loadIfneeded in
	 * onDestroy.
	 */
	private String url = null;
	private RelativeLayout headWebLayout;
	private FrameLayout headBannerLayout;
	private EngageWebView engageWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.float_main);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setFinishOnTouchOutside(true);
		getWindow().setDimAmount(0.51f);
		// FLAG_DIM_BEHIND makes the 0.51 dim amount take effect.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// The banner is built before the extras are read, so without extras it exists but has no
		// file set.
		bannerView = new GifImageView(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String localPath = extras.getString("localpath");
			bannerView.setFromFile(localPath);
			url = extras.getString("url");
		}
		
		engageWebView = EngageWebView.getInstanceWithContext(this);
		engageWebView.loadUrl("javascript:gg_open()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The containers are looked up on each resume, before showLoader, showWebView and
		// setOutsideFinish use them.
		headWebLayout = (RelativeLayout) findViewById(R.id.gg_head_webview);
		headBannerLayout = (FrameLayout) findViewById(R.id.gg_head_bannerview);
		// If either view is missing, the activity finishes instead of showing an empty pop-up.
		if (bannerView != null && engageWebView != null) {
			showLoader();
			showWebView();
			setOutsideFinish();
			Utilities.LogD("AdHeadActivity onResume, FloatAd.webView.getState() = " + engageWebView.getState());
		} else {
			Utilities.LogE("Due to low memory on external link, bannerView or engageWebView is null, finishing this activity", null);
			finish();
		}
	}

	/**
	 * Show webView
	 */
	private void showWebView() {

		safeViewAdd(headWebLayout, engageWebView);
		// When a custom close image exists, it takes the banner container and the GIF banner is
		// not added.
		ImageView closeView = getCloseView();
		if (closeView != null) {
			safeViewAdd(headBannerLayout, closeView);
		} else {
			safeViewAdd(headBannerLayout, bannerView);
		}

	}
	
	private void showLoader(){
		
		// The loader hides either when the page-load callback fires or right away if the web view
		// already reports LOADED.
		final RelativeLayout loader_view = (RelativeLayout) findViewById(R.id.loadingPanel);
		/* This sets up the listener to handle when the webview has finished loading */
		engageWebView.setListner(new EngageWebView.WebViewInterface() {
			@Override
			public void onPageLoad(WebView view, String url) {
				loader_view.setVisibility(View.GONE);
			}
		}); 
		
		if (engageWebView.getState() == EngageWebView.STATE.LOADED) {
			loader_view.setVisibility(View.GONE);
			// took care of late listener setting
		}

	}

	/**
	 * Set listener on outside finish
	 */
	private void setOutsideFinish() {
		View outView = findViewById(R.id.gg_head_outside);
		// One listener serves both the outside area and the banner container; it finishes on any
		// touch event, not only a tap release, and consumes it.
		View.OnTouchListener touchListner = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utilities.LogD("Clicked outside View");
				AdHeadActivity.this.finish();
				return true;
			}
		};
		outView.setOnTouchListener(touchListner);
		headBannerLayout.setOnTouchListener(touchListner);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is detached and its listener cleared so it no longer refers to this
		// activity's layout or loader panel.
		headWebLayout.removeView(engageWebView);
		engageWebView.setListner(null);
		engageWebView.loadUrl("javascript:gg_close()");
		engageWebView.loadIfneeded(url);
		
		// FloatAdLayout sets this field and hides itself before starting this activity; show(true)
		// reverses that hide.
		FloatAdLayout.openedFloatAdLayout.show(true);
	}

	/**
	 * Create a user customized Bmp to represent the CloseButton.
	 * 
	 * @return Bmp of the custom CloseButton.
	 */
	private Bitmap closeBitMap() {

		Bitmap bitmap = null;
		try {
			// The drawable is looked up by the name greedy_close in the host package; a missing
			// name ends in NotFoundException, and a drawable that is not a BitmapDrawable fails
			// the cast and is caught by the general handler, so both return null.
			Drawable drawable = getResources().getDrawable(
					getResources().getIdentifier("greedy_close", "drawable", getPackageName()));
			BitmapDrawable d = (BitmapDrawable) drawable;
			bitmap = d.getBitmap();
		} catch (Resources.NotFoundException e) {
			Utilities.LogD("onCloseBmp not found! To use custom close button. Place gg_close.png in drawable");
		} catch (Exception e) {
			Utilities.LogE("onCloseBmp", e);
		}
		return bitmap;
	}

	/**
	 * Returns null when no close bitmap exists; otherwise an image that finishes the activity on
	 * any touch.
	 */
	private ImageView getCloseView() {
		ImageView iv = null;
		Bitmap b = closeBitMap();
		if (b != null) {
			iv = new ImageView(this);
			iv.setImageBitmap(b);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Utilities.LogD("Clicked outside View");
					AdHeadActivity.this.finish();
					return true;
				}
			});
		}
		return iv;
	}

	private void safeViewAdd(ViewGroup l, View v) {
		// addView throws if the view already has a parent, and these views are kept across
		// resumes, so any current parent drops it first.
		ViewGroup p = (ViewGroup) v.getParent();
		if (p != null) {
			p.removeView(v);
		}
		l.addView(v);
	}

}
