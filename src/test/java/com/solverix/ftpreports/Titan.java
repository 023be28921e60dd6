package com.solverix.ftpreports;

import com.solverix.ftpreports.util.Constants;
import com.solverix.ftpreports.util.TitanConnectionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Test rows in the Titan schema that db/schema.sql creates, written through the report user.
 */
public class Titan {

	/**
	 * Every table a test may fill; reset empties each one so no rows carry over between tests.
	 */
	private static final String[] TABLES = { "titan1.b", "titan1.b_version_history", "titan1.b_additional",
			"titan1.b_additional_info", "titan1.b_key_target_info", "titan1.u", "titan1.d", "titan1.a",
			"titan1.v_depot", "titan1.v_location_trans", "titan1.location", "titan1.city", "titan1.country_trans",
			"titan1.countries", "titan1.languages", "titan1.cor", "titan1.commission",
			"titan1.commission_funded_discount", "titan1.rebook", "titan1.currency_rate", "jupiter1.AFFILIATE",
			"`cygnus-x1`.firstpaymentdate" };

	public static void exec(String sql, Object... params) throws Exception {
		new Constants();
		// Each statement runs on its own connection, and both are closed afterwards.
		try (Connection con = TitanConnectionManager.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
	}

	/** Empties every table, then adds the rows that all bookings share: depot, car, language, rates. */
	public static void reset() throws Exception {
		for (String table : TABLES)
			exec("DELETE FROM " + table);
		exec("INSERT INTO titan1.d VALUES (1, 'Depot Co', 5)");
		exec("INSERT INTO titan1.a VALUES (1)");
		exec("INSERT INTO titan1.languages VALUES (1, 'en')");
		exec("INSERT INTO titan1.v_location_trans VALUES (5, '33', 'Malaga Airport', 'Spain')");
		exec("INSERT INTO titan1.cor VALUES (1, 'Spain')");
		exec("INSERT INTO titan1.commission VALUES (1, 10.00)");
		// Rates from GBP, the currency of every test booking: EUR 1.2000 turns 100.00 into 120.00,
		// USD 1.5000 into 150.00.
		exec("INSERT INTO titan1.currency_rate VALUES ('GBP','EUR',1.2000), ('GBP','PLN',5.0000), "
				+ "('GBP','BGN',2.0000), ('GBP','RON',6.0000), ('GBP','BRL',7.0000), ('GBP','USD',1.5000)");
	}

	/** An affiliate company: its jupiter1 row under a code, and its user. */
	public static void affiliate(int id, String company, String code) throws Exception {
		exec("INSERT INTO jupiter1.AFFILIATE VALUES (?, ?, 'Contact', 'server')", company, code);
		// The user name is "user" plus the id, which the daily report prints as "user40".
		exec("INSERT INTO titan1.u VALUES (?, ?, ?, NULL, NULL, NULL)", id, "user" + id, company);
	}

	/**
	 * A GBP booking of 100.00 (discount 20.00, DER commission 4.00) for a three day rental that ends
	 * at dropOff; cancelled and paid may be null. The first name is stored as the legacy system
	 * stores it: its UTF-8 bytes in the latin1 column.
	 */
	public static void booking(int reservNum, int affiliateId, String firstname, String dropOff, String cancelled,
			String paid) throws Exception {
		// Pick-up is three days before dropOff; first_date and book_date are fixed at 2024-01-01
		// 10:00.
		exec("INSERT INTO titan1.b (reserv_num, version, affiliate_id, car_id, pick_up_loc, drop_off_loc, lang, "
				+ "commission, title, firstname, lastname, email, first_date, book_date, pick_up_time, drop_off_time, "
				+ "lastcancelled, cur, car_price, car_profit, extra_profit, discount, money_taken, state2) "
				+ "VALUES (?, '1', ?, 1, 1, 1, 1, 1, 'Mr', ?, 'Smith', 'a@b.example', '2024-01-01 10:00:00', "
				+ "'2024-01-01 10:00:00', DATE_SUB(?, INTERVAL 3 DAY), ?, ?, 'GBP', 100.00, 30.00, 5.00, 20.00, "
				+ "100.00, 3)",
				reservNum, affiliateId, new String(firstname.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
				dropOff, dropOff, cancelled);
		exec("INSERT INTO titan1.b_additional VALUES (?, 0, 1)", reservNum);
		exec("INSERT INTO titan1.b_additional_info VALUES (?, 4.00, 'web', 'spring', 'A')", reservNum);
		// A null paid leaves the booking without a first payment row.
		if (paid != null)
			exec("INSERT INTO `cygnus-x1`.firstpaymentdate VALUES (?, ?)", reservNum, paid);
	}

	/** The lines of a file a report wrote, with the byte order mark removed; the file is deleted. */
	public static String[] lines(String name) throws Exception {
		File file = new File(name);
		// The written files start with a byte order mark; removing it keeps the first label
		// comparable.
		String text = Files.readString(file.toPath()).replace("\ufeff", "");
		// Deleted once read, so a later test cannot read a stale file.
		file.delete();
		// split drops trailing empty strings, so a final newline adds no empty line.
		return text.split("\n");
	}
}
