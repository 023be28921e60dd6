/*
 * Sends a mail for a caller and, if sending fails, mails the failure itself to the APPSUPPORT
 * destination with a timestamp and the stack trace.
 */
package com.solverix.hale;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.mail.MessagingException;

public class Controller {
	private final EmailDestinations exceptionDestination = EmailDestinations.APPSUPPORT;
	
	/**
	 * Every exception from EmailOutput.execute is caught here, so callers never see a send
	 * failure.
	 */
	public void sendMail(EmailDestinations ed, EmailContent content){
		try{
			EmailOutput emo = new EmailOutput();
			emo.execute(ed, content);
		}
		catch(Exception e){
			handleException(e);
		}
	}
	
	/**
	 * Makes a second send through a fresh EmailOutput. If that also fails with a
	 * MessagingException, the trace goes to standard error and nothing more is tried, so a broken
	 * mail setup cannot loop.
	 */
	private void handleException(Exception e){
		try {
			EmailOutput emo = new EmailOutput();
			EmailContent ec = new EmailContent();
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			ec.setSubject("ERROR IN HALE!");
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			String bodyText = "HALE has encountered an error at " + dateFormat.format(cal.getTime()) + "\n\n" + stackTrace;
			ec.setMessageBody(bodyText);
			emo.execute(EmailDestinations.APPSUPPORT, ec);
		} catch (MessagingException me) {
			// Nothing for us to do here!
			me.printStackTrace();
		}
	}

}
