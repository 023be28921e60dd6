package com.solverix.ftpreports.enums;

/**
 * Booking types a report is run for; the name is the type word put into the file name.
 */
public enum BookingType {
	/**
	 * Each constant's word is what getName returns; it names the report file and labels each run.
	 */
	COMPLETED("completed"),
	BOOKED("booked"),
	CANCELLED("cancelled");
	
	private String name;
	
	BookingType(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Comparing with == is enough, as each enum constant is a single instance.
	 */
	public boolean isCompleted(){
		return this == COMPLETED;
	}
	
	public boolean isBooked(){
		return this == BOOKED;
	}
	
	public boolean isCancelled(){
		return this == CANCELLED;
	}
}
