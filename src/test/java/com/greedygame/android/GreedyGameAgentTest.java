/*
 * Drives GreedyGameAgent against the server and records listener calls as strings such as
 * "download true" in a TestSupport.Heard list. The cases cover a first download followed by a
 * cache hit, an unknown game, an empty unit list, a unit the server lacks, a unit kept in a
 * subfolder, and custom events and screen time reaching the server.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.count;
import static standin.TestSupport.data;
import static standin.TestSupport.waitFor;

import android.app.Activity;

import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentTest {

	private static final String[] UNITS = { "background", "logo" };

	private final TestSupport.Heard heard = new TestSupport.Heard();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.resetAgent();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void newCampaignIsDownloadedThenCached() throws Exception {
		GreedyGameAgent agent = new GreedyGameAgent(activity, heard);
		agent.init("sample", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
		waitFor(() -> heard.contains("download true"));
		// The first call must be CAMPAIGN_FOUND, and progress 100.0 must be among the calls.
		assertEquals("init CAMPAIGN_FOUND", heard.get(0));
		assertTrue(heard.contains("progress 100.0"));
		assertEquals("spring", agent.activeTheme());
		String path = agent.getActivePath();
		// The theme id spring from init names the folder.
		assertTrue(path, path.endsWith("greedygame/units/spring"));
		assertTrue(new File(path, "background").isFile() && new File(path, "logo").isFile());

		heard.clear();
		// A second agent for the same game finds the units already on disk: exactly
		// CAMPAIGN_CACHED, then progress 100.0, with no download call.
		new GreedyGameAgent(activity, heard).init("sample", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID, null);
		waitFor(() -> !heard.isEmpty());
		assertEquals(Arrays.asList("init CAMPAIGN_CACHED", "progress 100.0"), heard);
	}

	@Test
	public void failingServerGivesNoCampaignAndNoDownload() throws Exception {
		new GreedyGameAgent(activity, heard).init("unknown", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
		waitFor(() -> !heard.isEmpty());
		assertEquals(Arrays.asList("init CAMPAIGN_NOT_AVAILABLE"), heard);
		// With no campaign, no unit image is requested from the delivery path.
		assertEquals(0, count("/delivery/image/unknown/"));
	}

	@Test
	public void emptyUnitListIsRefused() throws Exception {
		new GreedyGameAgent(activity, heard).init("refused", new String[0], FETCH_TYPE.DOWNLOAD_BY_ID);
		// Sleeps first so any request the agent might start has time to arrive; after that,
		// neither a callback nor an init request may have happened.
		Thread.sleep(200);
		waitFor(() -> true);
		assertTrue(heard.isEmpty());
		assertEquals(0, count("/init2/refused"));
	}

	@Test
	public void unitMissingOnTheServerFailsTheDownload() throws Exception {
		new GreedyGameAgent(activity, heard).init("sample", new String[] { "background", "missing" }, FETCH_TYPE.DOWNLOAD_BY_ID);
		// One missing unit fails the whole download, and success is never reported.
		waitFor(() -> heard.contains("download false"));
		assertFalse(heard.contains("download true"));
	}

	@Test
	public void downloadByPathKeepsTheUnitsFolders() throws Exception {
		// Written into the server's data so that the unit levels/one exists there.
		Files.write(data("games/sample/spring/levels/one").toPath(), "level one".getBytes());
		GreedyGameAgent agent = new GreedyGameAgent(activity, heard);
		agent.init("sample", new String[] { "levels/one" }, FETCH_TYPE.DOWNLOAD_BY_PATH);
		waitFor(() -> heard.contains("download true"));
		// The unit's subfolder is kept under the active path, so its file is read back from
		// levels/one.
		assertEquals("level one", new String(Files.readAllBytes(new File(agent.getActivePath(), "levels/one").toPath())));
	}

	@Test
	public void customEventsAndScreenTimeReachTheServer() throws Exception {
		GreedyGameAgent agent = new GreedyGameAgent(activity, heard);
		agent.init("events", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
		waitFor(() -> !heard.isEmpty());
		// No init request with debug=1 may have reached the server for this game.
		assertEquals(0, count("/init2/events?format=json&debug=1"));

		agent.onCustomEvent("Level_Up");
		// The event name arrives lowercased: Level_Up becomes level_up.
		waitFor(() -> count("event=level_up&game_id=events") == 1);

		// A pause with no matching resume must send nothing, as the last assert checks.
		agent.onPause("never started");
		// Without a name, the screen is timed under the activity's class name, here Activity.
		agent.onResume();
		agent.onPause();
		waitFor(() -> count("POST /v1/apps/sync") > 0 && count("\"screen\":\"Activity\",\"duration\":") == 1);
		assertEquals(0, count("never started"));
	}
}
