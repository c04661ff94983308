package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.IAgentListner;
import com.greedygame.android.helper.GlobalSingleton;

/**
 * The stand-in server on a copy of stubs/data, started once and named by the campaign.api and
 * market.api settings, and what the tests share.
 */
public class TestSupport {

	/**
	 * Static, so one server and one data folder serve every test in the JVM.
	 */
	private static StandInServer server;
	private static File folder;

	public static synchronized StandInServer server() throws IOException {
		if (server == null) {
			// The data is copied to a temporary folder so tests can add files without changing
			// stubs/data.
			folder = Files.createTempDirectory("standin").toFile();
			Path from = new File("stubs/data").toPath();
			try (Stream<Path> paths = Files.walk(from)) {
				// Files.walk gives the root first and each folder before its contents, so folders
				// exist before their files are copied; the root maps to the folder itself, which
				// exists and is skipped.
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path to = folder.toPath().resolve(from.relativize(p).toString());
					if (!Files.exists(to)) {
						Files.copy(p, to);
					}
				}
			}
			server = StandInServer.start(0, folder);
			// Set only after start, because the URL holds the port that was picked.
			System.setProperty("campaign.api", server.getUrl() + "/v1");
			System.setProperty("market.api", server.getUrl() + "/api/market?app=");
		}
		return server;
	}

	/** A file in the stand-in's data folder. */
	public static File data(String path) throws IOException {
		server();
		File f = new File(folder, path);
		// Parent folders are made so the caller can write the file directly.
		f.getParentFile().mkdirs();
		return f;
	}

	/** How many requests the stand-in received that hold the text. */
	public static int count(String received) {
		// server() must have run first, or the server is null.
		return (int) server.getReceived().stream().filter(line -> line.contains(received)).count();
	}

	/** Runs the main looper until done, while the tasks work on their threads. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds, before the final check fails with "timed
		// out".
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle so main-thread work queued by the last round is run before the final
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Clears the agent's state that statics keep from an earlier test. */
	public static void resetAgent() throws Exception {
		GreedyGameAgent.gameActivity = null;
		GreedyGameAgent.gameId = null;
		// The field is private, so it is cleared by reflection.
		Field debug = GreedyGameAgent.class.getDeclaredField("isDebugTheme");
		debug.setAccessible(true);
		debug.setBoolean(null, false);
		Field globals = GlobalSingleton.class.getDeclaredField("instance");
		globals.setAccessible(true);
		// Clears the static instance field so the next test does not see this test's globals.
		globals.set(null, null);
	}

	/** An agent listener that keeps what it hears. */
	public static class Heard extends CopyOnWriteArrayList<String> implements IAgentListner {

		private static final long serialVersionUID = 1L;

		@Override
		public void onInit(GreedyGameAgent.OnINIT_EVENT event) {
			add("init " + event);
		}

		@Override
		public void onProgress(float progress) {
			add("progress " + progress);
		}

		@Override
		public void onDownload(boolean success) {
			add("download " + success);
		}
	}
}
