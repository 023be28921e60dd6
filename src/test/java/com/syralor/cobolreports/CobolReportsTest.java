/*
 * Runs the COBOL-format writer and readers through their mains: the writer builds fixed-width
 * LifeMiles and Qatar files from bookings inserted through Titan and keeps a sequence number in
 * LifeMiles.data, and in the production profile the tests check SFTP upload through the proxy, a
 * mail fallback and answer-file error mails. Each test empties the tables and removes the sequence
 * file first; afterwards the settings go back to the test profile and every file a test may write
 * is deleted.
 */
package com.syralor.cobolreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solverix.ftpreports.Servers;
import com.solverix.ftpreports.Titan;
import com.solverix.ftpreports.config.PropertiesConfig;
import com.syralor.cobolreports.reports.LifeMiles.LifeMilesReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The COBOL writer and readers run through their mains on rows the tests insert; the production
 * runs use the test servers.
 */
class CobolReportsTest {

	/**
	 * The date without dashes, as it appears in the file names and headers.
	 */
	static final String TODAY = LocalDate.now().toString().replace("-", "");
	static final File SEQUENCE = new File("LifeMiles.data");
	static final String LIFEMILES_FILE = "ACRE" + TODAY + ".TXT";
	static final String QATAR_FILE = "ACRU.RCCQTR_" + TODAY + ".txt";

	@BeforeEach
	void rows() throws Exception {
		Titan.reset();
		SEQUENCE.delete();
	}

	@AfterEach
	void cleanUp() throws Exception {
		Servers.testProfile();
		for (String f : new String[] { SEQUENCE.getName(), LIFEMILES_FILE, QATAR_FILE, "ACRE20240308_ANS.TXT",
				"ACRE20160118_ANS.TXT" })
			new File(f).delete();
	}

	/**
	 * Left-justifies with spaces to the given width; a longer value is not cut.
	 */
	static String pad(String value, int length) {
		return String.format("%-" + length + "s", value);
	}

	/** A booking of 100.00 GBP (150.00 USD) with the given version, loyalty info and book date. */
	static void booking(int reservNum, int affiliate, String version, String info, String bookDate) throws Exception {
		// Every booking drops off on the same day, and only the version, the loyalty text and the
		// book date differ.
		Titan.booking(reservNum, affiliate, "José", "2024-03-05 10:00:00", null, null);
		Titan.exec("UPDATE titan1.b SET version = ?, info = ?, book_date = ? WHERE reserv_num = ?", version, info,
				bookDate, reservNum);
	}

