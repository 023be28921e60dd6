/*
 * Builds the "travelClub" report and delivers it by SFTP through an HTTP proxy, then by email.
 * Construction runs it: any arguments go to initialize, then the inherited runReport receives the
 * COMPLETED and BOOKED types. getReportData binds eighteen parameters into the query chosen for
 * the booking type and converts the rows with getData. ftpFile passes the files to SFTPManager and
 * sendMail passes them to EmailSender. Failures go to Hale and to the log; only getReportData
 * rethrows, while the others return an empty map or false.
 */
package com.solverix.ftpreports;

import com.jcraft.jsch.ProxyHTTP;
import com.solverix.ftpreports.enums.BookingType;
import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.ftpreports.util.SFTPManager;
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

public class TravelClubReport extends FTPReport {
	
	private static Logger LOG = LoggerFactory.getLogger(TravelClubReport.class);
	
	public static void main(String[] args){
		new TravelClubReport(args);
	}
	
	public TravelClubReport(String[] args){
		startReport(args);
	}
	
	public TravelClubReport(){
		startReport(null);
	}
	
	private void startReport(String[] args){
		LOG.info("Start TravelClubReport");
		if(args != null)initialize(args);
		// CANCELLED is not requested for this report.
		runReport(BookingType.COMPLETED, BookingType.BOOKED);
		LOG.info("End TravelClubReport");
	}

	@Override
	protected String getReportData(Calendar from, Calendar to, BookingType bookingType) throws ConnectionException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String dataStr = "";
		
		try {
			con = TitanConnectionManager.getConnection();
			
			LOG.debug("Connection object : {}", con);

			// Unlike the Pelikan query, one set of bindings serves every booking type, with no
			// extra block for booked ones.
			stmt = con.prepareStatement(getTravelClubReportQuery(bookingType));

			stmt.setString(1, currency);
			stmt.setString(2, currency);
			stmt.setString(3, currency);
			stmt.setString(4, currency);
			stmt.setString(5, currency);
			stmt.setString(6, currency);
			stmt.setString(7, currency);
			stmt.setString(8, currency);
			stmt.setString(9, currency);
			// Parameter 10 prefixes the currency, so a currency of EUR binds discountEUR.
			stmt.setString(10, "discount" + currency);
			stmt.setString(11, currency);
			stmt.setString(12, currency);
			stmt.setString(13, currency);
			stmt.setString(14, currency);
			stmt.setString(15, currency);
			// Indexes 16 to 18 take the client name and the from and to dates; their order must
			// follow the placeholders in the query text.
			stmt.setString(16, "travel club");
			stmt.setString(17, SDF.format(from.getTime()));
			stmt.setString(18, SDF.format(to.getTime()));
			
			LOG.debug("Query : {}", stmt.toString());
			
			rs = stmt.executeQuery();
			
			dataStr = getData(rs);

		}catch (Exception e) {
			// Errors are reported and logged, then rethrown so that no file is written for them.
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "getReportData", e);
			LOG.error("{}", e.toString());
			// The original exception is not kept as a cause, only its message.
			throw new ConnectionException(e.getMessage());
		}finally{
			TitanConnectionManager.close(con, stmt, rs);
			LOG.debug("Closed connection, statement and resultset");
		}
		
		return dataStr;
	}

	@Override
	protected String getName() {
		return "travelClub";
	}

	@Override
	protected HashMap<File, Boolean> ftpFile(ArrayList<File> files) {
		HashMap<File, Boolean> transferred = new HashMap<File, Boolean>();
		
		try{
			// The connection goes through a JSch ProxyHTTP built from the shared proxy address and
			// port.
			transferred  = SFTPManager.transfer(files, TRAVELCLUB_HOST_IPADDRESS, TRAVELCLUB_HOST_PORT,
					TRAVELCLUB_HOST_USERNAME, TRAVELCLUB_HOST_PASSWORD, TRAVELCLUB_HOST_DIRECTORY,
					new ProxyHTTP(SFTP_PROXY_IP, SFTP_PROXY_PORT));
							
			// Logs each file's transfer result, one line per entry that SFTPManager returned.
			for(Iterator<File> it = transferred.keySet().iterator(); it.hasNext(); ){
				File file = it.next();
				LOG.info("{} transferred? {}", file.getName(), transferred.get(file));
			}
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "ftpFile", e);
			LOG.error("Could not transfer file to IPAddress-{}, Port-{}", 
					TRAVELCLUB_HOST_IPADDRESS, TRAVELCLUB_HOST_PORT);
			LOG.error("{}", e.toString());
		}
		
		return transferred;
	}

	@Override
	protected boolean sendMail(ArrayList<File> attachments) {
		// False unless EmailSender returns true; an exception leaves it false.
		boolean sent = false;
		
		try {
			sent = EmailSender.send(APP_SUPPORT_RECIPIENTS + "," + TRAVELCLUB_EMAIL_RECIPIENTS, "TravelClub FTP successful", 
					"The TravelClub FTP was successfully generated and sent.", attachments);
			
			LOG.info("Email sent? {}", sent);
		} catch (Exception e) {
			new Hale(EmailDestinations.APPSUPPORT, getClass().getName(), "sendMail", e);
			LOG.error("Email could not be sent: {}", e.toString());
		}
		
		return sent;
	}

}
