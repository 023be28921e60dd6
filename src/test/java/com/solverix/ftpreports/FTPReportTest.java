/*
 * Tests the FTPReport base class with no database or servers: RecordingReport logs each window and
 * type it is asked for, returns empty data, and throws if sending or mailing is reached, while
 * rows builds a JDBC ResultSet over fixed arrays from dynamic proxies. The tests cover date and
 * currency parsing in initialize, the CSV text of getData, and the day-by-day loop of runReport.
 */
package com.solverix.ftpreports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solverix.ftpreports.enums.BookingType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class FTPReportTest {

	/** A report that records the windows it is asked for instead of querying the database. */
	static class RecordingReport extends FTPReport {
		/**
		 * Each entry reads from>to:type, so a test can compare the order of calls in one list.
		 */
		final List<String> windows = new ArrayList<>();

		@Override
		protected String getName() {
			return "recording";
		}

		@Override
		protected String getReportData(Calendar from, Calendar to, BookingType bookingType) {
			windows.add(SDF.format(from.getTime()) + ">" + SDF.format(to.getTime()) + ":" + bookingType.getName());
			return "";
		}

		@Override
		protected HashMap<File, Boolean> ftpFile(ArrayList<File> files) {
			// Throwing here proves that the test profile never reaches the sending step.
			throw new AssertionError("the test profile sends nothing");
		}

		@Override
		protected boolean sendMail(ArrayList<File> attachments) {
			throw new AssertionError("the test profile mails nothing");
		}
	}

	/** A result set over fixed rows, through the JDBC interfaces that getData reads. */
	static ResultSet rows(String[] labels, String[]... values) {
		// getColumnCount returns the number of labels, and any other metadata call is answered as
		// a 1-based label lookup.
		ResultSetMetaData meta = (ResultSetMetaData) Proxy.newProxyInstance(FTPReportTest.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (p, m, a) -> m.getName().equals("getColumnCount")
						? labels.length : labels[(Integer) a[0] - 1]);
		// The cursor sits in a one-element array so the lambda can change it; starting at -1 makes
		// the first next move to row 0.
		int[] row = { -1 };
		return (ResultSet) Proxy.newProxyInstance(FTPReportTest.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(p, m, a) -> switch (m.getName()) {
					case "getMetaData" -> meta;
					// With two rows, next returns true for rows 0 and 1 and false at 2.
					case "next" -> ++row[0] < values.length;
					// Every other call is taken as a getter with a 1-based column index, so a null
					// cell comes back as null.
					default -> values[row[0]][(Integer) a[0] - 1];
				});
	}

	@Test
	void initializeKeepsTheCurrencyUnlessGbpOrEur() {
		RecordingReport report = new RecordingReport();
		report.initialize(new String[] { "EUR" });
		assertEquals("EUR", report.currency);
		// USD is not accepted and leaves the EUR set before it.
		report.initialize(new String[] { "USD" });
		assertEquals("EUR", report.currency);
	}

	@Test
	void initializeTakesBothDatesOrNeither() {
		RecordingReport report = new RecordingReport();
		// Before initialize reads any dates, fromDate holds today.
		String today = report.SDF.format(report.fromDate.getTime());

		// A single date is ignored, and so is a pair with an impossible second date, which leaves
		// the defaults in place.
		report.initialize(new String[] { "GBP", "2024-03-01" });
		assertEquals(today, report.SDF.format(report.fromDate.getTime()));

		report.initialize(new String[] { "GBP", "2024-03-01", "2024-02-30" });
		assertEquals(today, report.SDF.format(report.fromDate.getTime()));

		report.initialize(new String[] { "GBP", "2024-03-01", "2024-03-05" });
		assertEquals("2024-03-01", report.SDF.format(report.fromDate.getTime()));
		assertEquals("2024-03-05", report.SDF.format(report.toDate.getTime()));
	}

	@Test
	void getDataWritesLabelsThenRowsWithTheCommaRule() throws Exception {
		String csv = new RecordingReport().getData(rows(new String[] { "name", "amount", "note" },
				new String[] { "Zoë Müller", "1,250", null }, new String[] { "Smith, Jo", "12.50", "a,b" }));

		// Each label and value is followed by a comma, accents are stripped, the comma inside the
		// number is removed, commas in text become spaces (so "Smith, Jo" keeps two spaces), and a
		// null cell is written as null.
		assertEquals("name,amount,note,\nZoe Muller,1250,null,\nSmith  Jo,12.50,a b,\n", csv);
	}

	@Test
	void runReportWritesOneFilePerTypeForEachDayWindow() {
		RecordingReport report = new RecordingReport();
		report.initialize(new String[] { "GBP", "2024-03-01", "2024-03-03" });
		try {
			// A three-day span with two types gives six calls, with the type loop inside the day
			// loop.
			report.runReport(BookingType.COMPLETED, BookingType.CANCELLED);

			assertEquals(List.of("2024-02-29>2024-03-01:completed", "2024-02-29>2024-03-01:cancelled",
					"2024-03-01>2024-03-02:completed", "2024-03-01>2024-03-02:cancelled",
					"2024-03-02>2024-03-03:completed", "2024-03-02>2024-03-03:cancelled"), report.windows);
			// The file name carries the start and end of the last window.
			assertEquals(true, new File("recording_2024-03-02_cur_GBP_generic_cancelled_report_2024-03-03.csv").exists());

			RecordingReport byDefault = new RecordingReport();
			byDefault.initialize(new String[] { "GBP" });
			String today = byDefault.SDF.format(byDefault.fromDate.getTime());
			// Cloning leaves fromDate unchanged when the copy is moved back a day.
			Calendar yesterday = (Calendar) byDefault.fromDate.clone();
			yesterday.add(Calendar.DATE, -1);
			String window = byDefault.SDF.format(yesterday.getTime()) + ">" + today + ":";
			byDefault.runReport(BookingType.COMPLETED, BookingType.CANCELLED);
			assertEquals(List.of(window + "completed", window + "cancelled"), byDefault.windows);
		} finally {
			// Runs even when an assertion fails, so no recording files are left behind.
			for (File f : new File(".").listFiles((d, n) -> n.startsWith("recording_")))
				f.delete();
		}
	}
}
