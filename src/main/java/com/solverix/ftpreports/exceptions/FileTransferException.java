/*
 * Checked exception that wraps a cause or carries a text message.
 */
package com.solverix.ftpreports.exceptions;

public class FileTransferException extends Exception {
	public FileTransferException(Exception e) {
		super(e);
	}
				
	public FileTransferException(String message) {
		super(message);
	}
}
