/*
 * Sends plain-text mail with optional file attachments over SMTP. The String overload splits a
 * comma-separated recipient list into addresses and delegates to the array overload, which builds
 * a multipart message whose first part is the body text and each further part one attached file.
 * Any failure is reported through Hale and rethrown as EmailException, so a normal return always
 * yields true.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.exceptions.EmailException;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender extends UtilityManager {
	
	/**
	 * Delegates with an empty attachment list, so the message still has its single text part.
	 */
	public static boolean send(String emailRecipients, String subject, String messageBody) throws EmailException{
		return send(emailRecipients,subject,messageBody,new ArrayList<File>());
	}
	
	public static boolean send(String emailRecipients, String subject, String messageBody,List<File> attachments) throws EmailException{
		boolean sent = false;
		try{
			ArrayList<InternetAddress> emailAddresses = new ArrayList<InternetAddress>();
			// StringTokenizer skips empty tokens, so "first,,second" yields two addresses and an
			// empty string yields none; tokens are passed on without trimming.
			StringTokenizer st = new StringTokenizer(emailRecipients, ",");
			while(st.hasMoreTokens()){
				emailAddresses.add(new InternetAddress(st.nextToken()));
			}
			
			InternetAddress[] internetAddresses = new InternetAddress[0];
			internetAddresses = emailAddresses.toArray(internetAddresses);
			
			sent = send(internetAddresses, subject, messageBody,attachments);	
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "EmailSender", "send", e);
			throw new EmailException(e.getMessage());
		}
		return sent;
	}

	public static boolean send(InternetAddress[] emailRecipients, String subject, String messageBody,List<File> attachments) throws EmailException{
		boolean sent = false;
		try {
			Properties props = System.getProperties();
			// System.getProperties returns the JVM-wide properties, so this put changes them for
			// the whole process, not just this session.
			props.put(MAIL_SMTP_HOST_KEY, MAIL_SMTP_HOST_VALUE);
			Session session = Session.getInstance(props, null);
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			// Adds the MAIL_CAP entry to the shared default command map on every call.
			mc.addMailcap(MAIL_CAP);
			Multipart multipart = new MimeMultipart();
			BodyPart messageBodyPart = new MimeBodyPart();
			
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(MAIL_SENDER));
			message.setRecipients(Message.RecipientType.TO, emailRecipients);
			message.setSubject(subject);
			messageBodyPart.setText(messageBody);
			multipart.addBodyPart(messageBodyPart);
			
			// A null list is treated like an empty one; each file becomes its own part named after
			// the file's base name.
			if (attachments != null) {
				for (File attachment : attachments) {
					messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
					messageBodyPart.setFileName(attachment.getName());
					multipart.addBodyPart(messageBodyPart);					
				}
			}
			
			message.setContent(multipart);
			
			Transport.send(message);
			sent = true;
		}catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "EmailSender", "send", e);
			throw new EmailException(e.getMessage());
		}
		return sent;
	}
	
}
