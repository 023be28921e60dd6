/*
 * Builds report file names from a partner name, a report type and a date range.
 */
package com.solverix.ftpreports.util;

import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPFile {
	
	private static Logger LOG = LoggerFactory.getLogger(FTPFile.class);
	private SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
	private String currency = "GBP";
	
	/**
	 * Produces name_FROM_cur_GBP_generic_TYPE_report_TO.csv with both dates as yyyy-MM-dd; if from
	 * is null the exception is reported and the partial name built so far, "name_", is returned.
	 */
	public String generateFileName(Calendar from, Calendar to, String type, String name){
		StringBuilder filename = new StringBuilder();
		try{
			filename.append(name);
			filename.append("_");
			filename.append(SDF.format(from.getTime()));
			filename.append("_cur_");
			filename.append(currency);
			filename.append("_generic_");
			filename.append(type);
			filename.append("_report_");
			filename.append(SDF.format(to.getTime()));
			filename.append(".csv");
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, this.getClass().getName(), "generateFileName", e);
			LOG.error("{}", e.toString());
		}
		return filename.toString();
	}

}
