/*
 * A checked exception that carries only a message.
 */
package com.greedygame.android.exceptions;

public class FileCorruptException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileCorruptException(String message) {
		super(message);
	}
}
