/*
 * Runs a parameterised SQL query described by a DataObject and returns every row as a ResultObject
 * of column labels and string values. runQuery checks the placeholder count, opens a JDBC
 * connection for the chosen database constant and binds each argument by its JDBCType. It then
 * executes the query, copies the rows, and closes the result set, statement and connection in a
 * finally block. SQL failures are mailed to application support and rethrown, while failures
 * during closing are only mailed. Only TITAN maps to a connection; any other value ends in a
 * SQLException.
 */
package com.syralor.cobolreports.dao;

import com.solverix.ftpreports.util.Constants;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class DataAccessObject {

    /**
     * Database selectors for runQuery(int, DataObject); getConnection builds a connection for
     * TITAN only.
     */
    public final static int TITAN = 1;
    public final static int CYGNUS = 2;

    /**
     * Default behaviour - assumes the titan database
     */
    public List<ResultObject> runQuery(DataObject dataObject) throws SQLException{
        return runQuery(TITAN, dataObject);
    }

    /**
     * For example, with parameters 1 = VARCHAR "ABC" and 2 = DATE "2015-12-31" and a query
     * containing two question marks, validation passes and the loop binds setString(1, "ABC") and
     * setDate(2, 2015-12-31).
     */
    public List<ResultObject> runQuery(int database, DataObject dataObject) throws SQLException{
        List<ResultObject> allRows = new ArrayList<>();
        String query = dataObject.getQuery();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            int numberOfArgs = dataObject.getNumberOfArgs();
            // The check runs before a connection opens, so a mismatched query never reaches the
            // database. It throws a SQLException, which the catch below mails and passes on.
            if (!dataObject.validateArgs()){
                throw new SQLException("Incorrect number of arguments for the query");
            }

            connection = getConnection(database);
            statement = connection.prepareStatement(query);

            // Positions run from 1 to the highest key. If a key is skipped (e.g. 1 and 3),
            // getFieldAt returns null and the switch throws NullPointerException, which the
            // SQLException catch does not handle, though the finally block still closes resources.
            for (int argumentNumber = 1; argumentNumber <= numberOfArgs; argumentNumber++){
                // Values are held as strings and parsed for each type. A bad integer or float
                // throws NumberFormatException, and DATE values must be ISO yyyy-MM-dd. Any type
                // not listed here leaves its placeholder unbound.
                switch (dataObject.getFieldAt(argumentNumber)) {
                    case VARCHAR:
                        statement.setString(argumentNumber, dataObject.getValueAt(argumentNumber));
                        break;
                    case INTEGER:
                        statement.setInt(argumentNumber, Integer.parseInt(dataObject.getValueAt(argumentNumber)));
                        break;
                    case BOOLEAN:
                        statement.setBoolean(argumentNumber, Boolean.parseBoolean(dataObject.getValueAt(argumentNumber)));
                        break;
                    case FLOAT:
                        statement.setFloat(argumentNumber, Float.parseFloat(dataObject.getValueAt(argumentNumber)));
                        break;
                    case DATE:
                        LocalDate local = LocalDate.parse(dataObject.getValueAt(argumentNumber), DateTimeFormatter.ISO_LOCAL_DATE);
                        statement.setDate(argumentNumber, Date.valueOf(local));
                        break;
                    default:
                        break;
                }
            }

            // Add timer to indicate how long query is taking there.
            System.out.println("Query running...");
            // The timing covers only executeQuery, not the copying of rows below.
            long start = System.currentTimeMillis();

            rs = statement.executeQuery();

            System.out.println("Taken "+(System.currentTimeMillis() - start)+"ms to complete.");

            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                ResultObject ro = new ResultObject();

                // Every column is copied as a string under its 1-based position and label, so an
                // alias in the SQL becomes the name that getValueFromColumnName matches; SQL NULL
                // is stored as null.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    ro.addParameter(i, rsmd.getColumnLabel(i), rs.getString(i));
                }

                allRows.add(ro);
            }

        } catch (SQLException sqle) {
            // Rethrowing after the mail lets the caller see the failure; in CobolReportWriter that
            // ends the run before any file is built.
            new Hale(EmailDestinations.APPSUPPORT, this.getClass().getName(), "runQuery", "error while running query", sqle);
            throw sqle;
        } finally {
            // Resources close in the reverse order of opening, and the null checks cover a failure
            // that happened before a resource was opened.
            try {
                if (rs != null && !rs.isClosed()){
                    rs.close();
                }

                if (statement != null && !statement.isClosed()){
                    statement.close();
                }

                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException sqle) {
                new Hale(EmailDestinations.APPSUPPORT, this.getClass().getName(), "runQuery", "error while closing connection", sqle);
            }
        }

        // An empty list is returned when the query matches no rows.
        return allRows;
    }

    /**
     * Contains connections for accessing the various database schemas. Currently only Titan is in use.
     *
     * @param database An integer representing the database we want to access
     * @return Connection, the connection to the database requested
     * @throws SQLException Thrown when there is an error with a database connection
     */
    private Connection getConnection(int database) throws SQLException {
        Connection connection = null;
        // Constructed here as in both mains, before the static TITAN connection fields are read.
        new Constants();
        switch (database) {
            case TITAN:
                connection = DriverManager.getConnection(Constants.TITAN_DATABASE_CONNECTION_URL, Constants.TITAN_DATABASE_CONNECTION_USERNAME, Constants.TITAN_DATABASE_CONNECTION_PASSWORD);
                break;
            default:
                throw new SQLException("Unable to create a Database connection. No database schema was requested.");
        }
        return connection;
    }
}
