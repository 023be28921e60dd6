/*
 * Runs each CSV report's main against rows inserted through Titan and reads back the files it
 * writes, checking which bookings land in the completed, booked and cancelled files and how values
 * are converted. Each test empties the tables, adds affiliates and bookings, calls a main with a
 * currency and two equal dates, and then parses each named file with csv and column. Reading a
 * file through Titan.lines deletes it, so each file can be read only once.
 */
package com.solverix.ftpreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each CSV report run through its constructor, as its main runs it, in the test profile against
 * the Titan schema, for the one-day window 2024-03-01 to 2024-03-02.
 */
class CsvReportsTest {

	/**
	 * The from and to dates are the same day, so a run covers one window that ends on that day and
	 * starts the day before; that earlier day is the first date in every file name.
	 */
	static final String[] WINDOW = { "2024-03-02", "2024-03-02" };

	/**
	 * Clearing every table first keeps rows from an earlier test out of this test's files.
	 */
	@BeforeEach
	void rows() throws Exception {
		Titan.reset();
	}

	/** The lines that are not blank; the first is the label line. */
	static List<String[]> csv(String name) throws Exception {
		// The limit -1 keeps trailing empty fields, so a row that ends in a comma still has a last
		// empty cell and its indices line up with the label line.
		return Arrays.stream(Titan.lines(name)).filter(l -> !l.isEmpty()).map(l -> l.split(",", -1)).toList();
	}

	/** The value of a labelled column in each row after the label line. */
	static List<String> column(List<String[]> csv, String label) {
		// A label that is not found gives -1, and row[-1] then throws, so a renamed column fails
		// the test.
		int i = Arrays.asList(csv.get(0)).indexOf(label);
		return csv.subList(1, csv.size()).stream().map(row -> row[i]).toList();
	}

	static String file(String prefix, String type) {
		// Built from the prefix, the window start, the currency, the booking type and the window
		// end, in that order.
		return prefix + "_2024-03-01_cur_GBP_generic_" + type + "_report_2024-03-02.csv";
	}

	@Test
	void eskyReportConvertsEveryCodeIntoItsOwnCurrency() throws Exception {
		Titan.affiliate(10, "eSky Poland", "esky_rc");
		Titan.affiliate(11, "eSky Bulgaria", "esky_bg");
		// 101 and 102 drop off inside the window, 103 drops off later but was paid inside it, 104
		// is cancelled, and 105 drops off after the window, so it appears in no file.
		Titan.booking(101, 10, "José", "2024-03-01 12:00:00", null, "2024-01-01 09:00:00");
		Titan.booking(102, 11, "Ana", "2024-03-01 15:00:00", null, "2024-01-01 09:00:00");
		Titan.booking(103, 10, "Eva", "2030-01-01 10:00:00", null, "2024-03-01 09:00:00");
		Titan.booking(104, 10, "Ola", "2024-03-01 08:00:00", "2024-02-20 10:00:00", "2024-01-01 09:00:00");
		Titan.booking(105, 10, "Jan", "2024-03-05 08:00:00", null, "2024-01-01 09:00:00");

		ESKYReport.main(new String[] { "GBP", WINDOW[0], WINDOW[1] });

		List<String[]> completed = csv(file("eSKY", "completed"));
		assertEquals("first_date", completed.get(0)[0]);
		assertEquals(List.of("101", "102"), column(completed, "reserv_num"));
		// The accented first name is stored as UTF-8 bytes in a latin1 column, and the expected
		// value has the accent removed.
		assertEquals(List.of("Jose", "Ana"), column(completed, "firstname"));
		// 500.00 is 100.00 times the 5.0000 rate and 200.00 is 100.00 times the 2.0000 rate, so
		// each affiliate code gets its own rate; the discounts 100.00 and 40.00 are 20.00 times
		// the same two rates.
		assertEquals(List.of("500.00", "200.00"), column(completed, "OriginalSellingPrice"));
		assertEquals(List.of("100.00", "40.00"), column(completed, "discountEUR"));
		assertEquals(List.of("Completed", "Completed"), column(completed, "State"));

		List<String[]> booked = csv(file("eSKY", "booked"));
		assertEquals(List.of("103"), column(booked, "reserv_num"));
		assertEquals(List.of("Booked"), column(booked, "State"));

		List<String[]> cancelled = csv(file("eSKY", "cancelled"));
		assertEquals(List.of("104"), column(cancelled, "reserv_num"));
		assertEquals(List.of("Cancelled"), column(cancelled, "State"));
		// The booking was stored with a car profit of 30.00, but the cancelled file is expected to
		// show 0.00.
		assertEquals(List.of("0.00"), column(cancelled, "CarProfit"));
	}

