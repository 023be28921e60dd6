/*
 * Builds the EasyCar supplier report: the constructor runs the inherited report cycle at once, and
 * for each day window and booking type getReportData runs one query in the currency chosen by
 * initialize, GBP by default. The query comes from getEasyCarPelikanReportQuery, which
 * PelicanReport binds the same way except for the name literal. In production the written files go
 * to the EasyCar host by plain FTP, and a mail with them attached goes to app support and the
 * EasyCar recipients.
 */
package com.solverix.ftpreports;

import com.solverix.ftpreports.enums.BookingType;
import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.ftpreports.util.FTPManager;
import com.solverix.ftpreports.util.TitanConnectionManager;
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
 * EasyCar report, sent over FTP.
 */
public class EasyCarReport extends FTPReport
{
	private static Logger LOG = LoggerFactory.getLogger(EasyCarReport.class);
	
	/**
	 * Constructing the report does all the work; args are the optional currency, then the from and
	 * to dates.
	 */
	public static void main(String[] args)
	{
		new EasyCarReport(args);
	}
	
	public EasyCarReport(String[] args)
	{
		startReport(args);
	}
	
	/**
	 * Skips initialize, leaving GBP and one day ending at construction time.
	 */
	public EasyCarReport()
	{
		startReport(null);
	}
	
	private void startReport(String[] args)
	{
		LOG.info("Start EasyCarReport");
		if(args != null)
			initialize(args);	
		
		// One file per booking type per day window, written in this order.
		runReport(BookingType.COMPLETED, BookingType.BOOKED, BookingType.CANCELLED);
		
		LOG.info("End EasyCarReport");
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
			stmt = con.prepareStatement(getEasyCarPelikanReportQuery(bookingType));
			// Parameters 1 to 14 all take the same currency code.
			stmt.setString(1, currency);
			stmt.setString(2, currency);
			stmt.setString(3, currency);
			stmt.setString(4, currency);
			stmt.setString(5, currency);
			stmt.setString(6, currency);
			stmt.setString(7, currency);
			stmt.setString(8, currency);
			stmt.setString(9, currency);
			stmt.setString(10, currency);
			stmt.setString(11, currency);
			stmt.setString(12, currency);
			stmt.setString(13, currency);
			stmt.setString(14, currency);
			// Parameter 15 names the report in the shared query; PelicanReport binds its own name
			// here.
			stmt.setString(15, "EasyCar");
			// Dates are bound as yyyy-MM-dd strings, so only the calendar day of each bound
			// counts.
			stmt.setString(16, SDF.format(from.getTime()));
			stmt.setString(17, SDF.format(to.getTime()));
			
			// The booked variant carries a second block of the same seventeen values at 18 to 34;
			// the other types bind only 1 to 17, so the two query variants must keep seventeen and
			// thirty-four placeholders.
			if(bookingType.isBooked())
			{
				stmt.setString(18, currency);
				stmt.setString(19, currency);
				stmt.setString(20, currency);
				stmt.setString(21, currency);
				stmt.setString(22, currency);
				stmt.setString(23, currency);
				stmt.setString(24, currency);
				stmt.setString(25, currency);
				stmt.setString(26, currency);
				stmt.setString(27, currency);
				stmt.setString(28, currency);
				stmt.setString(29, currency);
				stmt.setString(30, currency);
				stmt.setString(31, currency);
				stmt.setString(32, "EasyCar");
				stmt.setString(33, SDF.format(from.getTime()));
				stmt.setString(34, SDF.format(to.getTime()));
			}
			
			LOG.debug("Query : {}" , stmt.toString());
			rs = stmt.executeQuery();
			
			// The whole CSV, header line included, becomes the file body.
			dataStr = getData(rs);
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getReportData", e);
			LOG.error("{}",e.toString());
			// The caller gets only the message; createReport then skips the remaining booking
			// types for this window.
			throw new ConnectionException(e.getMessage());
		}
		finally
		{
			TitanConnectionManager.close(con, stmt, rs);
			LOG.debug("Closed connection, statement and resultset");
		}
		
		return dataStr;
	}
	
	@Override
	protected String getName()
	{
		return "easyCar";
	}

	@Override
	protected HashMap<File, Boolean> ftpFile(ArrayList<File> files)
	{
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		try
		{
			// Plain FTP without a proxy, unlike the eSKY transfer.
			transferred = FTPManager.transfer(files, 
					EASYCAR_HOST_IPADDRESS, 
					EASYCAR_HOST_PORT, 
					EASYCAR_HOST_USERNAME, 
					EASYCAR_HOST_PASSWORD, 
					EASYCAR_HOST_DIRECTORY);
			
			// Print useful information
			Iterator<File> it = transferred.keySet().iterator();
			// Logs one line per file in the returned map.
			while(it.hasNext())
			{
				File file = it.next();
				LOG.info("{} transferred? {}", file.getName(), transferred.get(file));
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "ftpFile", e);
			LOG.error("Could not transfer file to IPAddress-{}, Port-{}", EASYCAR_HOST_IPADDRESS, EASYCAR_HOST_PORT);
			LOG.error("{}",e.toString());
		}
			
		// Empty map, not null, when the transfer throws.
		return transferred;
	}

	@Override
	protected boolean sendMail(ArrayList<File> attachments)
	{
		boolean sent = false;
		
		try
		{
			// Sent after ftpFile whatever it returned; the two recipient lists are joined into one
			// comma-separated string.
			sent = EmailSender.send(APP_SUPPORT_RECIPIENTS+","+EASYCAR_EMAIL_RECIPIENTS, 
					"EasyCar FTP successful", 
					"The EasyCar FTP was successfully generated and sent.", 
					attachments);
			LOG.info("Email sent? {}", sent);
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "sendMail", e);
			LOG.error("Email could not be sent: {}", e.toString());
		}
		
		// False when EmailSender reports failure or throws.
		return sent;
	}
}
