/*
 * Runs the launcher activity with debug logging printed, against the server that
 * TestSupport.server() returns. It waits until the float ad is visible and an alert dialog exists,
 * prints what the server received and saves the window as target/start-run.png. It then checks the
 * downloaded units, the init request, the ad's width and the upgrade notice. The finally block
 * turns debug off and detaches the log stream, so later tests don't inherit them.
 */
package com.cylerio.superhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.count;
import static standin.TestSupport.waitFor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import standin.TestSupport;

/**
 * The app's start: the stand-in server with stubs/data's sample game, ad and market listing, the
 * launcher activity, the agent's log with the listener's callbacks, what the server received, and
 * a screenshot at target/start-run.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {

	@Test
	public void launcherShowsTheCampaignsFloatAdAndTheUpgradeNotice() throws Exception {
		StandInServer server = TestSupport.server();
		TestSupport.resetAgent();
		// Turning debug on makes LogD print, and ShadowLog.stream sends those lines to standard
		// output.
		Utilities.setDebug(true);
		ShadowLog.stream = System.out;
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View floatAd = activity.findViewById(R.id.float_ad);
			// The ad and the update dialog come from separate asynchronous work, so the test polls
			// until both have happened.
			waitFor(() -> floatAd.getVisibility() == View.VISIBLE && ShadowAlertDialog.getLatestAlertDialog() != null);

			System.out.println("The stand-in server received:");
			for (String line : server.getReceived()) {
				System.out.println("  " + line);
			}
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-run.png");
			try (OutputStream os = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());

			// A new agent with no listener is used only to read getActivePath.
			String path = new GreedyGameAgent(activity, null).getActivePath();
			assertTrue(new File(path, "background").isFile() && new File(path, "logo").isFile());
			// At least one init request for the sample game with debug=1 must have reached the
			// server.
			assertTrue(count("/init2/sample?format=json&debug=1") > 0);
			// 300 pixels, the float unit's width that FloatAdLayoutTest also expects.
			assertEquals(300, floatAd.getWidth());
			assertNotNull(floatAd.getParent());
			AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(upgrade.isShowing());
			// The dialog comes from the update check that MainActivity started.
			assertEquals("Upgrade Notice", shadowOf(upgrade).getTitle());
		} finally {
			Utilities.setDebug(false);
			ShadowLog.stream = null;
		}
	}
}
