/*
 * Checked exception that wraps a cause or carries a text message.
 */
package com.solverix.ftpreports.exceptions;

public class ResourceReleaseException extends Exception {
	public ResourceReleaseException(Exception e) {
		super(e);
	}
					
	public ResourceReleaseException(String message) {
		super(message);
	}
}
