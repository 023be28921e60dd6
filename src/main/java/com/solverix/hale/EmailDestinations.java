/*
 * Fixed sender and recipient sets for outgoing mail. Each constant holds a from address and a
 * semicolon-separated to list, which are turned into InternetAddress values for EmailOutput.
 */
package com.solverix.hale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public enum EmailDestinations {
	ALEXONLY ("alerts@company.example", "developer.one@company.example"),
	RAMONLY ("alerts@company.example", "developer.two@company.example"),
	ROBONLY ("alerts@company.example", "developer.three@company.example"),
	APPSUPPORT ("alerts@company.example", "developer.one@company.example;developer.three@company.example;developer.two@company.example"),
	AFFILIATEREPORTS ("reports@company.example", "reports@company.example");
	
	
	String to;
	String cc;
	String from;
	
	
	
	/**
	 * Every constant uses this two-argument form, so cc stays null and getCcAsInternetAddresses
	 * returns null for all of them.
	 */
	EmailDestinations(String from, String to){
		this.to = to;
		this.from = from;
	}
	
	EmailDestinations(String from, String to, String cc){
		this.to = to;
		this.from = from;
		this.cc = cc;
	}
	
	public String getTo() {
		return to;
	}
	/**
	 * Enum constants are single shared instances, so any setter changes that destination for every
	 * later sender in the JVM.
	 */
	public void setTo(String to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}

	/**
	 * A null or empty list gives null rather than an empty array.
	 */
	public InternetAddress[] getToAsInternetAddresses(){
		if(to == null || to.length() == 0){
			return null;
		}
		return convertToArray(to);
	}
	public InternetAddress[] getCcAsInternetAddresses(){
		if(cc == null || cc.length() == 0){
			return null;
		}
		return convertToArray(cc);
	}
	/**
	 * A from address that fails parsing yields null instead of an exception.
	 */
	public InternetAddress getFromAsInternetAddress(){
		try {
			return (new InternetAddress(this.from));
		} catch (AddressException ae) {
			return null;
		}
		
	}
	
	private InternetAddress[] convertToArray(String addresses) {
		// split drops trailing empty strings, so "a;b;" gives two entries, just as "a;b" does.
		String[] addressArray = addresses.split(";");
		InternetAddress[] internetAddresses = new InternetAddress[addressArray.length];
		try {
			for(int i =0; i< addressArray.length; i++){
				internetAddresses[i] = new InternetAddress(addressArray[i]);
			}
		} catch (AddressException e) {
			// an invalid address leaves the remaining entries null
		}
		return internetAddresses;
	}
	
}
