/*
 * Loads application settings from PropertiesConfig into public static fields: database driver and
 * credentials, SFTP proxy and mail settings, and one block of host, port, credentials, directory
 * and email recipients per partner. The fields stay null, or 0 for the int ports, until a
 * Constants instance is constructed, and each construction reassigns them, so code reading them
 * depends on one being created first. Port properties are parsed as integers; a failure stops
 * loading at that point, is reported through Hale and logged, and is not rethrown.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.config.PropertiesConfig;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
	
	/**
	 * Used only to log a loading failure.
	 */
	private static Logger LOG = LoggerFactory.getLogger(Constants.class);
	
	//Server Profile
	public static final String SERVER_PROFILE_PRODUCTION = "production";
	public static final String SERVER_PROFILE_TEST = "test";
	/**
	 * Read from the server.profile key, the only property whose key does not repeat the field
	 * name; nothing here checks it against the two constants above.
	 */
	public static String SERVER_PROFILE;
	
	//DB Connection Strings
	public static String MYSQL_DATABASE_DRIVER_CLASSNAME;
	
	/**
	 * The TITAN values are read as-is with no default, so an absent key leaves the field null.
	 */
	public static String TITAN_DATABASE_CONNECTION_URL;
	public static String TITAN_DATABASE_CONNECTION_USERNAME;
	public static String TITAN_DATABASE_CONNECTION_PASSWORD;

	//SFTP Settings
	public static String SFTP_CHANNEL;
	public static String SFTP_CONFIG_KEY;
	public static String SFTP_CONFIG_VALUE;
	public static String SFTP_PROXY_IP;
	/**
	 * Boxed Integer: stays null if loading fails before its parse, whereas the int ports further
	 * down stay 0.
	 */
	public static Integer SFTP_PROXY_PORT;
	public static String MAIL_SMTP_HOST_KEY;
	public static String MAIL_SMTP_HOST_VALUE;
	public static String MAIL_CAP;
	public static String MAIL_SENDER;
	public static String APP_SUPPORT_RECIPIENTS;
	public static String TEST_RECIPIENTS;
	
	//Esky Settings
	public static String ESKY_EMAIL_RECIPIENTS;
	public static String ESKY_HOST_IPADDRESS;
	public static Integer ESKY_HOST_PORT;
	public static String ESKY_HOST_USERNAME;
	public static String ESKY_HOST_PASSWORD;
	public static String ESKY_HOST_DIRECTORY;
	
	//EasyCar Settings
	public static String EASYCAR_EMAIL_RECIPIENTS;
	public static String EASYCAR_HOST_IPADDRESS;
	public static Integer EASYCAR_HOST_PORT;
	public static String EASYCAR_HOST_USERNAME;
	public static String EASYCAR_HOST_PASSWORD;
	public static String EASYCAR_HOST_DIRECTORY;
	
	//Pelikan Settings
	public static String PELIKAN_EMAIL_RECIPIENTS;
	public static String PELIKAN_HOST_IPADDRESS;
	public static Integer PELIKAN_HOST_PORT;
	public static String PELIKAN_HOST_USERNAME;
	public static String PELIKAN_HOST_PASSWORD;
	public static String PELIKAN_HOST_DIRECTORY;
	
	//TravelClub Settings
	public static String TRAVELCLUB_EMAIL_RECIPIENTS;
	public static String TRAVELCLUB_HOST_IPADDRESS;
	public static Integer TRAVELCLUB_HOST_PORT;
	public static String TRAVELCLUB_HOST_USERNAME;
	public static String TRAVELCLUB_HOST_PASSWORD;
	public static String TRAVELCLUB_HOST_DIRECTORY;
	
	//LifeMiles Settings
	public static String LIFEMILES_EMAIL_RECIPIENTS;
	public static String LIFEMILES_HOST_IPADDRESS;
	/**
	 * Primitive int, unlike the Integer ports above, so a port never reached by loading reads as 0
	 * rather than null.
	 */
	public static int LIFEMILES_HOST_PORT;
	public static String LIFEMILES_HOST_USERNAME;
	public static String LIFEMILES_HOST_PASSWORD;
	/**
	 * LifeMiles is the only partner with separate request and response directories; Qatar below
	 * has a request directory only.
	 */
	public static String LIFEMILES_REQUEST_DIRECTORY;
	public static String LIFEMILES_RESPONSE_DIRECTORY;
	
	//Qatar Settings
	public static String QATAR_EMAIL_RECIPIENTS;
	public static String QATAR_HOST_IPADDRESS;
	public static int QATAR_HOST_PORT;
	public static String QATAR_HOST_USERNAME;
	public static String QATAR_HOST_PASSWORD;
	public static String QATAR_REQUEST_DIRECTORY;
	
	/**
	 * Assigns the fields in declaration order inside one try block, so the first exception leaves
	 * every later field with its previous value.
	 */
	public Constants() {
		try {
			
			// All values come from this one Properties object; an exception while obtaining it
			// skips every assignment below.
			Properties PROP = new PropertiesConfig().getProperties();
			
			SERVER_PROFILE = PROP.getProperty("server.profile");
			
			//DB Connection Strings
			MYSQL_DATABASE_DRIVER_CLASSNAME  = PROP.getProperty("MYSQL_DATABASE_DRIVER_CLASSNAME");
			
			TITAN_DATABASE_CONNECTION_URL  = PROP.getProperty("TITAN_DATABASE_CONNECTION_URL");
			TITAN_DATABASE_CONNECTION_USERNAME  = PROP.getProperty("TITAN_DATABASE_CONNECTION_USERNAME");
			TITAN_DATABASE_CONNECTION_PASSWORD  = PROP.getProperty("TITAN_DATABASE_CONNECTION_PASSWORD");

			//SFTP Settings
			SFTP_CHANNEL = PROP.getProperty("SFTP_CHANNEL");
			SFTP_CONFIG_KEY = PROP.getProperty("SFTP_CONFIG_KEY");
			SFTP_CONFIG_VALUE = PROP.getProperty("SFTP_CONFIG_VALUE");
			SFTP_PROXY_IP = PROP.getProperty("SFTP_PROXY_IP");
			// First parse in the sequence: if SFTP_PROXY_PORT is missing, parseInt(null) throws
			// NumberFormatException and everything from MAIL_SMTP_HOST_KEY to
			// QATAR_REQUEST_DIRECTORY is left unassigned.
			SFTP_PROXY_PORT = Integer.parseInt(PROP.getProperty("SFTP_PROXY_PORT"));
			MAIL_SMTP_HOST_KEY = PROP.getProperty("MAIL_SMTP_HOST_KEY");
			MAIL_SMTP_HOST_VALUE = PROP.getProperty("MAIL_SMTP_HOST_VALUE");
			MAIL_CAP = PROP.getProperty("MAIL_CAP");
			MAIL_SENDER = PROP.getProperty("MAIL_SENDER");
			APP_SUPPORT_RECIPIENTS = PROP.getProperty("APP_SUPPORT_RECIPIENTS");
			TEST_RECIPIENTS = PROP.getProperty("TEST_RECIPIENTS");
			
			//Esky Settings
			ESKY_EMAIL_RECIPIENTS = PROP.getProperty("ESKY_EMAIL_RECIPIENTS");
			ESKY_HOST_IPADDRESS = PROP.getProperty("ESKY_HOST_IPADDRESS");
			// Each partner's port parse can likewise cut loading short; a non-numeric
			// ESKY_HOST_PORT leaves all EasyCar, Pelikan, TravelClub, LifeMiles and Qatar settings
			// unassigned.
			ESKY_HOST_PORT = Integer.parseInt(PROP.getProperty("ESKY_HOST_PORT"));
			ESKY_HOST_USERNAME = PROP.getProperty("ESKY_HOST_USERNAME");
			ESKY_HOST_PASSWORD = PROP.getProperty("ESKY_HOST_PASSWORD");
			ESKY_HOST_DIRECTORY = PROP.getProperty("ESKY_HOST_DIRECTORY");
			
			//EasyCar Settings
			EASYCAR_EMAIL_RECIPIENTS = PROP.getProperty("EASYCAR_EMAIL_RECIPIENTS");
			EASYCAR_HOST_IPADDRESS = PROP.getProperty("EASYCAR_HOST_IPADDRESS");
			EASYCAR_HOST_PORT = Integer.parseInt(PROP.getProperty("EASYCAR_HOST_PORT"));
			EASYCAR_HOST_USERNAME = PROP.getProperty("EASYCAR_HOST_USERNAME");
			EASYCAR_HOST_PASSWORD = PROP.getProperty("EASYCAR_HOST_PASSWORD");
			EASYCAR_HOST_DIRECTORY = PROP.getProperty("EASYCAR_HOST_DIRECTORY");
			
			//Pelikan Settings
			PELIKAN_EMAIL_RECIPIENTS = PROP.getProperty("PELIKAN_EMAIL_RECIPIENTS");
			PELIKAN_HOST_IPADDRESS = PROP.getProperty("PELIKAN_HOST_IPADDRESS");
			PELIKAN_HOST_PORT = Integer.parseInt(PROP.getProperty("PELIKAN_HOST_PORT"));
			PELIKAN_HOST_USERNAME = PROP.getProperty("PELIKAN_HOST_USERNAME");
			PELIKAN_HOST_PASSWORD = PROP.getProperty("PELIKAN_HOST_PASSWORD");
			PELIKAN_HOST_DIRECTORY = PROP.getProperty("PELIKAN_HOST_DIRECTORY");
			
			//Travel Club Settings
			TRAVELCLUB_EMAIL_RECIPIENTS = PROP.getProperty("TRAVELCLUB_EMAIL_RECIPIENTS");
			TRAVELCLUB_HOST_IPADDRESS = PROP.getProperty("TRAVELCLUB_HOST_IPADDRESS");
			TRAVELCLUB_HOST_PORT = Integer.parseInt(PROP.getProperty("TRAVELCLUB_HOST_PORT"));
			TRAVELCLUB_HOST_USERNAME = PROP.getProperty("TRAVELCLUB_HOST_USERNAME");
			TRAVELCLUB_HOST_PASSWORD = PROP.getProperty("TRAVELCLUB_HOST_PASSWORD");
			TRAVELCLUB_HOST_DIRECTORY = PROP.getProperty("TRAVELCLUB_HOST_DIRECTORY");
			
			//LifeMiles Settings
			LIFEMILES_EMAIL_RECIPIENTS = PROP.getProperty("LIFEMILES_EMAIL_RECIPIENTS");
			LIFEMILES_HOST_IPADDRESS = PROP.getProperty("LIFEMILES_HOST_IPADDRESS");
			LIFEMILES_HOST_PORT = Integer.parseInt(PROP.getProperty("LIFEMILES_HOST_PORT"));
			LIFEMILES_HOST_USERNAME = PROP.getProperty("LIFEMILES_HOST_USERNAME");
			LIFEMILES_HOST_PASSWORD = PROP.getProperty("LIFEMILES_HOST_PASSWORD");
			LIFEMILES_REQUEST_DIRECTORY = PROP.getProperty("LIFEMILES_REQUEST_DIRECTORY");
			LIFEMILES_RESPONSE_DIRECTORY = PROP.getProperty("LIFEMILES_RESPONSE_DIRECTORY");
			
			//Qatar Settings
			QATAR_EMAIL_RECIPIENTS = PROP.getProperty("QATAR_EMAIL_RECIPIENTS");
			QATAR_HOST_IPADDRESS = PROP.getProperty("QATAR_HOST_IPADDRESS");
			// Last parse: a bad QATAR_HOST_PORT leaves only QATAR_HOST_USERNAME,
			// QATAR_HOST_PASSWORD and QATAR_REQUEST_DIRECTORY unassigned.
			QATAR_HOST_PORT = Integer.parseInt(PROP.getProperty("QATAR_HOST_PORT"));
			QATAR_HOST_USERNAME = PROP.getProperty("QATAR_HOST_USERNAME");
			QATAR_HOST_PASSWORD = PROP.getProperty("QATAR_HOST_PASSWORD");
			QATAR_REQUEST_DIRECTORY = PROP.getProperty("QATAR_REQUEST_DIRECTORY");
			
		}catch (Exception e) {
			// The failure is reported and logged but swallowed, so the constructor returns
			// normally with whatever fields were assigned before the exception.
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "Constants()", e);
			LOG.error("{}", e.toString());
		}		
	}

}
