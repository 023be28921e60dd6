package com.solverix.ftpreports.exceptions;

/**
 * Checked exception for failures building a query, wrapping a cause or a message.
 */
public class QueryException extends Exception {
	/**
	 * Throwable builds the message from the cause's toString.
	 */
	public QueryException(Exception e) {
		super(e);
	}
	
	public QueryException(String message) {
		super(message);
	}
}