	static void lifeMilesBookings() throws Exception {
		// 501 is version 1 and 502 is version 2 with a history row; 503 is version 0, 504 has a
		// different loyalty number, and 505 belongs to another affiliate.
		booking(501, 113633, "1", "Loyalty number : 12345675", "2024-03-05 10:00:00");
		booking(502, 113633, "2", "Loyalty number : 12345675", "2024-03-06 10:00:00");
		Titan.exec("INSERT INTO titan1.b_version_history VALUES (502, '1', 200.00, '2024-02-20 10:00:00')");
		// a later history row of another booking, which must not hide 502's own
		Titan.exec("INSERT INTO titan1.b_version_history VALUES (505, '1', 50.00, '2024-02-25 10:00:00')");
		booking(503, 113633, "0", "Loyalty number : 12345675", "2024-03-06 10:00:00");
		booking(504, 113633, "1", "Loyalty number : 12345670", "2024-03-07 10:00:00");
		booking(505, 99, "1", "Loyalty number : 12345675", "2024-03-07 10:00:00");
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Path.of(file));
	}

	@Test
	void lifeMilesWritesAccrualsAndReversionsAndCarriesTheSequenceOn() throws Exception {
		lifeMilesBookings();

		CobolReportWriter.main(new String[] { "lifemiles", "2024-03-01", "2024-03-10" });

		List<String> lines = lines(LIFEMILES_FILE);
		assertEquals(5, lines.size());
		// The header is padded to 994 characters, and the first run takes sequence number 1.
		assertEquals(pad("H" + TODAY + "RECUSRQST LM" + TODAY + "RECUSLM   000000001", 994), lines.get(0));
		// The 136 blank characters that end every detail line.
		String tail = pad("", 3 + 8 + 50 + 25 + 50);
		// 0000750 is the 150.00 USD times five, in seven zero-padded digits; the reference is the
		// booking number and its version.
		assertEquals("A" + pad("12345675", 25) + pad("Jose", 20) + pad("Smith", 20) + "0000750" + pad("010", 10)
				+ "20240305" + pad("501-1", 20) + pad("", 20) + tail, lines.get(1));
		// The reversal uses 502's own history row, so its earlier reference is 502-1.
		assertEquals("R" + pad("12345675", 25) + pad("Jose", 20) + pad("Smith", 20) + "0000750" + pad("051", 10)
				+ "20240306" + pad("502-2", 20) + pad("502-1", 20) + tail, lines.get(2));
		// The third detail is an accrual with a blank loyalty number, still 267 characters long.
		assertEquals("A" + pad("", 25), lines.get(3).substring(0, 26));
		assertEquals(267, lines.get(3).length());
		// The footer counts the three detail lines and is padded to 999 characters.
		assertEquals(pad("F000000003", 999), lines.get(4));
		assertEquals("000000001", Files.readString(SEQUENCE.toPath()));

		CobolReportWriter.main(new String[] { "lifemiles", "2024-03-01", "2024-03-10" });

		// The second run reads the stored 1 and moves on to 2.
		assertTrue(lines(LIFEMILES_FILE).get(0).startsWith("H" + TODAY + "RECUSRQST LM" + TODAY + "RECUSLM   000000002"));
		assertEquals("000000002", Files.readString(SEQUENCE.toPath()));
	}

	@Test
	void lifeMilesStillWritesItsFileWhenTheSequenceFileCannotBeRecreated() throws Exception {
		lifeMilesBookings();
		File blocker = new File(SEQUENCE, "blocker");
		// A directory holding a file stands where the sequence file should go, so the file cannot
		// be written.
		SEQUENCE.mkdir();
		blocker.createNewFile();
		try {
			CobolReportWriter.main(new String[] { "lifemiles", "2024-03-01", "2024-03-10" });

			// The report is still written, using sequence number 1.
			assertEquals(pad("H" + TODAY + "RECUSRQST LM" + TODAY + "RECUSLM   000000001", 994), lines(LIFEMILES_FILE).get(0));
		} finally {
			blocker.delete();
		}
	}

	@Test
	void lifeMilesWritesNoFileWhenTheQueryFails() throws Exception {
		lifeMilesBookings();
		// A wrong database password makes the query fail.
		new PropertiesConfig().getProperties().setProperty("TITAN_DATABASE_CONNECTION_PASSWORD", "wrong");

		CobolReportWriter.main(new String[] { "lifemiles", "2024-03-01", "2024-03-10" });

		assertFalse(new File(LIFEMILES_FILE).exists());
		// A failed query leaves neither the report nor a sequence file.
		assertFalse(SEQUENCE.exists());
	}

	@Test
	void qatarWritesThreeMilesPerDollarBetweenHeaderAndFooter() throws Exception {
		// Only 601 is expected: 602 is version 0, and 603 is moved to pick-up location 2.
		booking(601, 92258, "1", null, "2024-01-01 10:00:00");
		booking(602, 92258, "0", null, "2024-01-01 10:00:00");
		booking(603, 92258, "1", null, "2024-01-01 10:00:00");
		Titan.exec("UPDATE titan1.b SET pick_up_loc = 2 WHERE reserv_num = 603");
		Titan.exec("INSERT INTO titan1.b_key_target_info VALUES (601, 'QR123456789')");
		Titan.exec("INSERT INTO titan1.location VALUES (5, 7)");
		Titan.exec("INSERT INTO titan1.city VALUES (7, 9)");
		Titan.exec("INSERT INTO titan1.country_trans VALUES (9, 'Spain')");
		Titan.exec("INSERT INTO titan1.countries VALUES ('Spain', 'ES')");

		CobolReportWriter.main(new String[] { "qatar", "2024-03-01", "2024-03-10" });

		// The key target value is cut to its first nine characters, and 000000450 is 150 USD times
		// three miles.
		assertEquals(List.of("H000000105", "QR1234567" + TODAY + pad("SYRALOR", 10) + pad("SYRALOR", 10) + pad("601", 14)
				+ pad("ES", 10) + pad("", 16) + "00" + "00000000.022" + "00150.000000" + "US" + pad("Jose Smith", 20)
				+ "000000450" + "000000000", "999999999"), lines(QATAR_FILE));
	}

	@Test
	void lifeMilesSendsThroughTheProxyAndAlertsOnAMissingSequenceFile() throws Exception {
		// The sequence file was removed before the test, so the writer sends an alert and still
		// uploads the file.
		Servers.production();
		lifeMilesBookings();

		CobolReportWriter.main(new String[] { "lifemiles", "2024-03-01", "2024-03-10" });

		assertEquals(lines(LIFEMILES_FILE), Files.readAllLines(Servers.sftpRoot.resolve("lifemiles/request/" + LIFEMILES_FILE)));
		assertTrue(Servers.connects.get(0).startsWith("localhost:"));
		List<MimeMessage> alerts = Servers.mails("HALE - Exception thrown in CobolReport at ");
		assertEquals(3, alerts.size());
		assertTrue(Servers.parts(alerts.get(0)).get(0).contains("Unable to find Sequence Number tracking file. Regenerating..."));
	}

	@Test
	void qatarMailsTheFileWhenTheSftpServerRefuses() throws Exception {
		Servers.production();
		// A refused login sends the file by mail to the partner desk, attached as the second part.
		new PropertiesConfig().getProperties().setProperty("QATAR_HOST_PASSWORD", "wrong");

		CobolReportWriter.main(new String[] { "qatar", "2024-03-01", "2024-03-10" });

		List<MimeMessage> mails = Servers.mails("FTP error - Qatar report");
		assertEquals(1, mails.size());
		assertEquals(List.of("partner-desk@mail.example"), Servers.recipients(mails.get(0)));
		assertEquals(QATAR_FILE, Servers.parts(mails.get(0)).get(1));
	}

	/** An answer file: header, a detail line per result code, footer. */
	static List<String> answerFile(String... codes) {
		List<String> lines = new java.util.ArrayList<>();
		lines.add(pad("H20240308RECUSRQST LM20240308RECUSLM   000000001", 994));
		for (int i = 0; i < codes.length; i++)
			lines.add(pad("A" + pad("12345675", 25) + pad("Jose", 20) + pad("Smith", 20) + "0000750" + pad("010", 10)
					+ "20240305" + pad("50" + i + "-1", 20) + pad("", 20) + codes[i], 267));
		// The footer count matches the number of detail lines.
		lines.add(pad("F" + String.format("%09d", codes.length), 999));
		return lines;
	}

	static void assertErrorMail(String file, List<String> answer) throws Exception {
		List<MimeMessage> mails = Servers.mails("Error notifications in LifeMiles Report response file");
		assertEquals(3, mails.size());
		assertEquals(List.of("developer.one@company.example", "developer.three@company.example",
				"developer.two@company.example"), Servers.recipients(mails.get(0)));
		assertEquals(List.of("Error: LifeMiles account does not exist on line number 2 of " + file + ": "
				+ answer.get(2) + "\n", file), Servers.parts(mails.get(0)));
	}

	@Test
	void readerFetchesTheDaysAnswerFileAndMailsItsErrors() throws Exception {
		Servers.production();
		List<String> answer = answerFile("000", "001");
		Files.write(Servers.sftpRoot.resolve("lifemiles/response/ACRE20240308_ANS.TXT"), answer);

		// With a date, the reader fetches that day's answer file from the response directory over
		// SFTP.
		CobolReportReader.main(new String[] { "lifemiles", "2024-03-08" });

		assertErrorMail("ACRE20240308_ANS.TXT", answer);
	}

	@Test
	void lifeMilesReaderMailsTheErrorsOfItsAnswerFile() throws Exception {
		Servers.production();
		List<String> answer = answerFile("000", "001");
		Files.write(Path.of("ACRE20160118_ANS.TXT"), answer);

		// With no arguments, the reader processes the answer file written into the working
		// directory.
		LifeMilesReader.main(new String[0]);

		assertErrorMail("ACRE20160118_ANS.TXT", answer);
	}

	@Test
	void lifeMilesReaderPassesOverAnEmptyAnswerFileToTheNext() throws Exception {
		Servers.production();
		List<String> answer = answerFile("000", "001");
		Files.write(Path.of("ACRE20160118_ANS.TXT"), answer);
		Files.write(Path.of("ACRE20240308_ANS.TXT"), List.of(""));

		// The first file holds only a blank line, so its errors are skipped and the mail carries
		// those of the second file.
		new LifeMilesReader().processAnswerFile(new File("ACRE20240308_ANS.TXT"), new File("ACRE20160118_ANS.TXT"));

		assertErrorMail("ACRE20160118_ANS.TXT", answer);
	}
}
