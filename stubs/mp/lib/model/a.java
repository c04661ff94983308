/*
 * Stand-in for the payment SDK's action: b() gives its name.
 */
package mp.lib.model;

public class a {

	private final String name;

	public a(String name) {
		this.name = name;
	}

	public String b() {
		return name;
	}
}
