/*
 * Static JDBC helpers: getConnection loads the driver class by name and opens a connection through
 * DriverManager, and the close overloads release a result set, statement and connection. Every
 * failure is reported through Hale to application support and rethrown as ConnectionException
 * carrying only the original message.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.exceptions.ConnectionException;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class ConnectionManager extends UtilityManager {
	
	public static Connection getConnection (String driverClassName,
			String connectionUrl, 
			String username,
			String password)
		throws ConnectionException{
		Connection connection = null;
		try{
			// Loading and instantiating the driver class by name runs its static initialisation
			// before DriverManager is asked for a connection; an unknown class name fails here.
			Class.forName(driverClassName).newInstance();
			connection = DriverManager.getConnection(connectionUrl, username, password);	
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "ConnectionManager", "getConnection", e);
			throw new ConnectionException(e.getMessage());
		}
		return connection;
	}
		
	public static void close(Connection connection, Statement stmt, ResultSet rs)
			throws ConnectionException{
 		try{
 			// Closed in reverse order of creation: result set, then statement, then connection;
 			// each single overload skips a null argument.
 			close(rs);
 			close(stmt);
 			close(connection);
	 	}catch(Exception e){
	 		new Hale(EmailDestinations.APPSUPPORT, "ConnectionManager", "close", e);
			throw new ConnectionException(e.getMessage());
 		}
	}
		
	public static void close(ResultSet rs) throws ConnectionException{
		try{
			if(rs != null){ rs.close(); }
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "ConnectionManager", "Close", e);
			throw new ConnectionException(e.getMessage());
		}
	}
		
	public static void close(Statement stmt) throws ConnectionException{
		try{
			if (stmt != null){ stmt.close(); }
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "ConnectionManager", "close", e);
			throw new ConnectionException(e.getMessage());
		}
	}
		
	public static void close(Connection connection) throws ConnectionException{
		try{
			if(connection!=null){connection.close();}
		}catch(Exception e){
			new Hale(EmailDestinations.APPSUPPORT, "ConnectionManager", "close", e);
			throw new ConnectionException(e.getMessage());
		}
	}
	
}
