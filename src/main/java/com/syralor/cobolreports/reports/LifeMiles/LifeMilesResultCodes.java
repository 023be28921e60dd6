/*
 * Maps the numeric result codes returned for submitted records to a message and an error flag.
 * Codes 0, 7 and 8 are the only ones not flagged as errors. getResultCode scans the constants in
 * turn and falls back to UNEXPECTED_ERROR for any code not listed, so callers never receive null.
 */
package com.syralor.cobolreports.reports.LifeMiles;

public enum LifeMilesResultCodes {	
	
	PROCESS_SUCCESS(0, "Successfully processed record", false),
	REVERT_SUCCESS(7, "Successfully reverted record", false),
	MERGE_SUCCESS(8, "Successfully merged record", false),
	ACCOUNT_DOES_NOT_EXIST(1, "LifeMiles account does not exist", true),
	TRANSACTION_REPORTED_TWICE(3, "Transaction was reported twice in the same file", true),
	TRANSACTION_NOT_FOUND(5, "Transaction ID not found by LifeMiles", true),
	UNABLE_TO_REVERT(9, "Unable to revert transaction, as the maximum time period has expired", true),
	CODE_NOT_CONFIGURED(10, "Reported transaction code does not exist in LifeMiles' Database", true),
	PPM_NOT_CONFIGURED(11, "The Price per Mile reported in the transaction code is not configured or is inactive", true),
	INVALID_DATE(12, "The reported transaction date is in the future or older than 90 years", true),
	RECORD_ID_EMPTY(13, "The record ID is empty", true),
	RECORD_ALREADY_USED(15, "This record ID matches one that was used in a previous file.", true),
	INVALID_MILES(16, "The reported number of miles is was not valid", true),
	MAX_MILES_EXCEEDED(17, "The maximum number of miles that can be reported in one transaction is 750,000", true),
	INVALID_RECORD_TYPE(18, "The record type was empty, or not 'H'eader, 'F'ooter, or 'D'etail", true),
	MILES_PARTIALLY_REDEEMED(20, "The miles that were going to be reverted were used by the customer to redeem a reward", true),
	NOT_ENOUGH_MILES(21, "The number of miles reported exceeds the number allowed in the pre-purchase", true),
	INACTIVE_PRE_PURCHASE(22, "The pre-purchase to which this refers is inactive.", true),
	EXPIRED_PRE_PURCHASE(23, "The transaction date is outside the term of the pre-purchase", true),
	/**
	 * Serves both as the partner's own code 999 and as the fallback for any unknown code.
	 */
	UNEXPECTED_ERROR(999, "Something went wrong... But we don't know what!", true);
	
	/**
	 * These fields are package-private and set only by the constructor.
	 */
	int code;
	String message;
	boolean error;
	
	private LifeMilesResultCodes(int code, String message, boolean error){
		this.code = code;
		this.message = message;
		this.error = error;
	}
	
	/**
	 * For example, getResultCode(2) matches no constant and returns UNEXPECTED_ERROR. Since the
	 * codes are distinct, at most one constant can match.
	 */
	public static LifeMilesResultCodes getResultCode(int code){
		for(LifeMilesResultCodes lmrc:values()){
			if(lmrc.code == code){
				return lmrc;
			}
		}
		return UNEXPECTED_ERROR;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return error;
	}
	
	
}
