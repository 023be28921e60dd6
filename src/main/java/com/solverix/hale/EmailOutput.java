/*
 * Builds and sends one multipart MIME message over SMTP. The destination supplies the sender and
 * recipients. The content supplies the subject, the plain-text first part and optional file
 * attachments, each added as a further part.
 */
package com.solverix.hale;

import java.io.File;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailOutput {
	public void execute(EmailDestinations emailDestinations, EmailContent content)throws MessagingException {
		
		Properties systemProperties = System.getProperties();
		// The SMTP host is written into the JVM-wide system properties, so it stays set for
		// anything that reads them after this call.
		systemProperties.put("mail.smtp.host", "smtp.mail.example");
		Session session = Session.getInstance(systemProperties, null);
		// Registers a text/plain handler in the default command map before the text part is built;
		// the cast throws ClassCastException if the default map is of another type.
		MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/plain; ; x-java-view=com.sun.TextViewer; x-java-edit=com.sun.TextEdit");
		Message message = new MimeMessage(session);

		message.setFrom(emailDestinations.getFromAsInternetAddress());
		// A null array from the destination, as for every cc, removes that recipient header
		// instead of setting it.
		message.setRecipients(Message.RecipientType.TO, emailDestinations.getToAsInternetAddresses());
		message.setRecipients(Message.RecipientType.CC, emailDestinations.getCcAsInternetAddresses());
		
		message.setSubject(content.getSubject());
		
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(content.getMessageBody());
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);
		message.setContent(multipart);
		
		File [] attachments = content.getAttachments();
		
		// A null or empty array adds nothing; otherwise each file becomes its own part, named by
		// the file's last path component.
		if(attachments != null && attachments.length > 0){
			for (File attachment : attachments) {
				messageBodyPart = new MimeBodyPart();
				messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
				messageBodyPart.setFileName(attachment.getName());
				multipart.addBodyPart(messageBodyPart);
			}			
		}
		
		Transport.send(message);
	}
}
