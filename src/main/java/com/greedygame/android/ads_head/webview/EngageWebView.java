/*
 * Keeps one process-wide WebView with JavaScript on. Its client records whether a page is loading
 * or loaded, remembers the last finished url and tells the single listener when a page finishes.
 */
package com.greedygame.android.ads_head.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The one WebView of the app, holding the float ad's page: loaded ahead by FloatAdLayout and
 * shown by AdHeadActivity.
 */
public class EngageWebView extends WebView {

	public enum STATE {
		LOADING, LOADED
	}

	public interface WebViewInterface {
		void onPageLoad(WebView view, String url);
	}

	private static EngageWebView instance = null;

	private STATE state = STATE.LOADING;
	private String loadedUrl = null;
	private WebViewInterface listner = null;

	private EngageWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				state = STATE.LOADING;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				state = STATE.LOADED;
				loadedUrl = url;
				if (listner != null) {
					listner.onPageLoad(view, url);
				}
			}
		});
	}

	public static EngageWebView getInstanceWithContext(Context context) {
		if (instance == null) {
			// The application context keeps the shared view from holding on to whichever activity
			// first asked for it.
			instance = new EngageWebView(context.getApplicationContext());
		}
		return instance;
	}

	public STATE getState() {
		return state;
	}

	public void setListner(WebViewInterface _listner) {
		listner = _listner;
	}

	/**
	 * Loads the url unless it is the page already loaded.
	 */
	public void loadIfneeded(String url) {
		// loadedUrl is set only when a page finishes, so the check compares against the last
		// finished page, not one still loading.
		if (url != null && !url.equals(loadedUrl)) {
			loadUrl(url);
		}
	}
}
