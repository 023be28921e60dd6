package com.syralor.cobolreports.reports.LifeMiles;

import com.syralor.cobolreports.reports.base.CobolReader;
import com.solverix.ftpreports.exceptions.EmailException;
import com.solverix.ftpreports.util.Constants;
import com.solverix.ftpreports.util.EmailSender;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LifeMilesReader extends CobolReader {
	public static void main(String[] args){
		new Constants();
		LifeMilesReader lmr = new LifeMilesReader();
		lmr.processAnswerFile(new File("ACRE20160118_ANS.TXT"));
	}
	
	/**
	 * Process answer files from Lifemiles and extract useful information.
	 * @param answerFiles - all LifeMiles answer files to process
	 */
	public void processAnswerFile(File... answerFiles){
		if(answerFiles == null){
			return;
		}
		ArrayList<String> allErrors = new ArrayList<String>(); // List of all errors presented in these files
		ArrayList<File> allFilesWithErrors = new ArrayList<File>(); 
		for(File f : answerFiles){
			List<String> allLines = readFile(f);
			// An empty file has nothing to report and readFile has reported an unreadable one; the
			// other files are still read.
			if(allLines == null){
				continue;
			}
			List<TreeMap<LifeMilesProperties, String>> unpackedData = unpackData(allLines);
			for(int i = 0; i < unpackedData.size(); i++){
				TreeMap<LifeMilesProperties, String> currentLine = unpackedData.get(i);
				int returnCode;
				// The parsed maps are keyed by enum, so TreeMap iterates fields in declaration
				// order rather than layout order.
				try{ // Will fail to parse the header and footer, as they have no result code
					returnCode = Integer.parseInt(currentLine.get(LifeMilesProperties.RESULT_CODE));
				} catch (NumberFormatException nfe){
					continue;
				}
				// Only detail lines reach this point. Header and footer maps have no RESULT_CODE
				// entry, and parsing null throws NumberFormatException.
				LifeMilesResultCodes currentCode = LifeMilesResultCodes.getResultCode(returnCode);
				if(currentCode.isError()){
					// i indexes both unpackedData and allLines, which line up one-to-one with the
					// header at 0. The reported line number is therefore zero-based.
					allErrors.add("Error: "+currentCode.getMessage()+" on line number "+i+" of "+f.getName()+": "+allLines.get(i));
					// Each file is attached once, however many error lines it has.
					if(!allFilesWithErrors.contains(f)){
						allFilesWithErrors.add(f);
					}
				}
					
			}
		}
		if(allErrors != null && !allErrors.isEmpty()){ // Don't send an email if nothing's gone wrong
			// Semicolon-separated destinations are turned into the comma-separated form passed to
			// EmailSender.
			String recipients = EmailDestinations.APPSUPPORT.getTo().replaceAll(";", ",");
			String subject = "Error notifications in LifeMiles Report response file";
			String body = "";
			for(String s : allErrors){
				body += s +"\n";
			}
			try {
				EmailSender.send(recipients, subject, body, allFilesWithErrors);
			} catch (EmailException ee) {
				// If sending fails, the same body and files are passed to Hale so the errors are
				// still reported.
				File[] files = allFilesWithErrors.toArray(new File[allFilesWithErrors.size()]);
				new Hale(EmailDestinations.APPSUPPORT, 
						getClass().getName(), 
						"processAnswerFile", 
						"EmailSender broke while sending this:\n"+body, ee, files);
			}
			
		}
		
	}
	
	public List<TreeMap<LifeMilesProperties, String>> unpackData(List<String> reportData){
		// A valid file has at least a header line and a footer line. Every line between them is
		// treated as a detail record.
		if(reportData.size() < 2){
			throw new ArrayIndexOutOfBoundsException("The data in the file is not long enough to be a LifeMiles answer file. Minimum length is 1993 (only Header + footer), actual length is "+reportData.size()+".");
		}
		ArrayList<TreeMap<LifeMilesProperties, String>> unpackedData = new ArrayList<TreeMap<LifeMilesProperties, String>>();
		int dataSize = reportData.size();
		TreeMap<LifeMilesProperties, String> headerMap = separateString(LifeMilesProperties.getHeaderArray(), new StringBuilder(reportData.get(0)));
		unpackedData.add(headerMap);
		for(int i = 1; i < dataSize-1; i++){ // Header and footer skipped as they have different layouts
			unpackedData.add(separateString(LifeMilesProperties.getDetailArray(), new StringBuilder(reportData.get(i))));
		}
		// The last line is always parsed as the footer, so trailing lines after it would be
		// misread.
		TreeMap<LifeMilesProperties, String> footerMap = separateString(LifeMilesProperties.getFooterArray(), new StringBuilder(reportData.get(dataSize-1)));
		unpackedData.add(footerMap);
		return unpackedData;
	}
	
	/**
	 * Separates all the pertinent values in the string into a TreeMap.
	 */
	private TreeMap<LifeMilesProperties, String> separateString(LifeMilesProperties[] keys, StringBuilder values){
		TreeMap<LifeMilesProperties, String> map = new TreeMap<LifeMilesProperties, String>();
		int currentPosition = 0;
		for(LifeMilesProperties lmp : keys){
			int lmpLength = lmp.getLength();
			// A line whose trailing padding was trimmed gives short or empty last fields.
			int end = Math.min(currentPosition+lmpLength, values.length());
			String currentField = values.substring(Math.min(currentPosition, end), end);
			currentPosition += lmpLength;
			map.put(lmp, currentField);
		}
		return map;
	}
	
	public List<String> readFile(File responseFile){
		List<String> reportData = new ArrayList<String>();
		try(BufferedReader br = new BufferedReader(new FileReader(responseFile))){
			String line = br.readLine();
			// A file whose first line is missing or empty yields null, not an empty list; so does a
			// file that cannot be read.
			if(line == null || line.isEmpty()){
				return null;
			}
			while(line != null){
				reportData.add(line);
				line = br.readLine();
			}
		}catch(IOException ioe){
			new Hale(EmailDestinations.APPSUPPORT, 
					getClass().getName(),
					"readFile",
					"Encountered IOException in LifeMilesReader.readLine() - likely an empty line. If you get more than one of these in a short space of time, there's something bad going on.", ioe);
			return null;
		}
		return reportData;
	}
}
