/*
 * Builds the "pelikan" report and delivers it by FTP and by email. Construction does all the work:
 * any arguments go to initialize, then the inherited runReport receives three booking types.
 * getReportData binds currency, client name and date range into the query chosen for a booking
 * type, then turns the rows into text with getData. ftpFile hands the files to FTPManager and
 * sendMail hands them to EmailSender. Each method reports failures through Hale and logs them, but
 * only getReportData rethrows; the other two return an empty map or false.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelikanReport extends FTPReport {
	private static Logger LOG = LoggerFactory.getLogger(PelikanReport.class);
	
	/**
	 * The whole report runs inside the constructor, so creating the object is enough.
	 */
	public static void main(String[] args){
		new PelikanReport(args);
	}
	
	public PelikanReport(String[] args){
		startReport(args);
	}
	
	/**
	 * Passes null, so initialize is skipped and the run uses whatever state the object already
	 * has.
	 */
	public PelikanReport(){
		startReport(null);
	}
	
	private void startReport(String[] args){
		LOG.info("Start PelikanReport");
		if(args != null)initialize(args);
		// Unlike TravelClubReport, this report also requests CANCELLED bookings.
		runReport(BookingType.COMPLETED, BookingType.BOOKED, BookingType.CANCELLED);
		LOG.info("End PelikanReport");
	}

	@Override
	protected String getName() {
		return "pelikan";
	}
	
	@Override
	protected String getReportData(Calendar from, Calendar to, BookingType bookingType) throws ConnectionException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dataStr = "";
		
		try {
			// The finally block closes the connection, statement and result set on every path,
			// including when the query fails.
			con = TitanConnectionManager.getConnection();
			
			LOG.debug("Connection object : {}", con);

			stmt = con.prepareStatement(getEasyCarPelikanReportQuery(bookingType));

			// Placeholder order must match the query text: 1 to 14 take the currency, 15 the
			// client name, and 16 and 17 the from and to dates formatted with SDF.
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
			stmt.setString(16, SDF.format(from.getTime()));
			stmt.setString(17, SDF.format(to.getTime()));
			
			// For a booked type the query carries a second block of placeholders with the same
			// layout, so 18 to 31 take the currency, 32 the name, and 33 and 34 the dates. Editing
			// either block of the query means shifting these indexes.
			if(bookingType.isBooked()){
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
									
			LOG.debug("Query : {}", stmt.toString());
			
			rs = stmt.executeQuery();
			
			dataStr = getData(rs);
			
		}catch (Exception e) {		
			// Any failure is reported and logged, then rethrown so that no file is written for it.
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getReportData", e);
			LOG.error("{}", e.toString());
			// Only the message is carried into ConnectionException; the full exception has already
			// gone to Hale and to the log.
			throw new ConnectionException(e.getMessage());
		}finally{
			TitanConnectionManager.close(con, stmt, rs);
			LOG.debug("Closed connection, statement and resultset");
		}
		
		return dataStr;
	}

	@Override
	protected HashMap<File, Boolean> ftpFile(ArrayList<File> files) {
		// Starts empty, so a transfer that throws returns an empty map rather than null.
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		try{
			transferred  = FTPManager.transfer(files, PELIKAN_HOST_IPADDRESS, PELIKAN_HOST_PORT, PELIKAN_HOST_USERNAME, 
					PELIKAN_HOST_PASSWORD, PELIKAN_HOST_DIRECTORY);
			
			for(File file : transferred.keySet()){
				LOG.info("{} transferred? {}", file.getName(), transferred.get(file));
			}
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "ftpFile", e);
			LOG.error("Could not transfer file to IPAddress-{}, Port-{}", 
					PELIKAN_HOST_IPADDRESS, PELIKAN_HOST_PORT);
			LOG.error("{}", e.toString());
		}
		
		return transferred;
	}

	@Override
	protected boolean sendMail(ArrayList<File> attachments) {
		// Stays false if EmailSender throws, because the error is reported instead of propagated.
		boolean sent = false;
		
		try {
			// The support and Pelikan recipient lists are joined with a comma into one address
			// string.
			sent = EmailSender.send(APP_SUPPORT_RECIPIENTS + "," + PELIKAN_EMAIL_RECIPIENTS, "Pelican FTP successful", 
					"The Pelican FTP was successfully generated and sent.", attachments);
			
			LOG.info("Email sent? {}", sent);
		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "sendMail", e);
			LOG.error("Email could not be sent: {}", e.toString());
		}
		
		return sent;
	}
	
}
