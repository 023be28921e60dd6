/*
 * Drives a dated report job: initialize may override currency and dates from command-line args,
 * runReport splits the range into one-day windows, and createReport writes one UTF-8 CSV file per
 * booking type per window from the subclass's getReportData. In production the collected files
 * then go to the subclass's ftpFile and afterwards to sendMail. The shared state is currency,
 * fromDate and toDate, and runReport advances fromDate in place. getData turns a JDBC result set
 * into CSV text for subclasses. Errors are reported through Hale and logged at each stage; only
 * some methods rethrow them.
 */
package com.solverix.ftpreports;

import com.solverix.ftpreports.enums.BookingType;
import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.exceptions.FileWriteException;
import com.solverix.ftpreports.exceptions.ResourceReleaseException;
import com.solverix.ftpreports.util.FTPFile;
import com.solverix.ftpreports.util.QueryBuilder;
import com.solverix.ftpreports.util.UtilityManager;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for FTP supplier reports extending QueryBuilder. Subclasses supply
 * the report name, the report data, the file transfer and the notification mail.
 */
public abstract class FTPReport extends QueryBuilder
{
	private static Logger LOG = LoggerFactory.getLogger(FTPReport.class);
	
	/**
	 * Used by subclasses that bind a single currency; initialize replaces it only with GBP or EUR.
	 */
	protected String currency="GBP";
	/**
	 * toDate is cloned from fromDate, so by default both hold the same instant and runReport
	 * covers one day ending now.
	 */
	protected Calendar fromDate = Calendar.getInstance();
	protected Calendar toDate = (Calendar) fromDate.clone();
	/**
	 * Per-instance and date-only, so bound dates and file names carry no time of day.
	 */
	protected final SimpleDateFormat  SDF=new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Expects args as currency, from date, to date; with two or more args both dates are read, and
	 * they are applied only if validDate accepts each against SDF.
	 */
	protected void initialize(String[] args)
	{
		try
		{
			LOG.info("Server : {}", SERVER_PROFILE);

			// Any other first value, such as "USD", leaves the currency unchanged without error.
			if(args.length > 0)
				if(args[0].equals("GBP") || args[0].equals("EUR"))
					this.currency = args[0];
			if(args.length > 1)
				if(validDate(args[1], SDF) && validDate(args[2], SDF))
				{
					// Parsing yields midnight of each day, which runReport uses to step through
					// whole-day windows.
					fromDate.setTime(SDF.parse(args[1]));
					toDate.setTime(SDF.parse(args[2]));
				}

			LOG.debug("Currency: {}", currency);		
		}
		catch(Exception e)
		{
			// Failures are reported and logged but not rethrown, so the report still runs with
			// whatever values were set before the failure.
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "initialise", e);
			LOG.error("{}",e.toString());
		}
	}
	
	/**
	 * Replaces any existing file at fileName; failures are reported through Hale and rethrown as
	 * FileWriteException carrying only the message.
	 */
	protected void writeFile(String fileName, String fileData) throws ResourceReleaseException, FileWriteException
	{
	    Writer out = null;
	    
	    try
	    {    
	          out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName)),"UTF8"));
	          // Writes a byte order mark before the data.
	          out.append('\ufeff');
	          out.append(fileData);
	    }
	    catch (Exception e)
	    {
	    	new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "writeFile", e);
	    	throw new FileWriteException(e.getMessage());
	    }
	    finally
	    {
	    	// Runs on success and failure, so the writer is handed to UtilityManager.close either
	    	// way.
	    	UtilityManager.close(out);
	    }
	}
	
	/**
	 * Builds CSV text from the result set: a line of column labels, then one line per row.
	 */
	protected String getData(ResultSet rs) throws Exception
	{
		
		ResultSetMetaData rsmd;
		StringBuilder dataStr=new StringBuilder();
		
		try
		{
			rsmd = rs.getMetaData();
			
			for(int i = 1; i <= rsmd.getColumnCount(); i++)
			{
				dataStr.append(rsmd.getColumnLabel(i));
				// Every field, including the last, is followed by a comma: columns A and B give
				// "A,B,\n".
				dataStr.append(',');
			}
			
			dataStr.append('\n');
			
			// With no rows the result is the header line alone.
			while(rs.next())
			{
				for(int i = 1; i <= rsmd.getColumnCount(); i++)
				{
					// Each value passes through UtilityManager.formatReportData before its comma
					// is added.
					dataStr.append(UtilityManager.formatReportData(rs.getString(i)));
					dataStr.append(',');
				}
				dataStr.append('\n');
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getData", e);
			// Reported here and rethrown unchanged, so the subclass's catch reports it again.
			throw e;
		}
		
		return dataStr.toString();
	}
	
	/**
	 * Moves fromDate in place, so afterwards the fields no longer hold the original range.
	 */
	protected void runReport(BookingType... bookingTypes)
	{
		ArrayList<File> attachments = new ArrayList<File>();
		
		try
		{
			// Example: from day D1 to day D3 gives windows (D0,D1), (D1,D2) and (D2,D3), three in
			// all; by default from and to are both now, giving the single window yesterday to now;
			// a from date after the to date gives no window and writes nothing.
			Calendar repToDate = (Calendar) fromDate.clone();
			fromDate.add(Calendar.DATE, -1);

			while(fromDate.before(toDate))
			{
				attachments.addAll(createReport(fromDate, repToDate, bookingTypes));

				fromDate.add(Calendar.DATE, 1);
				repToDate.add(Calendar.DATE, 1);
			}

			// Files are written in every profile, but transfer and mail happen only when
			// SERVER_PROFILE matches the production value, ignoring case.
			if(SERVER_PROFILE.equalsIgnoreCase(SERVER_PROFILE_PRODUCTION))
			{
				ftpFile(attachments);
				// Runs after ftpFile regardless of the map it returned.
				sendMail(attachments);
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "runReport", e);
			LOG.error("{}", e.toString());
		}
	}
	
	/**
	 * Returns the files written so far: if one booking type fails, the remaining types for this
	 * window are skipped but earlier files are kept.
	 */
	protected ArrayList<File> createReport(Calendar from, Calendar to, BookingType... bookingTypes)
	{
		ArrayList<File> files=new ArrayList<File>();
		
		try
		{
			for(BookingType bookingType : bookingTypes)
			{
				FTPFile ftpFile=new FTPFile();
				// FTPFile builds the name from the window, the booking type's name and the
				// subclass's getName value.
				String filename=ftpFile.generateFileName(from, to, bookingType.getName(), getName());
				LOG.debug("File name for {}: {}", bookingType.getName(), filename);
				writeFile(filename, getReportData(from, to, bookingType));
				LOG.info("{} write complete", filename);
				files.add(new File(filename));
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "createReport", e);
			LOG.error("{}", e.toString());
		}
		
		return files;
	}
	
	// Abstract methods to be implemented by subclasses 
	
	protected abstract String getName();
	
	/**
	 * Called once per booking type per window and evaluated before writeFile, so a thrown
	 * ConnectionException leaves no file for that type.
	 */
	protected abstract String getReportData(Calendar from, Calendar to, BookingType bookingType) throws ConnectionException;
	
	/**
	 * Receives every file from all windows in one call, and only in production.
	 */
	protected abstract HashMap<File, Boolean> ftpFile(ArrayList<File> files);
	
	/**
	 * Called right after ftpFile with the same list.
	 */
	protected abstract boolean sendMail(ArrayList<File> attachments);
}
