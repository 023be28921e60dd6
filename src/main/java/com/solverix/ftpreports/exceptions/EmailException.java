/*
 * Checked exception that wraps a cause or carries a message.
 */
package com.solverix.ftpreports.exceptions;

public class EmailException extends Exception{
	public EmailException(Exception e) {
		super(e);
	}
	
	public EmailException(String message) {
		super(message);
	}
}
