/*
 * Reports an exception by email. The constructors build a subject from the origin class and the
 * current time, plus a body naming the origin method. sendMail then appends the exception's
 * message and stack trace and hands the mail to Controller.
 */
package com.solverix.hale;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Hale {

	public Hale(EmailDestinations ed, String originClass, String originMethod, Exception e, File... attachments) {
		// Delegates by creating a second instance through the full constructor with no additional
		// info; the mail is sent during that construction.
		new Hale(ed, originClass, originMethod, null, e, attachments);
	}

	public Hale(EmailDestinations ed, String originClass, String originMethod, String additionalInfo, Exception e,
			File... attachments) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		String subject = "HALE - Exception thrown in " + originClass + " at " + dateFormat.format(cal.getTime());
		String body = "Exception thrown by method " + originMethod + "\n";
		// Additional info gets its own line only when it is non-null and non-empty.
		if (additionalInfo != null && !additionalInfo.isEmpty()) {
			body += additionalInfo + "\n";
		}
		sendMail(ed, subject, body, e, attachments);
	}

	private void sendMail(EmailDestinations ed, String subject, String bodyText, Exception e, File... attachments) {
		EmailContent ec = new EmailContent();

		StringWriter stackTrace = new StringWriter();
		System.out.println("");
		String exceptionMessage = "";
		// With a null exception, the message and trace stay empty; a non-null exception without a
		// message adds the text null, as string concatenation renders it.
		if (e != null) {
			PrintWriter exceptionWrapper = new PrintWriter(stackTrace);
			e.printStackTrace(exceptionWrapper);
			exceptionMessage = e.getMessage();
		}
		ec.setSubject(subject);
		ec.setMessageBody(bodyText + "\n\n" + exceptionMessage + "\n\n" + stackTrace);
		ec.setAttachments(attachments);
		Controller c = new Controller();
		// Controller catches send failures, so a failed report never throws back to the code that
		// created this Hale.
		c.sendMail(ed, ec);
	}

}
