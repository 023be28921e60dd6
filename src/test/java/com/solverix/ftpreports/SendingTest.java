/*
 * Runs each CSV report main in the production profile against the local SFTP, FTP, proxy and SMTP
 * servers in Servers, then checks where the files landed, that the SFTP connections went through
 * the proxy, and which mails were sent. Before each test Titan is reset and Servers.production
 * points the settings at the servers and empties the mailboxes; afterwards testProfile restores
 * the settings and the written report files are deleted.
 */
package com.solverix.ftpreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The CSV reports in the production profile, run through their mains, sending to the test servers
 * and mailing through the test SMTP server.
 */
class SendingTest {

	/**
	 * Equal dates give a single window, so every file ends with the same day.
	 */
	static final String[] ARGS = { "GBP", "2024-03-02", "2024-03-02" };

	@BeforeEach
	void servers() throws Exception {
		Titan.reset();
		Servers.production();
	}

	@AfterEach
	void testProfile() throws Exception {
		Servers.testProfile();
		// Deletes every report file from the single window, including those of a failed run.
		for (File f : new File(".").listFiles((d, n) -> n.endsWith("_report_2024-03-02.csv")))
			f.delete();
	}

	static Consumer<String[]> main(String report) {
		return switch (report) {
			case "eSKY" -> ESKYReport::main;
			case "travelClub" -> TravelClubReport::main;
			case "easyCar" -> EasyCarReport::main;
			case "pelikan" -> PelikanReport::main;
			default -> PelicanReport::main;
		};
	}

	static List<String> files(String report, String... types) {
		List<String> names = new ArrayList<>();
		for (String type : types)
			names.add(report + "_2024-03-01_cur_GBP_generic_" + type + "_report_2024-03-02.csv");
		return names;
	}

	/** One mail, delivered to support and the partner, with the body and every file attached. */
	static void assertMailed(String subject, String partner, List<String> files) throws Exception {
		List<MimeMessage> copies = Servers.mails(subject);
		// The SMTP server keeps one copy per recipient, so two copies mean one mail to support and
		// the partner.
		assertEquals(2, copies.size());
		assertEquals(List.of("appsupport@company.example", partner), Servers.recipients(copies.get(0)));
		List<String> parts = Servers.parts(copies.get(0));
		// The first part is the body text; the remaining parts must be the files, in the order
		// they were sent.
		assertEquals(files, parts.subList(1, parts.size()));
	}

	@ParameterizedTest
	@CsvSource({ "eSKY, esky, ESKY, reports@esky.example", "travelClub, travelclub, TravelClub, reports@travelclub.example" })
	void sftpReportsSendThroughTheProxyAndMail(String report, String directory, String subject, String partner)
			throws Exception {
		// The travelClub report writes no cancelled file, so only two files are expected.
		List<String> files = report.equals("eSKY") ? files(report, "completed", "booked", "cancelled")
				: files(report, "completed", "booked");

		main(report).accept(ARGS);

		for (String f : files)
			assertTrue(Files.exists(Servers.sftpRoot.resolve(directory).resolve(f)), f);
		// A CONNECT to localhost shows that the SFTP connection went through the proxy.
		assertTrue(Servers.connects.get(0).startsWith("localhost:"));
		assertMailed(subject + " FTP successful", partner, files);
	}

	@ParameterizedTest
	@CsvSource({ "easyCar, easycar, EasyCar, reports@easycar.example", "pelikan, pelikan, Pelican, reports@pelikan.example",
			"pelican, pelikan, Pelican, reports@pelikan.example" })
	void ftpReportsSendByFtpAndMail(String report, String directory, String subject, String partner) throws Exception {
		List<String> files = files(report, "completed", "booked", "cancelled");

		main(report).accept(ARGS);

		for (String f : files)
			assertTrue(Servers.ftpFiles.exists("/" + directory + "/" + f), f);
		assertMailed(subject + " FTP successful", partner, files);
	}

	@Test
	void sftpSessionEndsWhenTheServerRefusesTheSftpChannel() throws Exception {
		// With the subsystem off, SSH sessions still open but the SFTP channel is refused; the
		// finally block turns it back on for later tests.
		Servers.sftpSubsystem(false);
		try {
			ESKYReport.main(ARGS);
		} finally {
			Servers.sftpSubsystem(true);
		}

		// Three copies are one alert to its three recipients.
		assertEquals(3, Servers.mails("HALE - Exception thrown in com.solverix.ftpreports.ESKYReport at ").size());
		assertTrue(Servers.sftpSessionsEnded());
	}

	@Test
	void haleMailsACaughtExceptionAndTheReportStillMailsItsFiles() throws Exception {
		// A wrong password makes the SFTP login fail; testProfile restores the value after the
		// test.
		new com.solverix.ftpreports.config.PropertiesConfig().getProperties().setProperty("ESKY_HOST_PASSWORD", "wrong");

		ESKYReport.main(ARGS);

		List<MimeMessage> alerts = Servers.mails("HALE - Exception thrown in com.solverix.ftpreports.ESKYReport at ");
		assertEquals(3, alerts.size());
		assertEquals(List.of("developer.one@company.example", "developer.three@company.example",
				"developer.two@company.example"), Servers.recipients(alerts.get(0)));
		assertTrue(alerts.get(0).getSubject().matches(".* at \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String body = Servers.parts(alerts.get(0)).get(0);
		// The alert body starts with the name of the failing method and then the exception
		// message.
		assertTrue(body.startsWith("Exception thrown by method ftpFile\n\n\nAuth fail"), body);
		assertTrue(body.contains("com.solverix.ftpreports.exceptions.ConnectionException: Auth fail"), body);
		assertTrue(body.contains("at com.solverix.ftpreports.ESKYReport.ftpFile("), body);
		// The success mail with all three files is still expected after the failed upload.
		assertMailed("ESKY FTP successful", "reports@esky.example", files("eSKY", "completed", "booked", "cancelled"));
	}
}
