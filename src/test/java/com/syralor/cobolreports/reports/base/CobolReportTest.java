/*
 * Tests CobolReport's padding and validation through a QatarReport instance, keyed by
 * CobolReportElement values built from justification, length and position. padData fills a value
 * according to its justification, and validateData pads each map value in place and reports
 * whether every field fits its length.
 */
package com.syralor.cobolreports.reports.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syralor.cobolreports.reports.qatar.QatarReport;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CobolReportTest {

	/**
	 * Any concrete report would do, since the tests call only methods reached through the
	 * CobolReport type.
	 */
	private final CobolReport report = new QatarReport();

	private static CobolReportElement field(int justification, int length, int position) {
		return new CobolReportElement(justification, length, position);
	}

	@Test
	void padDataFillsLeftWithSpacesRightWithZerosAndLeavesFixedAlone() {
		assertEquals("AB   ", report.padData(field(CobolReportConstants.LEFT, 5, 0), "AB"));
		assertEquals("000000105", report.padData(field(CobolReportConstants.RIGHT, 9, 0), "105"));
		assertEquals("AB", report.padData(field(CobolReportConstants.FIXED, 5, 0), "AB"));
		// A value already longer than its field comes back unchanged, so padData does not
		// truncate.
		assertEquals("ABCDEF", report.padData(field(CobolReportConstants.LEFT, 5, 0), "ABCDEF"));
	}

	@Test
	void validateDataPadsShortFieldsInPlace() {
		TreeMap<CobolReportElement, String> data = new TreeMap<>();
		data.put(field(CobolReportConstants.FIXED, 1, 0), "H");
		data.put(field(CobolReportConstants.RIGHT, 4, 1), "7");
		// A null value is accepted and becomes three spaces, as the joined result below shows.
		data.put(field(CobolReportConstants.LEFT, 3, 2), null);

		assertTrue(report.validateData(data));
		// The expected string shows the values come back in position order, 1 + 4 + 3 = 8
		// characters, with the RIGHT field zero-filled to 0007.
		assertEquals("H0007   ", String.join("", data.values()));
	}

	@Test
	void validateDataRejectsTooLongAndShortFixedFields() {
		TreeMap<CobolReportElement, String> tooLong = new TreeMap<>();
		tooLong.put(field(CobolReportConstants.LEFT, 3, 0), "ABCD");
		assertFalse(report.validateData(tooLong));

		TreeMap<CobolReportElement, String> shortFixed = new TreeMap<>();
		// A FIXED field gets no padding, so a 4-character value in an 8-wide field fails
		// validation instead of being filled.
		shortFixed.put(field(CobolReportConstants.FIXED, 8, 0), "2024");
		assertFalse(report.validateData(shortFixed));
	}
}
