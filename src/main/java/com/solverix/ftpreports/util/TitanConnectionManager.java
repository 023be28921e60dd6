/*
 * Supplies a JDBC Connection by passing the inherited MySQL driver class name and Titan URL,
 * username and password constants to the four-argument getConnection.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.exceptions.ConnectionException;

import java.sql.Connection;

public class TitanConnectionManager extends ConnectionManager{

	public TitanConnectionManager() {}

	public static Connection getConnection() throws ConnectionException{
		return getConnection(MYSQL_DATABASE_DRIVER_CLASSNAME, TITAN_DATABASE_CONNECTION_URL, TITAN_DATABASE_CONNECTION_USERNAME, TITAN_DATABASE_CONNECTION_PASSWORD);
	}

}
