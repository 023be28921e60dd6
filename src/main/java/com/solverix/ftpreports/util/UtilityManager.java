package com.solverix.ftpreports.util;

import com.solverix.ftpreports.exceptions.ResourceReleaseException;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.Closeable;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared static helpers that report every failure through Hale before rethrowing it.
 */
public class UtilityManager extends Constants {

	public UtilityManager(){}

/*****************************************************************************/
	
	/**
	 * Closes the Closeable object 
	 * 
	 * @param c
	 * @throws ResourceReleaseException 
	 */
	public static void close(Closeable c) throws ResourceReleaseException{

		try {

			// A null argument is accepted and does nothing, so callers can pass a stream that was
			// never opened.
			if(c != null)
				c.close();
			
		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "UtilityManager", "close", e);
			throw new ResourceReleaseException(e.getMessage());
		}

	}
/*****************************************************************************/
	/**
	 * Applies valid date rules around the provided date string
	 * 
	 * @param date
	 * @param SDF
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean validDate(String date, SimpleDateFormat SDF) throws Exception{

		try {

			// Null or blank input returns false, while text that does not parse throws. Callers
			// have to handle both outcomes.
			if(date != null && date.trim().length()>0){
				// Strict mode rejects impossible dates, for example 31/02 under a dd/MM pattern,
				// instead of rolling them over. This changes the formatter the caller passed in.
				SDF.setLenient(false);
				SDF.parse(date);
			}else{
				return false;
			}

		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "UtilityManager", "validDate", e);
			throw new Exception(e);
		}

		return true;
	}
/*****************************************************************************/
	/**
	 * Normalise the date to the start of the day
	 * 
	 * @param date
	 * @return String
	 * @throws Exception
	 */
	public static String roundAsStartDate(String date) throws Exception{

		try {

			// Null or blank input is returned unchanged. Otherwise only the text before the first
			// space is kept, for example "2020-01-05 14:30" becomes "2020-01-05 00:00:00".
			if(date != null && date.trim().length()>0){
				if(date.contains(" "))
					date = date.split(" ")[0];

				date = date.trim();
				date = date+" 00:00:00";
			}

		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "UtilityManager", "roundAsStartDate", e);
			throw new Exception(e);
		}

		return date;
	}
/*****************************************************************************/
	/**
	 * Normalise the date to the end of the day
	 * 
	 * @param date
	 * @return String
	 * @throws Exception
	 */
	public static String roundAsEndDate(String date) throws Exception{

		try {

			// Same rules as roundAsStartDate but with the day's last second, so "2020-01-05"
			// becomes "2020-01-05 23:59:59".
			if(date != null && date.trim().length()>0){
				if(date.contains(" "))
					date = date.split(" ")[0];

				date = date.trim();
				date = date+" 23:59:59";
			}

		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "UtilityManager", "roundAsEndDate", e);
			throw new Exception(e);
		}

		return date;
	}
/*****************************************************************************/
	/**
	 * Format the data to be usable within a report
	 * 
	 * @param text
	 * @return String
	 * @throws Exception
	 */
	public static String formatReportData(String text) throws Exception{

		try{

			if(text!=null){
				//Strip the Accents from the message body
				text = StringUtils.stripAccents(text);

				//Remove commas from numeric fields, replace them with spaces in text fields
				if(StringUtils.isNumeric(text.replaceAll(",", ""))){
					text = text.replaceAll(",", "");
				}else{
					text = text.replaceAll(",", " ");
				}
			}
			
		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, "UtilityManager", "formatReportData", e);
			throw new Exception(e);
		}
		
		return text;
	}
/*****************************************************************************/
}
