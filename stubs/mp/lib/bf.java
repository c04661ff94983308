/*
 * Stand-in for the payment SDK's logger: writes to android.util.Log.
 */
package mp.lib;

import android.util.Log;

public class bf {

	public static final bf a = new bf();

	public void a(String msg) {
		Log.d("mp", msg);
	}

	public void b(String msg, Throwable t) {
		Log.e("mp", msg, t);
	}
}
