/*
 * Runs the daily drop-off report main on today's bookings and checks the one CSV file it writes
 * for ExampleAffiliate. Only 401 should appear, because 402 drops off tomorrow and 403 belongs to
 * another affiliate.
 */
package com.solverix.hale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solverix.ftpreports.Titan;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class AlexTestTest {

	@Test
	void writesTodaysDropOffsOfExampleAffiliate() throws Exception {
		String today = LocalDate.now().toString();
		Titan.reset();
		// The depot address contains a comma, which tests that the field is quoted.
		Titan.exec("INSERT INTO titan1.v_depot VALUES (1, 'Spain', 'Malaga', 'Airport, Terminal 1')");
		Titan.affiliate(40, "ExampleAffiliate", "ex");
		Titan.affiliate(41, "Other Co", "other");
		Titan.booking(401, 40, "Ana", today + " 12:00:00", null, "2024-01-01 09:00:00");
		Titan.booking(402, 40, "Eva", LocalDate.now().plusDays(1) + " 00:00:00", null, null);
		Titan.booking(403, 41, "Kim", today + " 12:00:00", null, null);

		AlexTest.main(new String[0]);

		String[] lines = Titan.lines("exampleaffiliate_daily_"
				+ LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd")) + ".csv");
		// The header line and the single row.
		assertEquals(2, lines.length);
		assertEquals(27, lines[0].split(",").length);
		// commas outside quotes only
		String[] row = lines[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
		// The data row has one field more than the header's 27.
		assertEquals(28, row.length);
		assertEquals("Completed", row[0]);
		assertEquals("Conf", row[4]);
		assertEquals("401", row[9]);
		assertEquals("12.000000", row[13]);
		assertEquals("4.800000", row[14]);
		// The quotes stay in the field, which keeps its comma from splitting the row.
		assertEquals("\"Airport, Terminal 1\"", row[19]);
		assertEquals("user40", row[26]);
	}
}
