/*
 * Checks UpdateAlertTask against the listing file for this package in TestSupport's data folder.
 * Each case writes or deletes the listing, runs the task on a bare activity, waits until it
 * finishes and returns the latest alert dialog. After each test the listing is copied back from
 * stubs/data, so the next test starts from that copy.
 */
package com.cylerio.superhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.data;
import static standin.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlertTaskTest {

	/**
	 * Listing path under the data folder, shared by writing, deleting and restoring.
	 */
	private static final String LISTING = "market/com.cylerio.superhero.json";

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void restoreListing() throws Exception {
		Files.copy(new File("stubs/data", LISTING).toPath(), data(LISTING).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void newerListingShowsTheUpgradeNotice() throws Exception {
		// 1.0.1 is newer than the installed 1.0, which the same-version case shows gives no
		// dialog, so the notice appears. The <br/> in wbody is expected as a line break in the
		// message.
		AlertDialog dialog = check("{\"version\": \"1.0.1\", \"dialog\": {\"wbody\": \"Faster<br/>Safer\"}}");
		assertEquals("Upgrade Notice", shadowOf(dialog).getTitle());
		assertEquals("Faster\nSafer", shadowOf(dialog).getMessage());
		// Clicking the positive button must start a market intent for this package.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.cylerio.superhero"), market.getData());
	}

	@Test
	public void sameVersionOrUnknownPackageShowsNothing() throws Exception {
		assertNull(check("{\"version\": \"1.0\", \"dialog\": {\"wbody\": \"Same\"}}"));
		// With no listing file the task gets no answer and must show no dialog.
		assertNull(check(null));
	}

	@Test
	public void listedVersionWithAnExtraPartIsNewer() throws Exception {
		// With the installed version set to 1.10, the listed 1.10.1 has one more part and must
		// count as newer.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.cylerio.superhero").versionName = "1.10";
		assertNotNull(check("{\"version\": \"1.10.1\", \"dialog\": {\"wbody\": \"More\"}}"));
	}

	@Test
	public void finishedActivityGetsNoNotice() throws Exception {
		// A finishing activity must get no dialog even though the listing is newer.
		activity.finish();
		assertNull(check("{\"version\": \"1.0.1\", \"dialog\": {\"wbody\": \"Late\"}}"));
	}

	private AlertDialog check(String listing) throws Exception {
		// null deletes the listing; any other text replaces it.
		if (listing == null) {
			data(LISTING).delete();
		} else {
			Files.write(data(LISTING).toPath(), listing.getBytes());
		}
		final UpdateAlertTask task = new UpdateAlertTask();
		task.execute(activity);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// The latest dialog could be one left by an earlier check in the same test, so a null here
		// means no check in that test has shown one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
