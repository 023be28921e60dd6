/*
 * Builds the eSKY supplier report: the constructor runs the inherited report cycle at once, and
 * for each day window and booking type getReportData queries the database once per eSkyCurrencies
 * value, joining the CSV pieces into one body under a single header line. The currency field set
 * by initialize is not used here; each query takes its currency code and description from the enum
 * value. In production the written files are sent by SFTP through an HTTP proxy, and then a mail
 * with the files attached goes to app support and the eSKY recipients.
 */
package com.solverix.ftpreports;

import com.jcraft.jsch.ProxyHTTP;
import com.solverix.ftpreports.enums.BookingType;
import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.ftpreports.util.SFTPManager;
import com.solverix.ftpreports.util.TitanConnectionManager;
import com.solverix.ftpreports.util.eSkyCurrencies;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * eSKY report: one query per eSKY currency, sent over SFTP through the HTTP proxy.
 */
public class ESKYReport extends FTPReport
{
	private static Logger LOG = LoggerFactory.getLogger(ESKYReport.class);

	/**
	 * Constructing the report does all the work, so main only creates it; args go on to
	 * initialize.
	 */
	public static void main(String[] args)
	{
		new ESKYReport(args);
	}
	
	public ESKYReport(String[] args)
	{
		startReport(args);
	}
	
	/**
	 * Skips initialize, so the run covers the single default window of one day ending at
	 * construction time.
	 */
	public ESKYReport()
	{
		startReport(null);
	}
	
	private void startReport(String[] args)
	{
		LOG.info("Start ESKYReport");
		if(args != null)
			initialize(args);	
		
		// Each day window produces one file per booking type, in this order, so a default run
		// writes three files.
		runReport(BookingType.COMPLETED, BookingType.BOOKED, BookingType.CANCELLED);
		
		LOG.info("End ESKYReport");
	}
	
	@Override
	protected String getReportData(Calendar from, Calendar to, BookingType bookingType) throws ConnectionException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dataStr = "";
		
		try
		{
			con=TitanConnectionManager.getConnection();
			LOG.debug("Connection object : {}" , con);
			int itrcount = 0;
			
			// itrcount counts passes, not non-empty results, so only the first enum value's header
			// survives, even if that currency returns no rows.
			for (eSkyCurrencies eskyC : eSkyCurrencies.values()) {
				String curr = eskyC.getCurrency();
				// The statement is prepared again for every currency: the first fourteen
				// parameters take the currency code, the fifteenth its description and the last
				// two the window's dates as yyyy-MM-dd.
				stmt = con.prepareStatement(getESKYReportQuery(bookingType));
				stmt.setString(1, curr);
				stmt.setString(2, curr);
				stmt.setString(3, curr);
				stmt.setString(4, curr);
				stmt.setString(5, curr);
				stmt.setString(6, curr);
				stmt.setString(7, curr);
				stmt.setString(8, curr);
				stmt.setString(9, curr);
				stmt.setString(10, curr);
				stmt.setString(11, curr);
				stmt.setString(12, curr);
				stmt.setString(13, curr);
				stmt.setString(14, curr);
				stmt.setString(15, eskyC.getDescription());
				stmt.setString(16, SDF.format(from.getTime()));
				stmt.setString(17, SDF.format(to.getTime()));
				
				LOG.debug("Query : {}" , stmt.toString());
				rs = stmt.executeQuery();
				
				String resultSet = getData(rs);
				// Closed before the next currency's query replaces them.
				TitanConnectionManager.close(null, stmt, rs);
				// Only the first currency keeps the header line
				if (itrcount != 0) {
					// Example: a later currency returning "h,\nr2,\n" becomes "r2,"; one with no
					// rows returns "h,\n" and becomes an empty string, which the length check
					// drops.
					resultSet = resultSet.substring(resultSet.indexOf("\n") + 1).trim();
				}
				itrcount++;
				// Each kept piece is placed after a line break, so the returned text begins with
				// one.
				if (resultSet.length() > 0) {
					dataStr = dataStr + "\n" + resultSet;
				}
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getReportData", e);
			LOG.error("{}",e.toString());
			// Any failure, including a SQL error on a single currency, abandons the whole text;
			// the caller gets a ConnectionException carrying only the message.
			throw new ConnectionException(e.getMessage());
		}
		finally
		{
			// Runs on success and failure; stmt and rs here are whatever the last pass of the loop
			// left.
			TitanConnectionManager.close(con, stmt, rs);
			LOG.debug("Closed connection, statement and resultset");
		}
		
		return dataStr;
	}

	@Override
	protected String getName() {
		return "eSKY";
	}

	@Override
	protected HashMap<File, Boolean> ftpFile(ArrayList<File> files)
	{
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		try
		{
			// The SFTP connection goes through the HTTP proxy.
			transferred = SFTPManager.transfer(files, 
					ESKY_HOST_IPADDRESS, 
					ESKY_HOST_PORT, 
					ESKY_HOST_USERNAME, 
					ESKY_HOST_PASSWORD, 
					ESKY_HOST_DIRECTORY, 
					new ProxyHTTP(SFTP_PROXY_IP, SFTP_PROXY_PORT));
			
			// Print useful information
			Iterator<File> it = transferred.keySet().iterator();
			// Logs one line per file in the map SFTPManager returned.
			while(it.hasNext())
			{
				File file = it.next();
				LOG.info("{} transferred? {}", file.getName(), transferred.get(file));
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "ftpFile", e);
			LOG.error("Could not transfer file to IPAddress-{}, Port-{}", ESKY_HOST_IPADDRESS, ESKY_HOST_PORT);
			LOG.error("{}",e.toString());
		}
			
		// If the transfer throws, this is still the empty map created above, so callers get no
		// entries rather than null.
		return transferred;
	}

	@Override
	protected boolean sendMail(ArrayList<File> attachments)
	{
		boolean sent = false;
		
		try
		{
			// Both recipient lists are joined into one comma-separated string; runReport calls
			// this after ftpFile without checking its result.
			sent = EmailSender.send(APP_SUPPORT_RECIPIENTS+","+ESKY_EMAIL_RECIPIENTS, 
					"ESKY FTP successful", 
					"The ESKY FTP was successfully generated and sent.", 
					attachments);
			LOG.info("Email sent? {}", sent);
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "sendMail", e);
			LOG.error("Email could not be sent: {}", e.toString());
		}
		
		// False when EmailSender reports the mail unsent or throws.
		return sent;
	}
}
