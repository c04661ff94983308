/*
 * Stand-in for the payment SDK's screen listener interface.
 */
package mp.lib;

import com.braintreegateway.encryption.Braintree;

public interface bw {
	void a(mp.lib.model.a action);

	void a(String event);

	Braintree a();
}
