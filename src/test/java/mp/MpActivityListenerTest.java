package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MpActivityListenerTest {

	private MpActivity activity;
	private MpActivityListener listener;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MpActivity.class).setup().get();
		listener = activity.listener;
	}

	/**
	 * Looks up the dialog the activity made for that id. The result is false when that id was
	 * never shown.
	 */
	private boolean showing(int id) {
		Dialog dialog = shadowOf(activity).getDialogById(id);
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void eventsShowDialogsAndOpenLinks() {
		listener.a("fortumo:dialog/help");
		listener.a("FORTUMO:DIALOG/ACTION");
		listener.a("fortumo:dialog/state");
		// help maps to dialog 4, action (here in capitals) to 1, and state to 16.
		assertTrue(showing(4) && showing(1) && showing(16));

		listener.a("fortumo:dialog/terms");
		assertEquals("Terms", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// An unknown fortumo event starts no activity.
		listener.a("fortumo:unknown");
		assertNull(shadowOf(activity).getNextStartedActivity());
		listener.a("https://pay.example/help");
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://pay.example/help", link.getDataString());
	}

	@Test
	public void restartAndFinish() {
		listener.a("fortumo:dialog/restart");
		// Restart starts the activity's own intent again and finishes this one.
		assertEquals(MpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		MpActivity other = Robolectric.buildActivity(MpActivity.class).setup().get();
		other.listener.a("fortumo:finish");
		assertTrue(other.isFinishing());
		// Finish leaves the result as cancelled.
		assertEquals(MpActivity.RESULT_CANCELED, shadowOf(other).getResultCode());
	}

	@Test
	public void actionsReachThePaymentFlow() {
		mp.lib.model.p buy = new mp.lib.model.p("buy");
		listener.a(buy);
		// A p action shows dialog 0 and is passed on to the flow.
		assertTrue(showing(0));
		assertSame(buy, activity.t.action);

		listener.a("fortumo:dialog/action");
		mp.lib.model.a cancel = new mp.lib.model.a("cancel");
		listener.a(cancel);
		// A plain action closes dialog 1, opened just before, and still reaches the flow.
		assertTrue(!showing(1));
		assertSame(cancel, activity.t.action);
	}

	@Test
	public void braintreeOnlyForAValidKey() throws Exception {
		// The key starts out null, so no Braintree is built.
		assertNull(listener.a());
		activity.e.key = "not a key";
		assertNull(listener.a());
		// A freshly generated key in X.509 encoding, which the Braintree constructor accepts.
		activity.e.key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		assertNotNull(listener.a());
	}
}
