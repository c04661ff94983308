package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.count;
import static standin.TestSupport.data;
import static standin.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.cylerio.superhero.MainActivity;
import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;
import com.greedygame.android.helper.StorageSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GreedyRefReceiverTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server is created once per JVM and later calls return it. It also points the
		// campaign.api and market.api properties at its URL.
		TestSupport.server();
		// Clears the agent's gameActivity, gameId, isDebugTheme and GlobalSingleton instance, so a
		// debug theme set by the other test does not carry over.
		TestSupport.resetAgent();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void installReferrerIsReportedKeptAndObserved() throws Exception {
		final List<Object> told = new CopyOnWriteArrayList<Object>();
		Observer observer = (observable, referrer) -> told.add(referrer);
		GreedyRefReceiver.getObservable().addObserver(observer);
		// The extra is URL-encoded. Decoded, it reads utm_source=x&utm_medium=y, which the event
		// query and getReferrer are expected to hold.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dx%26utm_medium%3Dy"));
		// Requiring exactly 1 also checks that the event is not sent twice. waitFor idles the main
		// looper up to 500 times, 20 ms apart, then fails with "timed out".
		waitFor(() -> count("event=install_referrer&utm_source=x&utm_medium=y&package_name=com.cylerio.superhero") == 1);
		// The observable is static, so the observer is removed before it can outlive this test.
		GreedyRefReceiver.getObservable().deleteObserver(observer);

		assertEquals("utm_source=x&utm_medium=y", GreedyRefReceiver.getReferrer(app));
		assertEquals(Arrays.asList("utm_source=x&utm_medium=y"), told);
	}

	@Test
	public void testCampaignRelaunchesTheAppAndItsThemeIsDownloaded() throws Exception {
		StorageSingleton data = StorageSingleton.getInstance(app);
		// A broadcast for another package, and one whose theme contains "..", must leave the debug
		// theme unset and start nothing.
		sendTestCampaign("com.other.game", "t1");
		sendTestCampaign(app.getPackageName(), "../t1");
		assertNull(data.getDebugThemeIncoming());
		assertNull(shadowOf(app).getNextStartedActivity());

		sendTestCampaign(app.getPackageName(), "t1");
		assertEquals("t1", data.getDebugThemeIncoming());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Files.write(data("games/sample/t1/logo").toPath(), "t1 logo".getBytes());
		// init2 requests seen so far. The later equal count shows the debug theme skipped that
		// request.
		int asked = count("/init2/");
		TestSupport.Heard heard = new TestSupport.Heard();
		GreedyGameAgent agent = new GreedyGameAgent(Robolectric.buildActivity(Activity.class).setup().get(), heard);
		agent.init("sample", new String[] { "logo" }, FETCH_TYPE.DOWNLOAD_BY_ID);
		waitFor(() -> heard.contains("download true"));
		assertEquals(asked, count("/init2/"));
		String path = agent.getActivePath();
		assertTrue(path, path.endsWith("greedygame/units/debug/t1"));
		assertTrue(new File(path, "logo").isFile());
	}

	private void sendTestCampaign(String packageName, String theme) throws Exception {
		app.sendBroadcast(new Intent("com.greedygame.panel.TEST_CAMPAIGN").putExtra("p", packageName).putExtra("t", theme));
		// With a condition that is already true, waitFor idles the main looper once, so the
		// broadcast is delivered before the caller asserts.
		waitFor(() -> true);
	}
}
