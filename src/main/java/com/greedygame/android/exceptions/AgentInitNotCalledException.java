/*
 * Thrown by a float ad fetch made before the agent has been set up.
 */
package com.greedygame.android.exceptions;

public class AgentInitNotCalledException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentInitNotCalledException(String message, Throwable cause) {
		super(message, cause);
	}
}
