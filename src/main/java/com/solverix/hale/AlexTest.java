/*
 * Queries records whose drop_off_time falls in a one-day window and writes them as a 27-column CSV
 * file named, by default, with the run's date. Creating an instance starts the whole run: main
 * decides whether SQL failures print stack traces, the constructor calls runReport for the current
 * time, and runReport gets its query from setup, streams the rows to the file and closes
 * everything. Failures in runReport are mailed through Hale rather than thrown. tryConnection
 * separately opens a connection and prints the result of a trivial query.
 */
package com.solverix.hale;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class AlexTest {

	/**
	 * Set by the constructor from main's arguments; only tryConnection reads it, to decide whether
	 * an SQLException's stack trace is printed after its message.
	 */
	private boolean showStackTrace;
	private String[] connectionStrings = { "jdbc:mysql://reports-primary.db.example:3306/titan1",
			"jdbc:mysql://reports-ops.db.example:3306/titan1" };
	Connection theConn;
	Statement stmt;

	public static void main(String[] args) {
		// Any argument at all, whatever its value, turns stack traces on.
		if ((args != null && args.length > 0)) {
			new AlexTest(true);
		} else {
			new AlexTest(false);
		}
	}

	/**
	 * The report runs inside the constructor, so constructing an instance writes the file; null
	 * end and filename select the one-day window and the dated default name.
	 */
	public AlexTest(boolean showTrace) {
		this.showStackTrace = showTrace;
		runReport(Calendar.getInstance(), null, null);
	}

	public void tryConnection(String connectionString){
		try {

			System.out.println("SQL string == " + connectionString);
			Connection connection = DriverManager.getConnection(connectionString, "report_user", "<DB_PASSWORD>");
			Statement statement = connection.createStatement();
			// SELECT 1 returns one row holding 1, so a printed 1 shows the server answered the
			// query.
			ResultSet rs = statement.executeQuery("SELECT 1 FROM DUAL");
			while (rs.next()) {
				System.out.println(rs.getInt(1));
			}
			connection.close();

		} catch (SQLException sqle) {
			System.out.println("sqle: " + sqle.getMessage());
			if(showStackTrace){
				sqle.printStackTrace();
			}
		}
	}


	/**
	 * now sets both the window start and the date in the default file name; reportEnd, if given,
	 * replaces the default end of now plus one day and must not fall before now.
	 */
	private void runReport(Calendar now, Calendar reportEnd, String inputFilename) {
		try {
			theConn = DriverManager.getConnection("jdbc:mysql://reports-primary.db.example:3306/titan1",
					"report_user", "<DB_PASSWORD>");
			stmt = theConn.createStatement();
			// the given day at 00:00:00
			SimpleDateFormat mysqlformat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
			SimpleDateFormat filedateformat = new SimpleDateFormat("yyyy_MM_dd");
			String filename;
			if (inputFilename == null) {
				filename = "exampleaffiliate_daily_" + filedateformat.format(now.getTime()) + ".csv";
			} else {
				filename = inputFilename;
			}

			FileOutputStream fileOut = new FileOutputStream(filename);
			DataOutputStream dataOut = new DataOutputStream(fileOut);
			// The header names 27 columns in the select order of setup, and the row loop writes
			// exactly that many, so the two must change together.
			dataOut.writeBytes(
					"New,version,first_date,payment_date,state,title,firstname,lastname,email,reserv_num,cor,car_price,extra_price,commission,DER Commission,pick_up_time,drop_off_time,country,city,location,country,city,location,duration,ad_camp,ad_plat,userid\n");
			// Cloned so that adding a day leaves now, the window start, unchanged.
			Calendar endCal = (Calendar) now.clone();
			if (reportEnd == null) {
				// by default we run a report from today's date to tomorrow
				endCal.add(Calendar.DATE, 1);
			} else {
				endCal = reportEnd;
			}
			// This compares full timestamps before they are truncated, so an end later on the same
			// day as now passes the check but formats to the same midnight, and the query then
			// returns no rows.
			if (endCal.before(now)) {
				throw new IllegalArgumentException(
						"The end date supplied occurs before the start date suppled.");
			}
			// The time part of the pattern is literal text, so both bounds land on midnight: a run
			// at any hour covers the whole of now's day up to, but not including, midnight of the
			// next.
			String start = mysqlformat.format(now.getTime());
			String end = mysqlformat.format(endCal.getTime());
			String query = setup(start, end);
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {

				// JDBC columns are numbered from 1, so indexes 1 to 27 cover the 27 header
				// columns.
				for (int i = 1; i < 28; i++) {

					// A SQL NULL becomes an empty field. A value holding a comma, quote or line break
					// is quoted, with its quotes doubled. Every value, including the last, is
					// followed by a comma, so each row ends with ",\n".
					String value = rs.getString(i);
					if (value != null)
						dataOut.writeBytes(StringUtils.containsAny(value, ",\"\r\n")
								? "\"" + value.replace("\"", "\"\"") + "\"" : value);
					dataOut.writeBytes(",");

				}
				dataOut.writeBytes("\n");
			}

			dataOut.close();
			fileOut.close();
			rs.close();
			stmt.close();
			theConn.close();

		} catch (Exception e) {
			// Any exception ends the run here and is mailed with its stack trace instead of being
			// rethrown, including the IllegalArgumentException above and I/O errors on the file.
			new Hale(EmailDestinations.ALEXONLY, getClass().getName(), "runReport", e);
		}
	}

	/**
	 * Inlines start and end as quoted text, giving the half-open window drop_off_time >= start and
	 * < end. The first column is Cancelled when lastcancelled is set and Completed otherwise.
	 * state2 codes with no matching when branch, such as 4 or 5, become NULL. Duration rounds up
	 * to whole days, so a 25-hour rental gives CEIL(90000/86400) = 2. The commission columns are
	 * multiplied by titan1.exchange_rate for EUR.
	 */
	private String setup(String start, String end) {
		return "select IF (lastcancelled IS NOT NULL, 'Cancelled', 'Completed') AS status,version,first_date,fpd.payment_date, "
				+ "case state2 when 0 then 'Wait' when 1 then 'Accp' when 2 then 'Ref' when 3 then 'Conf' when 6 then 'Mod' when 7 then 'Comp' when 8 then 'Canc' when 9 then 'Check' when 10 then 'Dep' when 11 then 'Conf MFC N' end state,"
				+ "title,b.firstname,b.lastname,b.email,b.reserv_num,cor.name 'cor',car_price,extra_profit extra_price, "
				+ "comm*titan1.exchange_rate(b.reserv_num,b.version,'EUR') commission, der_com*titan1.exchange_rate(b.reserv_num,b.version,'EUR') 'DER Commission',"
				+ "pick_up_time,drop_off_time, "
				+ "d1.country,d1.city,d1.location, "
				+ "d2.country,d2.city,d2.location, "
				+ "CEIL((UNIX_TIMESTAMP(b.drop_off_time)-UNIX_TIMESTAMP(b.pick_up_time))/86400) duration, "
				+ "ad_camp,ad_plat,u.userid "
				+ "from titan1.b "
				+ "join titan1.u on b.affiliate_id=u.id "
				+ "join titan1.v_depot d1 on b.pick_up_loc=d1.id "
				+ "join titan1.v_depot d2 on b.drop_off_loc=d2.id "
				+ "left join titan1.b_additional on b.reserv_num=b_additional.reserv_num "
				+ "left join titan1.cor on b_additional.cor_id=cor.id "
				+ "left join titan1.commission com on b.commission = com.id "
				+ "left join titan1.b_additional_info on b.reserv_num=b_additional_info.reserv_num "
				+ "left join `cygnus-x1`.firstpaymentdate fpd on b.reserv_num=fpd.reserv_num "
				+ "where drop_off_time>='"
				+ start
				+ "' "
				+ "and drop_off_time<'"
				+ end
				+ "' "
				+ "and u.company='ExampleAffiliate' "
				+ "and quote<>1 ";
	}

}
