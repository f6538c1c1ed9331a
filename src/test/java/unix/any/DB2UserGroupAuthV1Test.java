/*
 * Runs DB2UserGroupAuthV1 end to end and checks its two result messages, users first and then
 * groups. Each message has a header row followed by one row per authority held by a name that the
 * system lacks, in the order shown. Standard output is captured to check the warning for the
 * instance that fails.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs the collector on the DB2 stand-in's sample (stubs/db2/install stubs/db2/sample). */
public class DB2UserGroupAuthV1Test {

	/**
	 * Turns each Object[] row into a List, so that rows compare by content through equals.
	 */
	private static List rows(Message message) {
		List rows = new ArrayList();
		for (int i = 0; i < message.getDataVector().size(); i++) {
			rows.add(Arrays.asList((Object[]) message.getDataVector().elementAt(i)));
		}
		return rows;
	}

	@Test
	public void reportsUsersAndGroupsThatTheSystemLacks() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Message[] messages;
		// Warnings that logMessage writes go to standard output, so that stream is captured here;
		// the finally block restores the real stream even if the run throws.
		System.setOut(new PrintStream(printed, true));
		try {
			messages = new DB2UserGroupAuthV1().executeV2();
		} finally {
			System.setOut(stdout);
		}
		// Exactly two messages come back: the db2inst2 failure is printed as a warning, not
		// returned as an error message.
		assertEquals(2, messages.length);
		assertEquals("UNIX_DB2_USR_AUTH_V1", messages[0].getName());
		// The first row of each message holds the column names.
		assertEquals(Arrays.asList(
				Arrays.asList("INSTANCE_NAME", "DATABASE_NAME", "USER_NAME", "AUTHORITY"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTUSR", "DATABASE"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTUSR", "SERVER"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTUSR", "TABLE")), rows(messages[0]));
		assertEquals("UNIX_DB2_GRP_AUTH_V1", messages[1].getName());
		assertEquals(Arrays.asList(
				Arrays.asList("INSTANCE_NAME", "DATABASE_NAME", "GROUP_NAME", "AUTHORITY"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTGRP", "PACKAGE"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTGRP", "SCHEMA"),
				Arrays.asList("db2inst1", "SAMPLE", "GHOSTGRP", "TABLE")), rows(messages[1]));
		// db2inst2 has an empty database directory
		assertTrue(printed.toString(), printed.toString().contains(
				"HCVHC0204W An error occurred while executing the db2 command on the db2inst2 instance. SQLCODE: SQL1057W, SQLSTATE: 01606."));
	}
}
