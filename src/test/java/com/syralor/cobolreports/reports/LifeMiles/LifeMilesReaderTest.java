/*
 * Tests that LifeMilesReader.unpackData turns fixed-width lines into one property map per line
 * (header first, then detail rows, then footer), and that LifeMilesResultCodes maps numeric codes
 * to entries carrying an error flag. Test records are built by space-padding a prefix out to each
 * record type's length.
 */
package com.syralor.cobolreports.reports.LifeMiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class LifeMilesReaderTest {

	/** Pads a record start out to a record length with spaces. */
	static String record(String start, int length) {
		// The format becomes, for example, %-994s, which left-justifies start and fills with
		// spaces; a start longer than length comes back whole, not cut.
		return String.format("%-" + length + "s", start);
	}

	@Test
	void unpackDataSplitsHeaderDetailAndFooter() {
		String header = record("H20240102RECUSRQST LM20240102RECUSLM   000000042", 994);
		// Each sub-field is padded to its own width so the next one lands at a fixed offset, and
		// the whole detail line is padded to 267 characters.
		String detail = record("A" + record("12345673", 25) + record("JOSE", 20) + record("PEREZ", 20)
				+ "0000500" + record("010", 10) + "20240101" + record("991-1", 20) + record("", 20) + "001", 267);
		String footer = record("F000000001", 999);

		List<TreeMap<LifeMilesProperties, String>> data = new LifeMilesReader()
				.unpackData(List.of(header, detail, footer));

		assertEquals(3, data.size());
		assertEquals("000000042", data.get(0).get(LifeMilesProperties.SEQUENCE_NUMBER));
		// The header map yields null for RESULT_CODE, which in this test comes only from the
		// detail line.
		assertNull(data.get(0).get(LifeMilesProperties.RESULT_CODE));
		assertEquals("0000500", data.get(1).get(LifeMilesProperties.MILES_FOR_ACCURAL_OR_REVERSION));
		assertEquals("001", data.get(1).get(LifeMilesProperties.RESULT_CODE));
		assertEquals("000000001", data.get(2).get(LifeMilesProperties.TOTAL_RECORDS));
	}

	@Test
	void unpackDataRefusesAFileWithoutHeaderAndFooter() {
		// A lone header with no footer line is expected to fail with an array index error instead
		// of returning a partial list.
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> new LifeMilesReader().unpackData(List.of(record("H", 994))));
	}

	@Test
	void resultCodesMarkOnlySuccessesAsNoError() {
		assertFalse(LifeMilesResultCodes.getResultCode(0).isError());
		assertFalse(LifeMilesResultCodes.getResultCode(7).isError());
		assertTrue(LifeMilesResultCodes.getResultCode(1).isError());
		// A code with no matching entry, such as 42, falls back to UNEXPECTED_ERROR.
		assertEquals(LifeMilesResultCodes.UNEXPECTED_ERROR, LifeMilesResultCodes.getResultCode(42));
	}
}
