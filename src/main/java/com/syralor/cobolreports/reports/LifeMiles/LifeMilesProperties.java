package com.syralor.cobolreports.reports.LifeMiles;

import com.syralor.cobolreports.reports.base.CobolReportProperties;

/**
 * Each constant is (justification, length). Header fields total 994 characters, detail fields 267
 * and footer fields 999. Header plus footer gives the 1993 quoted by LifeMilesReader.unpackData.
 */
public enum LifeMilesProperties implements CobolReportProperties {
	// HEADER
	RECORD_TYPE					(0, 1),
	FILE_CREATION_DATE			(0, 8),  
	LIFEMILES_FILE_IDENTIFIER	(1, 10),
	PARTNER_FILE_IDENTIFIER		(1, 10),
	SENDER						(1, 5),
	RECIPIENT					(1, 5),
	SEQUENCE_NUMBER				(2, 9),
	/**
	 * Pads the header out to its fixed width. Resizing any header field means this length must
	 * change to keep the total.
	 */
	FILLER						(1, 946),
	// DETAIL
	LIFEMILES_NUMBER			(1, 25),
	FIRST_NAME					(1, 20),
	LAST_NAME					(1, 20),
	MILES_FOR_ACCURAL_OR_REVERSION(2,7),
	TRANSACTION_CODE			(1, 10),
	TRANSACTION_DATE			(0, 8),
	ORDER_ID					(1, 20),
	REVERSION_ID				(1, 20),
	RESULT_CODE					(1, 3),
	RESPONSE_DATE				(1, 8),
	RESULT_MESSAGE				(1, 50),
	CORRECT_LIFEMILES_NUMBER	(1, 25),
	PARTNER_NOTES				(1, 50),
	
	// FOOTER
	TOTAL_RECORDS				(2, 9),
	SUCCESSFUL_RECORDS			(1, 6),
	INCONSISTENT_RECORDS		(1, 6),
	/**
	 * Footer padding. It plays the same role as FILLER, but with a length matching the footer's
	 * own field widths.
	 */
	FOOTER_FILLER				(1,977);
	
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
	
	@Override
	public CobolReportProperties[] getAllValues() {
		return values();
	}
	
	/**
	 * Field order here is the order fields are cut from the line, so it must match the file layout
	 * exactly. A new array is returned on each call.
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
	
	public static LifeMilesProperties[] getFooterArray(){
		// RECORD_TYPE opens every layout and takes the first character of each line.
		return new LifeMilesProperties[]{
				RECORD_TYPE,
				TOTAL_RECORDS,
				SUCCESSFUL_RECORDS,
				INCONSISTENT_RECORDS,
				FOOTER_FILLER
		};
	}

}