	@ParameterizedTest
	@CsvSource({ "easyCar, EasyCar", "pelikan, Pelikan Travel", "pelican, Pelikan Travel" })
	void ftpReportsSelectByTypeAndAddRebookingsToBooked(String prefix, String company) throws Exception {
		Titan.affiliate(20, company, "code20");
		Titan.affiliate(21, "Other Co", "code21");
		// 201 completes in the window, 202 is paid in it, 203 was paid earlier but has a rebook
		// row in the window, 204 is cancelled in it, 205 was paid earlier with no rebook, and 206
		// belongs to the other affiliate.
		Titan.booking(201, 20, "Zoë", "2024-03-01 12:00:00", null, "2024-01-01 09:00:00");
		Titan.booking(202, 20, "Ana", "2030-01-01 10:00:00", null, "2024-03-01 09:00:00");
		Titan.booking(203, 20, "Eva", "2030-01-01 10:00:00", null, "2024-01-01 09:00:00");
		Titan.exec("INSERT INTO titan1.rebook VALUES (203, '2024-03-01 10:00:00')");
		Titan.booking(204, 20, "Ola", "2030-01-01 10:00:00", "2024-03-01 11:00:00", "2024-01-01 09:00:00");
		Titan.booking(205, 20, "Jan", "2030-01-01 10:00:00", null, "2024-02-01 09:00:00");
		Titan.booking(206, 21, "Kim", "2024-03-01 12:00:00", null, "2024-01-01 09:00:00");
		// Both the pelikan and pelican prefixes run a report for the same company; the default
		// branch covers pelican.
		Consumer<String[]> main = switch (prefix) {
			case "easyCar" -> EasyCarReport::main;
			case "pelikan" -> PelikanReport::main;
			default -> PelicanReport::main;
		};

		main.accept(new String[] { "EUR", WINDOW[0], WINDOW[1] });

		List<String[]> completed = csv(file(prefix, "completed"));
		assertEquals(List.of("201"), column(completed, "reserv_num"));
		assertEquals(List.of("Zoe"), column(completed, "firstname"));
		// With EUR asked for, 120.00 is 100.00 times the 1.2000 rate, and 4.80 is the 4.00 DER
		// commission times the same rate.
		assertEquals(List.of("120.00"), column(completed, "ActualSellingPrice"));
		assertEquals(List.of("4.80"), column(completed, "DERcommission"));
		// 202 gets in by its payment date and 203 only through its rebook row.
		assertEquals(List.of("202", "203"), column(csv(file(prefix, "booked")), "reserv_num"));
		List<String[]> cancelled = csv(file(prefix, "cancelled"));
		assertEquals(List.of("204"), column(cancelled, "reserv_num"));
		assertEquals(List.of("Cancelled"), column(cancelled, "State"));
	}

	@Test
	void travelClubReportWritesCompletedAndBookedWithItsDiscountLabel() throws Exception {
		Titan.affiliate(30, "travel club", "tc");
		Titan.booking(301, 30, "Zoë", "2024-03-01 12:00:00", null, "2024-01-01 09:00:00");
		Titan.booking(302, 30, "Ana", "2030-01-01 10:00:00", null, "2024-03-01 09:00:00");

		TravelClubReport.main(new String[] { "GBP", WINDOW[0], WINDOW[1] });

		List<String[]> completed = csv(file("travelClub", "completed"));
		assertEquals(List.of("301"), column(completed, "reserv_num"));
		// The discount of 20.00 is expected unconverted, printed with six decimals.
		assertEquals(List.of("20.000000"), column(completed, "discountGBP"));
		assertEquals(List.of("302"), column(csv(file("travelClub", "booked")), "reserv_num"));
		// This report is run without a cancelled type, so no cancelled file is written.
		assertFalse(new File(file("travelClub", "cancelled")).exists());
	}
}
