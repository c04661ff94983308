/*
 * Exercises FloatAdLayout and AdHeadActivity against the server. A fetch before any agent throws.
 * After the sample campaign downloads, a fetch adds one banner image at the server's place, and a
 * second layout reuses the cached creative at the caller's place. Removing and fetching again
 * toggle visibility. A click hides the ad, sends an adhead_click event and opens AdHeadActivity,
 * which shows the shared EngageWebView, hides its loader when the page finishes and closes on an
 * outside touch.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.count;
import static standin.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.Utilities;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FloatAdLayoutTest {

	/**
	 * Request path of the float creative; its count shows how often it was downloaded.
	 */
	private static final String CREATIVE = "/v1/ads/sample/float.png";

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.resetAgent();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test(expected = AgentInitNotCalledException.class)
	public void fetchBeforeTheAgentThrows() throws Exception {
		// No agent has been initialised here, so the fetch must throw.
		new FloatAdLayout(activity).fetchHeadAd("float");
	}

	@Test
	public void floatAdShowsTheServersBannerAndOpensTheAdHead() throws Exception {
		TestSupport.Heard heard = new TestSupport.Heard();
		new GreedyGameAgent(activity, heard).init("sample", new String[] { "logo" }, FETCH_TYPE.DOWNLOAD_BY_ID);
		// The float ad is fetched only after the download reports success, as MainActivity does.
		waitFor(() -> heard.contains("download true"));

		final FloatAdLayout layout = new FloatAdLayout(activity);
		activity.setContentView(layout);
		// Counted before the fetch, so the check below holds however many downloads earlier tests
		// made.
		int downloads = count(CREATIVE);
		layout.fetchHeadAd("float");
		waitFor(() -> layout.getChildCount() == 1);
		assertEquals(View.VISIBLE, layout.getVisibility());
		// Left margin, top margin, width and height: 10, 40, 300 and 80 from the float unit's
		// data.
		assertEquals(Arrays.asList(10, 40, 300, 80), place(layout));
		assertEquals(downloads + 1, count(CREATIVE));
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());

		// the creative is now cached: another layout doesn't download it again, and takes the caller's place
		final FloatAdLayout other = new FloatAdLayout(activity);
		other.fetchHeadAd("float", 5, 7);
		waitFor(() -> other.getChildCount() == 1);
		assertEquals(Arrays.asList(5, 7, 300, 80), place(other));
		assertEquals(downloads + 1, count(CREATIVE));

		layout.removeAllHeadAd();
		assertEquals(View.GONE, layout.getVisibility());
		// Fetching again after removal makes the layout visible at once, with no wait.
		layout.fetchHeadAd("float");
		assertEquals(View.VISIBLE, layout.getVisibility());

		// The layout hides immediately, while the event is sent later, hence the wait below.
		layout.getChildAt(0).performClick();
		assertEquals(View.GONE, layout.getVisibility());
		// The click event carries the game id sample and the campaign theme spring.
		waitFor(() -> count("event=adhead_click&game_id=sample&theme_id=spring") == 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdHeadActivity.class.getName(), intent.getComponent().getClassName());
		String localPath = intent.getStringExtra("localpath");
		// The file named by the localpath extra must hold the same bytes as the served creative,
		// compared by MD5.
		assertEquals(Utilities.getFileCheckSum("stubs/data/games/sample/ads/float.png"), Utilities.getFileCheckSum(localPath));
		assertTrue(intent.getStringExtra("url").endsWith("/v1/ads/sample/float.html"));

		ActivityController<AdHeadActivity> controller = Robolectric.buildActivity(AdHeadActivity.class, intent).setup();
		AdHeadActivity head = controller.get();
		EngageWebView webView = EngageWebView.getInstanceWithContext(head);
		// The ad head shows the very EngageWebView instance, not a new one.
		assertSame(webView, ((ViewGroup) head.findViewById(R.id.gg_head_webview)).getChildAt(0));
		assertEquals(ImageView.class, ((ViewGroup) head.findViewById(R.id.gg_head_bannerview)).getChildAt(0).getClass());
		View loader = head.findViewById(R.id.loadingPanel);
		assertEquals(View.VISIBLE, loader.getVisibility());
		// Calls the client's onPageFinished directly, since no page really loads here; the state
		// must become LOADED and the loader must hide.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getStringExtra("url"));
		assertEquals(EngageWebView.STATE.LOADED, webView.getState());
		assertEquals(View.GONE, loader.getVisibility());

		long now = SystemClock.uptimeMillis();
		// A touch at 5,5 on the outside area must finish the ad head.
		head.findViewById(R.id.gg_head_outside).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(head.isFinishing());
		controller.pause().stop().destroy();
		// Once the ad head is destroyed, the first layout is visible again.
		assertEquals(View.VISIBLE, layout.getVisibility());
	}

	private static Object place(FloatAdLayout layout) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
		// Margins and size as one list, so a placement is checked in a single assert.
		return Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height);
	}
}
