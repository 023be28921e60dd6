/*
 * Pairs each constant with a description string and a currency code; three constants share PLN, so
 * a currency does not identify one constant.
 */
package com.solverix.ftpreports.util;

public enum eSkyCurrencies {

	STAFF("eskystaff", "PLN"),
	POLAND("esky_rc", "PLN"),
	BULGARIA("esky_bg", "BGN"),
	ROMANIA("esky_ro", "RON"),
	BRAZIL("edestinos", "BRL"),
	edestinosPHONE("edestinosPHONE", "PLN");
	
	String description;
	String currency;
	
	eSkyCurrencies(String description, String currency){
		this.description = description;
		this.currency = currency;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getCurrency(){
		return currency;
	}
	
}
