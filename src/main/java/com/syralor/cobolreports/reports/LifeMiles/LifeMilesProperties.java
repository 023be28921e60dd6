/*
 * Describes fixed-width record layouts for three kinds of line: a header, detail lines and a
 * footer. Each constant carries a justification code from CobolReportConstants and a width in
 * characters. The three static methods give the order in which fields follow one another from the
 * start of a line. RECORD_TYPE opens every layout, so a line's first character is cut the same way
 * whichever layout applies.
 */
package com.syralor.cobolreports.reports.LifeMiles;

import com.syralor.cobolreports.reports.base.CobolReportConstants;
import com.syralor.cobolreports.reports.base.CobolReportProperties;

public enum LifeMilesProperties implements CobolReportProperties {
	// HEADER
	RECORD_TYPE					(CobolReportConstants.FIXED, 1),
	FILE_CREATION_DATE			(CobolReportConstants.FIXED, 8),  
	LIFEMILES_FILE_IDENTIFIER	(CobolReportConstants.LEFT, 10),
	PARTNER_FILE_IDENTIFIER		(CobolReportConstants.LEFT, 10),
	SENDER						(CobolReportConstants.LEFT, 5),
	RECIPIENT					(CobolReportConstants.LEFT, 5),
	SEQUENCE_NUMBER				(CobolReportConstants.RIGHT, 9),
	FILLER						(CobolReportConstants.LEFT, 946),
	// DETAIL
	LIFEMILES_NUMBER			(CobolReportConstants.LEFT, 25),
	FIRST_NAME					(CobolReportConstants.LEFT, 20),
	LAST_NAME					(CobolReportConstants.LEFT, 20),
	MILES_FOR_ACCURAL_OR_REVERSION(CobolReportConstants.RIGHT, 7),
	TRANSACTION_CODE			(CobolReportConstants.LEFT, 10),
	TRANSACTION_DATE			(CobolReportConstants.FIXED, 8),
	ORDER_ID					(CobolReportConstants.LEFT, 20),
	REVERSION_ID				(CobolReportConstants.LEFT, 20),
	RESULT_CODE					(CobolReportConstants.LEFT, 3),
	RESPONSE_DATE				(CobolReportConstants.LEFT, 8),
	RESULT_MESSAGE				(CobolReportConstants.LEFT, 50),
	CORRECT_LIFEMILES_NUMBER	(CobolReportConstants.LEFT, 25),
	PARTNER_NOTES				(CobolReportConstants.LEFT, 50),
	
	// FOOTER
	TOTAL_RECORDS				(CobolReportConstants.RIGHT, 9),
	SUCCESSFUL_RECORDS			(CobolReportConstants.LEFT, 6),
	INCONSISTENT_RECORDS		(CobolReportConstants.LEFT, 6),
	FOOTER_FILLER				(CobolReportConstants.LEFT, 977);
	
	/**
	 * Holds the CobolReportConstants code FIXED, LEFT or RIGHT given in the constant's
	 * declaration.
	 */
	private int justification;
	private int length;
	
	private LifeMilesProperties(int justification, int length){
		this.justification = justification;
		this.length = length;
	}
	
	@Override
	public int getJustification() {
		return justification;
	}
	
	@Override
	public int getLength() {
		return length;
	}
	
	/**
	 * values() returns a fresh array in declaration order, so fields of all three layouts come
	 * back together rather than as separate records.
	 */
	@Override
	public CobolReportProperties[] getAllValues() {
		return values();
	}
	
	/**
	 * A new array is built on each call, so a caller that changes it leaves later calls untouched;
	 * widths add to 1+8+10+10+5+5+9+946 = 994 characters.
	 */
	public static LifeMilesProperties[] getHeaderArray(){
		return new LifeMilesProperties[]{
				RECORD_TYPE,
				FILE_CREATION_DATE,
				LIFEMILES_FILE_IDENTIFIER,
				PARTNER_FILE_IDENTIFIER,
				SENDER,
				RECIPIENT,
				SEQUENCE_NUMBER,
				FILLER
		};
	}
	
	/**
	 * Widths add to 267 characters, starting with the one-character RECORD_TYPE.
	 */
	public static LifeMilesProperties[] getDetailArray(){
		return new LifeMilesProperties[]{
				RECORD_TYPE,
				LIFEMILES_NUMBER,
				FIRST_NAME,
				LAST_NAME,
				MILES_FOR_ACCURAL_OR_REVERSION,
				TRANSACTION_CODE,
				TRANSACTION_DATE,
				ORDER_ID,
				REVERSION_ID,
				RESULT_CODE,
				RESPONSE_DATE,
				RESULT_MESSAGE,
				CORRECT_LIFEMILES_NUMBER,
				PARTNER_NOTES
		};
	}
	
	/**
	 * Widths add to 1+9+6+6+977 = 999 characters.
	 */
	public static LifeMilesProperties[] getFooterArray(){
		return new LifeMilesProperties[]{
				RECORD_TYPE,
				TOTAL_RECORDS,
				SUCCESSFUL_RECORDS,
				INCONSISTENT_RECORDS,
				FOOTER_FILLER
		};
	}

}
