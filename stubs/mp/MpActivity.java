/*
 * Stand-in for the payment SDK's payment screen, a billing service that is not rebuilt here: only
 * the members MpActivityListener uses. Nothing in it marks a payment done; it answers unpaid.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class MpActivity extends Activity {

	static final DialogInterface.OnKeyListener x = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	};

	final Flow t = new Flow();
	int d = RESULT_CANCELED;
	String r_2 = null;
	final Settings e = new Settings();
	MpActivityListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new MpActivityListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setMessage("Payment dialog " + id).create();
	}

	static Dialog access$1500(MpActivity activity, int id) {
		return new AlertDialog.Builder(activity).setTitle("Terms").setMessage("Terms of payment").create();
	}

	void u() {
		startActivity(getIntent());
		finish();
	}

	void a(int result) {
		setResult(result);
		finish();
	}

	/** The payment flow: the stand-in only keeps the last action handed to it. */
	static class Flow {
		mp.lib.model.a action;

		void a(mp.lib.model.p p, int d, String r_2) {
			action = p;
		}

		void a(mp.lib.model.a a) {
			action = a;
		}
	}

	/** The screen's settings: p() gives the Braintree key, null when there is none. */
	static class Settings {
		String key;

		String p() {
			return key;
		}
	}
}
