/*
 * Builds a fixed-width weekly accrual file for a loyalty partner, with one header record, one
 * detail record per changed booking version and a footer holding the detail count, and then
 * uploads it over SFTP. prepareDataObject supplies the SQL and its three date parameters. The rows
 * it returns feed generateDetail, which turns each version's change in USD price into an accrual
 * or a reversion of miles. generateHeader draws the next sequence number, which is kept in memory
 * and written to a local file by cleanUp. generateFooter reads the count left by generateDetail,
 * so it must run after the details.
 */
package com.syralor.cobolreports.reports.LifeMiles;

import com.jcraft.jsch.ProxyHTTP;
import com.syralor.cobolreports.dao.DataObject;
import com.syralor.cobolreports.dao.ResultObject;
import com.syralor.cobolreports.reports.base.CobolReport;
import com.syralor.cobolreports.reports.base.CobolReportElement;
import com.solverix.ftpreports.exceptions.EmailException;
import com.solverix.ftpreports.util.Constants;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.ftpreports.util.SFTPManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class LifeMilesReport extends CobolReport{
	/**
	 * Relative path, so the sequence file is resolved against the process working directory.
	 */
	private static final String	currentRecordFile 		= "LifeMiles.data";
	
	private static final String RECORD_TYPE_HEADER 		= "H";
	private static final String RECORD_TYPE_ACCURAL		= "A";
	private static final String RECORD_TYPE_REVERSION	= "R";
	private static final String RECORD_TYPE_FOOTER 		= "F";
	private static final String FILE_IDENTIFIER 		= "RECUSRQST";
	private static final String SYRALOR 				= "RECUS";
	private static final String LIFEMILES 				= "LM";
	private static final String LIFEMILES_AFFILIATE_CODE = "113633";
	
	private static final String LMNUMBER 				= "lmnumber";
	private static final String FIRSTNAME 				= "firstname";
	private static final String LASTNAME 				= "lastname";
	private static final String MONEY_TAKEN 			= "priceUSD";
	private static final String CAR_PRICE 				= "car_price";
	private static final String DATE					= "bookdate";
	private static final String RESERVATION_NUMBER		= "reserv_num";
	private static final String VERSION					= "version";
	private static final String PREV_VER				= "previous_version";
	private static final String PREV_MONEY_TAKEN		= "previous_money_taken";
	private static final String PAY_LOCAL				= "pay_local";
	
	/**
	 * Written only by generateDetail and read by generateFooter; it stays 0 if the footer is built
	 * first.
	 */
	private int	totalDetailRecords 						= 0;
	/**
	 * Zero means the value has not yet been loaded from currentRecordFile, so
	 * getNextSequenceNumber reads the file.
	 */
	private long 	currentRecord							= 0L;	
	/**
	 * Set after one attempt to recreate a missing sequence file, so a second miss raises an alert
	 * instead of recursing again.
	 */
	private boolean	triedToCreateFile 	= false;
	
	/**
	 * The first placeholder is the cutoff for the previous version: for each reservation, the
	 * history row with the latest book_date before it. The second and third bound book_date
	 * exclusively. Versions Q and D are excluded, and the ordering keeps the versions of one
	 * reservation together.
	 */
	private static final String query = "SELECT" + '\t' +
			" b.info AS 'lmnumber', " + '\t' +
			" CONVERT(CAST(CONVERT(b.firstname USING latin1) AS BINARY) USING utf8) AS 'firstname'," + '\t' +
			" CONVERT(CAST(CONVERT(b.lastname USING latin1) AS BINARY) USING utf8) AS 'lastname', " + '\t' +
			" b.money_taken*titan1.exchange_rate(b.reserv_num,b.version,'USD') AS 'priceUSD', " + '\t' +
			" b.car_price*titan1.exchange_rate(b.reserv_num,b.version,'USD') AS 'car_price', " + '\t' +
			" b.book_date AS 'bookdate'," + '\t' +
			" b.reserv_num AS 'reserv_num'," + '\t' +
			" b.version AS 'version', " + '\t' +
			" prevVer.previous_version AS 'previous_version'," + '\t' +
			" prevVer.previous_money_taken AS 'previous_money_taken', " + '\t' +
			" ba.pay_local AS 'pay_local'" +
			" FROM titan1.b b " +
			" left join ( " +
			" \tselect " +
			" \tbvh.reserv_num," +
			" \tbvh.version as previous_version," +
			" \tbvh.money_taken*titan1.exchange_rate(bvh.reserv_num,bvh.version,'USD') as previous_money_taken," +
			" \tbook_date as bdate" +
			" \tfrom titan1.b_version_history bvh" +
			" \twhere book_date = (select max(h.book_date) from titan1.b_version_history h" +
			" \t\twhere h.reserv_num = bvh.reserv_num and h.book_date < ?)" +
			" ) prevVer " +
			" on prevVer.reserv_num = b.reserv_num" +
			" left join titan1.b_additional ba on b.reserv_num = ba.reserv_num " +
			" WHERE " +
			" affiliate_id = '" + LIFEMILES_AFFILIATE_CODE + "' AND" +
			" b.version != 'Q' AND " +
			" b.version != 'D' AND " +
			" b.book_date > ? AND b.book_date < ? " +
			" order by reserv_num, book_date;";
	
	@Override
	public String generateHeader() {
		//Set values
		String formattedDate = getFormattedDate(LocalDate.now());

		LifeMilesProperties[] headerArray = LifeMilesProperties.getHeaderArray();
		// Values are paired by position: the i-th array entry receives the i-th smallest key from
		// the set, so the unpacked set's ordering must follow the array order.
		TreeSet<CobolReportElement> headerKeys = reportFieldUnpacker.unpack(headerArray);
		TreeMap<CobolReportElement, String> headerMap = new TreeMap<CobolReportElement, String>();
		
		for(int i=0; i<headerArray.length; i++){
			String value;
			switch(headerArray[i]){
			case RECORD_TYPE:
				value = RECORD_TYPE_HEADER;
				break;
			case FILE_CREATION_DATE:
				value = formattedDate;
				break;
			case LIFEMILES_FILE_IDENTIFIER:
				value = FILE_IDENTIFIER;
				break;
			case PARTNER_FILE_IDENTIFIER:
				value = LIFEMILES + formattedDate;
				break;
			case SENDER:
				value = SYRALOR;
				break;
			case RECIPIENT:
				value = LIFEMILES;
				break;
			case SEQUENCE_NUMBER:
				// Each header built advances the in-memory counter by one; it is persisted only in
				// cleanUp.
				value = getNextSequenceNumber();
				break;
			default:
				value = "";
				break;
			}
			headerMap.put(headerKeys.pollFirst(), value);
		}
		validateData(headerMap);
		
		return String.join("", headerMap.values());
	}

	@Override
	public List<String> generateDetail(List<ResultObject> allRows) {
		if(allRows == null){
			return null;
		}
		ArrayList<String> allReportLines = new ArrayList<String>();
		ArrayList<String> failedLines = new ArrayList<String>();
		for (ResultObject ro : allRows) {
			String verstr = ro.getValueFromColumnName(VERSION);
			String prevVer = ro.getValueFromColumnName(PREV_VER);
			String orderId = ro.getValueFromColumnName(RESERVATION_NUMBER);
			String lmNumber = ro.getValueFromColumnName(LMNUMBER);

			// Cancelled bookings produce no record at all, not even a reversion.
			if (isBookingCancelled(prevVer, verstr)) {
				continue;
			}

			try {
				String firstname= StringUtils.stripAccents(ro.getValueFromColumnName(FIRSTNAME));
				String lastname = StringUtils.stripAccents(ro.getValueFromColumnName(LASTNAME));
				
				// A 25-character name keeps its first 19 characters, while a name of exactly 20 is
				// kept whole.
				if(firstname.length() > 20){
					firstname = firstname.substring(0, 19);
				}
				
				if(lastname.length() > 20){
					lastname = lastname.substring(0, 19);
				}
				float moneyTaken = 0;
				float prevTakenFloat = 0;


				// A null or non-numeric price leaves moneyTaken at 0.
				try{
					moneyTaken = Float.parseFloat(ro.getValueFromColumnName(MONEY_TAKEN));
				}catch(Exception e){
					// a missing price is treated as zero
				}
				// With no taken amount and pay_local "1", the car price is used; if that cannot be
				// parsed, the row is listed as failed and skipped.
				if (moneyTaken == 0 && ro.getValueFromColumnName(PAY_LOCAL).equals("1")) {
					try{
					 moneyTaken = Float.parseFloat(ro.getValueFromColumnName(CAR_PRICE));
					}catch(Exception e){
						failedLines.add("Record had null or 0 price for both money taken "
								+ "and car price - this needs to be checked out. "
								+ "Reservation number: " + orderId + " Version: " + verstr);
						continue;
					}
				}

				
				// moneyTaken becomes the change against the previous version. For example, 120 now
				// and 100 before gives 20, an accrual, while 80 now gives -20, a reversion.
				String prevMoneyTaken = ro.getValueFromColumnName(PREV_MONEY_TAKEN);
				if (prevMoneyTaken != null && !prevMoneyTaken.isEmpty()) {
					try{
						prevTakenFloat = Float.parseFloat(prevMoneyTaken);
						moneyTaken -= prevTakenFloat;
					}catch(NumberFormatException e){
						//Do nothing
					}

				}

				// Rows are dropped only when both the current and the previous amount are zero; an
				// unchanged non-zero amount still yields a record.
				if(moneyTaken == 0 && prevTakenFloat == 0){
					continue;
				}

				
				
				// An empty version becomes 0; a non-numeric one throws and lands in the general
				// catch below.
				int version = verstr.equals("")?0:Integer.parseInt(verstr);
				String transactionDate = ro.getValueFromColumnName(DATE);
				int dateLength = LifeMilesProperties.TRANSACTION_DATE.getLength();
				// Keeps dateLength + 2 characters and then removes the dashes. With a length of 8,
				// a timestamp "yyyy-MM-dd hh:mm:ss" is cut to the dashed date, leaving eight
				// digits.
				if(transactionDate.length() > dateLength){
					transactionDate = transactionDate.substring(0, dateLength + 2);
					transactionDate = StringUtils.remove(transactionDate, '-');
				}
				// A number that fails the check digit is blanked rather than rejected; the field
				// length validation decides whether the row survives.
				lmNumber = lmNumber.replace("Loyalty number : ", "");
				if(!checkCheckDigit(lmNumber)){
					lmNumber="";
				}
				
				//Set values
				TreeMap<CobolReportElement, String> singleDataRow = new TreeMap<CobolReportElement, String>();
				LifeMilesProperties[] detailArray = LifeMilesProperties.getDetailArray();
				TreeSet<CobolReportElement> detailKeys = reportFieldUnpacker.unpack(detailArray);
				for(int i=0; i<detailArray.length; i++){
					String value;
					
					switch(detailArray[i]){
					case RECORD_TYPE:
						// The sign of the change picks the record type, and the transaction code
						// below follows the same rule.
						value = moneyTaken > 0 ? RECORD_TYPE_ACCURAL : RECORD_TYPE_REVERSION;
						break;
					
					case LIFEMILES_NUMBER:
						value = lmNumber;
						break;
					case FIRST_NAME:
						value  = firstname;
						break;
					case LAST_NAME:
						value = lastname;
						break;
					// Math.round runs before the multiplication: 12.6 rounds to 13, giving 65
					// miles, and -12.6 rounds to -13, giving 65 miles as well.
					case MILES_FOR_ACCURAL_OR_REVERSION:
							// five miles per US dollar, always written as a positive number
							value = moneyTaken > 0 ? "" + Math.round(moneyTaken) * 5 : "" + Math.round(moneyTaken) * -5;
						break;
					case TRANSACTION_CODE:
						value = moneyTaken > 0 ? "010" : "051";
						break;
					
					case TRANSACTION_DATE:
						value = transactionDate;
						break;
					
					case ORDER_ID:
						value = orderId + "-" + version;
						break;

					case REVERSION_ID:
						// Links a reversion to the earlier version by its order id, e.g.
						// "reservation-previousVersion".
						value = prevVer != null ? orderId + "-" + prevVer : "";
						break;
					default:
						value = "";
						break;
					}
					singleDataRow.put(detailKeys.pollFirst(), value);
				}
				
				// A row that does not fit the field widths is skipped and listed, not sent.
				if(!validateData(singleDataRow)){
					failedLines.add("Record failed field length validation - reservation number: " + orderId 
							+ " version: " + version + " Lifemiles Number: " + lmNumber);
					continue;
				}
				allReportLines.add(String.join("", singleDataRow.values()));
				
				
			} catch (Exception e) {
				failedLines.add("Record failed for an unexpected reason: " + orderId + " version: " + verstr 
						+ " Lifemiles Number: " + ((lmNumber == null || lmNumber.isEmpty())?"<null>":lmNumber));
			}
		}
		// All failed rows are reported in one alert after the loop, and the surviving lines are
		// still returned.
		if(!failedLines.isEmpty()){	
			String info = "The following records were not included in the sent LifeMiles report. Please check these manually.\n\n";
			for(String s:failedLines){
				info += s+"\n\n";
			}
			throwHale("LM Report - Generate detail", info, null);
		}
		
		totalDetailRecords = allReportLines.size();
		return allReportLines;
	}

	@Override
	public String generateFooter() {
		LifeMilesProperties[] footerArray = LifeMilesProperties.getFooterArray();
		TreeSet<CobolReportElement> footerKeys = reportFieldUnpacker.unpack(footerArray);
		TreeMap<CobolReportElement, String> footerMap = new TreeMap<CobolReportElement, String>();
		for(int i=0; i<footerArray.length; i++){
			String value;
			switch(footerArray[i]){
			case RECORD_TYPE:	
				value = RECORD_TYPE_FOOTER;
				break;
			case TOTAL_RECORDS:
				value = totalDetailRecords + "";
				break;
			default:
				value = "";
				break;
			}
			footerMap.put(footerKeys.pollFirst(), value);
		}
		validateData(footerMap);
		
		return String.join("", footerMap.values());
	}
	
	/**
	 * Treats the booking as cancelled when the previous version starts with "0", or when there is
	 * no previous version and the current one starts with "0".
	 */
	private boolean isBookingCancelled(String previousVer, String currentVer){
		if(previousVer != null && previousVer.startsWith("0")){
			return true;
		}
		if(previousVer==null || previousVer.isEmpty()){
			if(currentVer.startsWith("0")){
				return true;
			}
		}
		return false;
	}

	@Override
	public DataObject prepareDataObject() {
		// The default window runs from one week ago to today.
		LocalDate fromDate = LocalDate.now().minusWeeks(1);
		return prepareDataObject(fromDate, LocalDate.now());
	}

	@Override
	public DataObject prepareDataObject(LocalDate from, LocalDate to) {
		if(from==null){
			return prepareDataObject();
		}
		DataObject dataObject = new DataObject();
		
		dataObject.setQuery(query);
		// The same from date serves as both the previous-version cutoff and the start of the
		// booking window.
		dataObject.addParameter(1, JDBCType.DATE, from.toString());
		dataObject.addParameter(2, JDBCType.DATE, from.toString());
		to=to==null?LocalDate.now():to;
		dataObject.addParameter(3, JDBCType.DATE, to.toString());
		return dataObject;
	}
	
	@Override
	public String generateFileName() {
		return generateFileName(LocalDate.now());
	}
	
	protected String generateFileName(LocalDate date) {
		// Gives "ACRE", then the date as eight digits, then ".TXT".
		return "ACRE" + getFormattedDate(date) + ".TXT";
	}

	protected String getFormattedDate(LocalDate date) {
		
		// Removes the dashes from the ISO date, so "yyyy-MM-dd" becomes "yyyyMMdd".
		return date.toString().replace("-", "");
	}
	
	private void writeCurrentSequenceNumber(){
		writeCurrentSequenceNumber(currentRecord);
	}
	
	/**
	 * Replaces the file's contents with the number padded to the width of the SEQUENCE_NUMBER
	 * field. On failure it alerts with the number so it can be restored by hand.
	 */
	private void writeCurrentSequenceNumber(long recordNumber){
		try{
			File file = new File(currentRecordFile);
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))){
				bw.write(padData(new CobolReportElement(LifeMilesProperties.SEQUENCE_NUMBER), "" + recordNumber));
			}
		}catch(IOException ioe){
			throwHale("writeCurrentSequenceNumber", "Unable to write current record number to the file. "
					+ "The latest record printed was " + recordNumber + ". Please fix this manually before next run.", ioe);
		}
	}
	
	/**
	 * The counter wraps after nine digits, so 999999999 is followed by 1, never by 0.
	 */
	private String getNextSequenceNumber(){
		if(currentRecord == 0)
			readCurrentSequenceNumber();
		
		currentRecord++;
		
		if(currentRecord > 999999999L){
			currentRecord = 1L;
		}
		
		return Long.toString(currentRecord);
	}	
	
	// the last digit must equal the remaining digits modulo 7
	private boolean checkCheckDigit(String fullAccountNumber){
		if(fullAccountNumber.length() == 0){
			return false;
		}
		try{
			long checkDigit = Long.parseLong(fullAccountNumber.substring(fullAccountNumber.length()-1));
		
			// For "123454": 12345 % 7 is 4, which matches the last digit. A single digit leaves an
			// empty prefix, whose parse fails, so the method returns false.
			long accountNumber = Long.parseLong(fullAccountNumber.substring(0, fullAccountNumber.length()-1));
			
			long calculatedCheckDigit = accountNumber%7;
			if(checkDigit!=calculatedCheckDigit){
				return false;
			}
			return true;
		}catch(NumberFormatException e){
			return false;
		}
		
	}
	
	/**
	 * Loads the stored sequence number into currentRecord. A missing file is recreated with 0 and
	 * read once more; read and parse errors only raise alerts and leave currentRecord unchanged.
	 */
	private long readCurrentSequenceNumber(){
		try(BufferedReader br = new BufferedReader(new FileReader(new File(currentRecordFile)))){
			currentRecord = Long.parseLong(br.readLine());
			triedToCreateFile = false;
		}catch(FileNotFoundException fnfe){
			if(triedToCreateFile){
				throwHale("readCurrentSequenceNumber","Unable to find Sequence Number "
						+ "tracking file. Tried regenerating, but failed again.\n"
						+ "This report likely needs IMMEDIATE ATTENTION!" , fnfe);
				return currentRecord;
			}
			throwHale("readCurrentSequenceNumber","Unable to find Sequence Number "
					+ "tracking file. Regenerating...", null);
			triedToCreateFile = true;
			// Writing 0 and re-reading lets the next increment yield 1. The flag set above stops
			// this from looping if the file still cannot be found.
			writeCurrentSequenceNumber(0);
			readCurrentSequenceNumber();
		}catch(IOException ioe){
			throwHale("readCurrentSequenceNumber", "Unable to read the current record number from the file. \n"
					+ "The file was found, but reading was unsuccessful." , ioe);
		}catch(NumberFormatException nfe){
			throwHale("readCurrentSequenceNumber", "The number in the record count file could not be read correctly.\n"
					+ "This file must be manually restored.", nfe);
		}
		return currentRecord;
	}

	@Override
	public void send(List<File> fileArray){
		// Under the "Test" profile (compared case-insensitively), nothing is uploaded or emailed.
		if(!Constants.SERVER_PROFILE.equalsIgnoreCase("Test")){
			try{
				SFTPManager.transfer(fileArray, Constants.LIFEMILES_HOST_IPADDRESS, 
						Constants.LIFEMILES_HOST_PORT, 
						Constants.LIFEMILES_HOST_USERNAME, 
						Constants.LIFEMILES_HOST_PASSWORD, 
						Constants.LIFEMILES_REQUEST_DIRECTORY, 
						new ProxyHTTP(Constants.SFTP_PROXY_IP, Constants.SFTP_PROXY_PORT));
			}catch(Exception e){
				// When the upload fails, the files are emailed as attachments instead; only if
				// that also fails is an alert raised.
				String subject = "FTP error - LifeMiles report";
				String body = "There was an error sending today's marketing report to LifeMiles. "
						+ "\nThe report was generated correctly, but there was an issue that "
						+ "prevented the report from being sent to LifeMiles.\nThe complete "
						+ "reports are attached to this email for your reference.\nPlatform "
						+ "Services has been notified of this failure, please contact them as needed.\n";
				try {
					EmailSender.send("affiliatereports@mail.example", 
							subject, 
							body,
							fileArray);
				} catch (EmailException ee) {
					throwHale("Send",
							"The auto-FTP failed, and so did the auto-send to "
							+ "marketing. This needs to be checked out.", ee);
				}
			}
		}
	}
	
	@Override
	public void cleanUp() {
		// Persists the sequence number used by this run so the next run continues from it.
		writeCurrentSequenceNumber();
	}

}
