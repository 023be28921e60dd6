/*
 * Checked exception that wraps a cause or carries a message.
 */
package com.solverix.ftpreports.exceptions;

public class FileWriteException extends Exception {
	public FileWriteException(Exception e) {
		super(e);
	}
			
	public FileWriteException(String message) {
		super(message);
	}
}
