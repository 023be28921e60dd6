package com.solverix.ftpreports.exceptions;

/**
 * Checked exception for connection failures, wrapping a cause or a message.
 */
public class ConnectionException extends Exception {
	/**
	 * Throwable builds the message from the cause's toString.
	 */
	public ConnectionException(Exception e) {
		super(e);
	}
	
	public ConnectionException(String message) {
		super(message);
	}
}
