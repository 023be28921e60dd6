/*
 * Builds the Pelikan Travel supplier report: the constructor runs the inherited report cycle at
 * once, and for each day window and booking type getReportData runs one query in the currency
 * chosen by initialize, GBP by default, binding "Pelikan Travel" as the report name. It shares
 * getEasyCarPelikanReportQuery and its binding pattern with EasyCarReport. In production the
 * written files go to the Pelikan host by plain FTP, and a mail with them attached follows.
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
 * Pelican report, sent over FTP.
 */
public class PelicanReport extends FTPReport 
{
	private static Logger LOG = LoggerFactory.getLogger(PelicanReport.class);
	
	/**
	 * main only constructs the report; the constructor does the whole run.
	 */
	public static void main(String[] args)
	{
		new PelicanReport(args);
	}
	
	public PelicanReport(String[] args)
	{
		startReport(args);
	}
	
	/**
	 * Without args the defaults stand: GBP and one day ending at construction time.
	 */
	public PelicanReport()
	{
		startReport(null);
	}
	
	private void startReport(String[] args)
	{
		LOG.info("Start PelicanReport");
		if(args != null)
			initialize(args);	
		
		// Three files per day window, one per booking type, in this order.
		runReport(BookingType.COMPLETED, BookingType.BOOKED, BookingType.CANCELLED);
		
		LOG.info("End PelicanReport");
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
			// Same query and placeholder layout as EasyCarReport; only the name bound at
			// parameters 15 and 32 differs.
			stmt = con.prepareStatement(getEasyCarPelikanReportQuery(bookingType));
			// Parameters 1 to 14 all take the currency set by initialize.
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
			stmt.setString(15, "Pelikan Travel");
			// From and to are bound as yyyy-MM-dd, so times of day are dropped.
			stmt.setString(16, SDF.format(from.getTime()));
			stmt.setString(17, SDF.format(to.getTime()));
			
			// The booked query holds a second copy of the seventeen values at 18 to 34; the other
			// booking types bind only the first seventeen.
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
				stmt.setString(32, "Pelikan Travel");
				stmt.setString(33, SDF.format(from.getTime()));
				stmt.setString(34, SDF.format(to.getTime()));
			}
			
			LOG.debug("Query : {}" , stmt.toString());
			rs = stmt.executeQuery();
			
			// getData's CSV, header included, is returned as the file body.
			dataStr = getData(rs);
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getReportData", e);
			LOG.error("{}",e.toString());
			// createReport catches this and skips the remaining booking types for the window.
			throw new ConnectionException(e.getMessage());
		}
		finally
		{
			TitanConnectionManager.close(con, stmt, rs);
			LOG.debug("Closed connection, statement and resultset");
		}
		
		return dataStr;
	}
	
	/**
	 * File name format : pelican_<from>_cur_<currency>_generic_<type>_report_<to>.csv
	 */
	protected String generateFileName(Calendar from, Calendar to, String type)
	{
		StringBuilder filename=new StringBuilder();
		
		try
		{
			filename.append("pelican_");
			filename.append(SDF.format(from.getTime()));
			filename.append("_cur_");
			filename.append(currency);
			filename.append("_generic_");
			filename.append(type);
			filename.append("_report_");
			filename.append(SDF.format(to.getTime()));
			filename.append(".csv");
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "generateFileName", e);
			LOG.error("{}",e.toString());
		}
		
		return filename.toString();
	}

	@Override
	protected HashMap<File, Boolean> ftpFile(ArrayList<File> files)
	{
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		try
		{
			// Plain FTP to the Pelikan host without a proxy.
			transferred = FTPManager.transfer(files, 
					PELIKAN_HOST_IPADDRESS, 
					PELIKAN_HOST_PORT, 
					PELIKAN_HOST_USERNAME, 
					PELIKAN_HOST_PASSWORD, 
					PELIKAN_HOST_DIRECTORY);
			
			// Print useful information
			Iterator<File> it = transferred.keySet().iterator();
			// One log line per entry in the map FTPManager returned.
			while(it.hasNext())
			{
				File file = it.next();
				LOG.info("{} transferred? {}", file.getName(), transferred.get(file));
			}
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "ftpFile", e);
			LOG.error("Could not transfer file to IPAddress-{}, Port-{}", PELIKAN_HOST_IPADDRESS, PELIKAN_HOST_PORT);
			LOG.error("{}",e.toString());
		}
			
		// The empty map from above is returned when the transfer throws.
		return transferred;
	}

	@Override
	protected boolean sendMail(ArrayList<File> attachments)
	{
		boolean sent = false;
		
		try
		{
			// The mail goes to app support and the Pelikan recipients whatever the transfer
			// result.
			sent = EmailSender.send(APP_SUPPORT_RECIPIENTS+","+PELIKAN_EMAIL_RECIPIENTS, 
					"Pelican FTP successful", 
					"The Pelican FTP was successfully generated and sent.", 
					attachments);
			LOG.info("Email sent? {}", sent);
		}
		catch(Exception e)
		{
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "sendMail", e);
			LOG.error("Email could not be sent: {}", e.toString());
		}
		
		// False when sending fails or throws; runReport does not read this value.
		return sent;
	}

	/**
	 * Passed by createReport to FTPFile.generateFileName as the report part of each file name.
	 */
	@Override
	protected String getName()
	{
		return "pelican";
	}
}
