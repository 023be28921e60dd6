/*
 * Holds the subject, body text and attachment files of one mail behind plain getters and setters;
 * the setter keeps the caller's array itself, with no copy and no check.
 */
package com.solverix.hale;

import java.io.File;

/**
 * The subject, body and attachments of one mail sent by EmailOutput.
 */
public class EmailContent {
	private String subject;
	private String messageBody;
	private File[] attachments;
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public File[] getAttachments() {
		return attachments;
	}
	public void setAttachments(File[] attachments) {
		this.attachments = attachments;
	}
}
