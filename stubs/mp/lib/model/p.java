/*
 * Stand-in for the payment SDK's action kind that shows dialog 0.
 */
package mp.lib.model;

public class p extends a {

	public p(String name) {
		super(name);
	}
}
